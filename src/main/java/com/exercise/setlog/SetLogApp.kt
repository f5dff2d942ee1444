package com.exercise.setlog

import android.app.Application
import com.exercise.setlog.data.db.SetLogDatabase
import com.exercise.setlog.data.prefs.AppPreferences
import com.exercise.setlog.data.repository.WorkoutRepository
import com.exercise.setlog.domain.ImportExportService
import com.exercise.setlog.update.UpdateCheckWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 앱 전역 의존성 컨테이너.
 * 수동 DI(DI 프레임워크 없이) 로 DB, Repository, Preferences 를 lazy 초기화한다.
 */
class SetLogApp : Application() {

    /** 앱 수명과 동일한 코루틴 스코프. Dispatchers.IO 기반. */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 데이터베이스 — 최초 접근 시 생성. */
    val database: SetLogDatabase by lazy { SetLogDatabase.getInstance(this) }

    /** 워크아웃 데이터 레포지토리 — DB 위에 구축. */
    val repository: WorkoutRepository by lazy { WorkoutRepository(database) }

    /** 앱 설정 — 최초 접근 시 생성. */
    val preferences: AppPreferences by lazy { AppPreferences(this) }

    /** import/export 서비스 — Repository 주입. */
    val importExportService: ImportExportService by lazy { ImportExportService(repository) }

    /**
     * 앱 프로세스 생성 시 한 번만 호출.
     * 시드 데이터를 삽입하고 업데이트 확인 백그라운드 작업을 예약한다.
     */
    override fun onCreate() {
        super.onCreate()
        // Seeding runs in the IO scope without blocking onCreate, and touching repository here
        // also creates the database. Because of SupervisorJob, a failed seed does not cancel later
        // launches.
        applicationScope.launch { repository.ensureSeeded() }
        // This runs on every process start. Any de-duplication of the scheduled work is left to
        // UpdateCheckWorker.
        UpdateCheckWorker.schedule(this)
    }
}
