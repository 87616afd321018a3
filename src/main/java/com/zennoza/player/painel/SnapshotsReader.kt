/*
 * Reads the raw "snapshots" string from preferences, or null if unset.
 */
package com.zennoza.player.painel

import android.content.SharedPreferences

internal class SnapshotsReader(private val prefs: SharedPreferences) : () -> String? {
    override fun invoke(): String? = prefs.getString("snapshots", null)
}
