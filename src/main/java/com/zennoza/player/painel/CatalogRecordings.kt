/*
 * Turns provider EPG programs and the live-channel catalog into playable recordings.
 * availableRecordingPrograms reduces a schedule to finished programs with valid ids and recording
 * addresses. discoverRecordedChannelEntries walks the group's live sources block by block, paging
 * through each block's href and keeping only channels that have such programs.
 * providerChannelSchedule and recordedChannelPrograms resolve one channel's schedule,
 * catalogRecording builds the catalog item keyed by RecordingIdentity, and parseRecordingIdentity
 * turns that key back into an identity. checkCurrent is invoked before and after every load step
 * and once more before returning.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.ContentItem
import com.zennoza.player.PlayerMenu
import com.zennoza.player.ProviderEpgProgram
import com.zennoza.player.providerRecordingAddress
import com.zennoza.player.validProviderEpgProgramId

/**
 * Keeps programs that have ended by nowMs and have a positive start, a positive duration, a valid
 * id and a resolvable recording address, newest first, at most 200.
 */
internal fun availableRecordingPrograms(
    programs: List<ProviderEpgProgram>,
    nowMs: Long,
): List<ProviderEpgProgram> = programs
    .filter {
        // An end equal to nowMs counts as finished, while a program still airing is dropped.
        it.startTimeMs > 0L &&
            it.endTimeMs > it.startTimeMs &&
            it.endTimeMs <= nowMs &&
            validProviderEpgProgramId(it.programId) &&
            providerRecordingAddress(it.playbackAddress) != null
    }
    .groupBy { it.programId to it.startTimeMs }
    // A program/start pair is kept only when all its duplicates are identical.
    .mapNotNull { (_, duplicates) -> duplicates.distinct().singleOrNull() }
    .sortedByDescending { it.startTimeMs }
    .take(200)

/**
 * Lists a group's live channels that have at least one finished recording, one entry per block and
 * channel id, honoring PIN locks on the group and on each source.
 */
fun discoverRecordedChannelEntries(
    group: PlayerMenu,
    menus: Collection<PlayerMenu>,
    unlocked: Set<String>,
    programs: List<ProviderEpgProgram>,
    nowMs: Long,
    loadBlocks: () -> List<ContentBlock>,
    loadPage: (String, Int) -> List<ContentItem>,
    checkCurrent: () -> Unit,
): List<RecordedChannelEntry> {
    checkCurrent()
    // A PIN-protected group must appear in unlocked as group:<id>, otherwise the call fails with
    // MENU_ACCESS_CHANGED before anything is loaded.
    if (group.requiresPin && "group:${group.id}" !in unlocked) {
        throw CatalogException("Confirme o PIN para abrir este menu.", "MENU_ACCESS_CHANGED")
    }
    // Only sources with section 2000 count; with none, or with no recorded program at all, the
    // result is empty and loadBlocks is never called.
    val liveCategories = effectiveCatalogSources(group, menus)
        .asSequence()
        .filter { it.sectionId == 2000 }
        .toList()
    if (liveCategories.isEmpty()) return emptyList()
    val availability = RecordedChannelAvailability(programs, nowMs)
    if (!availability.hasAny) return emptyList()

    val blocks = loadBlocks()
    checkCurrent()
    // The LinkedHashMap keeps first-insertion order, so a later accepted duplicate replaces the
    // value in place and a later rejection removes it.
    val results = LinkedHashMap<Pair<String, Long>, RecordedChannelEntry>()
    // Pages are cached per href and offset, so blocks sharing an href reuse loaded pages;
    // pageRequests counts only real loads across all blocks.
    val pages = LinkedHashMap<Pair<String, Int>, List<ContentItem>>()
    var pageRequests = 0
    // The last page to mention a channel decides its fate, and restricted channels pass only when
    // the source is unlocked.
    fun accept(blockId: String, sourceUnlocked: Boolean, restricted: Boolean, items: List<ContentItem>) {
        items.forEach { channel ->
            val identity = blockId to channel.id
            if (!availability.includes(channel) || (channel.restricted && !sourceUnlocked)) {
                results.remove(identity)
            } else {
                results[identity] = RecordedChannelEntry(
                    native = channel,
                    tileId = blockId,
                    requiresPin = restricted,
                )
            }
        }
    }
    // Blocks sharing an id are merged: the first supplies items and href, and the merged block is
    // restricted if any duplicate is.
    blocks.groupBy { it.id }.values.forEach { duplicates ->
        checkCurrent()
        val block = duplicates.first()
        val restrictedBlock = block.copy(restricted = duplicates.any { it.restricted })
        // A source with categoryId "*" matches every block.
        val sources = liveCategories.filter {
            it.categoryId == "*" || it.categoryId == restrictedBlock.id.toString()
        }
        if (sources.isEmpty()) return@forEach
        val blockId = "${group.id}:2000:${restrictedBlock.id}"
        // A block is restricted if it, any matching source, or a protected catalog source says so,
        // and it is then skipped unless source:<blockId> is unlocked.
        val restricted = restrictedBlock.restricted ||
            sources.any { it.requiresPin } ||
            protectedCatalogSource(menus, 2000, restrictedBlock.id.toString())
        val unlockedSource = "source:$blockId" in unlocked
        if (restricted && !unlockedSource) return@forEach
        accept(blockId, unlockedSource, restricted, restrictedBlock.items)
        if (restrictedBlock.href.isNullOrEmpty()) return@forEach
        // Each page's id list is remembered, so a repeated page throws instead of looping forever.
        val pageSignatures = mutableSetOf<List<Long>>()
        var offset = 1
        // Paging continues while a page has at least 50 items, e.g. pages of 50, 50 and 12 items
        // mean loads at offsets 1, 2 and 3.
        do {
            checkCurrent()
            val pageItems = pages.getOrPut(restrictedBlock.href to offset) {
                // The 60-load budget is shared by every block, and cached pages do not consume it.
                if (++pageRequests > 60) throw CatalogException(
                    "O catalogo de canais gravados excedeu o limite de consulta. Tente novamente.",
                )
                loadPage(restrictedBlock.href, offset)
            }
            checkCurrent()
            // Empty pages skip the signature check and end the loop because their size is below
            // 50.
            if (pageItems.isNotEmpty() && !pageSignatures.add(pageItems.map { it.id })) {
                throw CatalogException(
                    "A lista de canais gravados retornou uma pagina repetida. Tente novamente.",
                )
            }
            accept(blockId, unlockedSource, restricted, pageItems)
            offset++
        } while (pageItems.size >= 50)
    }
    checkCurrent()
    return results.values.toList()
}

/**
 * Uses the epgId's programs when there are any and otherwise falls back to the id's programs;
 * distinct avoids filtering twice when both are equal.
 */
fun providerChannelSchedule(
    item: ContentItem,
    programs: List<ProviderEpgProgram>,
): List<ProviderEpgProgram> = listOfNotNull(item.epgId, item.id)
    .distinct()
    .asSequence()
    .map { channelId -> programs.filter { it.channelId == channelId } }
    .firstOrNull { it.isNotEmpty() }
    .orEmpty()

fun recordedChannelPrograms(
    item: ContentItem,
    programs: List<ProviderEpgProgram>,
    nowMs: Long,
): List<ProviderEpgProgram> {
    // Only live items have recordings, so other kinds yield an empty list.
    if (contentKind(item) != "live") return emptyList()
    return availableRecordingPrograms(providerChannelSchedule(item, programs), nowMs)
}

fun selectedRecordingProgram(
    identity: RecordingIdentity,
    channel: ContentItem,
    programs: List<ProviderEpgProgram>,
    nowMs: Long,
): ProviderEpgProgram? {
    // availableRecordingPrograms leaves at most one program per id and start, so singleOrNull
    // returns that program or null.
    if (channel.id != identity.channelId) return null
    return recordedChannelPrograms(channel, programs, nowMs)
        .singleOrNull {
            it.programId == identity.programId &&
                it.startTimeMs == identity.startTimeMs
        }
}

/**
 * Uses the identity key as item id, the program's title and description, and the channel's title
 * and images.
 */
fun catalogRecording(
    channel: CatalogItem,
    native: ContentItem,
    program: ProviderEpgProgram,
) = CatalogRecording(
    item = CatalogItem(
        RecordingIdentity(
            channelId = native.id,
            programId = program.programId,
            startTimeMs = program.startTimeMs,
        ).key,
        "recording",
        native.id.toString(),
        program.title,
        channel.title,
        program.description,
        channel.imagePath,
        imageCandidates = channel.imageCandidates,
    ),
    startTimeMs = program.startTimeMs,
    endTimeMs = program.endTimeMs,
)

/**
 * Accepts only four colon-separated parts starting with recording, with a positive channel, a
 * valid program id and a positive start.
 */
fun parseRecordingIdentity(value: String): RecordingIdentity? {
    val parts = value.split(':')
    if (parts.size != 4 || parts[0] != "recording" ||
        !validProviderEpgProgramId(parts[2])
    ) return null
    val channelId = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
    val startTimeMs = parts[3].toLongOrNull()?.takeIf { it > 0L } ?: return null
    // The parsed identity is returned only when its key reproduces the input exactly.
    return RecordingIdentity(channelId, parts[2], startTimeMs).takeIf { it.key == value }
}
