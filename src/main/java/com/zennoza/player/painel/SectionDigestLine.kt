/*
 * Renders a section object as a tab-separated line of sectionId, categoryId and title; a missing
 * key throws JSONException.
 */
package com.zennoza.player.painel

import org.json.JSONObject

private object SectionDigestLine : (JSONObject) -> CharSequence {
    override fun invoke(section: JSONObject): CharSequence {
        return "${section.getInt("sectionId")}\t${section.getString("categoryId")}\t${section.getString("title")}\n"
    }
}
