/*
 * Fetches and validates remote player settings: the navigation menu tree and the latest release.
 * Navigation is read through configuration, which serves a JSON string from a single-key cache
 * filled by loadNavigationConfiguration, and parseNavigation turns it into PlayerMenu values.
 * Update checks use the private get helper and pass its result to parseUpdate. Every parser uses
 * require, so one out-of-range field throws IllegalArgumentException and rejects the whole
 * response.
 */
package com.zennoza.player

import android.content.Context
import java.net.URL
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object PlayerControlClient {
    private const val base = "https://updates.example"
    /**
     * Stores the navigation document as a string, so each configuration call parses a fresh
     * JSONObject that is never shared between callers.
     */
    private val configurationCache = ExpiringSingleFlight<String, String>(60_000L, 1)

    fun parseNavigation(json: JSONObject): List<PlayerMenu> {
        // Only schema versions 1 and 2 are accepted. The 20-group cap also counts disabled groups,
        // because the check runs before they are filtered out.
        require(json.getInt("version") in 1..2)
        val groups = json.getJSONArray("groups")
        require(groups.length() <= 20)
        return buildList {
            for (i in 0 until groups.length()) {
                val item = groups.getJSONObject(i)
                if (!item.getBoolean("enabled")) continue
                val sourcesJson = item.getJSONArray("sources")
                require(sourcesJson.length() <= 100)
                val appearance = item.optJSONObject("appearance") ?: JSONObject()
                val layout = appearance.optString("layout", "standard")
                val accent = appearance.optString("accentColor", "#D6202F")
                val menuType = appearance.optString("identity", "name")
                val logoId = appearance.optString("logoId", "")
                // heroLimit falls back to 4 when showcase or its key is absent, and it must then
                // lie in 1..5.
                val heroLimit = item.optJSONObject("showcase")?.optInt("heroLimit", 4) ?: 4
                require(layout in setOf("standard", "showcase", "kids"))
                require(Pattern.compile("#[a-fA-F0-9]{6}").matcher(accent).matches())
                require(menuType in setOf("name", "logo", "logo_name"))
                require(logoId.isEmpty() || logoId.matches("[a-f0-9]{64}".toRegex()))
                require(heroLimit in 1..5)
                val id = item.getString("id")
                val title = item.getString("title")
                val sources = buildList {
                    for (j in 0 until sourcesJson.length()) {
                        val source = sourcesJson.getJSONObject(j)
                        val sectionId = source.getInt("sectionId")
                        require(sectionId in setOf(1_000, 2_000, 3_000, 4_000))
                        val categoryId = source.getString("categoryId")
                        // Accepts the wildcard * or a signed integer of 1 to 16 digits, such as
                        // -42. Values like 1.5 or an empty string fail.
                        require(categoryId == "*" || Pattern.compile("-?[0-9]{1,16}").matcher(categoryId).matches())
                        add(MenuSource(
                            sectionId = sectionId,
                            categoryId = categoryId,
                            title = source.getString("title"),
                            requiresPin = source.optBoolean("requiresPin", false)
                        ))
                    }
                }
                add(PlayerMenu(
                    id = id, title = title,
                    requiresPin = item.optBoolean("requiresPin", false),
                    layout = layout, accentColor = accent, heroLimit = heroLimit,
                    identity = menuType, logoId = logoId,
                    sources = sources
                ))
            }
        }
    }

    fun parseUpdate(json: JSONObject): PlayerUpdate {
        val update = PlayerUpdate(
            json.getInt("versionCode"), json.getString("versionName"), json.getString("apkUrl"),
            json.getString("sha256"), json.getLong("sizeBytes"), json.optString("notes"),
            json.optInt("minimumVersionCode")
        )
        // versionCode must exceed the 69 sent in the update query. A missing minimumVersionCode
        // reads as 0 and passes.
        require(update.versionCode > 69 && update.minimumVersionCode in 0..update.versionCode)
        // The size ceiling of 167,772,160 bytes is 160 MiB.
        require(update.sizeBytes in 1..167_772_160L)
        require(update.sha256.matches("[0-9a-f]{64}".toRegex()))

        val url = URL(update.apkUrl)
        // Port -1 means the URL names no port, so only the default port or an explicit 443 passes.
        require(url.protocol == "https" && url.host == "updates.example" && url.port in listOf(-1, 443))
        require(url.userInfo == null && url.query == null && url.ref == null)
        // The path must be /downloads/App-<name>.apk, where the name holds only letters, digits,
        // underscores, dots or hyphens.
        require(url.path.matches(Regex("/downloads/App-[a-zA-Z0-9_.-]+\\.apk")))
        return update
    }

    private fun get(
        path: String,
        connectionChanged: (HttpsURLConnection?) -> Unit = {}
    ): JSONObject {
        val connection = URL(base.trimEnd('/') + path).openConnection() as HttpsURLConnection
        try {
            // The callback sees the live connection before any setup. It gets null after
            // disconnect in finally, even when the request throws.
            connectionChanged(connection)
            // With redirects off, any 3xx response reaches the non-200 check below and fails
            // instead of being followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != 200) throw ApiException("Configuracao do aplicativo indisponivel.")
            // The body is capped at the readBoundedJson default of 1,000,000 bytes before it is
            // parsed.
            val body = connection.inputStream.use { readBoundedJson(it) }
            return JSONObject(body)
        } finally {
            connection.disconnect()
            connectionChanged(null)
        }
    }

    fun configuration(context: Context, refresh: Boolean = false): JSONObject {
        // Clearing the cache first makes this call load a new document through the scoped
        // transport.
        if (refresh) invalidateConfigurationCache()
        return JSONObject(
            configurationCache.get("navigation") {
                loadNavigationConfiguration(ScopedHttpTransport.forContext(context)).toString()
            }
        )
    }

    fun invalidateConfigurationCache() = configurationCache.clear()

    fun navigation(context: Context, refresh: Boolean = false): List<PlayerMenu> =
        parseNavigation(configuration(context, refresh))

    fun update(connectionChanged: (HttpsURLConnection?) -> Unit = {}): PlayerUpdate? {
        val json = get("/v1/releases/latest?currentVersionCode=69", connectionChanged)
        // A false available flag means there is no newer release, and the method returns null.
        // Otherwise release must be present, or getJSONObject throws.
        if (!json.getBoolean("available")) return null
        return parseUpdate(json.getJSONObject("release"))
    }
}
