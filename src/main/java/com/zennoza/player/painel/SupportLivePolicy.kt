/*
 * Decides whether a live category passes: either every category does, or only the listed ids do.
 */
package com.zennoza.player.painel

internal data class SupportLivePolicy(
    val allCategories: Boolean,
    val categoryIds: Set<String>
) {
    /**
     * The Long id is compared as decimal text, so 42 matches only "42".
     */
    fun allows(categoryId: Long): Boolean = allCategories || categoryId.toString() in categoryIds
}
