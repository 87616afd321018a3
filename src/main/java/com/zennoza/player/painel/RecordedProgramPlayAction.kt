/*
 * Deferred action that plays a recording's item, but only if stillCurrent still returns true when
 * it runs.
 */
package com.zennoza.player.painel

class RecordedProgramPlayAction(
    private val stillCurrent: () -> Boolean,
    private val activity: MainActivity,
    private val session: AppSession,
    private val recording: CatalogRecording,
) : () -> Unit {
    override fun invoke() {
        if (stillCurrent()) activity.playItem(session, recording.item)
    }
}
