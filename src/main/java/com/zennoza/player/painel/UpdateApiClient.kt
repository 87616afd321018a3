/*
 * Fetches the latest player update through PlayerControlClient, passing its API, I/O and JSON
 * exceptions to the caller.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.PlayerControlClient
import com.zennoza.player.PlayerUpdate
import java.io.IOException
import org.json.JSONException

internal class UpdateApiClient {
    @Throws(ApiException::class, IOException::class, JSONException::class)
    fun latest(): PlayerUpdate? = PlayerControlClient.update()
}
