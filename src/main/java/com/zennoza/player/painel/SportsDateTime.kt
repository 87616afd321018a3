/*
 * Turns a kickoff string into epoch milliseconds, or null when it is blank or no pattern matches
 * exactly. The text is normalized first. Offset-bearing patterns are tried before local ones, and
 * local times are read in the America/Sao_Paulo zone.
 */
package com.zennoza.player.painel

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun parseSportsKickoff(value: String): Long? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null

    // Fractions before an offset are cut or padded to three digits, and Z and colon offsets become
    // the "+hhmm" form. For example, ".123456Z" becomes ".123+0000" and ".5-03:00" becomes
    // ".500-0300".
    val normalized = trimmed
        .replace(Regex("\\.(\\d{1,9})(?=Z$|[+-]\\d{2}:?\\d{2}$)"), {
            ".${it.groupValues[1].padEnd(3, '0').take(3)}" })
        .replace(Regex("Z$", RegexOption.IGNORE_CASE), "+0000")
        .replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")

    val offsetFormats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mmZ",
    )
    for (format in offsetFormats) {
        // With the Z pattern, the offset comes from the text itself.
        parseExactly(normalized, format, timeZone = null)?.let { return it.time }
    }

    val localFormats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
    )
    for (format in localFormats) {
        parseExactly(normalized, format, BRAZIL_TIME_ZONE)?.let { return it.time }
    }
    return null
}

private val BRAZIL_TIME_ZONE: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")

private fun parseExactly(value: String, pattern: String, timeZone: TimeZone?): Date? =
    SimpleDateFormat(pattern, Locale.US).apply {
        isLenient = false
        timeZone?.let { this.timeZone = it }
    }.let { parser ->
        val position = ParsePosition(0)
        // Requiring the whole string to be consumed rejects trailing text. Non-lenient parsing
        // rejects values out of range, such as month 13.
        parser.parse(value, position)?.takeIf { position.index == value.length }
    }
