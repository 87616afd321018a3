/*
 * Exception type carrying a message and an optional underlying cause.
 */
package com.zennoza.player.painel

class DiagnosticsException(message: String, cause: Throwable? = null) : Exception(message, cause)
