/*
 * Wraps the profile, sports, continue-watching, playback-progress and favorite-library endpoints
 * as blocking calls. Each call builds an encoded path and an optional JSON body, sends them
 * through request to LocalProfileData.request, and turns the returned JSONObject into app types
 * with forgiving parsers. Failures leave as ProfileApiException: request and favoriteCall pass on
 * ProfileSyncException messages and replace any other error with a fixed Portuguese text.
 * Live-channel favorites are staged through ProfileSyncData first and then synchronized. If that
 * sync fails, P2Runtime.requireSession(token) is checked again and the cached or staged library is
 * returned.
 */
package com.zennoza.player.painel

import android.content.Context
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import com.zennoza.player.painel.ProfileLibraryKt.profileLibraryItem
import com.zennoza.player.painel.ProfileApiClientKt.validatedFavoriteTeamLogoPath

class ProfileApiClient {

    /**
     * A missing "profiles" array gives an empty list, and parseProfiles skips entries that are not
     * objects.
     */
    fun profiles(token: String): List<AppProfile> {
        val body = request("GET", "/v1/profiles", token)
        return parseProfiles(body.optJSONArray("profiles"))
    }
    /**
     * Reads from ProfileSyncData.cachedProfiles instead of request and is not wrapped by
     * favoriteCall, so anything it throws reaches the caller unchanged; parsing matches profiles.
     */
    fun cachedProfiles(token: String): List<AppProfile> =
        parseProfiles(ProfileSyncData.cachedProfiles(token).optJSONArray("profiles"))

    /**
     * Null logo and country values go out as empty strings via teamPayload. A reply without a
     * "profile" object throws JSONException outside request's try, so it is not converted to
     * ProfileApiException.
     */
    fun create(token: String, name: String, color: String, favoriteTeams: List<FavoriteTeam> = emptyList()): AppProfile {
        val body = JSONObject().put("name", name).put("color", color).put("favoriteTeams", teamPayload(favoriteTeams))
        return parseProfile(request("POST", "/v1/profiles", token, body).getJSONObject("profile"))
    }

    /**
     * The local favorite library is dropped only after the server delete returns, because a
     * ProfileApiException from request skips the next line.
     */
    fun delete(token: String, profileId: String) {
        request("DELETE", "/v1/profiles/${encoded(profileId)}", token, JSONObject())
        favoriteCall { ProfileSyncData.dropFavoriteLibrary(token, profileId) }
    }

    /**
     * A reply with no boolean "claimed" field counts as not claimed.
     */
    fun claimDailyNotice(token: String, profileId: String, date: String, noticeKey: String): Boolean =
        request(
            "POST",
            "/v1/profiles/${encoded(profileId)}/notices/claim",
            token,
            JSONObject().put("date", date).put("noticeKey", noticeKey),
        ).optBoolean("claimed", false)

    /**
     * Both parameters are form-encoded, so a query of "Sao Paulo" is sent as "Sao+Paulo".
     */
    fun searchTeams(token: String, query: String, sport: String = "football"): List<FavoriteTeam> {
        val body = request(
            "GET",
            "/v1/sports/teams/search?q=${encoded(query)}&sport=${encoded(sport)}",
            token,
        )
        return parseFavoriteTeams(body.optJSONArray("teams"))
    }

    /**
     * Returns the teams parsed from the reply, not the input list, so any team the server rejects
     * or rewrites shows up that way.
     */
    fun saveFavoriteTeams(token: String, profileId: String, favoriteTeams: List<FavoriteTeam>): List<FavoriteTeam> {
        val body = request(
            "PUT",
            "/v1/profiles/${encoded(profileId)}/favorite-teams",
            token,
            JSONObject().put("favoriteTeams", teamPayload(favoriteTeams)),
        )
        return parseFavoriteTeams(body.optJSONArray("favoriteTeams"))
    }

    /**
     * Disabling a reminder uses the same PUT with enabled=false, not a separate delete.
     */
    fun saveSportsReminder(token: String, profileId: String, fixtureId: String, date: String, enabled: Boolean) {
        request(
            "PUT",
            "/v1/profiles/${encoded(profileId)}/sports-reminders",
            token,
            JSONObject().put("fixtureId", fixtureId).put("date", date).put("enabled", enabled),
        )
    }

    fun sportsReminders(token: String, profileId: String, date: String): Set<String> {
        val body = request(
            "GET",
            "/v1/profiles/${encoded(profileId)}/sports-reminders?date=${encoded(date)}",
            token,
        )
        // Blank ids are dropped and buildSet removes duplicates, so ["a","","a"] yields {"a"}.
        val array = body.optJSONArray("fixtureIds") ?: JSONArray()
        return buildSet {
            for (index in 0 until array.length()) {
                array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    fun favoriteFixtures(token: String, date: String): List<FavoriteFixtureMatch> {
        val body = request("GET", "/v1/sports/favorite-fixtures?date=${encoded(date)}", token)
        val array = body.optJSONArray("matches") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                // A bad entry is skipped instead of failing the whole list: not an object, no
                // fixture object, or a fixture whose id is blank (parseSportsFixture returns
                // null).
                val item = array.optJSONObject(index) ?: continue
                val fixture = parseSportsFixture(item.optJSONObject("fixture") ?: continue) ?: continue
                val teamNames = buildList<String> {
                    val teamArray = item.optJSONArray("favoriteTeamNames") ?: JSONArray()
                    for (teamIndex in 0 until teamArray.length()) {
                        teamArray.optString(teamIndex).takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
                add(
                    FavoriteFixtureMatch(
                        profileId = item.optString("profileId"),
                        profileName = item.optString("profileName", "Perfil"),
                        favoriteTeamNames = teamNames,
                        fixture = fixture,
                    )
                )
            }
        }
    }

    /**
     * Purely local. It checks the session, records the item with LocalProfileData, then puts its
     * id at the front of a per-token history in shared preferences.
     */
    fun rememberSearch(token: String, item: CatalogItem) {
        P2Runtime.requireSession(token)
        LocalProfileData.INSTANCE.remember(item)
        val prefs = P2Runtime.context.getSharedPreferences("p2play_search_history", Context.MODE_PRIVATE)
        // The token itself is the preference key, and a missing key starts from an empty array.
        val history = JSONArray(prefs.getString(token, "[]"))
        // The new id goes first and distinct keeps the first copy, so a repeated search moves to
        // the front: history [b, a] plus a gives [a, b]. take(20) then drops the oldest beyond
        // twenty.
        val values = buildList {
            add(item.id)
            for (index in 0 until history.length()) add(history.optString(index))
        }.distinct().take(20)
        prefs.edit().putString(token, JSONArray(values).toString()).apply()
    }

    /**
     * Parses server entries, then asks CatalogApiClient to rehydrate their items. The result also
     * carries whether rehydration failed.
     */
    internal fun continueWatchingState(token: String, profileId: String): ContinueWatchingResult {
        val body = request("GET", "/v1/profiles/${encoded(profileId)}/continue-watching", token)
        val array = body.optJSONArray("items") ?: JSONArray()
        val entries = buildList<ContinueWatchingEntry> {
            for (index in 0 until array.length()) {
                val wrapped = array.optJSONObject(index) ?: continue
                val itemValue = wrapped.optJSONObject("item") ?: continue
                // Entries with no progress object are skipped. A progress object missing mediaKind
                // or itemId makes parseProgress throw, which aborts the whole call.
                val progress = wrapped.optJSONObject("progress")?.let(::parseProgress) ?: continue
                val id = itemValue.optString("id")
                val kind = itemValue.optString("kind")
                // Only vod and series kinds are kept, and entries with a blank id are dropped.
                if (id.isBlank() || kind !in listOf("vod", "series")) continue
                val episodeTitle = wrapped.optString("episodeTitle").takeIf { it.isNotBlank() }
                // Season 2, episode 5 with title "Pilot" gives "T2 E5  |  Pilot". Missing numbers
                // show as 0, and a missing title leaves just "T2 E5".
                val subtitle = if (kind == "series") {
                    val season = progress.seasonNumber ?: 0
                    val episode = progress.episodeNumber ?: 0
                    "T$season E$episode${episodeTitle?.let { "  |  $it" }.orEmpty()}"
                } else {
                    "Filme"
                }
                // Uses Long math with multiplication before division, so 1,800,000 of 3,600,000 ms
                // gives 50 instead of truncating to 0. The clamp keeps a position past the
                // duration at 100, and a zero duration avoids dividing by zero.
                val percent = if (progress.durationMs > 0) {
                    ((progress.positionMs * 100) / progress.durationMs).toInt().coerceIn(0, 100)
                } else {
                    0
                }
                add(
                    ContinueWatchingEntry(
                        item = CatalogItem(
                            id = id,
                            kind = kind,
                            number = itemValue.optString("number"),
                            title = itemValue.optString("name", "Conteudo"),
                            subtitle = subtitle,
                            description = "Continuar assistindo",
                            imagePath = itemValue.optString("image").takeIf { it.startsWith("https://") },
                            progress = percent,
                            parentTitle = itemValue.optString("parentName")
                                .takeIf { kind == "vod" && id.contains(':') && it.isNotBlank() && it != "null" }
                                ?.take(200),
                        ),
                        progress = progress,
                        episodeTitle = episodeTitle,
                        episodeContainerExtension =
                            wrapped.optString("episodeContainerExtension").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }
        // With no usable entries, CatalogApiClient is never called.
        if (entries.isEmpty()) return ContinueWatchingResult(emptyList(), deferred = false)
        // The account flag is cleared by also only when rehydration succeeds, so it stays true
        // exactly when rehydration threw.
        var account = true
        val current = try {
            CatalogApiClient()
                .rehydrateProfileItems(token, entries.map { it.item })
                .also { account = false }
        } catch (error: Exception) {
            // On a rehydration failure the session is checked again before falling back to an
            // empty rehydrated list.
            P2Runtime.requireSession(token)
            emptyList<CatalogItem>()
        }
        // Checked once more after rehydration succeeds, before the entries are merged with the
        // current items.
        P2Runtime.requireSession(token)
        return resolvedContinueWatching(entries, current, account)
    }

    /**
     * Drops the account flag and keeps only the merged entries.
     */
    fun continueWatching(token: String, profileId: String): List<ContinueWatchingEntry> =
        continueWatchingState(token, profileId).entries

    fun clearHistory(token: String, profileId: String) {
        request("POST", "/v1/profiles/${encoded(profileId)}/history/clear", token, JSONObject())
    }

    /**
     * Returns null when the reply has no progress object.
     */
    fun progress(token: String, profileId: String, mediaKind: String, itemId: String): PlaybackProgress? {
        val body = request("GET", progressPath(profileId, mediaKind, itemId), token)
        return body.optJSONObject("progress")?.let(::parseProgress)
    }

    /**
     * Null episode fields are left out rather than sent as JSON null. The path comes from the
     * progress object's own mediaKind and itemId.
     */
    fun saveProgress(token: String, profileId: String, progress: PlaybackProgress) {
        val body = JSONObject()
            .put("positionMs", progress.positionMs)
            .put("durationMs", progress.durationMs)
        progress.episodeId?.let { body.put("episodeId", it) }
        progress.seasonNumber?.let { body.put("seasonNumber", it) }
        progress.episodeNumber?.let { body.put("episodeNumber", it) }
        request("PUT", progressPath(profileId, progress.mediaKind, progress.itemId), token, body)
    }

    /**
     * The cached state is read before syncing so it can serve as a fallback. If the sync fails and
     * nothing is cached, the original error is rethrown. An error while reading the cache is
     * thrown before any sync is tried.
     */
    internal fun library(token: String, profileId: String): ProfileLibrary {
        val cached = favoriteCall { ProfileSyncData.cachedFavorites(token, profileId) }
        return try {
            favoriteCall { ProfileSyncData.synchronizeFavorites(token, profileId) }.library
        } catch (error: ProfileApiException) {
            P2Runtime.requireSession(token)
            cached?.library ?: throw error
        }
    }

    internal fun importFavorites(
        token: String,
        profileId: String,
        installation: String,
        items: List<CatalogItem>,
    ): ProfileLibrary {
        // This require is outside request and favoriteCall, so more than 500 items raises
        // IllegalArgumentException, not ProfileApiException.
        require(items.size <= 500) { "Limite de importacao de favoritos excedido." }
        val body = JSONObject()
            .put("installationId", installation)
            .put("items", JSONArray(items.map(::profileLibraryItem)))
        val payload = request("POST", "/v1/profiles/${encoded(profileId)}/library/import", token, body)
        // The server reply is handed to acceptFavoriteLibrary, and the library it returns is the
        // result.
        return favoriteCall { ProfileSyncData.acceptFavoriteLibrary(token, profileId, payload) }.library
    }

    internal fun stageFavorite(
        token: String,
        profileId: String,
        item: CatalogItem,
        saved: Boolean,
    ): ProfileFavoriteSyncState =
        favoriteCall {
            // This require runs inside favoriteCall, so a non-live item becomes a
            // ProfileApiException with favoriteCall's generic favorites message, not this text.
            require(item.kind == "live") { "A sincronizacao otimista aceita somente canais ao vivo." }
            ProfileSyncData.mutateFavorite(token, profileId, item, saved)
        }

    internal fun stageClearLiveFavorites(token: String, profileId: String): ProfileFavoriteSyncState =
        favoriteCall { ProfileSyncData.clearLiveFavorites(token, profileId) }

    internal fun synchronizeFavorites(token: String, profileId: String): ProfileFavoriteSyncState =
        favoriteCall { ProfileSyncData.synchronizeFavorites(token, profileId) }

    internal fun cachedFavoriteState(token: String, profileId: String): ProfileFavoriteSyncState? =
        favoriteCall { ProfileSyncData.cachedFavorites(token, profileId) }

    /**
     * Non-live items go straight to the server and the reply is accepted locally. Live items are
     * staged first and then synchronized.
     */
    internal fun saveFavorite(
        token: String,
        profileId: String,
        item: CatalogItem,
        saved: Boolean,
    ): ProfileLibrary {
        if (item.kind != "live") {
            // A new mutationId is made on every call, so retrying the same change sends a
            // different id each time.
            val body = JSONObject()
                .put("mutationId", UUID.randomUUID().toString())
                .put("item", profileLibraryItem(item))
                .put("saved", saved)
            val payload = request("PUT", libraryItemPath(profileId, item), token, body)
            return favoriteCall { ProfileSyncData.acceptFavoriteLibrary(token, profileId, payload) }.library
        }

        // The staged state is kept as the last fallback in case both the sync and the cache read
        // give nothing.
        val previous = stageFavorite(token, profileId, item, saved)
        return try {
            synchronizeFavorites(token, profileId).library
        } catch (error: ProfileApiException) {
            P2Runtime.requireSession(token)
            // Fallback order after a failed sync: the current cached state, then the state
            // returned by staging.
            cachedFavoriteState(token, profileId)?.library ?: previous.library
        }
    }

    internal fun clearLiveFavorites(token: String, profileId: String): ProfileLibrary {
        // Same staging, sync and fallback order as the live branch of saveFavorite.
        val staged = stageClearLiveFavorites(token, profileId)
        return try {
            synchronizeFavorites(token, profileId).library
        } catch (error: ProfileApiException) {
            P2Runtime.requireSession(token)
            cachedFavoriteState(token, profileId)?.library ?: staged.library
        }
    }

    /**
     * Sends generation with the watched mutation, and a fresh mutationId is made per call.
     */
    internal fun recordWatched(token: String, profileId: String, item: CatalogItem, generation: Long) {
        val body = JSONObject()
            .put("mutationId", UUID.randomUUID().toString())
            .put("item", profileLibraryItem(item))
            .put("watched", true)
            .put("generation", generation)
        val payload = request("PUT", libraryItemPath(profileId, item), token, body)
        // Only a JSON boolean true passes; a missing field or the string "true" fails with
        // IllegalStateException.
        check(payload.opt("acknowledged") == true) { "Historico nao confirmado." }
    }

    fun rememberItem(item: CatalogItem) {
        LocalProfileData.INSTANCE.remember(item)
    }

    private fun request(
        method: String,
        path: String,
        token: String,
        body: JSONObject? = null,
    ): JSONObject {
        // Every network outcome funnels through here, so all public methods see only
        // ProfileApiException from the call itself.
        return try {
            LocalProfileData.INSTANCE.request(method, path, token, body)
        } catch (error: ProfileSyncException) {
            throw ProfileApiException(error.message.orEmpty())
        } catch (error: Exception) {
            throw ProfileApiException("Nao foi possivel sincronizar os perfis. Tente novamente.")
        }
    }

    /**
     * A ProfileApiException is rethrown untouched, so errors already mapped by request or nested
     * favoriteCall blocks keep their messages.
     */
    private inline fun <T> favoriteCall(block: () -> T): T =
        try {
            block()
        } catch (error: ProfileApiException) {
            throw error
        } catch (error: Exception) {
            val safeMessage = when (error) {
                is ProfileSyncException -> error.message.orEmpty()
                else -> "Nao foi possivel sincronizar os favoritos. A alteracao permanecera salva neste aparelho."
            }
            throw ProfileApiException(safeMessage)
        }

    private fun teamPayload(favoriteTeams: List<FavoriteTeam>) =
        JSONArray(
            favoriteTeams.map { team ->
                JSONObject()
                    .put("id", team.id)
                    .put("name", team.name)
                    .put("sport", team.sport)
                    .put("logo", team.logoPath.orEmpty())
                    .put("country", team.country.orEmpty())
            },
        )

    /**
     * A null array gives an empty list. An object without an "id" makes parseProfile throw
     * JSONException.
     */
    private fun parseProfiles(array: JSONArray?): List<AppProfile> {
        return buildList {
            val source = array ?: JSONArray()
            for (index in 0 until source.length()) {
                source.optJSONObject(index)?.let { add(parseProfile(it)) }
            }
        }
    }

    /**
     * id is the only required field, read with getString; name, color and awaitingSync have
     * defaults.
     */
    private fun parseProfile(value: JSONObject): AppProfile =
        AppProfile(
            id = value.getString("id"),
            name = value.optString("name", "Perfil"),
            color = value.optString("color", "#D6202F"),
            favoriteTeams = parseFavoriteTeams(value.optJSONArray("favoriteTeams")),
            awaitingSync = value.optBoolean("awaitingSync", false),
        )

    /**
     * An entry needs both a non-blank id and name. Sport defaults to football, and the logo goes
     * through validatedFavoriteTeamLogoPath.
     */
    internal fun parseFavoriteTeams(array: JSONArray?): List<FavoriteTeam> {
        return buildList {
            val source = array ?: JSONArray()
            for (index in 0 until source.length()) {
                val item = source.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val name = item.optString("name")
                if (id.isBlank() || name.isBlank()) continue
                add(
                    FavoriteTeam(
                        id = id,
                        name = name,
                        logoPath = validatedFavoriteTeamLogoPath(item.optString("logo")),
                        country = item.optString("country").takeIf { it.isNotBlank() },
                        sport = item.optString("sport", "football"),
                    ),
                )
            }
        }
    }

    private fun parseSportsFixtureStrings(array: JSONArray?): List<String> = buildList {
        val source = array ?: JSONArray()
        for (index in 0 until source.length()) {
            source.optString(index).takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    /**
     * mediaKind and itemId are required. Positions are read as strings and then parsed, so 1800000
     * sent as a number or as a string both give 1,800,000, and unparseable text gives 0. isNull is
     * true for a missing key or JSON null, and either gives a null season or episode.
     */
    private fun parseProgress(value: JSONObject): PlaybackProgress =
        PlaybackProgress(
            mediaKind = value.getString("mediaKind"),
            itemId = value.getString("itemId"),
            episodeId = value.optString("episodeId")
                .takeIf { it.isNotBlank() && it != "null" },
            seasonNumber = if (value.isNull("seasonNumber")) null else value.optInt("seasonNumber"),
            episodeNumber = if (value.isNull("episodeNumber")) null else value.optInt("episodeNumber"),
            positionMs = value.optString("positionMs", "0").toLongOrNull() ?: 0L,
            durationMs = value.optString("durationMs", "0").toLongOrNull() ?: 0L,
        )

    /**
     * Only id is required. Status, league and teams default to empty objects with display
     * defaults, and the result fields become null when blank or when the "result" object is
     * missing.
     */
    internal fun parseSportsFixture(item: JSONObject): SportsFixture? {
        val id = item.optString("id")
        if (id.isBlank()) return null
        val status = item.optJSONObject("status") ?: JSONObject()
        val league = item.optJSONObject("league") ?: JSONObject()
        val home = item.optJSONObject("home") ?: JSONObject()
        val away = item.optJSONObject("away") ?: JSONObject()
        return SportsFixture(
            sport = item.optString("sport", "football"),
            id = id,
            kickoff = item.optString("kickoff"),
            statusCode = status.optString("code", "NS"),
            statusLabel = status.optString("label", "Agendado"),
            statusGroup = status.optString("group", "upcoming"),
            minute = if (status.isNull("minute")) null else status.optInt("minute"),
            league = league.optString("name", "Campeonato"),
            country = league.optString("country"),
            home = parseSportsFixtureTeam(home),
            away = parseSportsFixtureTeam(away),
            providers = parseSportsFixtureStrings(item.optJSONArray("providers")),
            broadcasters = parseSportsFixtureStrings(item.optJSONArray("broadcasters")),
            winnerId = item.optJSONObject("result")?.optString("winnerId")?.takeIf(String::isNotBlank),
            resultDetail = item.optJSONObject("result")?.optString("detail")?.takeIf(String::isNotBlank),
            resultRound = item.optJSONObject("result")?.optString("round")?.takeIf(String::isNotBlank),
            channelsOverridden = item.optBoolean("channelsOverridden", false),
        )
    }

    /**
     * Score is null when missing or JSON null, so an unplayed match stays apart from a 0 score.
     */
    private fun parseSportsFixtureTeam(value: JSONObject): SportsTeam =
        SportsTeam(
            id = value.optString("id"),
            name = value.optString("name", "Time"),
            logoPath = validatedFavoriteTeamLogoPath(value.optString("logo")),
            score = if (value.isNull("score")) null else value.optInt("score"),
        )

    /**
     * Each segment is encoded separately, so an id such as "x:1" becomes "x%3A1" and a '/' cannot
     * add a path level.
     */
    private fun libraryItemPath(profileId: String, item: CatalogItem): String =
        "/v1/profiles/${encoded(profileId)}/library/${encoded(item.kind)}/${encoded(item.id)}"

    private fun progressPath(profileId: String, mediaKind: String, itemId: String): String =
        "/v1/profiles/${encoded(profileId)}/progress/${encoded(mediaKind)}/${encoded(itemId)}"

    /**
     * Uses form encoding, so spaces become '+' instead of "%20".
     */
    private fun encoded(value: String): String = URLEncoder.encode(value, "UTF-8")
}
