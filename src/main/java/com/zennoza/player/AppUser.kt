/*
 * Immutable user record with a numeric id, a display name and an end-time string.
 */
package com.zennoza.player

data class AppUser(
    val id: Long,
    val name: String,
    val endTime: String,
)
