/*
 * Builds a support diagnostic bundle and uploads it to a remote HTTPS endpoint as one begin
 * request, a series of chunk requests and one finish request, optionally carrying the account's
 * catalog categories and live channels. sendAutomatic and send both lead into sendWithCapability,
 * which gathers categories, channels and sanitized log events, hashes them, then posts them in
 * batches of 40 under a single upload ticket. The companion object turns raw log entries into
 * allowlisted, size-capped events, using strict per-event validators, a recursive generic
 * sanitizer and trimEvent for the per-event byte budget. The mutable currentStage field is shared
 * state: each step overwrites it, so HTTP failures and catalog failure details report whichever
 * step last wrote it.
 */
package com.zennoza.player.painel

import android.content.Context
import android.os.Build
import com.zennoza.player.ContentBlock
import com.zennoza.player.PlayerControlClient
import com.zennoza.player.ProviderServiceDiagnosticsKt.validatedProviderServiceContract
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject
import com.zennoza.player.painel.CatalogReliabilityKt.validatedCatalogDiagnostic

/**
 * Instances carry state across an upload through currentStage, so the stage reported on any
 * failure is the last value written by the running upload on this instance.
 */
class SupportUploadClient {

    /**
     * Written before each step of sendWithCapability and sendAutomatic, and read by postOnce when
     * building an HTTP failure and by catalogFailureDetails; it starts as identity and
     * sendAutomatic resets it to identity on every call.
     */
    private var currentStage = "identity"

    /**
     * Collects everything first and posts nothing until collection and sanitizing have finished,
     * so any failed check before the begin request leaves the server untouched. It then posts
     * begin, the categories, channels and events chunks, and finish, all with the same ticket. It
     * returns the non-blank id from the finish response, after confirming that the server's counts
     * match what was sent.
     */
    private fun sendWithCapability(
        ticket: String?,
        accountKey: String?,
        includeCatalog: Boolean,
        device: JSONObject?,
        progress: (Int, Int) -> Unit,
        ticketProvider: (() -> String)? = null
    ): String {
        // A fixed ticket must be exactly 12 characters drawn from A-Z and 2-9, such as
        // ABCD2345WXYZ; with no ticket a ticketProvider is required instead. Failing this throws
        // IllegalArgumentException before any catalog or network work.
        require(
            if (ticket != null) {
                ticket.matches(Regex("[A-Z2-9]{12}"))
            } else {
                ticketProvider != null
            }
        ) { "Autorizacao de envio invalida." }
        // One JSON object per category with sectionId, categoryId and title; these become the
        // categories chunks and the catalog hash input.
        val categories = mutableListOf<JSONObject>()
        // Filled only from the blocks loaded for section 2000 and handed to the channel loader; it
        // stays empty when that section is absent or includeCatalog is false.
        var metadataChannels: List<ContentBlock> = emptyList()
        // Ids of the sections actually loaded, sent as the sections array in the begin metadata;
        // empty when includeCatalog is false.
        val sections = mutableListOf<Int>()
        val client = CatalogApiClient()
        // A null accountKey becomes the empty string, which is what the catalog client receives as
        // its session key.
        val sessionKey = accountKey.orEmpty()
        // Stays null when includeCatalog is false, and a null scope makes every
        // requireCatalogOwner call do nothing.
        var catalogScope: String? = null
        if (includeCatalog) {
            // Stage labels are set before the work they describe, so an exception thrown inside
            // that work is reported under that label.
            currentStage = "categories"
            val session = P2Runtime.requireSession(sessionKey)
            // The scope is derived from the session key and the service token once, then rechecked
            // by requireCatalogOwner before each section load and before every post.
            catalogScope = catalogSessionScope(sessionKey, session.service.token)
            // Only blocks with id 2000, 3000 or 4000 are used, and distinctBy keeps the first
            // block per id so each section is loaded once.
            val categorySections = session.service.blocks
                .filter { it.id == 2000 || it.id == 3000 || it.id == 4000 }
                .distinctBy { it.id }
            // An account returning none of those sections aborts the upload with
            // IllegalStateException.
            check(categorySections.isNotEmpty()) { "A conta nao retornou as secoes do catalogo." }
            categorySections.forEach { section ->
                requireCatalogOwner(catalogScope, client, sessionKey)
                val loaded = client.loadSupportBlocks(sessionKey, section.id)
                sections += section.id
                // Duplicates are removed by id within a section only; the same category id in two
                // sections appears once per section.
                loaded.distinctBy { it.id }.forEach { category ->
                    val title = category.name.trim()
                    // A single bad title aborts the whole upload, since begin has not been posted
                    // yet. Titles are trimmed first; for example a title containing a tab (code
                    // 9), longer than 120 characters, or containing a URL matched by urlValue
                    // fails this check.
                    check(
                        title.isNotBlank() &&
                            title.length <= 120 &&
                            title.all { it.code >= 32 } &&
                            !containsSensitiveCatalogText(title)
                    ) {
                        "Categoria invalida no provedor."
                    }
                    categories += JSONObject()
                        .put("sectionId", section.id)
                        .put("categoryId", category.id.toString())
                        .put("title", title)
                }
                // Only the section 2000 blocks are kept for channel loading, deduplicated by id
                // the same way as the categories.
                if (section.id == 2000) metadataChannels = loaded.distinctBy { it.id }
            }
            // Checked after every section is loaded and before begin, which is why the message can
            // state that no partial upload happened.
            check(categories.size <= 2000) {
                "Catalogo acima de 2000 categorias. Nenhum envio parcial foi realizado."
            }
        }
        // The first lambda is the ownership recheck; the second performs the collection and yields
        // a SupportChannelCollection whose failure field is read below.
        val channelCollection = if (includeCatalog) {
            collectSupportChannelsSafely({ requireCatalogOwner(catalogScope, client, sessionKey) }) {
                // One deadline covers both the policy lookup and the channel load, and is checked
                // between them.
                val deadline = SupportCollectionDeadline()
                currentStage = "channel_policy"
                val policy = supportLivePolicy(PlayerControlClient.navigation(P2Runtime.context))
                deadline.check()
                currentStage = "channels"
                val snapshot = client.loadCompleteSupportLiveBlocks(
                    sessionKey,
                    metadataChannels,
                    policy,
                    20000,
                    deadline
                )
                supportChannelSnapshot(snapshot, policy, deadline = deadline)
            }
        } else {
            // Without the catalog, the channel list is empty and has no failure, so the channel
            // metadata fields are skipped below.
            SupportChannelCollection(emptyList())
        }
        val channels = channelCollection.channels
        // Only contentId and name of each channel are uploaded.
        val channelItems = channels.map { channel ->
            JSONObject()
                .put("contentId", channel.contentId)
                .put("name", channel.name)
        }
        currentStage = "events"
        // Events come from the current DiagnosticLog snapshot through the companion sanitizer,
        // which keeps at most 400 events of at most 1,200 encoded bytes each.
        val events = supportUploadEvents(DiagnosticLog.snapshot())
        // The digest covers each category's JSON text concatenated with no separator, rendered as
        // lowercase hex with two digits per byte, giving 64 characters.
        val catalogHash = MessageDigest.getInstance("SHA-256").digest(
            categories.joinToString("") { it.toString() }.toByteArray(StandardCharsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }
        // Channels are hashed as one line per channel in the form contentId:name followed by a
        // newline, in list order.
        val channelHash = MessageDigest.getInstance("SHA-256").digest(
            channels.joinToString("") { "${it.contentId}:${it.name}\n" }
                .toByteArray(StandardCharsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }
        // categoryCount, eventCount, sections and catalogSha256 are always sent; the channel
        // fields are added only when the catalog is included.
        val metadata = JSONObject()
            .put("versionCode", 69)
            .put("appVersionName", "0.4.63")
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("categoryCount", categories.size)
            .put("eventCount", events.size)
            .put("sections", JSONArray(sections))
            .put("catalogSha256", catalogHash)
        if (includeCatalog) {
            metadata
                .put("channelCount", channels.size)
                .put("channelSha256", channelHash)
                .put(
                    "channelCollectionStatus",
                    if (channelCollection.failure == null) "complete" else "unavailable"
                )
            // A channel collection failure does not stop the upload; it is reported as unavailable
            // with its failure value attached.
            channelCollection.failure?.let { metadata.put("channelCollectionFailure", it) }
        }
        // Only sendAutomatic supplies a device snapshot; send passes null and the key is omitted.
        device?.let { metadata.put("device", it) }

        // Rechecked after the possibly long collection and before a ticket is requested.
        requireCatalogOwner(catalogScope, client, sessionKey)
        currentStage = "ticket"
        // The provider runs only here, after all data has been gathered and sanitized, so a
        // failure during collection never requests a ticket.
        val uploadTicket = ticket ?: requireNotNull(ticketProvider).invoke()

        requireCatalogOwner(catalogScope, client, sessionKey)
        currentStage = "begin"
        // The begin body carries the metadata, including the device snapshot capped at 42,000
        // bytes, and must still fit within the 60,000-byte request limit checked in postOnce.
        post(
            path = "/v1/support/upload",
            authorization = uploadTicket,
            body = JSONObject()
                .put("operation", "begin")
                .put("metadata", metadata)
        )
        // Each kind contributes its own ceiling of size divided by 40. For example 85 categories,
        // 0 channels and 41 events give 3 + 0 + 2 = 5 chunks.
        val chunkCount = (categories.size + 39) / 40 +
            (channels.size + 39) / 40 +
            (events.size + 39) / 40
        var completed = 0
        // Kinds are sent in this fixed order, and the chunk index restarts at 0 for each kind, so
        // the server distinguishes chunks by kind and index together.
        listOf(
            "categories" to categories,
            "channels" to channelItems,
            "events" to events
        ).forEach { (kind, values) ->
            values.chunked(40).forEachIndexed { index, chunk ->
                requireCatalogOwner(catalogScope, client, sessionKey)
                currentStage = "${kind}_chunk"
                // With at most 40 events of at most 1,200 bytes each, an events chunk stays near
                // 48,000 bytes, under the 60,000-byte limit.
                post(
                    path = "/v1/support/upload",
                    authorization = uploadTicket,
                    body = JSONObject()
                        .put("operation", "chunk")
                        .put("kind", kind)
                        .put("index", index)
                        .put("items", JSONArray(chunk))
                )
                // Progress is reported only after a chunk post returns; begin and finish are not
                // counted. When all lists are empty, chunkCount is 0 and progress is never called.
                completed++
                progress(completed, chunkCount)
            }
        }
        requireCatalogOwner(catalogScope, client, sessionKey)
        currentStage = "finish"
        // finish carries no data; the server's reply is checked against local counts.
        val response = post(
            path = "/v1/support/upload",
            authorization = uploadTicket,
            body = JSONObject().put("operation", "finish")
        )
        // A missing count reads as -1 and so never matches; the channel count is compared only
        // when the catalog was included.
        if (!response.optBoolean("complete") ||
            response.optInt("categoryCount", -1) != categories.size ||
            (includeCatalog && response.optInt("channelCount", -1) != channels.size)
        ) throw DiagnosticsException("O servidor nao confirmou o envio completo.")
        // A blank or missing id is treated as an invalid receipt and thrown.
        return response.optString("id").takeIf { it.isNotBlank() }
            ?: throw DiagnosticsException("O servidor retornou um comprovante de envio invalido.")
    }

    /**
     * Validates the username, collects the device snapshot and takes the install id out of it,
     * then uploads through sendWithCapability with a ticket requested lazily from the server.
     * Returns the receipt id from the finish response.
     */
    fun sendAutomatic(
        context: Context,
        username: String,
        accountScope: String? = null,
        includeCatalog: Boolean = false,
        progress: (Int, Int) -> Unit = { _, _ -> }
    ): String {
        currentStage = "identity"
        // The trimmed value must be 1 to 160 characters with no control characters below code 32;
        // for example a name containing a newline is rejected with IllegalArgumentException.
        val trimmedUsername = username.trim()
        require(trimmedUsername.isNotEmpty() && trimmedUsername.length <= 160 &&
            trimmedUsername.all { it.code >= 32 }) {
            "Entre novamente para identificar o diagnostico."
        }
        currentStage = "device"
        // Collecting the device snapshot happens before any network call and under the device
        // stage.
        val device = DiagnosticsCollector.collect(context)
        // The id is lowercased and must equal its own canonical UUID form. For example 1-1-1-1-1
        // parses as a UUID but prints with zero padding, so it is rejected; an uppercase canonical
        // id passes after lowercasing.
        val installId = device.optString("installId").lowercase(Locale.US).also {
            check(runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false)) {
                "Nao foi possivel identificar esta instalacao."
            }
        }
        // The install id is removed from the uploaded snapshot and only ever sent in the ticket
        // request body; the network publicIp entry is removed too.
        device.remove("installId")
        device.optJSONObject("network")?.remove("publicIp")
        // Must run after the removals above so their bytes do not count toward the device limit.
        trimDeviceSnapshot(device)
        // An explicit accountScope wins; otherwise a scope is derived from the username only when
        // the catalog is requested, and stays null without it.
        val resolvedAccountScope = accountScope
            ?: if (includeCatalog) P2Runtime.accountKey(trimmedUsername) else null
        // Passing a null ticket makes sendWithCapability call the trailing lambda once, just
        // before begin.
        return sendWithCapability(
            ticket = null,
            accountKey = resolvedAccountScope,
            includeCatalog = includeCatalog,
            device = device,
            progress = progress
        ) {
            // The ticket request is sent without an Authorization header. The requestId is random
            // per sendAutomatic call, and because post retries with the same body, a retried
            // request carries the same requestId.
            post(
                path = "/v1/support/ticket",
                authorization = null,
                body = JSONObject()
                    .put("installId", installId)
                    .put("username", trimmedUsername)
                    .put("requestId", UUID.randomUUID().toString())
                    .put("includeCatalog", includeCatalog)
            ).optString("ticket").also {
                // Uses the same 12-character pattern that sendWithCapability requires for a fixed
                // ticket.
                if (!it.matches(Regex("[A-Z2-9]{12}"))) {
                    throw DiagnosticsException("O servidor retornou uma autorizacao invalida.")
                }
            }
        }
    }

    /**
     * Makes one attempt and, on an IOException, a second one with identical arguments; an
     * exception from the second attempt propagates unchanged.
     */
    private fun post(path: String, authorization: String?, body: JSONObject): JSONObject {
        return try {
            postOnce(path, authorization, body)
        } catch (error: IOException) {
            // Retried once, except for TLS failures and interrupted threads.
            if (error is SSLException || Thread.currentThread().isInterrupted) throw error
            // Only one retry is made, and it runs immediately with no delay.
            postOnce(path, authorization, body)
        }
    }

    /**
     * Sends one JSON POST to the given path and returns the parsed JSON response. Non-2xx
     * statuses, oversized bodies and non-JSON replies all become exceptions, and the connection is
     * disconnected on every path.
     */
    private fun postOnce(path: String, authorization: String?, body: JSONObject): JSONObject {
        val url = URL("https://diagnostics.example" + path)
        // Guards the built URL so only an https URL without user info is opened.
        check(url.protocol == "https" && url.userInfo == null)
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 12000
            connection.readTimeout = 30000
            // With redirects disabled, a 3xx status falls into the non-2xx branch below and is
            // thrown.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            if (authorization != null) {
                // The header value is the word Support, a space, then the ticket; the ticket
                // request passes null and sends no header.
                connection.setRequestProperty("Authorization", "Support $authorization")
            }
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty(
                "User-Agent",
                "P2Play/0.4.63 Android/${Build.VERSION.SDK_INT}"
            )
            connection.doOutput = true
            val payload = body.toString().toByteArray(StandardCharsets.UTF_8)
            // The size is checked on the UTF-8 bytes before connecting output, so an oversized
            // body throws IllegalStateException without being sent.
            check(payload.size <= MAX_REQUEST_BYTES) {
                "Parte do diagnostico acima do limite seguro."
            }
            // Fixed-length streaming sends the exact byte count and avoids buffering the body
            // inside the connection.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            // Retry-After is used only as an integer number of seconds from 1 to 86,400; date
            // forms or other values parse to null and are dropped. The current stage is attached
            // to the failure.
            if (status !in 200..299) {
                throw supportUploadHttpFailure(
                    status,
                    currentStage,
                    connection.getHeaderField("Retry-After")
                        ?.toIntOrNull()
                        ?.takeIf { it in 1..86_400 }
                )
            }
            // At most 8,192 response bytes are accepted.
            val responseBytes = connection.inputStream.use { input ->
                readBytesBounded(input, 8192, status)
            }
            // Any parse failure, including an empty body or a top-level array, becomes a
            // DiagnosticsException naming the HTTP status.
            return runCatching {
                JSONObject(String(responseBytes, StandardCharsets.UTF_8))
            }.getOrElse {
                throw DiagnosticsException(
                    "O servidor retornou uma resposta de envio invalida (HTTP $status)."
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads in 2,048-byte steps and throws as soon as the next read would push the total past the
     * limit. For example with a limit of 8,192, four full reads reach 8,192 and a fifth read of
     * any size throws.
     */
    private fun readBytesBounded(stream: InputStream, limit: Int, status: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(2048)
        while (true) {
            val read = stream.read(buffer)
            // A negative count marks end of stream; a zero-length read adds nothing and loops
            // again.
            if (read < 0) break
            if (output.size() + read > limit) {
                throw DiagnosticsException(
                    "Resposta do servidor acima do limite seguro (HTTP $status)."
                )
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Does nothing when the expected scope is null, which is always the case when the catalog is
     * not included.
     */
    private fun requireCatalogOwner(
        expectedScope: String?,
        client: CatalogApiClient,
        sessionKey: String
    ) {
        expectedScope?.let { client.requireSupportScope(sessionKey, it) }
    }

    /**
     * Shrinks the device snapshot by dropping mediaDecoders entries from the end until its encoded
     * size fits MAX_DEVICE_BYTES, marking it snapshotTruncated if any were dropped. If it still
     * does not fit once the decoders are gone or absent, the check throws IllegalStateException
     * and the upload stops before any network call.
     */
    private fun trimDeviceSnapshot(device: JSONObject) {
        val mediaDecoders = device.optJSONArray("mediaDecoders")
        var snapshotTruncated = false
        // The encoded size is recomputed on every pass, so each removal serializes the whole
        // object again.
        while (encodedSize(device) > MAX_DEVICE_BYTES &&
            mediaDecoders != null && mediaDecoders.length() > 0
        ) {
            mediaDecoders.remove(mediaDecoders.length() - 1)
            snapshotTruncated = true
        }
        if (snapshotTruncated) device.put("snapshotTruncated", true)
        check(encodedSize(device) <= MAX_DEVICE_BYTES) {
            "Dados deste aparelho acima do limite seguro."
        }
    }

    /**
     * Reports failure details using whatever stage the last upload on this instance reached.
     */
    internal fun catalogFailureDetails(failure: Throwable): JSONObject? =
        supportCatalogFailureDetails(failure, currentStage)

    /**
     * The caller supplies the ticket as code, so no ticket is requested and no device snapshot is
     * sent.
     */
    fun send(code: String, accountKey: String?, includeCatalog: Boolean, progress: (Int, Int) -> Unit): String =
        sendWithCapability(code, accountKey, includeCatalog, null, progress)

    companion object {
        // Upper bound on the UTF-8 size of any request body, enforced in postOnce.
        private const val MAX_REQUEST_BYTES = 60_000
        // Upper bound on the device snapshot, enforced by trimDeviceSnapshot before the upload
        // starts.
        private const val MAX_DEVICE_BYTES = 42_000
        // Upper bound on one sanitized event, enforced by trimEvent.
        private const val MAX_EVENT_BYTES = 1_200

        // Allowlist checked after the alias mapping in sanitizedEvents; any other event name is
        // dropped.
        private val eventNames = setOf(
            "activity_created", "activity_destroyed", "activity_paused", "activity_resumed",
            "app_started", "account_details_failed", "account_refresh_failed",
            "catalog_diagnostic_send_failed", "catalog_image_failed",
            "catalog_image_attempt_failed",
            "catalog_home_partial", "catalog_home_failed", "catalog_home_stage",
            "catalog_hero_selection", "catalog_search_result",
            "catalog_novelty_evidence",
            "channel_picker_key_down", "channel_open_history",
            "tvbus_native_dns_config", "tvcar_native_dns_config",
            "commercial_session_failed", "content_open_requested", "diagnostic_requested", "diagnostic_send_failed",
            "diagnostic_sent",
            "diagnostic_upload_http_failed", "diagnostic_upload_started",
            "favorite_team_background_check_failed", "favorite_team_foreground_check_failed",
            "live_category_loaded",
            "hero_trailer_batch", "hero_trailer_fallback", "hero_trailer_first_frame",
            "hero_trailer_prepared", "hero_trailer_skipped", "hero_trailer_stopped",
            "live_category_memory_cache_hit",
            "live_epg_home_refresh_deferred", "live_epg_load_failed", "live_epg_loaded",
            "live_preview_started", "live_preview_ready", "live_preview_visible",
            "live_preview_buffering", "live_preview_audio_changed", "live_preview_failed",
            "live_preview_stopped", "live_preview_skipped", "live_variant_fallback",
            "live_variants_load_failed", "login_failed",
            "mirroring_not_supported", "mirroring_route_unavailable",
            "mirroring_session_started", "mirroring_session_stopped",
            "mirroring_settings_open_failed", "mirroring_settings_opened",
            "notification_navigation_deferred",
            "playback_destination_resolved", "playback_failed", "playback_item_resolved",
            "playback_prepare_failed",
            "playback_progress_save_failed", "playback_progress_saved",
            "playback_progress_skipped", "playback_requested", "playback_started",
            "playback_stopped", "player_bandwidth_visibility_changed", "player_error",
            "player_playing_changed", "player_ready", "player_resume_seek",
            "player_screen_replacement_blocked", "player_state_changed",
            "player_video_size_changed",
            "prelogin_diagnostic_requested", "prelogin_diagnostic_send_failed",
            "profile_history_clear_completed", "profile_history_clear_failed",
            "profile_history_clear_requested",
            "profile_load_timing",
            "profile_library_history_failed", "profile_library_save_failed",
            "profile_library_load_failed",
            "youtube_trailer_dialog_opened", "youtube_trailer_renderer_gone",
            "youtube_trailer_page_ready", "youtube_trailer_remote_activation",
            "youtube_trailer_player_error",
            "provider_item_contract",
            "provider_sources_contract", "provider_user_contract", "provider_service_contract",
            "renewal_discovery_failed",
            "search_keyboard_attempt", "search_keyboard_dismissed", "search_keyboard_requested",
            "series_playback_prepare_failed", "series_player_episode_switch",
            "series_player_episodes_load_failed", "series_player_menu_attached",
            "settings_action_selected", "settings_dialog_opened",
            "sports_channel_open_failed", "sports_channel_search_result",
            "sports_channel_lookup_timing",
            "renewal_lookup",
            "sports_playback_fallback", "sports_playback_queue_selected",
            "sports_player_channel_switch", "sports_reminder_sync_failed",
            "tvbus_inited", "tvbus_started", "tvbus_prepared", "tvbus_stopped",
            "tvbus_setup_failed", "tvcar_prepared", "tvcar_stopped",
            "uncaught_exception"
        )
        // Detail keys that trimEvent never removes while shrinking an event, and that
        // sanitizeValue treats with field-specific rules.
        val criticalFields = setOf(
            "errno", "auth", "tvcore", "mkcache", "hasHls", "hasUrl", "hasHttp", "protocol",
            "keys",
            "kind", "imageFields", "selectedImageField",
            "imageScheme", "imageHost", "streamScheme", "type", "code", "message", "truncated",
            "idType", "nameType", "statusType", "regTimeType", "startTimeType", "endTimeType",
            "imagePosterType", "imageBackdropType", "imageLogoType", "imageSmallType",
            "imageBigType", "imageFullType",
            "stage", "contentId", "sourceIds", "sourceCount", "matchedSelection"
        )
        // Extra keys kept by trimEvent and accepted by sanitizeLoginFailure, only for login_failed
        // events.
        private val loginEvidenceFields = setOf(
            "loginTransportPhase", "loginFailureTypes", "trustChainPhase",
            "trustChainSize", "trustChainSha256", "trustSystemRejected",
            "trustFallbackAttempted", "trustFallbackAccepted", "trustFallbackRejected"
        )
        // Accepted values for both loginTransportPhase and trustChainPhase.
        private val loginTransportPhases = setOf(
            "starting", "not_recorded", "resolving", "secure_dns",
            "login_tls", "request", "response"
        )
        // Keys whose values are coerced to Int by sanitizeValue; also the only keys accepted by
        // validatedTvCarStoppedDiagnostic.
        private val sdkNumbers = setOf("errno", "auth", "tvcore", "mkcache")
        // Together with userContractKeys, the entries allowed inside a keys array, at most 12 of
        // them.
        private val sdkKeys = setOf(
            "errno", "auth", "tvcore", "mkcache", "hls", "url",
            "http", "port", "status", "message", "msg"
        )
        private val userContractKeys = setOf(
            "id", "name", "status", "reg_time", "start_time", "end_time"
        )
        // Entries allowed in an imageFields array and as a non-empty selectedImageField.
        private val imageFields = setOf(
            "image_poster", "image_backdrop", "image_logo", "image_small",
            "image_big", "image_full"
        )
        // Keys whose values must be one of typeValues or are dropped.
        private val typeFields = listOf(
            "idType", "nameType", "statusType", "regTimeType", "startTimeType",
            "endTimeType", "imagePosterType", "imageBackdropType",
            "imageLogoType", "imageSmallType", "imageBigType", "imageFullType"
        ).toSet()
        private val typeValues = setOf("missing", "string", "number", "boolean", "object", "array", "null", "other")
        // Keys required by sanitizeProviderSources; any extra key only sets the truncated flag.
        private val providerSourceFields = setOf(
            "stage", "contentId", "sourceIds", "sourceCount", "matchedSelection"
        )
        // Accepted stage values for tvbus_setup_failed.
        private val tvBusSetupStages = setOf(
            "obtain_core", "install_listener", "configure_account", "claim_service",
            "start_android_service", "reuse_ready_runtime", "start_stream"
        )
        // Events that must carry exactly reason and errorCode.
        private val heroTrailerLifecycleEvents = setOf(
            "hero_trailer_fallback",
            "hero_trailer_first_frame",
            "hero_trailer_prepared",
            "hero_trailer_skipped",
            "hero_trailer_stopped"
        )
        private val heroTrailerReasons = setOf(
            "ready_to_load", "playing", "completed", "duration_limit", "hidden",
            "detached", "released", "invalid_source", "not_visible", "cooldown",
            "device_check_failed", "low_ram_device", "insufficient_memory",
            "power_save", "metered_network", "reduced_motion",
            "hardware_decoder_unavailable", "startup_timeout", "player_error",
            "prepare_failed", "transport_invalid_request", "transport_http_status",
            "transport_content_type", "transport_content_length",
            "transport_content_range", "transport_empty_body",
            "transport_byte_budget", "transport_closed", "transport_network_io"
        )
        // Accepted status values for hero_trailer_batch; sanitizeHeroTrailerBatch also checks that
        // the other fields agree with the status.
        private val heroTrailerBatchStatuses = setOf(
            "ineligible",
            "snapshot_stale",
            "session_unavailable",
            "gateway_unavailable",
            "request_invalid",
            "requested",
            "transport_failed",
            "http_rejected",
            "response_invalid",
            "empty",
            "ready"
        )

        // Events sanitized by sanitizeCommercialFailure in the final branch;
        // catalog_diagnostic_send_failed is listed but is matched earlier by its own branch.
        private val commercialFailureEvents = setOf(
            "commercial_session_failed", "account_refresh_failed", "account_details_failed",
            "renewal_discovery_failed", "catalog_diagnostic_send_failed"
        )
        // Substrings tested against keys reduced to lowercase letters; any hit makes unsafeKey
        // drop the key.
        private val sensitiveParts = listOf(
            "password", "passwd", "senha", "token", "authorization", "cookie", "secret",
            "credential", "credit", "credito", "balance", "saldo", "payment", "pix",
            "amount", "price"
        )
        // Exact letter-only key names that unsafeUrlKey drops.
        private val urlFields = setOf(
            "url", "uri", "hls", "http", "https", "stream", "manifest", "playlist",
            "callback", "link"
        )
        // Matches a URL of any of these schemes up to whitespace, quotes or angle brackets,
        // case-insensitively.
        private val urlValue = Regex(
            """(?i)(?:https?|rtsp|rtmp|udp|p2p|tvbus|tvcars?|magnet)://[^\s\"'<>]+"""
        )
        // Matches bearer or basic credentials of at least 8 characters, or a keyword followed by
        // =, : or whitespace and a value. A match anywhere replaces the whole string in
        // sanitizeValue.
        private val secretValue = Regex(
            """(?i)(?:\b(?:bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}|""" +
                """(?:password|passwd|senha|pin|token|authorization|cookie|secret|credential|""" +
                """credit|credito|saldo|balance|payment|pix)\s*(?:[=:]|\s)\s*[^\s,;]+)"""
        )
        // Like secretValue, but a keyword followed only by whitespace counts only when no letter
        // or digit precedes it. For example the title Spin Off passes here, while a details string
        // Spin Off would be replaced by secretValue; spin:x fails both.
        private val catalogSecretValue = Regex(
            """(?i)(?:\b(?:bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}|""" +
                """(?:password|passwd|senha|pin|token|authorization|cookie|secret|credential|""" +
                """credit|credito|saldo|balance|payment|pix)\s*[=:]\s*[^\s,;]+|""" +
                """(?<![\p{L}\p{N}])(?:password|passwd|senha|pin|token|authorization|cookie|secret|""" +
                """credential|credit|credito|saldo|balance|payment|pix)\s+[^\s,;]+)"""
        )

        // Used by sendWithCapability to reject category titles holding a URL or a credential-like
        // phrase.
        internal fun containsSensitiveCatalogText(value: String): Boolean =
            urlValue.containsMatchIn(value) || catalogSecretValue.containsMatchIn(value)

        // Entry point for the upload path, with no event names dropped beyond the allowlist.
        internal fun supportUploadEvents(raw: JSONArray): List<JSONObject> =
            sanitizedEvents(raw)

        fun sanitizedEvents(raw: JSONArray): List<JSONObject> {
            return sanitizedEvents(raw, emptySet())
        }

        // Converts each raw log entry into a sanitized event or drops it: the name is aliased and
        // allowlisted, the timestamp checked, the details validated strictly or sanitized
        // generically, and the result trimmed to the byte budget. Returns at most the first 400
        // kept events, in log order.
        private fun sanitizedEvents(
            raw: JSONArray,
            droppedEventNames: Set<String>
        ): List<JSONObject> {
            val output = mutableListOf<JSONObject>()
            for (index in 0 until raw.length()) {
                // Entries that are not JSON objects are skipped without marking anything.
                val item = raw.optJSONObject(index) ?: continue
                // Only the part before the first colon counts, then older names are aliased; for
                // example player_created:main becomes playback_requested, and both
                // player_startup_timeout and player_error_details become playback_failed.
                val eventName = item.optString("event").substringBefore(':').let {
                    when(it){
                        "player_created"->"playback_requested";"player_first_frame"->"playback_started";
                        "player_released"->"playback_stopped";"player_startup_timeout"->"playback_failed";
                        "player_error_details"->"playback_failed";else->it
                    }
                }
                if (eventName !in eventNames || eventName in droppedEventNames) {
                    continue
                }
                val at = item.optString("at")
                // The timestamp must be 10 to 32 characters of digits, T, colon, dot, Z, plus or
                // minus, so a missing at (empty string) drops the event.
                if (!at.matches(Regex("[0-9T:.Z+-]{10,32}"))) continue
                // A one-element array serves as a mutable flag shared by every helper called for
                // this event; any of them may set it.
                val truncated = booleanArrayOf(false)
                // Missing details become an empty object, which the strict validators below mostly
                // reject by their exact key checks.
                val details = item.optJSONObject("details") ?: JSONObject()
                // Strict validators return null for anything outside their exact shape and
                // continue drops the whole event; sanitizeLoginFailure and sanitizeObject always
                // return an object and only mark the flag.
                val sanitizedDetails = when {
                    eventName == "channel_open_history" ->
                        validatedChannelOpenHistory(details) ?: continue
                    eventName in setOf(
                        "tvbus_native_dns_config",
                        "tvcar_native_dns_config"
                    ) -> validatedTvBusNativeDnsDiagnostic(details) ?: continue
                    eventName == "tvcar_stopped" ->
                        validatedTvCarStoppedDiagnostic(details) ?: continue
                    eventName == "login_failed" ->
                        sanitizeLoginFailure(details, truncated)
                    eventName == "profile_load_timing" ->
                        validatedProfileLoadTiming(details) ?: continue
                    eventName in setOf("sports_channel_lookup_timing", "renewal_lookup") ->
                        sanitizeInteractiveLookupTiming(eventName, details) ?: continue
                    eventName == "provider_service_contract" ->
                        validatedProviderServiceContract(details) ?: continue
                    eventName == "catalog_search_result" ->
                        sanitizeCatalogSearch(details) ?: continue
                    eventName == "catalog_novelty_evidence" ->
                        sanitizeCatalogNoveltyEvidence(details) ?: continue
                    eventName == "catalog_home_stage" ->
                        sanitizeCatalogHomeTiming(details) ?: continue
                    eventName == "catalog_hero_selection" ->
                        sanitizeCatalogHeroSelection(details) ?: continue
                    eventName == "hero_trailer_batch" ->
                        sanitizeHeroTrailerBatch(details) ?: continue
                    eventName in heroTrailerLifecycleEvents ->
                        sanitizeHeroTrailerLifecycle(details) ?: continue
                    eventName in setOf(
                        "catalog_image_attempt_failed",
                        "catalog_home_partial",
                        "catalog_home_failed"
                    ) -> validatedCatalogDiagnostic(eventName, details) ?: continue
                    eventName == "provider_sources_contract" ->
                        sanitizeProviderSources(details, truncated) ?: continue
                    eventName == "catalog_diagnostic_send_failed" ->
                        sanitizeCatalogFailure(details) ?: continue
                    eventName == "tvbus_setup_failed" ->
                        sanitizeTvBusSetupFailure(details) ?: continue
                    // Every allowlisted event without a dedicated validator, other than the
                    // commercial failures, goes through the recursive generic sanitizer.
                    eventName !in commercialFailureEvents -> sanitizeObject(details, truncated, 0)
                    else -> sanitizeCommercialFailure(details) ?: continue
                }
                // warn is renamed to warning; any unknown or missing level becomes info.
                val level = item.optString("level").let {
                    when (it) {
                        "warn" -> "warning"
                        in setOf("info", "warning", "error", "fatal") -> it
                        else -> "info"
                    }
                }
                // The event holds a reference to sanitizedDetails, so the later truncated mark and
                // trimEvent's removals show up in the event itself.
                val event = JSONObject()
                    .put("event", eventName)
                    .put("at", at)
                    .put("level", level)
                    .put("details", sanitizedDetails)
                // Marks details from which values were dropped or shortened.
                if (truncated[0]) sanitizedDetails.put("truncated", true)
                // login_failed also protects its evidence keys from being removed by trimming.
                trimEvent(
                    event,
                    sanitizedDetails,
                    if (eventName == "login_failed") {
                        criticalFields + loginEvidenceFields
                    } else {
                        criticalFields
                    }
                )
                output += event
            }
            // Filtering happens before the cap, so the 400 kept are the earliest accepted events,
            // not the earliest raw entries.
            return output.take(400)
        }

        // Accepts only a details object whose sole key is message with text such as stage=native
        // elapsedMs=1500 items=24, matched over the whole string. elapsedMs above 300,000 or items
        // above 120 rejects it, and the message is copied unchanged.
        private fun sanitizeCatalogHomeTiming(source: JSONObject): JSONObject? {
            if (source.keys().asSequence().toSet() != setOf("message")) return null
            val message = source.opt("message") as? String ?: return null
            val match = Regex(
                """stage=(native|preview|metadata) elapsedMs=([0-9]{1,6}) items=([0-9]{1,3})"""
            ).matchEntire(message) ?: return null
            if (match.groupValues[2].toInt() > 300_000 ||
                match.groupValues[3].toInt() > 120
            ) return null
            return JSONObject().put("message", message)
        }

        // Accepts only a single message of the form items=10 addedDated=4 addedRecent=2
        // episodeDated=3 episodeRecent=1, with every value in 0..120.
        private fun sanitizeCatalogNoveltyEvidence(source: JSONObject): JSONObject? {
            if (source.keys().asSequence().toSet() != setOf("message")) return null
            val message = source.opt("message") as? String ?: return null
            val values = Regex(
                """items=([0-9]{1,3}) addedDated=([0-9]{1,3}) addedRecent=([0-9]{1,3}) episodeDated=([0-9]{1,3}) episodeRecent=([0-9]{1,3})"""
            ).matchEntire(message)?.groupValues?.drop(1)?.map { it.toInt() } ?: return null
            // Counts must nest: addedDated and episodeDated at most items, addedRecent at most
            // addedDated, episodeRecent at most episodeDated; for example addedRecent=5 with
            // addedDated=4 is rejected.
            if (values.any { it !in 0..120 } ||
                values[1] > values[0] || values[2] > values[1] ||
                values[3] > values[0] || values[4] > values[3]
            ) return null
            return JSONObject().put("message", message)
        }

        // Requires exactly the six listed keys, stage provider, and known outcome and type values;
        // anything else drops the event.
        private fun sanitizeCatalogSearch(source: JSONObject): JSONObject? {
            val allowed = setOf(
                "stage", "outcome", "received", "accepted", "type", "code"
            )
            if (source.keys().asSequence().toSet() != allowed ||
                source.opt("stage") != "provider" ||
                source.opt("outcome") !in setOf("success", "partial", "failed") ||
                source.opt("type") !in setOf("http", "network", "session", "invalid", "unknown")
            ) return null
            val received = countValue(source, "received") ?: return null
            val accepted = countValue(source, "accepted") ?: return null
            val code = source.opt("code") as? String ?: return null
            // code is a string of up to three digits, including the empty string, and accepted may
            // not exceed received; for example received=3 accepted=4 is rejected.
            if (accepted > received || !code.matches(Regex("[0-9]{0,3}"))) return null
            // Returns a copy made by serializing and reparsing, so the event never shares the raw
            // object.
            return JSONObject(source.toString())
        }

        // Only Int or Long values in 0..100 count; a Double such as 3.0 or a string returns null.
        private fun countValue(source: JSONObject, key: String): Long? = when (val value = source.opt(key)) {
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }?.takeIf { it in 0..100L }

        // Requires exactly type and code. type is a lowercase identifier of 1 to 24 characters;
        // code is JSON null or 1 to 32 characters of letters, digits, dot, underscore or hyphen.
        private fun sanitizeCommercialFailure(source: JSONObject): JSONObject? {
            if (source.keys().asSequence().toSet() != setOf("type", "code")) return null
            val type = source.opt("type") as? String ?: return null
            if (!type.matches(Regex("[a-z][a-z0-9_-]{0,23}"))) return null
            // An absent or JSON-null code is emitted as JSON null, so the output always has the
            // code key.
            val code = source.opt("code").let {
                when (it) {
                    null, JSONObject.NULL -> JSONObject.NULL
                    is String -> it.takeIf { value -> value.matches(Regex("[A-Za-z0-9._-]{1,32}")) }
                        ?: return null
                    else -> return null
                }
            }
            return JSONObject().put("type", type).put("code", code)
        }

        // Accepts the plain type and code shape, or that shape plus stage and exceptionClass,
        // where stage must be one of SUPPORT_UPLOAD_STAGES and exceptionClass a simple class name
        // of up to 80 characters.
        private fun sanitizeCatalogFailure(source: JSONObject): JSONObject? {
            val keys = source.keys().asSequence().toSet()
            if (keys == setOf("type", "code")) return sanitizeCommercialFailure(source)
            if (keys != setOf("type", "code", "stage", "exceptionClass")) return null
            val stage = source.opt("stage") as? String ?: return null
            val exceptionClass = source.opt("exceptionClass") as? String ?: return null
            if (stage !in SUPPORT_UPLOAD_STAGES ||
                !exceptionClass.matches(Regex("[A-Za-z][A-Za-z0-9_$]{0,79}"))
            ) return null
            // type and code are checked by reusing sanitizeCommercialFailure on a fresh two-key
            // object, then the two extra fields are added.
            val sanitized = JSONObject()
                .put("type", source.opt("type"))
                .put("code", source.opt("code"))
                .let { sanitizeCommercialFailure(it) }
                ?: return null
            sanitized.put("stage", stage).put("exceptionClass", exceptionClass)
            return sanitized
        }

        // Validates timing events against exact key sets and numeric ceilings: renewal_lookup has
        // elapsedMs plus stage, force, state and error, and sports_channel_lookup_timing has seven
        // counters plus stage. Returns a copy, or null for any deviation.
        private fun sanitizeInteractiveLookupTiming(
            eventName: String,
            source: JSONObject
        ): JSONObject? {
            val numericLimits = if (eventName == "renewal_lookup") {
                mapOf("elapsedMs" to 300_000L)
            } else {
                mapOf(
                    "totalMs" to 300_000L,
                    "queueMs" to 300_000L,
                    "localMs" to 300_000L,
                    "providerMs" to 300_000L,
                    "requestCount" to 20L,
                    "hintCount" to 60L,
                    "resultCount" to 300L
                )
            }
            val stringKeys = if (eventName == "renewal_lookup") {
                setOf("stage", "force", "state", "error")
            } else {
                setOf("stage")
            }
            // The key set must match exactly; one missing or extra key drops the event.
            if (source.keys().asSequence().toSet() != numericLimits.keys + stringKeys) return null
            // Each number must be an Int or Long from 0 to its ceiling; for example requestCount
            // 21 or a Double totalMs returns null from the whole method.
            numericLimits.forEach { (key, maximum) ->
                val value = when (val raw = source.opt(key)) {
                    is Int -> raw.toLong()
                    is Long -> raw
                    else -> return null
                }
                if (value !in 0..maximum) return null
            }
            // force must be a real Boolean; the string values must come from the listed sets.
            if (eventName == "renewal_lookup") {
                if (source.optString("stage") !in listOf(
                        "display_cache", "gateway", "offers", "total"
                    ) ||
                    source.opt("force") !is Boolean ||
                    source.optString("state") !in listOf(
                        "eligible", "trial", "conversion_pending", "unavailable", "other"
                    ) ||
                    source.optString("error") !in listOf(
                        "none", "http", "timeout", "network", "session", "unexpected"
                    )
                ) return null
            } else if (source.optString("stage") !in listOf("local", "inline", "pages")) {
                return null
            }
            return JSONObject(source.toString())
        }

        // Rebuilds a login_failed details object from known fields only, keeping each well-formed
        // value and setting the truncated flag for anything dropped, malformed or shortened.
        // Unlike the strict validators it never rejects the event.
        private fun sanitizeLoginFailure(
            source: JSONObject,
            truncated: BooleanArray
        ): JSONObject {
            val output = JSONObject()
            val allowedInputFields = loginEvidenceFields + setOf("type", "message", "truncated")
            // Unknown keys are not copied; their presence only sets the flag.
            if (source.keys().asSequence().any { it !in allowedInputFields }) {
                truncated[0] = true
            }

            // Both phase fields draw on the same set of transport phases; a non-string or unknown
            // value is dropped and flagged.
            listOf("loginTransportPhase", "trustChainPhase").forEach { name ->
                if (source.has(name)) {
                    val value = source.opt(name) as? String
                    if (value != null && value in loginTransportPhases) {
                        output.put(name, value)
                    } else {
                        truncated[0] = true
                    }
                }
            }
            listOf(
                "trustSystemRejected",
                "trustFallbackAttempted",
                "trustFallbackAccepted",
                "trustFallbackRejected"
            ).forEach { name ->
                if (source.has(name)) {
                    val value = source.opt(name)
                    if (value is Boolean) output.put(name, value)
                    else truncated[0] = true
                }
            }
            // Must be an integral number from 0 to 64; it is stored as an Int.
            if (source.has("trustChainSize")) {
                val size = integralLong(source.opt("trustChainSize"))
                    ?.takeIf { it in 0L..64L }
                if (size != null) output.put("trustChainSize", size.toInt())
                else truncated[0] = true
            }
            // Keeps at most the first four entries that are 64-character lowercase hex strings;
            // the key is written even when the result is empty.
            if (source.has("trustChainSha256")) {
                val values = source.opt("trustChainSha256") as? JSONArray
                val safe = JSONArray()
                if (values == null) truncated[0] = true else {
                    if (values.length() > 4) truncated[0] = true
                    for (index in 0 until minOf(values.length(), 4)) {
                        val value = values.opt(index) as? String
                        if (value != null && value.matches(Regex("[a-f0-9]{64}"))) safe.put(value)
                        else truncated[0] = true
                    }
                }
                output.put("trustChainSha256", safe)
            }
            // Reads up to six entries, keeping their short class names. When more than four
            // survive, the first three and the last are kept; for example a, b, c, d, e, f becomes
            // a, b, c, f.
            if (source.has("loginFailureTypes")) {
                val values = source.opt("loginFailureTypes") as? JSONArray
                val safe = mutableListOf<String>()
                if (values == null) truncated[0] = true else {
                    if (values.length() > 4) truncated[0] = true
                    for (index in 0 until minOf(values.length(), 6)) {
                        shortClassName(truncated, values.opt(index))?.let(safe::add)
                            ?: run { truncated[0] = true }
                    }
                }
                val bounded = if (safe.size > 4) {
                    safe.take(3) + safe.last()
                } else {
                    safe
                }
                output.put("loginFailureTypes", JSONArray(bounded))
            }
            if (source.has("type")) {
                // A type that is not a valid class-name string is dropped and flagged.
                shortClassName(truncated, source.opt("type"))?.let { output.put("type", it) }
                    ?: run { truncated[0] = true }
            }
            // The message passes through the generic string rules (control characters, URL and
            // credential redaction) and is then cut to 128 characters.
            if (source.has("message")) {
                val message = source.opt("message") as? String
                if (message == null) {
                    truncated[0] = true
                } else {
                    val sanitized = sanitizeValue("message", message, truncated, 0) as String
                    if (sanitized.length > 128) truncated[0] = true
                    output.put("message", sanitized.take(128))
                }
            }
            // A truncated flag already present in the source carries over.
            if (source.opt("truncated") == true) truncated[0] = true
            return output
        }

        // Returns the part after the last dot, at most 64 characters, of a string shaped like a
        // qualified class name, and flags any shortening. For example java.io.IOException becomes
        // IOException with the flag set; a name ending in a dot returns null.
        private fun shortClassName(truncated: BooleanArray, value: Any?): String? {
            val raw = value as? String ?: return null
            if (!raw.matches(Regex("[A-Za-z_$][A-Za-z0-9_$.]{0,159}"))) return null
            val shortName = raw.substringAfterLast('.').take(64)
            if (shortName.isEmpty()) return null
            if (shortName != raw) truncated[0] = true
            return shortName
        }

        // Accepts only integral boxed types, so 3.0 or the string 3 return null.
        private fun integralLong(value: Any?): Long? =
            when (value) {
                is Byte -> value.toLong()
                is Short -> value.toLong()
                is Int -> value.toLong()
                is Long -> value
                else -> null
            }

        // Sentinel returned by sanitizeValue meaning omit this key or element; distinct from JSON
        // null, which is kept as a value.
        object Drop

        // Copies at most 30 keys in sorted order, skipping names that are malformed,
        // credential-like or URL-like, and sanitizing each value one level deeper. At depth above
        // 4 it returns an empty object and flags it.
        private fun sanitizeObject(source: JSONObject, truncated: BooleanArray, depth: Int): JSONObject {
            val output = JSONObject()
            if (depth > 4) {
                truncated[0] = true
                return output
            }
            // Sorting makes the 30-key cap deterministic: keys after the 30th alphabetically are
            // dropped.
            val keys = source.keys().asSequence().toList().sorted()
            if (keys.size > 30) truncated[0] = true
            keys.take(30).forEach { key ->
                if (!key.matches(Regex("[A-Za-z][A-Za-z0-9_]{0,63}")) ||
                    unsafeKey(key) ||
                    unsafeUrlKey(key)
                ) {
                    // Skipped keys are not replaced with a placeholder; only the flag records
                    // them.
                    truncated[0] = true
                    return@forEach
                }
                // Depth grows by one per value and by one more per nested object. For example,
                // details at depth 0 holding an object holding another object yields that
                // innermost object as empty, because its values arrive at depth 5.
                val value = sanitizeValue(key, source.opt(key), truncated, depth + 1)
                if (value != Drop) output.put(key, value)
            }
            return output
        }

        // Returns a cleaned value for the key or Drop. Field-specific rules for the critical keys
        // run first, chosen only by key name at any nesting level; then generic rules by value
        // type apply.
        private fun sanitizeValue(
            key: String,
            value: Any?,
            truncated: BooleanArray,
            depth: Int
        ): Any? {
            if (depth > 4) {
                truncated[0] = true
                return Drop
            }
            // Values for errno, auth, tvcore or mkcache become Int; a numeric string such as 12
            // becomes 12, while a Long outside Int range or text is dropped and flagged.
            if (key in sdkNumbers) {
                val number = when (value) {
                    is Byte -> value.toInt()
                    is Short -> value.toInt()
                    is Int -> value
                    is Long -> value.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
                    is String -> value.toIntOrNull()
                    else -> null
                }
                if (number == null) truncated[0] = true
                return number ?: Drop
            }
            // The has flags keep only real Booleans.
            if (key in setOf("hasHls", "hasUrl", "hasHttp")) {
                if (value !is Boolean) truncated[0] = true
                return value.takeIf { it is Boolean } ?: Drop
            }
            // protocol keeps only TVBUS, TVCAR or DIRECT in that exact case.
            if (key == "protocol") {
                if (value !in setOf("TVBUS", "TVCAR", "DIRECT")) truncated[0] = true
                return value.takeIf { it in setOf("TVBUS", "TVCAR", "DIRECT") } ?: Drop
            }
            // keys and imageFields must be arrays; they are filtered to allowed names and capped
            // at 12 and 6 entries.
            if (key == "keys") return filteredArray(value, sdkKeys + userContractKeys, 12, truncated)
            if (key == "imageFields") return filteredArray(value, imageFields, 6, truncated)
            if (key in typeFields) {
                if (value !in typeValues) truncated[0] = true
                return value.takeIf { it in typeValues } ?: Drop
            }
            // kind is never dropped: recording maps to live, unknown values become other, and
            // either change sets the flag.
            if (key == "kind") {
                val allowed = setOf("live", "movie", "vod", "series", "episode", "sports", "unknown", "other")
                val normalized = when (value) {
                    "recording" -> "live"
                    in allowed -> value
                    else -> "other"
                }
                if (normalized != value) truncated[0] = true
                return normalized
            }
            // An empty selectedImageField is allowed and kept as the empty string.
            if (key == "selectedImageField") {
                if (value != "" && value !in imageFields) truncated[0] = true
                return value.takeIf { it == "" || it in imageFields } ?: Drop
            }
            if (key == "imageScheme") {
                if (value !in setOf("https", "http", "relative", "invalid", "empty")) truncated[0] = true
                return value.takeIf { it in setOf("https", "http", "relative", "invalid", "empty") } ?: Drop
            }
            if (key == "streamScheme") {
                if (value !in setOf("https", "http", "tvbus", "tvcar", "tvcars", "unknown", "")) {
                    truncated[0] = true
                }
                return value.takeIf { it in setOf("https", "http", "tvbus", "tvcar", "tvcars", "unknown", "") } ?: Drop
            }
            // The host is lowercased; an empty or missing value is kept as empty, while over 253
            // characters or anything beyond letters, digits, dots and hyphens is dropped.
            if (key == "imageHost") {
                val host = (value as? String)?.lowercase(Locale.US).orEmpty()
                if (host.length > 253 || (host.isNotEmpty() && !host.matches(Regex("[A-Za-z0-9.-]+")))) {
                    truncated[0] = true
                    return Drop
                }
                return host
            }
            // path is kept only in the form /v1/ followed by up to 176 path characters; anything
            // else is dropped.
            if (key == "path") {
                return (value as? String)?.takeIf { it.matches(Regex("/v1/[A-Za-z0-9_./-]{0,176}")) }
                    ?: run {
                        truncated[0] = true
                        Drop
                    }
            }
            // JSON null stays null, integral numbers and Booleans pass, non-finite floating values
            // are dropped, and Float is widened to Double.
            return when (value) {
                null, JSONObject.NULL -> JSONObject.NULL
                is Boolean, is Byte, is Short, is Int, is Long -> value
                is Float -> value.takeIf { it.isFinite() }?.toDouble() ?: run {
                    truncated[0] = true
                    Drop
                }
                is Double -> value.takeIf { it.isFinite() } ?: run {
                    truncated[0] = true
                    Drop
                }
                is String -> {
                    // Control characters become spaces first, then each URL is replaced with the
                    // redacted-url marker, then a credential match replaces the whole text with
                    // the redacted marker, and finally the result is cut to 800 characters.
                    var text = value.replace(Regex("[\\u0000-\\u001f]"), " ")
                    if (urlValue.containsMatchIn(text)) {
                        truncated[0] = true
                        text = urlValue.replace(text, "[redacted-url]")
                    }
                    if (secretValue.containsMatchIn(text)) {
                        truncated[0] = true
                        text = "[redacted]"
                    }
                    if (text.length > 800) {
                        truncated[0] = true
                        text.take(800)
                    } else {
                        text
                    }
                }
                is JSONArray -> JSONArray().also { array ->
                    if (value.length() > 20) truncated[0] = true
                    // Arrays keep at most their first 20 elements, each sanitized under the key
                    // item, so no field-specific rule applies to elements.
                    for (index in 0 until minOf(value.length(), 20)) {
                        val item = sanitizeValue("item", value.opt(index), truncated, depth + 1)
                        if (item != Drop) array.put(item)
                    }
                }
                is JSONObject -> sanitizeObject(value, truncated, depth + 1)
                else -> {
                    // Any other value type is dropped and flagged.
                    truncated[0] = true
                    Drop
                }
            }
        }

        // Keeps the distinct allowed strings of a JSON array, up to the limit, and flags any
        // difference in count. For example id, id, x yields only id, and the flag is set because 1
        // differs from 3. A non-array yields an empty array.
        private fun filteredArray(
            value: Any?,
            allowed: Set<String>,
            limit: Int,
            truncated: BooleanArray
        ): JSONArray {
            val source = value as? JSONArray ?: run {
                truncated[0] = true
                return JSONArray()
            }
            val values = (0 until source.length())
                .map { source.optString(it) }
                .filter { it in allowed }
                .distinct()
                .take(limit)
            if (values.size != source.length()) truncated[0] = true
            return JSONArray(values)
        }

        // Requires the five provider source fields with valid types, stage list or detail, and
        // sourceCount in 0..1000; returns null and flags otherwise. Extra keys only set the flag.
        private fun sanitizeProviderSources(
            details: JSONObject,
            truncated: BooleanArray
        ): JSONObject? {
            val keys = details.keys().asSequence().toSet()
            if (keys.containsAll(providerSourceFields).not()) {
                truncated[0] = true
                return null
            }
            if (keys.any { it !in providerSourceFields }) truncated[0] = true
            val stage = details.opt("stage") as? String
            val contentId = integralLong(details.opt("contentId"))
            val rawSources = details.opt("sourceIds") as? JSONArray
            val sourceCount = integralLong(details.opt("sourceCount"))
            val matchedSelection = details.opt("matchedSelection") as? Boolean
            if (stage == null || stage !in listOf("list", "detail") ||
                contentId == null || rawSources == null ||
                sourceCount == null || sourceCount !in 0..1_000 ||
                matchedSelection == null
            ) {
                truncated[0] = true
                return null
            }

            // Keeps up to 20 unique integral source ids in order. For example 5, 5, 7 becomes 5, 7
            // and sets the flag.
            val values = mutableListOf<Long>()
            if (rawSources.length() > 20) truncated[0] = true
            for (index in 0 until minOf(rawSources.length(), 20)) {
                val value = integralLong(rawSources.opt(index)) ?: run {
                    truncated[0] = true
                    continue
                }
                if (values.contains(value)) truncated[0] = true else values += value
            }
            // The declared count may not be below the kept ids; with sourceIds 5, 7 and
            // sourceCount 1 the event is dropped.
            if (sourceCount < values.size) {
                truncated[0] = true
                return null
            }
            return JSONObject()
                .put("stage", stage)
                .put("contentId", contentId)
                .put("sourceIds", JSONArray(values))
                .put("sourceCount", sourceCount.toInt())
                .put("matchedSelection", matchedSelection)
        }

        // Requires exactly four keys: two Booleans and two page counts, with sampledPages in
        // 0..1000 and completedPages at most the smaller of sampledPages and 8. For example
        // sampledPages 3 with completedPages 4 is rejected.
        private fun sanitizeCatalogHeroSelection(source: JSONObject): JSONObject? {
            if (source.keys().asSequence().toSet() !=
                setOf("ready", "curationAccepted", "sampledPages", "completedPages")
            ) return null
            val ready = source.opt("ready") as? Boolean ?: return null
            val curation = source.opt("curationAccepted") as? Boolean ?: return null
            val sampled = integralLong(source.opt("sampledPages"))
                ?.takeIf { it in 0L..1_000L }
                ?: return null
            val completed = integralLong(source.opt("completedPages"))
                ?.takeIf { it in 0L..minOf(sampled, 8L) }
                ?: return null
            // A ready selection must have curation accepted.
            if (ready && !curation) return null
            return JSONObject()
                .put("ready", ready)
                .put("curationAccepted", curation)
                .put("sampledPages", sampled.toInt())
                .put("completedPages", completed.toInt())
        }

        // Requires exactly five keys and checks that they agree: readyCount at most requestedCount
        // (itself at most 5), and status consistent with eligible, requested and readyCount.
        private fun sanitizeHeroTrailerBatch(source: JSONObject): JSONObject? {
            if (source.keys().asSequence().toSet() !=
                setOf("eligible", "requested", "requestedCount", "status", "readyCount")
            ) return null
            val eligible = source.opt("eligible") as? Boolean ?: return null
            val requested = source.opt("requested") as? Boolean ?: return null
            val requestedCount = integralLong(source.opt("requestedCount"))
                ?.takeIf { it in 0L..5L } ?: return null
            val readyCount = integralLong(source.opt("readyCount"))
                ?.takeIf { it in 0L..requestedCount } ?: return null
            val status = (source.opt("status") as? String)
                ?.takeIf { it in heroTrailerBatchStatuses } ?: return null
            // Only status ineligible may have eligible false, and ineligible requires eligible
            // false.
            if (status != "ineligible" && eligible != true) return null
            if (status == "ineligible" && eligible) return null
            // ineligible, gateway_unavailable and request_invalid imply nothing was requested,
            // while the request and response statuses imply it was.
            if ((status in setOf("ineligible", "gateway_unavailable", "request_invalid")) &&
                requested
            ) return null
            if ((status in setOf(
                    "requested",
                    "transport_failed",
                    "http_rejected",
                    "response_invalid",
                    "empty",
                    "ready"
                )) && !requested
            ) return null
            // readyCount is positive exactly when status is ready; for example status empty with
            // readyCount 1 is rejected.
            if ((status == "ready") != (readyCount > 0L)) return null
            return JSONObject()
                .put("eligible", eligible)
                .put("requested", requested)
                .put("requestedCount", requestedCount.toInt())
                .put("status", status)
                .put("readyCount", readyCount.toInt())
        }

        // Requires exactly reason and errorCode, with a known reason and an integral code from 0
        // to 100,000.
        private fun sanitizeHeroTrailerLifecycle(source: JSONObject): JSONObject? {
            if (source.keys().asSequence().toSet() != setOf("reason", "errorCode")) return null
            val reason = (source.opt("reason") as? String)
                ?.takeIf { it in heroTrailerReasons } ?: return null
            val errorCode = integralLong(source.opt("errorCode"))
                ?.takeIf { it in 0L..100_000L } ?: return null
            return JSONObject()
                .put("reason", reason)
                .put("errorCode", errorCode.toInt())
        }

        // Accepts only keys from sdkNumbers, each holding an integral value within Int range; an
        // empty details object passes and yields an empty object.
        private fun validatedTvCarStoppedDiagnostic(source: JSONObject): JSONObject? {
            val keys = source.keys().asSequence().toSet()
            if ((keys - sdkNumbers).isNotEmpty()) return null
            val output = JSONObject()
            keys.forEach { key ->
                val value = when (val raw = source.opt(key)) {
                    is Byte -> raw.toLong()
                    is Short -> raw.toLong()
                    is Int -> raw.toLong()
                    is Long -> raw
                    else -> return null
                }
                if (value !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) return null
                output.put(key, value.toInt())
            }
            return output
        }

        // Requires exactly stage and exceptionClass, with a known setup stage and a simple class
        // name of up to 80 characters.
        private fun sanitizeTvBusSetupFailure(source: JSONObject): JSONObject? {
            if (source.keys().asSequence().toSet() != setOf("stage", "exceptionClass")) return null
            val stage = source.opt("stage") as? String ?: return null
            val exceptionClass = source.opt("exceptionClass") as? String ?: return null
            if (stage !in tvBusSetupStages ||
                !exceptionClass.matches(Regex("[A-Za-z][A-Za-z0-9_$]{0,79}"))
            ) return null
            return JSONObject().put("stage", stage).put("exceptionClass", exceptionClass)
        }

        // Drops letters-only keys equal to pin or containing any sensitive part; for example
        // api_Token2 normalizes to apitoken and is dropped. A key such as spinner is kept, since
        // only the exact word pin is checked.
        private fun unsafeKey(key: String): Boolean {
            val normalized = key.lowercase(Locale.US).filter { it.isLetter() }
            if (normalized == "pin") return true
            return sensitiveParts.any { normalized.contains(it) }
        }

        // Exempts the listed flag and scheme keys, then treats any key that names, ends with or
        // contains URL-like terms as URL-bearing; for example videoUrl and streamId are dropped.
        private fun unsafeUrlKey(key: String): Boolean {
            val normalized = key.lowercase(Locale.US).filter { it.isLetter() }
            if (normalized in setOf(
                    "hasurl", "hashls", "hashttp", "imagehost", "imagescheme",
                    "streamscheme"
                )
            ) return false
            return normalized in urlFields ||
                normalized.endsWith("url") ||
                normalized.endsWith("uri") ||
                normalized.endsWith("link") ||
                normalized.contains("stream") ||
                normalized.contains("manifest") ||
                normalized.contains("playlist") ||
                normalized.contains("callback")
        }

        // Shrinks an event to MAX_EVENT_BYTES in three escalating steps, each tried only if the
        // previous one left it too large. If the event still does not fit, the check throws
        // IllegalStateException, which propagates out of sanitizedEvents.
        private fun trimEvent(
            event: JSONObject,
            details: JSONObject,
            preservedKeys: Set<String> = criticalFields
        ) {
            // Removable keys are those not in the preserved set, collected once before any
            // removal.
            val removable = details.keys().asSequence().filterNot { it in preservedKeys }.toMutableList()
            // Keys are removed from the end of the collected list, one per pass, each time marking
            // truncated; truncated is itself a critical field and is never removed.
            while (encodedSize(event) > MAX_EVENT_BYTES && removable.isNotEmpty()) {
                details.remove(removable.removeAt(removable.lastIndex))
                details.put("truncated", true)
            }
            // A long message is then cut to 160 characters.
            if (encodedSize(event) > MAX_EVENT_BYTES &&
                details.optString("message").length > 160) {
                details.put("message", details.optString("message").take(160))
                    .put("truncated", true)
            }
            // As a last resort the message is removed entirely.
            if (encodedSize(event) > MAX_EVENT_BYTES) {
                details.remove("message")
                details.put("truncated", true)
            }
            check(encodedSize(event) <= MAX_EVENT_BYTES) {
                "Evento de diagnostico acima do limite seguro."
            }
        }

        // Measures UTF-8 bytes of the serialized object, so multibyte characters count more than
        // once.
        private fun encodedSize(value: JSONObject): Int =
            value.toString().toByteArray(StandardCharsets.UTF_8).size

        // Maps an HTTP status to a user-facing DiagnosticsException whose text ends with the
        // status number.
        internal fun httpFailure(status: Int, retryAfterSeconds: Int? = null): DiagnosticsException {
            val reason = when {
                status == 400 -> "O servidor recusou os dados do diagnostico"
                status == 401 || status == 403 -> "Autorizacao invalida ou expirada. Tente enviar novamente"
                status == 404 -> "O servico de diagnostico nao foi encontrado"
                status == 408 -> "O servidor demorou demais para responder"
                status == 409 -> "Envio incompleto ou divergente. Tente novamente"
                status == 413 -> "Diagnostico acima do limite seguro"
                // A Retry-After of 45 reads as 45 segundos; 90 rounds up to (90 + 59) / 60 = 2
                // minutos. A missing or out-of-range value falls back to the generic wait message.
                status == 429 -> retryAfterSeconds?.takeIf { it in 1..86_400 }?.let {
                    val minutes = (it + 59) / 60
                    "Limite temporario de envios atingido. Aguarde " +
                        (if (it < 60) "$it segundos" else "$minutes minutos") +
                        " antes de tentar novamente"
                } ?: "Limite temporario de envios atingido. Aguarde antes de tentar novamente"
                // Any 5xx status not matched above shares one message; other unmatched statuses
                // get the generic text.
                status in 500..599 -> "O servico de diagnostico esta temporariamente indisponivel"
                else -> "Envio nao concluido"
            }
            return DiagnosticsException("$reason (HTTP $status).")
        }
    }
}
