/*
 * Stores the raw string under the "snapshots" preference key.
 */
package com.zennoza.player.painel

import android.content.SharedPreferences

internal class SnapshotsWriter(private val prefs: SharedPreferences) : (String) -> Unit {
    override fun invoke(raw: String) {
        // apply() commits to memory at once and writes to disk asynchronously.
        prefs.edit().putString("snapshots", raw).apply()
    }
}
