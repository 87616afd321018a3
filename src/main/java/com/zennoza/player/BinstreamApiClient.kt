/*
 * Talks to the content provider's JSON API over HTTPS and turns its replies into sessions, content
 * blocks, items, EPG programs and details. login builds an AppSession whose service config carries
 * the provider token and the endpoint URLs, and the other loaders read those URLs and that token
 * back from the session. Every call goes through request, which checks the URL, picks a DNS policy
 * by whether a token is present, enforces time and size limits, and parses the body as a JSON
 * object. Loaders that read provider payloads then pass through requireSuccess, which accepts only
 * a body code of 200.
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
