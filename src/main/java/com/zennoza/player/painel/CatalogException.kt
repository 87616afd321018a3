/*
 * Catalog failure carrying an optional error code and HTTP-style status.
 */
package com.zennoza.player.painel

internal class CatalogException(
    message: String,
    val code: String = "",
    val statusCode: Int = 0,
) : Exception(message) {
    /**
     * True only for status 401.
     */
    val sessionExpired: Boolean
        get() = statusCode == 401
}
