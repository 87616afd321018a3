/*
 * Parameterless predicate whose invoke always returns true.
 */
package com.zennoza.player.painel

private object CatalogApiClientLoadRecordedChannels1 : () -> Boolean { override fun invoke(): Boolean = true }
