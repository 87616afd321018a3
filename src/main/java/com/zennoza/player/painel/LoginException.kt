/*
 * Exception carrying a login failure message and an optional code that defaults to empty.
 */
package com.zennoza.player.painel

class LoginException(message: String, val code: String = "") : Exception(message)
