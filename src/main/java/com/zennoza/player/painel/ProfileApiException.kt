/*
 * Exception with a message and a session-expired flag, which defaults to false.
 */
package com.zennoza.player.painel

class ProfileApiException(message: String, val sessionExpired: Boolean = false) : Exception(message)
