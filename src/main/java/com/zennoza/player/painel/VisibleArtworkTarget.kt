/*
 * Describes one artwork target. identity joins its fields with NUL separators to key dedup and
 * cooldowns, and snapshot pairs scope with policy.
 */
package com.zennoza.player.painel

data class VisibleArtworkTarget(
    val item: CatalogItem,
    val account: String,
    val scope: String,
    val policy: Long,
    val group: String
) {
    val identity: String get() = listOf(scope, policy.toString(), item.kind, item.id, item.title, item.providerYear?.toString().orEmpty()).joinToString("\u0000")
    val snapshot: String get() = "$scope:$policy"
}
