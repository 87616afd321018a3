/*
 * Supports the diagnostic upload. A live policy built from menus filters content blocks into a
 * deduplicated channel snapshot. That collection runs between owner checks, and its failures
 * become short codes. Failure details and HTTP errors are reduced to values matching fixed
 * patterns or known stage names before they are logged or shown.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.ContentBlock
import com.zennoza.player.PlayerMenu
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * Default and upper bound for maxChannels in supportChannelSnapshot.
 */
internal const val MAX_SUPPORT_CHANNELS = 20000

/**
 * Stage names accepted by supportCatalogFailureDetails; any other stage is reported as unknown.
 */
internal val SUPPORT_UPLOAD_STAGES = setOf(
    "identity", "device", "categories", "channel_policy", "channels", "events",
    "ticket", "begin", "categories_chunk", "channels_chunk", "events_chunk",
    "finish", "unknown"
)

internal fun supportCatalogFailureDetails(failure: Throwable, stage: String): JSONObject {
    val safe = safeCommercialFailure(failure)
    // Each value is kept only if it matches its pattern, otherwise replaced by a fallback; e.g.
    // type "Timeout" fails the lowercase-first rule and becomes unexpected.
    val safeType = safe.type.takeIf { it.matches("[a-z][a-z0-9_-]{0,23}".toRegex()) } ?: "unexpected"
    // A code has no fallback: a missing or non-matching code is written as JSON null.
    val safeCode = safe.code?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,32}")) }
    // Anonymous classes have an empty simpleName, which fails the pattern and becomes Exception.
    val safeClass = failure.javaClass.simpleName
        .takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_$]{0,79}")) }
        ?: "Exception"
    val safeStage = stage.takeIf { it in SUPPORT_UPLOAD_STAGES } ?: "unknown"
    return JSONObject()
        .put("type", safeType)
        .put("code", safeCode ?: JSONObject.NULL)
        .put("stage", safeStage)
        .put("exceptionClass", safeClass)
}

internal fun supportChannelSnapshot(
    blocks: List<ContentBlock>,
    policy: SupportLivePolicy,
    maxChannels: Int = MAX_SUPPORT_CHANNELS,
    deadline: SupportCollectionDeadline = SupportCollectionDeadline()
): List<SupportChannel> {
    // Values outside 1..20000 throw IllegalArgumentException.
    require(maxChannels in 1..MAX_SUPPORT_CHANNELS)
    // Insertion order keeps channels in first-seen order while keys deduplicate by variant id.
    val channels = LinkedHashMap<String, SupportChannel>()
    for (block in blocks) {
        // The deadline is consulted before every block, item and variant, so long catalogs are
        // checked between steps.
        deadline.check()
        if (block.restricted || !policy.allows(block.id)) continue
        for (item in block.items) {
            deadline.check()
            if (item.restricted || item.type.lowercase(Locale.ROOT) !in setOf("live", "channel")) continue
            for (variant in CatalogApiClient.liveVariants(item, resolveVariants = true)) {
                deadline.check()
                // The id must be one or two signed integers of up to 19 digits joined by a colon,
                // e.g. "12:-3"; one bad variant aborts the whole snapshot.
                if (!variant.id.matches(Regex("-?[0-9]{1,19}(?::-?[0-9]{1,19})?")))
                    throw SupportCatalogCollectionException("invalid_channel")
                val name = normalizeLiveChannelTitle(variant.title)
                if (name.isBlank() || name.length > 180 || SupportUploadClient.containsSensitiveCatalogText(name)) {
                    throw SupportCatalogCollectionException("invalid_channel")
                }
                // A repeated id keeps its first name. The limit is checked after inserting, so
                // with maxChannels 2 the third distinct id throws channel_limit.
                channels.putIfAbsent(variant.id, SupportChannel(variant.id, name))
                if (channels.size > maxChannels) throw SupportCatalogCollectionException("channel_limit")
            }
        }
    }
    deadline.check()
    return channels.values.toList()
}

internal fun collectSupportChannelsSafely(
    checkOwner: () -> Unit,
    collect: () -> List<SupportChannel>
): SupportChannelCollection {
    return try {
        // The owner check runs before and after collecting and again first in the catch, so an
        // exception it throws there escapes instead of becoming a failure code.
        checkOwner()
        val channels = collect()
        checkOwner()
        SupportChannelCollection(channels)
    } catch (e: Exception) {
        checkOwner()
        // Interrupcoes nao viram codigo de falha; sao repassadas a quem chamou.
        if (e is InterruptedException || Thread.currentThread().isInterrupted) throw e
        SupportChannelCollection(emptyList(), supportChannelFailureCode(e))
    }
}

/**
 * Maps a failure to a code, e.g. a collection exception with reason channel_limit yields
 * channel_limit.
 */
internal fun supportChannelFailureCode(failure: Exception): String = when (failure) {
    is SupportCatalogCollectionException -> failure.reason
    is IOException, is ApiException -> "provider_unavailable"
    else -> "unknown"
}

/**
 * Uses only sources with sectionId 2000 that need no PIN inside menus that need none; a "*" category
 * allows all categories.
 */
internal fun supportLivePolicy(menus: List<PlayerMenu>): SupportLivePolicy {
    val liveSources = menus.asSequence()
        .filter { !it.requiresPin }
        .flatMap { it.sources.asSequence() }
        .filter { it.sectionId == 2000 && !it.requiresPin }
        .toList()
    return SupportLivePolicy(
        allCategories = liveSources.any { it.categoryId == "*" },
        categoryIds = liveSources.map { it.categoryId }.filter { it != "*" }.toSet()
    )
}

internal fun supportUploadHttpFailure(
    status: Int,
    stage: String,
    retryAfterSeconds: Int? = null,
    recordDiagnostic: (JSONObject) -> Unit = { details ->
        DiagnosticLog.record("error", "diagnostic_upload_http_failed", details)
    }
): DiagnosticsException {
    // Only upload stages are accepted here, a narrower set than SUPPORT_UPLOAD_STAGES.
    val safeStage = stage.takeIf {
        it in setOf("ticket", "begin", "categories_chunk", "channels_chunk", "events_chunk", "finish")
    } ?: "unknown"
    val message = when (safeStage) {
        "ticket" -> "autorizacao do envio"
        "begin" -> "inicio do envio"
        "categories_chunk" -> "envio das categorias"
        "channels_chunk" -> "envio dos nomes dos canais"
        "events_chunk" -> "envio dos eventos"
        "finish" -> "confirmacao do envio"
        else -> "envio do diagnostico"
    }
    // Falhas ao registrar o diagnostico sao ignoradas.
    runCatching {
        recordDiagnostic(
            JSONObject()
                .put("stage", safeStage)
                .put("status", status.takeIf { it in 100..599 } ?: 0)
        )
    }
    val userError = SupportUploadClient.httpFailure(status, retryAfterSeconds)
    // The user message is httpFailure's message followed by the stage label.
    return DiagnosticsException("${userError.message} Etapa: $message.")
}
