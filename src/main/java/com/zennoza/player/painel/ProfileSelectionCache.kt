/*
 * Builds the profile list offered for selection from cached JSON state, and builds and checks
 * timing records for profile loading stages. cachedProfileSelection takes profiles from state once
 * it is initialized, or otherwise from a fallback, and returns an empty array if any entry fails
 * validation. profileLoadTiming clamps its inputs and then passes them through
 * validatedProfileLoadTiming, which requires exactly the allowed keys, each holding an in-range
 * integer.
 */
package com.zennoza.player.painel

import org.json.JSONArray
import org.json.JSONObject

fun cachedProfileSelection(state: JSONObject, fallback: JSONObject? = null): JSONArray {
    // Only a Boolean true counts as initialized. The queue and awaitingSync below still read from
    // state, even when the fallback supplies the profiles.
    val source = if (state.opt("initialized") == true) state else fallback ?: return JSONArray()
    val cachedProfiles = source.optJSONArray("profiles") ?: return JSONArray()
    // More than six profiles rejects the whole selection, and so does any bad entry below.
    if (cachedProfiles.length() > 6) return JSONArray()
    // Profiles with a queued DELETE are left out of the selection.
    val pendingDeletes = state.optJSONArray("queue")?.let { queue ->
        (0 until queue.length()).mapNotNull { index ->
            queue.optJSONObject(index)
                ?.takeIf { e -> e.optString("method") == "DELETE" }
                ?.optString("profileId")
        }.toSet()
    } ?: emptySet()
    val valid = JSONArray()
    val identities = linkedSetOf<String>()
    for (index in 0 until cachedProfiles.length()) {
        val item = cachedProfiles.optJSONObject(index) ?: return JSONArray()
        val id = item.opt("id") as? String ?: return JSONArray()
        val name = item.opt("name") as? String ?: return JSONArray()
        val color = item.opt("color") as? String ?: return JSONArray()
        // A repeated id fails add. That, or a malformed id or color, or a name outside 1 to 32
        // characters, empties the result instead of dropping the one entry.
        if (!id.matches(Regex("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) ||
            !identities.add(id) || name.length !in 1..32 || name.isBlank() ||
            !color.matches(Regex("#[0-9a-fA-F]{6}"))
        ) return JSONArray()
        // The checks above run first, so an entry with a pending delete must still be valid.
        if (id in pendingDeletes) continue
        valid.put(
            JSONObject()
                .put("id", id)
                .put("name", name)
                .put("color", color)
                .put(
                    "favoriteTeams",
                    JSONArray((item.optJSONArray("favoriteTeams") ?: JSONArray()).toString()),
                )
                .put("awaitingSync", state.opt("initialized") != true || item.optBoolean("awaitingSync", false)),
        )
    }
    return valid
}

private val profileTimingStages = setOf("cache", "sync", "gateway", "snapshot", "import")

fun profileLoadTiming(
    stage: String,
    durationMs: Long,
    status: Int,
    profileCount: Int? = null,
): JSONObject {
    val details = JSONObject()
        .put("stage", stage)
        .put("durationMs", durationMs.coerceIn(0L, 180_000L))
        .put("status", status.takeIf { it in 100..599 } ?: 0)
    // A count out of range is left out rather than clamped.
    profileCount?.takeIf { it in 0..6 }?.let { details.put("profileCount", it) }
    // Only an unknown stage can fail here, throwing IllegalArgumentException.
    require(validatedProfileLoadTiming(details) != null)
    return details
}

fun validatedProfileLoadTiming(details: JSONObject): JSONObject? {
    val keys = details.keys().asSequence().toSet()
    // Keys must include the three required ones and nothing beyond profileCount.
    if (!keys.containsAll(setOf("stage", "durationMs", "status")) ||
        !setOf("stage", "durationMs", "status", "profileCount").containsAll(keys)
    ) return null
    val stage = details.opt("stage") as? String ?: return null
    if (stage !in profileTimingStages) return null
    val durationMs = details.strictInteger("durationMs")?.takeIf { it in 0L..180_000L } ?: return null
    val status = details.strictInteger("status")?.takeIf { it == 0L || it in 100L..599L } ?: return null
    val profileCount = if ("profileCount" in keys) {
        details.strictInteger("profileCount")?.takeIf { it in 0L..6L } ?: return null
    } else {
        null
    }
    return JSONObject()
        .put("stage", stage)
        .put("durationMs", durationMs)
        .put("status", status)
        .apply { profileCount?.let { put("profileCount", it) } }
}

/**
 * Only a boxed Int or Long passes, so 5.0 or "5" is rejected.
 */
private fun JSONObject.strictInteger(name: String): Long? =
    when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
