/*
 * LRU cache of group homes scoped to one snapshot and profile pair; a get or put for a different
 * pair first empties it.
 */
package com.zennoza.player.painel

/** Keeps a few editorial homes for one snapshot and profile; entries expire after [ttlMs]. */
internal class EditorialHomeSessionCache(
    private val maximum: Int = 6,
    private val ttlMs: Long = 2 * 60_000L,
) {
    data class Entry(val home: GroupHome, val at: Long)

    private var owner: Pair<CatalogUiSnapshot, String>? = null
    private val entries = LinkedHashMap<String, Entry>()

    private fun select(snapshot: CatalogUiSnapshot, profileKey: String) {
        val requested = snapshot to profileKey
        if (owner != requested) {
            entries.clear()
            owner = requested
        }
    }

    fun clear() { entries.clear(); owner = null }

    fun get(snapshot: CatalogUiSnapshot, profile: String, group: String, now: Long): GroupHome? {
        select(snapshot, profile)
        val entry = entries[group] ?: return null
        // A timestamp in the future, or one older than ttlMs, evicts the entry.
        if (now < entry.at || now - entry.at > ttlMs) { entries.remove(group); return null }
        // Reinserting moves the group to the end of the insertion-ordered map, marking it most
        // recently used.
        entries.remove(group); entries[group] = entry
        return entry.home
    }

    fun put(snapshot: CatalogUiSnapshot, profile: String, home: GroupHome, now: Long) {
        select(snapshot, profile)
        if (home.previewPending || !editorialHomeHasTitles(home)) return
        entries.remove(home.groupId); entries[home.groupId] = Entry(home, now)
        // Evicts from the front, which is the least recently used entry, and keeps at least one
        // entry even when maximum is zero or negative.
        while (entries.size > maximum.coerceAtLeast(1)) entries.remove(entries.keys.first())
    }
}
