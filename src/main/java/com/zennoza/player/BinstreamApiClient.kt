/*
 * Talks to the content provider's JSON API over HTTPS and turns its replies into sessions, content
 * blocks, items, EPG programs and details. login builds an AppSession whose service config carries
 * the provider token and the endpoint URLs, and the other loaders read those URLs and that token
 * back from the session. Every call goes through request, which checks the URL, picks a DNS policy
 * by whether a token is present, enforces time and size limits, and parses the body as a JSON
 * object. Loaders that read provider payloads then pass through requireSuccess, which accepts only
 * a body code of 200.
 *
 * Turns loosely typed provider JSON into catalog, episode, schedule and playback values, and
 * rejects input that fails strict shape checks. Every image helper goes through
 * providerImageSelection, so each accepted address is rebuilt as an https URL with an ASCII host,
 * and duplicates are removed by that rebuilt form. Content timestamps come from
 * providerContentTimestamp, which accepts epoch numbers or ISO-like text inside a fixed window.
 * Schedule times come from parseProviderEpgTimestamp, which reads them in a given zone. Episode
 * snapshots and detail merges both use parseProviderPlaybackSources and keep the known item's
 * values wherever the response leaves a field out.
 */
package com.zennoza.player

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import com.zennoza.player.painel.DiagnosticLog
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import com.zennoza.player.ProviderServiceDiagnosticsKt.providerServiceContract
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.IDN
import java.net.SocketTimeoutException
import java.net.URI
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import com.zennoza.player.ModelsKt.stableProviderSourceId

/**
 * The service passed here is used only when choosing the DNS policy for token-bearing requests, so
 * it may be null for a client that only logs in.
 */
class BinstreamApiClient(
    private val context: Context,
    private val gatewayUrl: String = "https://gateway.example".trimEnd('/'),
    private val service: ServiceConfig? = null
) {
    /** Faz o login pelo transporte oficial e monta a sessão com a configuração do serviço. */
    fun login(username: String, password: String): AppSession {
        // operateMode is 1 when the device's UI mode type is television and 0 otherwise.
        val response = OfficialLoginTransport.post(context, JSONObject()
            .put("username", contentUsername(username))
            .put("password", password)
            .put("from", "app")
            .put("operateMode", if (context.resources.configuration.uiMode and
                    Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION) 1 else 0)
            .put("packageName", context.packageName)
            .put("appName", "P2Server")
            .put("appVersion", 69)
            .put("buildBrand", Build.BRAND)
            .put("buildProduct", Build.PRODUCT)
            .put("buildBoard", Build.BOARD)
            .put("buildABI", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
            .put("buildDisplay", Build.DISPLAY)
            .put("buildModel", Build.MODEL)
            .put("sysVersion", Build.VERSION.RELEASE))
        // Accepts two reply shapes: a bare object that already holds user and service, or an
        // envelope whose code must be 200 and whose data object holds them.
        val data = if (response.has("user") && response.has("service")) response
            else requireSuccess(response).optJSONObject("data")
                ?: throw ApiException("A API nao retornou os dados da conta")
        // A missing user object becomes an empty one, so the AppUser below gets id 0, the trimmed
        // login name and a blank end time.
        val user = data.optJSONObject("user") ?: JSONObject()
        ProviderContractDiagnostics.INSTANCE.user(user)
        val serviceJson = data.optJSONObject("service")
            ?: throw ApiException("A API nao retornou a configuracao do aplicativo")
        val token = serviceJson.optString("token")
        // The provider token is required, because later loaders send it as the Token header and it
        // selects the service DNS policy in request.
        if (token.isBlank()) throw ApiException("A API retornou uma sessao invalida")
        DiagnosticLog.record("info", "provider_service_contract",
            providerServiceContract(serviceJson))
        val blocks = mutableListOf<ServiceBlock>()
        val blockArray = serviceJson.optJSONArray("blocks") ?: JSONArray()
        for (index in 0 until blockArray.length()) {
            // Entries that are not objects or have a blank block URL are skipped, and a missing
            // blocks array yields an empty list.
            blockArray.optJSONObject(index)?.let { item ->
                val url = item.optString("block")
                if (url.isNotBlank()) blocks.add(ServiceBlock(item.optInt("id"), url))
            }
        }
        // The session-level token starts empty, and only billingSession fills it. The provider
        // token lives in service.token.
        return AppSession(
            user = AppUser(
                id = user.optLong("id"),
                name = user.optString("name", username.trim()),
                endTime = user.optString("end_time")
            ),
            service = ServiceConfig(
                token = token,
                blocks = blocks,
                eventsUrl = serviceJson.optString("events"),
                epgsUrl = serviceJson.optString("epgs"),
                brandsUrl = serviceJson.optString("brands"),
                searchIdUrl = serviceJson.optString("search_id"),
                searchMoviesUrl = serviceJson.optString("search_movies"),
                searchSeriesUrl = serviceJson.optString("search_series"),
                searchBrandsUrl = serviceJson.optString("search_brands"),
                authUrlSdk = serviceJson.optString("auth_url_sdk"),
                mkBroker = serviceJson.firstNonBlank("mkbroker", "mk_broker", "mkBroker"),
                upgradeUrl = serviceJson.optString("upgrade"),
                supportPhone = serviceJson.optString("telephone"),
                resellerPhone = serviceJson.optString("reseller_phone"),
                resellerLogo = serviceJson.optString("reseller_logo")
            ), gatewayToken = "", username = contentUsername(username), password = password
        )
    }

    /** Obtém a sessão da API comercial a partir das credenciais da conta. */
    fun billingSession(session: AppSession): AppSession {
        // No token is passed, so this goes through the gateway DNS policy without a Token header.
        // Only the part of the username before any '@' is sent, for example " ana@tv " becomes
        // "ana".
        val response = request("${gatewayUrl}/v1/account/session", method = "POST",
            body = JSONObject().put("username", session.username.substringBefore('@').trim())
                .put("password", session.password))
        val token = response.optString("token").trim()
        // The token must be 32 to 128 characters after trimming, and expiresAt must be present and
        // non-blank. Otherwise the whole reply is rejected.
        if (!(token.length in 32..128 && response.optString("expiresAt").isNotBlank())) {
            throw ApiException("A API comercial retornou uma sessao invalida.")
        }
        return session.copy(gatewayToken = token)
    }

    /** Consulta as URLs de busca do provedor conforme a seção. */
    fun search(
        session: AppSession,
        query: String,
        section: AppSection,
        maxReadTimeoutMs: Int? = null
    ): List<ContentBlock> {
        // Encoding happens before the blank check, so a query of only spaces returns no results
        // without any request.
        val encoded = Uri.encode(query.trim())
        if (encoded.isBlank()) return emptyList()
        // Sections other than movies and series query both search URLs. Blank URLs are dropped,
        // and results are concatenated with movies first.
        val urls = when (section) {
            AppSection.MOVIES -> listOf(session.service.searchMoviesUrl)
            AppSection.SERIES -> listOf(session.service.searchSeriesUrl)
            else -> listOf(session.service.searchMoviesUrl, session.service.searchSeriesUrl)
        }.filter { it.isNotBlank() }
        return urls.flatMap {
            loadBlocks("${it.trimEnd('/')}/${encoded}", session.service.token, maxReadTimeoutMs)
        }
    }

    /**
     * Returns the first of the given keys with a non-blank string value, or an empty string when
     * none has one.
     */
    private fun JSONObject.firstNonBlank(vararg names: String): String =
        names.asSequence().map { optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty()

    /** Carrega os blocos de conteúdo autenticados pelo token. */
    fun loadBlocks(
        url: String,
        token: String,
        maxReadTimeoutMs: Int? = null
    ): List<ContentBlock> {
        if (url.isBlank()) return emptyList()
        // A caller limit is clamped to 1..12000 ms for connect and to 1..25000 ms for read. The
        // total becomes twice the clamped connect value, so 30000 gives connect 12000, read 25000
        // and total 24000. With no limit, the total is left to request's default of 37000.
        val timeout = maxReadTimeoutMs?.coerceIn(1, 12_000)
        val response = requireSuccess(request(
            url, "GET", token,
            connectTimeoutMs = timeout ?: 12_000,
            readTimeoutMs = maxReadTimeoutMs?.coerceIn(1, 25_000) ?: 25_000,
            totalTimeoutMs = timeout?.times(2)
        ))
        // data may be the block array itself or an object holding it under list. Any other shape
        // fails.
        val data = when (val value = response.opt("data")) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("list")
                ?: throw ApiException("Formato de categorias invalido.")
            else -> throw ApiException("Formato de categorias invalido.")
        }
        return parseBlocks(data)
    }

    /** Carrega uma página de itens sob demanda. */
    fun loadPage(
        url: String,
        token: String,
        page: Int = 1,
        constrained: Boolean = false,
        maxReadTimeoutMs: Int? = null
    ): List<ContentItem> {
        if (url.isBlank()) return emptyList()
        // The query string is extended rather than replaced. Page numbers below 1 become 1, so
        // page 0 on "x?a=1" requests "x?a=1&page=1&page_size=50".
        val separator = if (url.contains('?')) '&' else '?'
        val conciseUrl = "$url${separator}page=${page.coerceAtLeast(1)}&page_size=50"
        val boundedTimeout = maxReadTimeoutMs?.coerceIn(1, 12_000)
        // Without a caller limit, constrained mode shortens connect to 4000 and read to 6000,
        // giving a 10000 ms total through request's default.
        val timeout = boundedTimeout ?: if (constrained) 4_000 else 12_000
        val response = requireSuccess(request(
            conciseUrl, "GET", token,
            connectTimeoutMs = timeout,
            readTimeoutMs = boundedTimeout ?: if (constrained) 6_000 else 25_000,
            totalTimeoutMs = boundedTimeout?.times(2)
        ))
        return parseItems(providerPageItems(response.opt("data")))
    }

    /** Carrega a grade do EPG com limite maior de tamanho de resposta. */
    internal fun loadEpg(url: String, token: String): List<ProviderEpgProgram> {
        if (url.isBlank()) return emptyList()
        // Only the size cap is raised here. Timeouts keep request's defaults.
        val response = requireSuccess(request(
            url, "GET", token, maxBytes = 8_388_608))
        return parseProviderEpgData(response.opt("data"))
    }

    /** Busca os detalhes do item e os mescla com os dados já conhecidos. */
    fun loadDetails(
        session: AppSession,
        item: ContentItem,
        maxReadTimeoutMs: Int? = null
    ): ContentItem {
        val baseUrl = session.service.searchIdUrl
        // With no search_id endpoint the item comes back unchanged. The same happens when the
        // reply has no data object or that object does not parse as an item.
        if (baseUrl.isBlank()) return item
        val response = requireSuccess(request(
            "${baseUrl.trimEnd('/')}/${item.id}", "GET", session.service.token,
            totalTimeoutMs = maxReadTimeoutMs))
        val data = response.optJSONObject("data") ?: return item
        val details = parseItem(data) ?: return item
        // mergeProviderDetails receives both the parsed details and the raw data object.
        return mergeProviderDetails(item, details, data)
    }

    private fun parseBlocks(array: JSONArray): List<ContentBlock> = buildList {
        for (index in 0 until array.length()) {
            // Non-object entries are skipped, and an entry with no id falls back to its position
            // in the array.
            val block = array.optJSONObject(index) ?: continue
            add(ContentBlock(
                id = block.optLong("id", index.toLong()),
                name = block.optString("name", "Conteudos"),
                href = block.optString("href"),
                restricted = block.optBoolean("restricted_access", false),
                items = parseItems(block.optJSONArray("cells") ?: JSONArray())
            ))
        }
    }

    private fun parseItem(value: JSONObject?): ContentItem? {
        value ?: return null
        // An object without a chid key is not an item. An explicit chid of 0 is still accepted.
        if (value.optLong("chid") == 0L && !value.has("chid")) return null
        val type = value.optString("type", "movie")
        val poster = selectProviderImage(value, *PROVIDER_POSTER_FIELDS)
        val backdrop = selectProviderImage(value, *PROVIDER_BACKDROP_FIELDS)
        val logo = selectProviderImage(value, "image_logo", "image_small", "image_poster", "image_big", "image_full", "image_backdrop")
        // This image choice feeds only the contract diagnostics. Live and channel types prefer the
        // logo, and everything else prefers poster, then backdrop, then logo.
        val diagnostic = when {
            type.equals("live", ignoreCase = true) || type.equals("channel", ignoreCase = true) ->
                logo ?: poster ?: backdrop
            else -> poster ?: backdrop ?: logo
        }
        ProviderContractDiagnostics.INSTANCE.item(value, type, diagnostic)
        return ContentItem(
            id = value.optLong("chid"),
            name = value.optString("name", "Sem titulo"),
            type = type,
            description = value.optString("description"),
            tagLine = value.optString("tag_line"),
            category = value.optString("category", value.optString("area")),
            year = value.optInt("year").takeIf { it > 0 },
            durationSeconds = value.optInt("duration").takeIf { it > 0 },
            resolution = value.optString("resolution"),
            rating = value.optDouble("rating", Double.NaN).takeIf { !it.isNaN() },
            posterUrl = poster?.secureUrl.orEmpty(),
            backdropUrl = backdrop?.secureUrl.orEmpty(),
            logoUrl = logo?.secureUrl.orEmpty(),
            relevantUrl = value.optString("relevant"),
            restricted = value.optBoolean("restricted_access", false),
            epgId = value.optLong("epg_id").takeIf { value.has("epg_id") && it != 0L },
            sources = parseSources(value.optJSONArray("sources") ?: JSONArray()),
            imageCandidates = providerImageCandidates(value, *PROVIDER_POSTER_FIELDS),
            addedAtMs = providerContentTimestamp(value, "added_at", "added", "created_at"),
            episodeUpdatedAtMs = providerContentTimestamp(value,
                "episodes_updated_at", "episode_updated_at")
        )
    }

    private fun parseItems(array: JSONArray): List<ContentItem> = buildList {
        for (index in 0 until array.length()) parseItem(array.optJSONObject(index))?.let(::add)
    }

    /** Busca um instantâneo dos episódios de uma série não restrita. */
    internal fun loadEpisodeBadgeSnapshot(session: AppSession, item: ContentItem, timeoutMs: Int): ContentItem? {
        val baseUrl = session.service.searchIdUrl
        // Only unrestricted items whose type is series or serie, in any case, are queried. Any
        // other item returns null without a request.
        if (baseUrl.isBlank() || item.restricted ||
            item.type.lowercase(Locale.ROOT) !in setOf("series", "serie")) return null
        // The same value, clamped to 1..2000 ms, bounds connect, read and total time.
        val timeout = timeoutMs.coerceIn(1, 2_000)
        val response = requireSuccess(request(
            "${baseUrl.trimEnd('/')}/${item.id}", "GET", session.service.token,
            connectTimeoutMs = timeout, readTimeoutMs = timeout, totalTimeoutMs = timeout))
        return completeProviderEpisodeSnapshot(item, response.optJSONObject("data"))
    }

    private fun parseSources(array: JSONArray) = parseProviderPlaybackSources(array)

    private fun requireSuccess(response: JSONObject): JSONObject {
        // A missing code reads as -1 and gets the generic message. Codes 301 to 304 map to
        // account-specific messages, and the code travels with the exception.
        val code = response.optInt("code", -1)
        if (code == 200) return response
        throw ApiException(when (code) {
            301 -> "Conta nao encontrada"
            302 -> "Esta conta esta desativada"
            303 -> "A assinatura desta conta expirou"
            304 -> "Senha incorreta"
            else -> "Nao foi possivel concluir a operacao"
        }, code, true)
    }

    private fun request(
        url: String,
        method: String = "GET",
        token: String = "",
        body: JSONObject? = null,
        maxBytes: Int = 1_000_000,
        connectTimeoutMs: Int = 12_000,
        readTimeoutMs: Int = 25_000,
        totalTimeoutMs: Int? = null
    ): JSONObject {
        validateUrl(url)
        // A request with a token resolves through the service policy built from the constructor's
        // service and that token. A request without a token uses the gateway policy and sends no
        // Token header.
        val policy = if (token.isBlank()) {
            ScopedDnsPolicy.gateway()
        } else {
            ScopedDnsPolicy.service(service, token)
        }
        val response = ScopedHttpTransport.forContext(context).request(
            url, policy, method,
            if (token.isBlank()) emptyMap() else mapOf("Token" to token),
            body,
            ScopedHttpLimits(
                connectTimeoutMs, readTimeoutMs,
                totalTimeoutMs ?: (connectTimeoutMs + readTimeoutMs).coerceAtMost(40_000),
                maxBytes),
            false
        )
        // The transport's status is checked before the body. A non-2xx status and an empty body
        // each raise an exception carrying that status.
        if (response.status !in 200..299) {
            throw ApiException("O servico recusou a conexao (HTTP ${response.status}).", response.status)
        }
        if (response.text.isBlank()) throw ApiException("A API retornou uma resposta vazia", response.status)
        return try {
            JSONObject(response.text)
        } catch (_: Exception) {
            // Any parse failure, including a body that is a JSON array rather than an object, is
            // reported as an invalid reply.
            throw ApiException("Resposta invalida do servico.")
        }
    }

    private fun validateUrl(value: String) {
        // A string that is not a valid URL fails in the URL constructor before this check.
        // Otherwise only https URLs without user info and without a fragment are accepted.
        val parsedUrl = URL(value)
        if (!parsedUrl.protocol.equals("https", ignoreCase = true) || parsedUrl.userInfo != null || parsedUrl.ref != null) {
            throw ApiException("O servidor precisa utilizar HTTPS")
        }
    }
}

/**
 * Priority order for poster art: selectProviderImage returns the first field holding a usable
 * address, so image_poster wins over image_big when both are valid.
 */
internal val PROVIDER_POSTER_FIELDS = arrayOf(
    "image_poster",
    "image_big",
    "image_small",
    "image_backdrop",
    "image_full",
    "image_logo",
)
/**
 * The same fields in a different order for wide art, so a backdrop is preferred and the poster is
 * only a later fallback.
 */
internal val PROVIDER_BACKDROP_FIELDS = arrayOf(
    "image_backdrop",
    "image_full",
    "image_big",
    "image_poster",
    "image_small",
    "image_logo",
)

/**
 * Returns null instead of a partial item whenever the response cannot be tied to the known series
 * item. Only sources and the two timestamps are taken from the response; everything else is the
 * known item unchanged.
 */
internal fun completeProviderEpisodeSnapshot(known: ContentItem, json: JSONObject?): ContentItem? {
    if (json == null || known.restricted) return null
    val seriesTypes = setOf("series", "serie")
    if (known.type.lowercase(Locale.ROOT) !in seriesTypes) return null
    val key = json.opt("chid")?.toString() ?: return null
    // The pattern limits the key to 16 digits before toLongOrNull; "0042" still parses to 42 and
    // matches an id of 42, while "4a2" fails.
    if (!Regex("[0-9]{1,16}").matches(key) || key.toLongOrNull() != known.id) return null
    val sources = json.optJSONArray("sources") ?: return null
    if (json.has("type") &&
        (json.opt("type") as? String)?.lowercase(Locale.ROOT) !in seriesTypes
    ) return null
    // Only a Boolean false passes; the string "false" or the number 0 differs from false and
    // rejects the snapshot.
    if (json.has("restricted_access") &&
        json.opt("restricted_access") != false
    ) return null
    if (json.has("name") && json.opt("name") != known.name) return null
    // optInt turns a non-numeric year into 0, which then differs from any known year; when the
    // known year is null the field is not checked.
    if (json.has("year") && known.year != null && json.optInt("year") != known.year) return null
    val parsedSources = parseProviderPlaybackSources(sources)
    return known.copy(
        sources = parsedSources,
        addedAtMs = providerContentTimestamp(json, "added_at", "added", "created_at") ?: known.addedAtMs,
        episodeUpdatedAtMs = providerContentTimestamp(json, "episodes_updated_at", "episode_updated_at") ?: known.episodeUpdatedAtMs
    )
}

/**
 * Accepts only a bare local date-time with a space or T separator and up to nine fractional
 * digits; a trailing zone offset makes the match fail.
 */
private val providerEpgTimestampPattern = Regex("""^(\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?$""")
private val providerEpgControlCharacters = Regex("""[\p{Cc}\p{Cf}]""")
private val providerEpgWhitespace = Regex("""\s+""")

/**
 * A fraction "5" pads to "500" and gives 500 ms, while "123456" is cut to 123.
 */
internal fun parseProviderEpgTimestamp(value: String, timeZone: TimeZone): Long? {
    val groups = providerEpgTimestampPattern.find(value.trim())?.groupValues ?: return null
    // Fractional seconds are reduced to milliseconds
    val fraction = groups[7].takeIf { it.isNotBlank() }
        ?.padEnd(3, '0')
        ?.take(3)
        ?.toIntOrNull() ?: 0
    // The calendar is non-lenient, so an out-of-range field such as month 13 throws when
    // timeInMillis is read, and runCatching turns that into null.
    return runCatching {
        GregorianCalendar(timeZone, Locale.US).apply {
            isLenient = false
            clear()
            set(
                groups[1].toInt(), groups[2].toInt() - 1, groups[3].toInt(),
                groups[4].toInt(), groups[5].toInt(), groups[6].toInt()
            )
            set(Calendar.MILLISECOND, fraction)
        }.timeInMillis
    }.getOrNull()
}

/**
 * Takes a bare array or an object that wraps one under list, and treats anything else as empty
 * rather than failing. At most 20,000 rows are examined.
 */
internal fun parseProviderEpgData(
    value: Any?,
    timeZone: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")
): List<ProviderEpgProgram> {
    val array = when (value) {
        is JSONArray -> value
        is JSONObject -> value.optJSONArray("list") ?: JSONArray()
        else -> JSONArray()
    }
    val parsed = mutableListOf<ProviderEpgProgram>()
    for (i in 0 until minOf(array.length(), 20_000)) {
        val item = array.optJSONObject(i) ?: continue
        val channelId = item.opt("chid")?.toString()?.toLongOrNull()
            ?.takeIf { it > 0L } ?: continue
        // Control and format characters become spaces before whitespace runs collapse, so a title
        // split by a tab still reads as single-spaced words.
        val title = item.optString("name")
            .replace(providerEpgControlCharacters, " ")
            .replace(providerEpgWhitespace, " ")
            .trim().take(300)
        val start = parseProviderEpgTimestamp(item.optString("start_time"), timeZone) ?: continue
        val end = parseProviderEpgTimestamp(item.optString("end_time"), timeZone) ?: continue
        if (title.isBlank() || end <= start) continue
        // A JSON null id, or one outside the allowed characters, becomes an empty string; the
        // program is still kept.
        val id = item.optString("id").takeIf { !item.isNull("id") && validProviderEpgProgramId(it) }.orEmpty()
        val description = item.optString("desc")
            .replace(providerEpgControlCharacters, " ")
            .replace(providerEpgWhitespace, " ")
            .trim()
            .take(2_000)
        parsed += ProviderEpgProgram(
            channelId, title, start, end, id, description, providerRecordingAddress(item.optString("address")).orEmpty()
        )
    }
    // distinct uses ProviderEpgProgram equality to remove repeated rows, and the sort groups
    // programs by channel in start order.
    return parsed.distinct().sortedWith(compareBy<ProviderEpgProgram> { it.channelId }.thenBy { it.startTimeMs })
}

/**
 * Fields are tried in order and the first one that yields an in-window time wins; a field that is
 * present but unparseable or out of range falls through to the next.
 */
internal fun providerContentTimestamp(value: JSONObject, vararg fields: String): Long? {
    for (field in fields) {
        val raw = value.opt(field) ?: continue
        if (raw == JSONObject.NULL) continue
        val seconds = raw.toString().toLongOrNull()
        // Numbers in the 2000..2100 range of epoch seconds are taken as seconds, others as milliseconds
        val millis = when {
            // For example, 1700000000 is scaled to milliseconds, while 1700000000000 lies outside
            // the seconds range and is kept as it is; both then pass the final window check.
            seconds != null && seconds in 946_684_800L..4_102_444_800L -> seconds * 1_000L
            seconds != null -> seconds
            else -> {
                // Z and colon offsets are rewritten to the numeric form that SimpleDateFormat's Z
                // letter parses, so +03:00 becomes +0300.
                val normalized = raw.toString().trim()
                    .replace(Regex("""Z$"""), "+0000")
                    .replace(Regex("""([+-]\d{2}):(\d{2})$"""), "$1$2")
                listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss")
                    .asSequence()
                    .mapNotNull { pattern ->
                        runCatching {
                            SimpleDateFormat(pattern, Locale.US).apply {
                                isLenient = false
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.let { formatter ->
                                val position = ParsePosition(0)
                                // Requiring the parse position to reach the end rejects text that
                                // only matches as a prefix; the pattern without a zone is read as
                                // UTC.
                                formatter.parse(normalized, position)?.takeIf { position.index == normalized.length }
                            }?.time
                        }.getOrNull()
                    }
                    .firstOrNull()
            }
        }
        // The same window in milliseconds guards every branch, so small numbers and far-future
        // values are never returned.
        if (millis != null && millis in 946_684_800_000L..4_102_444_800_000L) return millis
    }
    return null
}

/**
 * Repeated field names are looked up once, and non-string or blank values are ignored. Candidates
 * keep the order of fields, and when two fields rebuild to the same https address only the first
 * is kept.
 */
internal fun providerImageCandidates(value: JSONObject, vararg fields: String): List<ProviderImageSelection> =
    fields.toSet()
        .mapNotNull { field -> value.opt(field)?.let { it as? String }?.trim()?.takeIf { it.isNotBlank() }?.let { field to it } }
        .mapNotNull { (field, address) -> providerImageSelection(field, address) }
        .distinctBy { it.secureUrl }

/**
 * Reuses the image checks with a fixed field name and returns only the rebuilt https address.
 */
internal fun secureProviderImageAddress(address: String): String? =
    providerImageSelection("image", address)?.secureUrl

private fun providerImageSelection(field: String, address: String): ProviderImageSelection? {
    if (address.any { it == '\\' || it.code < 0x20 }) return null
    val url = runCatching { URL(address) }.getOrNull() ?: return null
    val scheme = url.protocol.lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") return null
    // Addresses with credentials or a fragment are rejected outright, not stripped.
    if (url.host.isNullOrBlank() || url.userInfo != null || url.ref != null) return null
    if (url.port != -1 && url.port !in 1..65535) return null
    // The lowercased host is converted to its ASCII form, and a result longer than 253 characters
    // is refused.
    val asciiHost = runCatching { IDN.toASCII(url.host.lowercase(Locale.ROOT)) }.getOrNull()
        ?.takeIf { it.isNotBlank() && it.length <= 253 } ?: return null
    // The address is always rewritten to https; an explicit http default port is dropped
    val secure = runCatching {
        URL("https", asciiHost, url.port.takeIf { scheme == "http" && it == 80 }?.let { -1 } ?: url.port, url.file)
            .toExternalForm()
    }.getOrNull() ?: return null
    return ProviderImageSelection(field, scheme, asciiHost, secure)
}

/**
 * Accepts http and https with a host, and the tvcars, tvbus and tvcar schemes when written with //
 * and an authority. User info, fragments, control characters and values over 16,384 characters
 * give null. Unlike image addresses, an accepted value is returned as given, not rebuilt.
 */
internal fun providerRecordingAddress(value: String): String? {
    if (value.isBlank() || value.length > 16_384 || value.any { it.isISOControl() || it.code < 0x20 || it.code == 0x7f }) {
        return null
    }
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    return when (uri.scheme?.lowercase(Locale.ROOT)) {
        "http", "https" -> uri.takeIf { !it.host.isNullOrBlank() && it.rawUserInfo == null && it.rawFragment == null }?.toString()
        "tvcars", "tvbus", "tvcar" -> uri.takeIf { it.rawSchemeSpecificPart.startsWith("//") && !it.rawAuthority.isNullOrBlank() && it.rawUserInfo == null && it.rawFragment == null }?.toString()
        else -> null
    }
}

internal fun validProviderEpgProgramId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{1,128}"))

/**
 * Callers pass field lists such as PROVIDER_POSTER_FIELDS, whose order decides which valid image
 * wins.
 */
internal fun selectProviderImage(value: JSONObject, vararg fields: String): ProviderImageSelection? =
    providerImageCandidates(value, *fields).firstOrNull()

/**
 * Detail values win when present, and text fields only when non-blank. Name, type, epg_id and
 * sources come from detail only when the raw response has the key, so a missing key keeps the
 * known value instead of a parser default. Once either side is restricted, the result is
 * restricted.
 */
internal fun mergeProviderDetails(known: ContentItem, detail: ContentItem, raw: JSONObject): ContentItem {
    if (known.id != detail.id) throw ApiException("Resposta de conteudo invalida.")
    // Known candidates come first, so when both sides share an https address the known entry is
    // kept.
    val candidates = (known.imageCandidates + detail.imageCandidates).distinctBy { it.secureUrl }
    return detail.copy(
        name = if (raw.has("name")) detail.name else known.name,
        type = if (raw.has("type")) detail.type else known.type,
        description = detail.description?.takeIf(String::isNotBlank) ?: known.description,
        tagLine = detail.tagLine?.takeIf(String::isNotBlank) ?: known.tagLine,
        category = detail.category?.takeIf(String::isNotBlank) ?: known.category,
        year = detail.year ?: known.year,
        durationSeconds = detail.durationSeconds ?: known.durationSeconds,
        resolution = detail.resolution?.takeIf(String::isNotBlank) ?: known.resolution,
        rating = detail.rating ?: known.rating,
        posterUrl = detail.posterUrl?.takeIf(String::isNotBlank) ?: known.posterUrl,
        backdropUrl = detail.backdropUrl?.takeIf(String::isNotBlank) ?: known.backdropUrl,
        logoUrl = detail.logoUrl?.takeIf(String::isNotBlank) ?: known.logoUrl,
        relevantUrl = detail.relevantUrl?.takeIf(String::isNotBlank) ?: known.relevantUrl,
        restricted = known.restricted || detail.restricted,
        epgId = if (raw.has("epg_id")) detail.epgId else known.epgId,
        sources = if (raw.has("sources")) detail.sources else known.sources,
        imageCandidates = candidates,
        addedAtMs = detail.addedAtMs ?: known.addedAtMs,
        episodeUpdatedAtMs = detail.episodeUpdatedAtMs ?: known.episodeUpdatedAtMs,
    )
}

/**
 * A key present with JSON null reports "null", which is kept apart from "missing".
 */
internal fun providerJsonType(value: JSONObject, field: String): String {
    if (!value.has(field)) return "missing"
    val raw = value.opt(field)
    return when {
        raw == null || raw == JSONObject.NULL -> "null"
        raw is String -> "string"
        raw is Number -> "number"
        raw is Boolean -> "boolean"
        raw is JSONObject -> "object"
        raw is JSONArray -> "array"
        else -> "other"
    }
}

/**
 * Unlike parseProviderEpgData, a malformed page raises ApiException instead of becoming empty.
 */
internal fun providerPageItems(value: Any?): JSONArray = when (value) {
    is JSONArray -> value
    is JSONObject -> value.optJSONArray("list") ?: throw ApiException("Formato de conteudo invalido.")
    else -> throw ApiException("Formato de conteudo invalido.")
}

/**
 * id and _id are both read; every present key must pass stableProviderSourceId and name the same
 * number. For instance id 7 with _id 7 gives 7, while id 7 with _id 8 gives null.
 */
internal fun providerPlaybackSourceId(value: JSONObject): Long? {
    val present = listOf("id", "_id").filter { value.has(it) }
    if (present.isEmpty() || present.any { !stableProviderSourceId(value.opt(it)) }) return null
    // Only a single id agreed on by all present keys counts
    return present.map { value.opt(it).toString().toLong() }.distinct().singleOrNull()
}

/**
 * With no deadline the stream is read directly; otherwise each array read is checked before and
 * after. A read that returns past the budget therefore still ends with SocketTimeoutException, and
 * an interrupt surfaces as InterruptedException. The default clock gives monotonic milliseconds,
 * so deadlineMs must be on that scale.
 */
@Throws(ApiException::class, IOException::class)
internal fun readCatalogResponse(
    stream: InputStream,
    maxBytes: Int,
    deadlineMs: Long?,
    clock: () -> Long = { System.nanoTime() / 1_000_000 },
): String {
    if (deadlineMs == null) return readBoundedJson(stream, maxBytes)
    return readBoundedJson(object : FilterInputStream(stream) {
        @Throws(SocketTimeoutException::class)
        fun checkpoint() {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedException("Catalog loading interrupted")
            }
            if (clock() >= deadlineMs) {
                throw SocketTimeoutException("Catalog lookup budget reached")
            }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            checkpoint()
            val result = super.read(b, off, len)
            checkpoint()
            return result
        }
    }, maxBytes)
}

/**
 * Every object entry becomes a source, and other entries are skipped. The id comes from
 * providerPlaybackSourceId when possible, else from id via optLong, else from the position;
 * hasProviderId records whether the first path was used. legacyGeneratedName is set only when name is missing
 * or null, so the third such source becomes Fonte 3.
 */
internal fun parseProviderPlaybackSources(values: JSONArray): List<PlaybackSource> =
    buildList {
        for (sourceIndex in 0 until values.length()) {
            val source = values.optJSONObject(sourceIndex) ?: continue
            val sourceId = providerPlaybackSourceId(source)
            add(
                PlaybackSource(
                    id = sourceId ?: source.optLong("id", sourceIndex.toLong()),
                    name = source.opt("name") as? String ?: "",
                    address = source.optString("address"),
                    backupAddress = source.optString("address_backup"),
                    shortTitle = source.opt("short_title").let { shortTitle ->
                        when (shortTitle) {
                            is String -> shortTitle
                            is Int, is Long -> shortTitle.toString()
                            else -> ""
                        }
                    },
                    subtitles = buildList {
                        val subtitles = source.optJSONArray("subtitles") ?: JSONArray()
                        for (subtitleIndex in 0 until subtitles.length()) {
                            val subtitle = subtitles.optJSONObject(subtitleIndex) ?: continue
                            val address = subtitle.optString("address")
                            if (address.isNotBlank()) {
                                // Subtitles without an address are dropped; a missing name falls
                                // back to the default label.
                                add(SubtitleSource(subtitle.optString("name", "Legenda"), address))
                            }
                        }
                    },
                    hasProviderId = sourceId != null,
                    legacyGeneratedName = source.takeIf { !it.has("name") || it.isNull("name") }?.let { "Fonte ${sourceIndex + 1}" },
                )
            )
        }
    }
