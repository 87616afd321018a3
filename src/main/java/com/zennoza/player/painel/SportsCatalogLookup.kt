/*
 * Decides which catalog blocks a sports lookup may use, pages through their contents, and judges
 * when the wanted channels have been found. The list of allowed blocks comes from the menu
 * snapshot. The page scanner then loads pages source by source under a time budget. Its `complete`
 * callback is usually built on sportsLookupComplete over the names gathered so far. The
 * `stillCurrent` check lets a newer search cancel an older one between page loads.
 */
package com.zennoza.player.painel

import com.zennoza.player.ApiException
import com.zennoza.player.ContentBlock
import com.zennoza.player.MenuSource
import com.zennoza.player.PlayerMenu
import java.io.IOException
import java.util.ArrayDeque

/**
 * Keeps only unrestricted blocks that protectedCatalogSource does not flag for section 2000. Each
 * kept block is paired with every PIN-free menu whose PIN-free section 2000 sources name the
 * block's id or the wildcard "*".
 */
internal fun permittedSportsCatalogBlocks(
    baseline: List<ContentBlock>,
    menuSnapshot: List<PlayerMenu>,
): List<SportsCatalogBlock> {
    val publicMenus = menuSnapshot.filterNot(PlayerMenu::requiresPin)
    val snapshotGrants = publicMenus.map { menu ->
        menu to effectiveCatalogSources(menu, menuSnapshot)
            .filter { source: MenuSource -> source.sectionId == 2000 && !source.requiresPin }
    }
    return baseline.filter { block ->
        !block.restricted && !protectedCatalogSource(
            menuSnapshot,
            2000,
            block.id.toString(),
        )
    }.mapNotNull { block ->
        val groups = snapshotGrants.filter { (_, sources) ->
            sources.any { source -> source.categoryId == "*" || source.categoryId == block.id.toString() }
        }.map { (menu, _) -> menu }
        // A block that no public menu grants is dropped. A menu with categoryId "*" grants every
        // block that passed the filter.
        if (groups.isEmpty()) null else SportsCatalogBlock(block, groups)
    }
}

/**
 * Walks the catalog pages of every source in turn while the lookup budget
 * allows, stopping as soon as [complete] reports success.
 */
internal fun <T> scanSportsCatalogPages(
    sources: List<T>,
    complete: () -> Boolean,
    budget: CatalogLookupBudget,
    stillCurrent: () -> Boolean,
    onPageFailure: (Exception) -> Boolean = { false },
    load: T.(page: Int, timeoutMs: Int) -> Int,
) {
    // A newer search wins over an interruption, because the supersede check runs first. Both cases
    // end the scan by throwing.
    fun checkCurrent() {
        if (!stillCurrent()) throw CatalogSearchSuperseded()
        if (Thread.currentThread().isInterrupted) throw InterruptedException("Sports lookup interrupted")
    }

    // Runs before any load, so a lookup that is already satisfied spends no budget.
    checkCurrent()
    if (complete()) return
    // Works as a round-robin queue: every source starts at page 1, and follow-up pages go to the
    // back. Two full sources A and B load as A1, B1, A2, B2.
    val candidates = ArrayDeque<Pair<T, Int>>()
    sources.forEach { source -> candidates.addLast(source to 1) }
    while (candidates.isNotEmpty()) {
        checkCurrent()
        // The scan stops quietly when the budget gives no further timeout.
        val timeoutMs = budget.nextTimeoutMs() ?: break
        val (source, page) = candidates.removeFirst()
        val itemCount = try {
            source.load(page, timeoutMs)
        } catch (failure: Exception) {
            checkCurrent()
            // A failure that is not skippable is rethrown, and with the default handler every
            // failure is. A skipped page counts as zero items, so that source stops paging.
            if (!onPageFailure(failure)) throw failure
            0
        }
        checkCurrent()
        if (complete()) return
        // A full page means there may be another one after it.
        if (itemCount >= 50) candidates.addLast(source to page + 1)
    }
}

/** Picks up to two distinct unrestricted block pages, sports-looking names first. */
internal fun sportsCatalogPageWarmups(blocks: List<ContentBlock>): List<ContentBlock> {
    // Boolean sort puts matching names first. The sort is stable, so the original order holds
    // within each group. Deduplicating after the sort keeps the sports-named block when two blocks
    // share an href.
    val sportsBlock = Regex("(?i)esport|premiere|espn|sportv|prime|disney|tnt|\\bmax\\b|event|pay.?per.?view|\\bppv\\b")
    return blocks.asSequence()
        .filter { !it.restricted && it.href.isNotBlank() }
        .sortedByDescending { sportsBlock.containsMatchIn(it.name) }
        .distinctBy(ContentBlock::href)
        .take(2)
        .toList()
}

/** I/O errors, 404 and 5xx responses count as skippable page failures. */
internal fun optionalSportsPageFailure(failure: Exception): Boolean =
    when {
        failure is IOException -> true
        // An ApiException flagged providerBusinessCode is never skippable, even a 404. Other
        // codes, such as 401, are rethrown.
        failure is ApiException && !failure.providerBusinessCode ->
            failure.code == 404 || failure.code in 500..599
        else -> false
    }

/** Finds the first live item whose normalized title starts with the normalized channel name. */
internal fun resolvedSportsChannel(
    items: List<CatalogItem>,
    name: String,
): CatalogItem? {
    // If the name normalizes to an empty string, the first live item matches.
    val channelName = normalizeLiveChannelTitle(name)
    return items.firstOrNull {
        it.kind == "live" &&
            normalizeLiveChannelTitle(it.title).startsWith(channelName)
    }
}

/**
 * True only when every query is covered, so an empty query list gives false. A verified preference
 * needs a normalized prefix match. Otherwise SportsChannelPolicy must return at least one variant.
 */
internal fun sportsLookupComplete(
    queries: List<String>,
    names: List<String>,
    preferenceVerified: Boolean = false,
): Boolean =
    queries.isNotEmpty() && queries.all { query ->
        if (preferenceVerified) names.any { normalizeLiveChannelTitle(it).startsWith(normalizeLiveChannelTitle(query)) }
        else SportsChannelPolicy.variantsFor(query, names).isNotEmpty()
    }

/**
 * True once any single query is covered; false for an empty list.
 */
internal fun sportsLookupReady(
    queries: List<String>,
    names: List<String>,
    preferenceVerified: Boolean = false,
): Boolean = queries.any { sportsLookupComplete(listOf(it), names, preferenceVerified) }
