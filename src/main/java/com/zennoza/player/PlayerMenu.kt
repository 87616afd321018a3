/*
 * Holds one player menu: its title and sources, plus display defaults such as layout, accent
 * colour and hero count.
 */
package com.zennoza.player

data class PlayerMenu(
    val id: String,
    val title: String,
    val sources: List<MenuSource>,
    val requiresPin: Boolean = false,
    val layout: String = "standard",
    val accentColor: String = "#D6202F",
    val heroLimit: Int = 4,
    val identity: String = "name",
    val logoId: String = "",
)
