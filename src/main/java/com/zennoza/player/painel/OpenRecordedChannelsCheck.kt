/*
 * Currency check for opening recorded channels. It passes the captured account, activity, client,
 * session, snapshot and selection to openRecordedChannelsCurrent, so a pending result can be
 * checked again before it is shown.
 */
package com.zennoza.player.painel

internal class OpenRecordedChannelsCheck(
    private val account: CommercialUiSelection,
    private val activity: MainActivity,
    private val client: CatalogApiClient,
    private val session: AppSession,
    private val snapshot: CatalogUiSnapshot,
    private val selection: RecordedChannelsSelection
) : () -> Boolean {
    override fun invoke(): Boolean {
        return MainActivity.openRecordedChannelsCurrent(
            account = account,
            activity = activity,
            client = client,
            session = session,
            snapshot = snapshot,
            selection = selection
        )
    }
}
