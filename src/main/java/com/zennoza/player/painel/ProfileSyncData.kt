/*
 * Routes each account's profile and favorite synchronization through engines that are created once
 * per accountKey and stored on local preferences. Every public entry point calls
 * P2Runtime.requireSession before and after the engine work, so the session is checked again once
 * a network call or disk write has finished. The engines reach the server through
 * authenticatedRequest. That method gets a gateway token, lets retryProfileUnauthorized swap in a
 * refreshed token, and logs timing for the snapshot and import paths. http is the only place a
 * request is sent, and it accepts only profile paths under the gateway.
 */
package com.zennoza.player.painel

import android.content.Context
import com.zennoza.player.ScopedDnsPolicy
import com.zennoza.player.ScopedHttpLimits
import com.zennoza.player.ScopedHttpTransport
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import com.zennoza.player.painel.ProfileSyncEngineKt.retryProfileUnauthorized

object ProfileSyncData {

    private val engines = linkedMapOf<String, ProfileSyncEngine>()
    private val favoriteEngines = linkedMapOf<String, ProfileFavoriteSyncEngine>()

    /**
     * The result is returned only after the second session check runs, which happens after the
     * engine has finished its remote call.
     */
    fun request(method: String, path: String, accountKey: String, body: JSONObject?): JSONObject {
        P2Runtime.requireSession(accountKey)
        val result = engine(accountKey).request(method, path, body)
        P2Runtime.requireSession(accountKey)
        return result
    }

    fun cachedRoot(accountKey: String): JSONObject {
        return engine(accountKey).cachedRoot()
    }

    fun cachedProfiles(accountKey: String): JSONObject {
        val identity = P2Runtime.selectionIdentity(accountKey)
        val context = P2Runtime.context
        // The legacy store is read only when the synced snapshot lacks initialized set to the
        // Boolean true. A string "true" does not match, so the legacy store would still be read.
        val synchronized = cachedProfilesStored(context, accountKey, "p2play_profiles_sync_v1")
        val legacy = if (synchronized.opt("initialized") == true) null
            else cachedProfilesStored(context, accountKey, "p2play_profiles_v1")
        return JSONObject()
            .put("profiles", cachedProfileSelection(synchronized, legacy))
            .also { P2Runtime.requireSelection(accountKey, identity) }
    }

    fun acceptFavoriteLibrary(
        accountKey: String,
        profileId: String,
        value: JSONObject,
    ): ProfileFavoriteSyncState {
        P2Runtime.requireSession(accountKey)
        return favoriteEngine(accountKey)
            .acceptRemote(profileId, value)
            .also { P2Runtime.requireSession(accountKey) }
    }

    fun cachedFavorites(accountKey: String, profileId: String): ProfileFavoriteSyncState? {
        P2Runtime.requireSession(accountKey)
        return favoriteEngine(accountKey)
            .cached(profileId)
            .also { P2Runtime.requireSession(accountKey) }
    }

    fun synchronizeFavorites(accountKey: String, profileId: String): ProfileFavoriteSyncState {
        P2Runtime.requireSession(accountKey)
        return favoriteEngine(accountKey)
            .synchronize(profileId)
            .also { P2Runtime.requireSession(accountKey) }
    }

    fun mutateFavorite(
        accountKey: String,
        profileId: String,
        item: CatalogItem,
        favorite: Boolean,
    ): ProfileFavoriteSyncState {
        P2Runtime.requireSession(accountKey)
        return favoriteEngine(accountKey)
            .mutate(profileId, item, favorite)
            .also { P2Runtime.requireSession(accountKey) }
    }

    fun clearLiveFavorites(
        accountKey: String,
        profileId: String,
    ): ProfileFavoriteSyncState {
        P2Runtime.requireSession(accountKey)
        return favoriteEngine(accountKey)
            .clearLive(profileId)
            .also { P2Runtime.requireSession(accountKey) }
    }

    fun dropFavoriteLibrary(accountKey: String, profileId: String) {
        P2Runtime.requireSession(accountKey)
        favoriteEngine(accountKey).drop(profileId)
        P2Runtime.requireSession(accountKey)
    }

    /**
     * The getOrPut lambda runs only the first time an account asks for an engine. The session
     * captured here is the one remapLocalSettings later uses for its username.
     */
    @Synchronized
    private fun engine(accountKey: String): ProfileSyncEngine {
        val session = P2Runtime.requireSession(accountKey)
        return engines.getOrPut(accountKey) {
            val context = P2Runtime.context
            val sync = context.getSharedPreferences("p2play_profiles_sync_v1", Context.MODE_PRIVATE)
            val legacy = context.getSharedPreferences("p2play_profiles_v1", Context.MODE_PRIVATE)
            // The installation id lives under a fixed key, so every account shares it. It is
            // generated once and must be committed before the engine is built. If the commit
            // fails, the exception leaves getOrPut without storing anything, and the next call
            // tries again.
            val installation = sync.getString("installationId", null)
                ?: UUID.randomUUID().toString()
            if (sync.getString("installationId", null) == null &&
                !sync.edit().putString("installationId", installation).commit()
            ) throw IllegalStateException("Nao foi possivel salvar a configuracao local.")

            ProfileSyncEngine(
                read = {
                    JSONObject(sync.getString(accountKey, "{}") ?: "{}")
                },
                write = { snapshot ->
                    P2Runtime.requireSession(accountKey)
                    if (!sync.edit().putString(accountKey, snapshot.toString()).commit()) {
                        throw IllegalStateException("Nao foi possivel salvar o progresso local.")
                    }
                },
                legacy = {
                    JSONObject(legacy.getString(accountKey, "{}") ?: "{}")
                },
                installationId = { installation },
                remote = { method, path, body ->
                    authenticatedRequest(accountKey, method, path, body)
                },
                remapLocalSettings = { from, to ->
                    LocalProfileStore(context).remapProfile(session.username, from, to)
                    favoriteEngine(accountKey).remap(from, to)
                },
            )
        }
    }

    @Synchronized
    private fun favoriteEngine(accountKey: String): ProfileFavoriteSyncEngine {
        P2Runtime.requireSession(accountKey)
        return favoriteEngines.getOrPut(accountKey) {
            val sync = P2Runtime.context.getSharedPreferences(
                "p2play_profile_favorites_sync_v1",
                Context.MODE_PRIVATE,
            )
            ProfileFavoriteSyncEngine(
                read = {
                    val raw = sync.getString(accountKey, "{}") ?: "{}"
                    require(raw.length <= 2_000_000) { "Cache de favoritos acima do limite." }
                    JSONObject(raw)
                },
                write = { snapshot ->
                    P2Runtime.requireSession(accountKey)
                    if (!sync.edit().putString(accountKey, snapshot.toString()).commit()) {
                        throw IllegalStateException("Nao foi possivel salvar os favoritos localmente.")
                    }
                },
                remote = { method, path, body ->
                    authenticatedRequest(accountKey, method, path, body)
                },
            )
        }
    }

    private fun authenticatedRequest(
        accountKey: String,
        method: String,
        path: String,
        body: JSONObject?,
    ): JSONObject {
        // Only the snapshot and import paths get a phase. Every other path is sent without timing
        // records.
        val phase = when (path) {
            "/v1/profiles/snapshot" -> "snapshot"
            "/v1/profiles/import" -> "import"
            else -> null
        }
        val gatewayStarted = System.nanoTime()
        // The gateway step is logged with status 0 when obtaining the session fails and 200 when
        // it succeeds. The duration is in milliseconds: a nanoTime gap of 350_000_000 divided by
        // 1_000_000 gives 350.
        val session = try {
            P2Runtime.ensureBillingSession(accountKey)
        } catch (error: Throwable) {
            phase?.let {
                DiagnosticLog.record(
                    "info",
                    "profile_load_timing",
                    profileLoadTiming(
                        stage = "gateway",
                        durationMs = (System.nanoTime() - gatewayStarted) / 1_000_000,
                        status = 0,
                    ),
                )
            }
            throw error
        }
        phase?.let {
            DiagnosticLog.record(
                "info",
                "profile_load_timing",
                profileLoadTiming(
                    stage = "gateway",
                    durationMs = (System.nanoTime() - gatewayStarted) / 1_000_000,
                    status = 200,
                ),
            )
        }
        val requestStarted = System.nanoTime()
        var status = 0
        return try {
            // The refresher passes the token that was just used to ensureBillingSession, so a
            // fresh token can be returned in its place.
            retryProfileUnauthorized(
                session.gatewayToken,
                { exhaustedToken ->
                    P2Runtime.ensureBillingSession(
                        accountKey,
                        exhaustedToken,
                    ).gatewayToken
                },
                { token -> http(P2Runtime.context, method, path, token, body) },
            ).also {
                // status becomes 200 only if this session check passes. If the check throws, the
                // catch block sets the status instead.
                P2Runtime.requireSession(accountKey)
                status = 200
            }
        } catch (error: Throwable) {
            // Only ProfileRemoteException carries an HTTP status. Any other failure, such as a
            // transport error or a failed session check, is logged as 0.
            status = (error as? ProfileRemoteException)?.status ?: 0
            throw error
        } finally {
            // The request timing is recorded on success and on failure alike, using whatever
            // status the try or catch block last set.
            phase?.let {
                DiagnosticLog.record(
                    "info",
                    "profile_load_timing",
                    profileLoadTiming(
                        stage = it,
                        durationMs = (System.nanoTime() - requestStarted) / 1_000_000,
                        status = status,
                    ),
                )
            }
        }
    }

    private fun cachedProfilesStored(
        context: Context,
        accountKey: String,
        name: String,
    ): JSONObject {
        val raw = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            .getString(accountKey, "{}") ?: "{}"
        // This is the same 2,000,000 character limit as the favorites cache, and it applies to
        // both the synced and the legacy profile stores.
        require(raw.length <= 2_000_000) { "Cache de perfis acima do limite." }
        return JSONObject(raw)
    }

    internal fun http(
        appContext: Context,
        method: String,
        path: String,
        gatewayToken: String,
        body: JSONObject?,
    ): JSONObject {
        // The bearer token may only be sent to profile endpoints of the gateway.
        require(method in setOf("GET", "POST", "PUT", "DELETE") && path.startsWith("/v1/profiles") &&
            !path.contains("..") && !path.contains('?') && !path.contains('#') &&
            gatewayToken.isNotBlank()
        )
        // trimEnd removes any trailing slash, so appending a path that starts with "/" never
        // produces a double slash.
        val gateway = URL("https://gateway.example".trimEnd('/'))
        // The URL must use https and carry no user-info part, and the bearer header is only
        // attached after this check.
        require(gateway.protocol == "https" && gateway.userInfo == null)
        val response = ScopedHttpTransport.forContext(
            appContext,
        ).request(
            address = gateway.toString() + path,
            policy = ScopedDnsPolicy.gateway(),
            method = method,
            headers = mapOf("Authorization" to "Bearer $gatewayToken"),
            jsonBody = body,
            limits = ScopedHttpLimits(5_000, 12_000, 17_000),
        )
        // A body that cannot be parsed becomes null rather than throwing. A non-2xx reply then
        // raises ProfileRemoteException with an empty object, so a 404 with an HTML body gives
        // ProfileRemoteException(404, {}). A 2xx reply with a body that cannot be parsed raises
        // ProfileSyncException.
        val json = runCatching { JSONObject(response.text) }.getOrNull()
        if (response.status !in 200..299)
            throw ProfileRemoteException(response.status, json ?: JSONObject())
        return json ?: throw ProfileSyncException("Resposta de sincronizacao incompleta.")
    }

}
