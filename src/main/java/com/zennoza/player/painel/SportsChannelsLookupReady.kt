/*
 * Reads the shared found list on every call, so each check sees whatever the page loader stored
 * last. It passes only the item titles to sportsLookupReady.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

/** Tells whether the titles found so far satisfy the [requested] sports channel names. */
internal class SportsChannelsLookupReady(
    private val requested: List<String>,
    private val found: Ref.ObjectRef<List<CatalogItem>>,
    private val exactNames: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean =
        sportsLookupReady(requested, ArrayList<String>().also { dst ->
            for (i in found.element) dst.add(i.title)
        }, exactNames)
}
