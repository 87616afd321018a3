/*
 * For a given profile id, sends the item and saved flag with the session token through a new
 * ProfileApiClient, returning its ProfileLibrary.
 */
package com.zennoza.player.painel

class SaveProfileFavoriteAction(
    private val session: AppSession,
    private val item: CatalogItem,
    private val saved: Boolean
) : (String) -> ProfileLibrary {

    override fun invoke(profileId: String): ProfileLibrary =
        ProfileApiClient().saveFavorite(session.token, profileId, item, saved)
}
