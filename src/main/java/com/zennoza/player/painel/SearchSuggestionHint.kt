/*
 * Describes one search suggestion candidate, its lookup key and search name, and serializes it to
 * a JSONObject.
 */
package com.zennoza.player.painel

import org.json.JSONObject

internal data class SearchSuggestionHint(
    val id: String,
    val kind: String,
    val name: String,
    val section: Int,
    val category: String,
    val year: Int? = null,
    val parentName: String? = null
) {
    val key: String get() = candidateKey(id, kind)
    /**
     * Searches use the parent's name when one is set.
     */
    val lookupName: String get() = parentName ?: name
    fun json(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("name", name)
        .put("sectionId", section).put("categoryId", category).apply {
            if (year != null) put("year", year)
            // Parent and source fields are written only when the id parses to a source id;
            // parentId is the text before the first colon, or the whole id if none.
            parseCatalogItemIdentity(id)?.sourceId?.let {
                put("parentId", id.substringBefore(':'))
                put("sourceId", it.toString())
                if (parentName != null) put("parentName", parentName)
            }
        }
}
