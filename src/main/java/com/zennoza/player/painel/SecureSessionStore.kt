/*
 * Connects the session held in P2Runtime to a persistent secure store, with an "enabled" flag in a
 * separate preferences file deciding whether storage is used. load prefers the in-memory session
 * and falls back to the stored one only when the flag is set, caching it in P2Runtime. A
 * token-keyed restart handoff carries a session across a restart. The clear methods reset memory,
 * stored credentials and handoff together.
 */
package com.zennoza.player.painel

import android.content.Context

class SecureSessionStore(context: Context) {
    private val store = com.zennoza.player.SecureSessionStore(context)
    private val preferences = context.getSharedPreferences("p2play_remember", Context.MODE_PRIVATE)
    private var demoSession: AppSession? = null

    fun load(): AppSession? {
        // Expired handoffs are purged on every load, even when a session is already in memory.
        store.purgeExpiredRestartHandoff()
        val current = P2Runtime.current
        if (current != null) {
            return P2Runtime.wrap(current)
        }
        if (!preferences.getBoolean("enabled", false)) return null
        val session = store.load() ?: return null
        P2Runtime.current = session
        return P2Runtime.wrap(session)
    }

    fun save(session: AppSession) {
        val protected = P2Runtime.requireSession(session.token)
        if (preferences.getBoolean("enabled", false)) store.save(protected)
    }

    fun loadCredentials(): SavedCredentials? {
        if (!preferences.getBoolean("enabled", false)) return null
        val session = store.load() ?: return null
        return SavedCredentials(session.username.removeSuffix("@accounts.example"), session.password)
    }

    fun clearTvBusRestart(): Boolean {
        return store.clearRestartHandoff()
    }

    fun consumeTvBusRestart(token: String): AppSession? {
        val session = store.consumeRestartHandoff(token) ?: return null
        P2Runtime.current = session
        return P2Runtime.wrap(session)
    }

    fun saveCredentials(username: String, password: String) {
        val current = P2Runtime.current ?: return
        // Only the live session's credentials can be remembered; usernames are compared only
        // before '@', and a mismatch throws IllegalArgumentException.
        require(
            current.password == password &&
                current.username.substringBefore('@') == username.substringBefore('@')
        )
        preferences.edit().putBoolean("enabled", true).apply()
        store.save(current)
    }

    fun prepareTvBusRestart(token: String, issuedAt: Long): Boolean {
        val session = P2Runtime.current ?: return false
        return store.saveRestartHandoff(session, token, issuedAt)
    }

    fun clear(): Boolean {
        demoSession = null
        P2Runtime.current = null
        val clearedCredentials = store.clear()
        val clearedHandoff = store.clearRestartHandoff()
        CatalogApiClient.reset()
        return clearedCredentials && clearedHandoff
    }

    fun clearAll(): Boolean = clearAllForProcessRestart()

    fun clearAllForProcessRestart(): Boolean {
        demoSession = null
        P2Runtime.current = null
        // commit is synchronous, so its Boolean is a real result; the method returns true only if
        // all three clears succeed.
        val clearedActivation = preferences.edit().putBoolean("enabled", false).commit()
        val clearedCredentials = store.clear()
        val clearedHandoff = store.clearRestartHandoff()
        CatalogApiClient.reset()
        return clearedActivation && clearedCredentials && clearedHandoff
    }

    fun clearCredentials(): Boolean {
        val clearedActivation = preferences.edit().putBoolean("enabled", false).commit()
        val clearedCredentials = store.clear()
        return clearedActivation && clearedCredentials
    }
}
