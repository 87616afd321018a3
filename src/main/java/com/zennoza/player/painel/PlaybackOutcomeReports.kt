/*
 * Reports how one playback attempt went, once per attempt: whether it started (its first frame, or
 * the player's error before one) and whether it failed after it had started. Each report is a
 * diagnostic record naming the item, the attempt and the reason.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Records the start's outcome unless [reported] says it already was. */
internal fun reportStartupOutcomeOnce(reported: Ref.BooleanRef, item: CatalogItem, attemptId: String, activity: MainActivity,
                                      session: AppSession, success: Boolean, reason: String) {
    if (reported.element) return
    reported.element = true
    DiagnosticLog.record(if (success) "info" else "error", "playback_startup_outcome", JSONObject()
        .put("kind", item.kind.take(16)).put("itemId", item.id.take(80)).put("attemptId", attemptId)
        .put("success", success).put("reason", reason.take(120)))
}

/** Records a failure after the first frame unless [reported] says it already was. */
internal fun reportRuntimeFailureOnce(firstFrameRendered: Ref.BooleanRef, reported: Ref.BooleanRef, item: CatalogItem, attemptId: String,
                                      activity: MainActivity, session: AppSession, reason: String) {
    if (!firstFrameRendered.element || reported.element) return
    reported.element = true
    DiagnosticLog.record("error", "playback_runtime_failure", JSONObject()
        .put("kind", item.kind.take(16)).put("itemId", item.id.take(80)).put("attemptId", attemptId).put("reason", reason.take(120)))
}
