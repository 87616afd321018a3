/*
 * Records an image field with its original scheme, host and secure URL.
 */
package com.zennoza.player

data class ProviderImageSelection(
    val field: String,
    val originalScheme: String,
    val host: String,
    val secureUrl: String,
)
