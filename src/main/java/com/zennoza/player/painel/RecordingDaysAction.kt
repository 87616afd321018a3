/*
 * Opens one day's recorded programs for a channel if stillCurrent holds, forwarding the full
 * recordings list and the same check.
 */
package com.zennoza.player.painel

class RecordingDaysAction(
    private val stillCurrent: () -> Boolean,
    private val activity: MainActivity,
    private val session: AppSession,
    private val channel: CatalogItem,
    private val recordings: List<CatalogRecording>,
    private val day: RecordedProgramsDay,
) : () -> Unit {
    override fun invoke() {
        if (stillCurrent()) activity.showRecordedPrograms(session, channel, recordings, day, stillCurrent)
    }
}
