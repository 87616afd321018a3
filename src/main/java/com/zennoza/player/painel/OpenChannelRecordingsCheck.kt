/*
 * Currency check for opening channel recordings. It passes the captured client, session, snapshot,
 * activity and selection to openChannelRecordingsCurrent, so a caller can later ask whether its
 * result still applies.
 */
package com.zennoza.player.painel

internal class OpenChannelRecordingsCheck(
    private val client: CatalogApiClient,
    private val session: AppSession,
    private val snapshot: CatalogUiSnapshot,
    private val activity: MainActivity,
    private val selection: RecordedProgramsSelection
) : () -> Boolean {
    override fun invoke(): Boolean {
        return openChannelRecordingsCurrent(
            client = client,
            session = session,
            snapshot = snapshot,
            activity = activity,
            selection = selection
        )
    }
}
