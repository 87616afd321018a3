/*
 * Catalog image failure exception with a type and a status defaulting to 0.
 */
package com.zennoza.player.painel

internal class CatalogImageFailure(
    val failureType: String,
    val status: Int = 0,
) : Exception()
