/*
 * Opens the day list for a channel's recordings when invoked and stillCurrent holds, passing that
 * same check along to the next screen.
 */
package com.zennoza.player.painel

class RecordedProgramsListAction(
    private val stillCurrent: () -> Boolean,
    private val activity: MainActivity,
    private val session: AppSession,
    private val channel: CatalogItem,
    private val recordings: List<CatalogRecording>,
) : () -> Unit {
    override fun invoke() {
        if (stillCurrent()) activity.showRecordingDays(session, channel, recordings, stillCurrent)
    }
}
