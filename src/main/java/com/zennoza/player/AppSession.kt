/*
 * Holds the signed-in user, service settings, gateway token, credentials and demo flag.
 */
package com.zennoza.player

data class AppSession(
    val user: AppUser,
    val service: ServiceConfig,
    val gatewayToken: String,
    val username: String,
    val password: String,
    val demo: Boolean = false,
)
