/*
 * Holds a session token, a username and the session's expiry in epoch milliseconds.
 */
package com.zennoza.player.painel

data class AppSession(
    val token: String,
    val username: String,
    val expiresAtEpochMs: Long,
)
