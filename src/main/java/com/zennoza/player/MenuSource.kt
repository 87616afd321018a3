/*
 * Describes a menu entry by section, category and title; the PIN requirement defaults to off.
 */
package com.zennoza.player

data class MenuSource(
    val sectionId: Int,
    val categoryId: String,
    val title: String,
    val requiresPin: Boolean = false,
)
