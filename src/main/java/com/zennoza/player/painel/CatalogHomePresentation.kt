/*
 * Helpers for the catalog home screen. They build bounded timing log text, detect a short window
 * after presentation in which input is treated as busy, and gate image queueing on four flags.
 * They also publish native items first and then enriched items from an enqueued task, keep only
 * the latest occurrence of each item key, and allow continue-watching tiles only when their menu
 * and catalog source require no PIN.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentItem
import com.zennoza.player.MenuSource
import com.zennoza.player.PlayerMenu

internal const val HOME_PRESENTATION_INPUT_SETTLE_MS = 1_200L

internal fun catalogHomeTimingMessage(stage: String, elapsedMs: Long, items: Int): String {
    // Any other stage throws IllegalArgumentException.
    require(stage in listOf("native", "preview", "metadata"))
    // Caps the time at five minutes and floors it at zero, so -5 logs as 0.
    val boundedElapsed = elapsedMs.coerceIn(0L, 5L * 60L * 1_000L)
    return "stage=$stage elapsedMs=$boundedElapsed items=${items.coerceIn(0, 120)}"
}

/**
 * With the default settle time, start 1000 and now 2100 is busy (1100 < 1200), but now 2200 is
 * not. A clock that goes backward, a negative start or a settle time of zero or less gives false.
 */
internal fun homePresentationInputBusy(
    startMs: Long,
    nowMs: Long,
    settleMs: Long = HOME_PRESENTATION_INPUT_SETTLE_MS,
): Boolean = settleMs > 0L && startMs >= 0L && nowMs >= startMs && (nowMs - startMs) < settleMs

/**
 * Only the first input is recorded unless forced.
 */
internal fun recordsHomePresentationInput(inputCount: Int, forced: Boolean): Boolean = inputCount == 0 || forced

internal fun shouldQueueCatalogImage(enabled: Boolean, visible: Boolean, idle: Boolean, allowed: Boolean): Boolean = enabled && visible && idle && allowed

internal fun <T> publishProgressiveCatalogHome(
    native: T,
    publish: ((T, Boolean) -> Unit)?,
    enqueue: (() -> Unit) -> Unit,
    enrich: () -> T?,
    afterPublication: (T) -> Unit = {},
): T {
    // The true flag marks the native phase. If enrich returns null, nothing more is published, and
    // native is returned either way.
    publish?.invoke(native, true)
    enqueue {
        enrich()?.let { enriched ->
            publish?.invoke(enriched, false)
            afterPublication(enriched)
        }
    }
    return native
}

/**
 * The highest index per key wins, so [A1, B, A2] becomes [A2, B]. Since groupBy keeps the order in
 * which keys first appear, A stays first.
 */
internal fun latestCatalogHomeItems(items: List<ContentItem>): List<ContentItem> = items
    .mapIndexed { index, item -> candidateKey(item.id.toString(), contentKind(item)) to index to item }
    .groupBy({ it.first.first }, { it.first.second to it.second })
    .values
    .map { versions -> versions.maxBy { it.first }.second }

internal fun continueWatchingMenuAllows(
    kind: String,
    menu: PlayerMenu,
    menus: Collection<PlayerMenu>,
    publicOriginTiles: List<String>,
    strict: Boolean = false,
): Boolean {
    // Only vod and series content in menus without a PIN qualify.
    if (kind !in listOf("vod", "series") || menu.requiresPin) return false
    val menuNames = setOf(showcaseName(menu.id), showcaseName(menu.title))
    // && binds tighter than ||, so a "series" menu rejects non-series and a "filmes" menu rejects
    // non-vod content.
    if ("series" in menuNames && kind != "series" || "filmes" in menuNames && kind != "vod") return false
    if (strict) {
        val exactRoute = when {
            "destaques" in menuNames -> kind in listOf("vod", "series")
            "filmes" in menuNames -> kind == "vod"
            "series" in menuNames -> kind == "series"
            else -> false
        }
        if (!exactRoute) return false
    }
    val sectionId = if (kind == "series") 4000 else 3000
    // Strict mode pools the deduplicated sources of every menu without a PIN, while the default
    // mode uses only this menu's sources.
    val publicMenuSources = if (strict) menus
        .asSequence()
        .filterNot { it.requiresPin }
        .flatMap { source -> effectiveCatalogSources(source, menus).asSequence() }
        .filter { source -> !source.requiresPin && source.sectionId == sectionId }
        .distinctBy { source -> source.sectionId to source.categoryId }
        .toList()
    else effectiveCatalogSources(menu, menus).filter { source -> !source.requiresPin && source.sectionId == sectionId }
    return publicCatalogOriginAllows(kind, menus, publicOriginTiles, publicMenuSources)
}

internal fun publicCatalogOriginAllows(
    kind: String,
    menus: Collection<PlayerMenu>,
    publicOriginTiles: List<String>,
    publicMenuSources: Collection<MenuSource>? = null,
): Boolean {
    val sectionId = when (kind) {
        "vod" -> 3000
        "series" -> 4000
        else -> return false
    }
    val allowedSources = publicMenuSources
        ?: menus
        .asSequence()
        .filterNot { it.requiresPin }
        .flatMap { menu -> effectiveCatalogSources(menu, menus).asSequence() }
        .filter { !it.requiresPin && it.sectionId == sectionId }
        .distinctBy { it.sectionId to it.categoryId }
        .toList()
    // If no sources are allowed, every tile is refused.
    if (allowedSources.isEmpty()) return false
    // Each tile is encoded as "menuId:sectionId:categoryId".
    return publicOriginTiles.any { tile ->
        val parts = tile.split(':')
        // A tile needs exactly three segments and a known menu id.
        val menu = parts.takeIf { it.size == 3 }
            ?.let { segments -> menus.firstOrNull { it.id == segments[0] } } ?: return@any false
        if (menu.requiresPin) return@any false
        val section = parts[1].toIntOrNull() ?: return@any false
        if (section != sectionId) return@any false
        // The category must be an optional minus sign followed by 1 to 16 digits.
        val source = parts[2].takeIf { it.matches(Regex("-?[0-9]{1,16}")) } ?: return@any false
        if (protectedCatalogSource(menus, sectionId, source)) return@any false
        // Both the tile's own menu and the allowed set must cover the category, either directly or
        // through "*".
        effectiveCatalogSources(menu, menus).any { menuSource ->
            !menuSource.requiresPin &&
                menuSource.sectionId == sectionId &&
                (menuSource.categoryId == "*" || menuSource.categoryId == source)
        } && allowedSources.any { it.categoryId == "*" || it.categoryId == source }
    }
}
