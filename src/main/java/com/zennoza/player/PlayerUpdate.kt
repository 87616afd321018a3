/*
 * Describes an available player APK, with its SHA-256 digest, size and minimum version code.
 */
package com.zennoza.player

internal data class PlayerUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
    val minimumVersionCode: Int,
)
