package com.exercise.setlog.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.exercise.setlog.ui.components.MiniRunBadgePreview
import com.exercise.setlog.ui.components.MiniSwimBadge
import com.exercise.setlog.ui.components.MiniWorkoutBodyMap
import com.exercise.setlog.ui.theme.textPrimary
import com.exercise.setlog.ui.theme.textSecondary
import com.exercise.setlog.ui.viewmodel.HomeFeedRowUiModel
import com.exercise.setlog.ui.viewmodel.HomeFeedThumbnailKind

/** 히스토리 행 구분선 색. */
private val HOME_ROW_DIVIDER_COLOR = textPrimary.copy(alpha = 0.12f)

/**
 * 홈 최근 기록 한 줄 행 — 썸네일(본맵·수영뱃지·러닝 라우트) + 제목 + 메트릭 요약 + 오른쪽 장소·날짜.
 *
 * - [showDivider]: true 면 행 상단에 hairline 구분선 그림.
 * - 탭 동작: [HomeFeedRowUiModel.openRunId] 있으면 [onRunClick], 아니면 [onSessionClick].
 */
@Composable
private fun HomeHistoryRow(
    model: HomeFeedRowUiModel,
    showDivider: Boolean,
    onSessionClick: (String) -> Unit,
    onRunClick: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                if (showDivider) {
                    // The 16dp inset matches the row's horizontal padding, so the divider lines up
                    // with the content edges. drawBehind comes before padding, so size is the full
                    // row.
                    val insetPx = 16.dp.toPx()
                    val thicknessPx = 0.5.dp.toPx()
                    // The stroke is centred on its y value, so half the thickness as y keeps the
                    // whole hairline inside the row's top edge instead of half of it being clipped
                    // above.
                    val centerY = thicknessPx / 2f
                    drawLine(
                        color = HOME_ROW_DIVIDER_COLOR,
                        start = Offset(insetPx, centerY),
                        end = Offset(size.width - insetPx, centerY),
                        strokeWidth = thicknessPx,
                    )
                }
            }
            .clickable {
                // A run id wins when both ids are set. With neither set, a tap calls nothing.
                when {
                    model.openRunId != null -> onRunClick(model.openRunId)
                    model.openSessionId != null -> onSessionClick(model.openSessionId)
                }
            }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 좌측 — 본맵 · 수영 뱃지 · 러닝 라우트.
        when (model.thumbnailKind) {
            HomeFeedThumbnailKind.SWIM -> MiniSwimBadge()
            HomeFeedThumbnailKind.RUN -> MiniRunBadgePreview(coords = model.routePreview.coords)
            HomeFeedThumbnailKind.BODY_MAP -> MiniWorkoutBodyMap(muscleStates = model.muscleHeat)
        }

        // Unweighted children in a Row are measured first, so the right column keeps its natural
        // width and this column gets what is left. A long title is cut with an ellipsis instead of
        // pushing the date off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = model.title,
                style = MaterialTheme.typography.bodyLarge,
                color = textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank metrics line is not drawn at all, so the row gets shorter and the title
            // stays centred against the thumbnail.
            if (model.metricsLine.isNotBlank()) {
                Text(
                    text = model.metricsLine,
                    style = MaterialTheme.typography.labelMedium,
                    color = textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // 오른쪽 — 장소 + 날짜·시간.
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // There is no ellipsis here, and this column takes its width before the title does. A
            // long location therefore narrows the title column.
            Text(
                text = model.locationTag,
                style = MaterialTheme.typography.labelMedium,
                color = textPrimary.copy(alpha = 0.8f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Text(
                text = model.dateTimeStr,
                style = MaterialTheme.typography.labelSmall,
                color = textSecondary,
                maxLines = 1,
            )
        }
    }
}
