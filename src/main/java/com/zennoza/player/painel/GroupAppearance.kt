/*
 * Holds a group's visual settings, with defaults describing a standard layout.
 */
package com.zennoza.player.painel

data class GroupAppearance(
    val layout: String = "standard",
    val accentColor: String = "#D6202F",
    val identity: String = "name",
    val logoId: String = "",
)
