/*
 * Wraps four lists and a count as a one-argument function. The function casts its argument to a
 * JsonObjectBuilder and forwards everything to a static DesktopCompanionServer method, so any
 * other argument throws at the cast.
 */
package com.exercise.setlog.companion

import kotlinx.serialization.json.JsonObjectBuilder

class DesktopCompanionServerExternalSyntheticLambda111(
    val firstList: List<*>,
    val secondList: List<*>,
    val count: Int,
    val thirdList: List<*>,
    val fourthList: List<*>
) : (Any?) -> Any? {
    override fun invoke(builder: Any?): Any? {
        return DesktopCompanionServer.`$r8$lambda$GamY5_RHbkwl9QruxARilQ4HJAo`(
            firstList, secondList, count, thirdList, fourthList, builder as JsonObjectBuilder
        )
    }
}
