/*
 * Value-equal pair of kind and numeric id, usable as a map key.
 */
package com.zennoza.player.painel

data class CatalogCacheKey(val kind: String, val contentId: Long)
