/*
 * Holds a finished HTTP call's status code and body text.
 */
package com.zennoza.player

internal data class ScopedHttpResponse(val status: Int, val text: String)
