/*
 * Turns an account expiration value into a status label, judged against the current day in the
 * America/Sao_Paulo time zone. normalizedDate accepts ISO-style dates, day/month/year dates and
 * epoch seconds or milliseconds, and reduces each one to a yyyy-MM-dd string or null. evaluate and
 * formattedDate both start from that normalized string, so the comparison and the displayed
 * dd/MM/yyyy form always agree.
 */
package com.zennoza.player.painel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

internal object AccountStatusPolicy {
    private val saoPaulo = TimeZone.getTimeZone("America/Sao_Paulo")
    private val iso = Regex("^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ]\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:?\\d{2})?)?$")
    private val brazilian = Regex("^(\\d{2})[/-](\\d{2})[/-](\\d{4})$")

    fun evaluate(expirationDate: String?, now: Date = Date()): AccountStatusPresentation {
        val normalized = normalizedDate(expirationDate)
            ?: return AccountStatusPresentation(
                state = AccountValidityState.UNKNOWN,
                title = "VALIDADE",
                detail = "Não informada",
            )
        val today = dateFormatter().format(now)
        // Zero-padded yyyy-MM-dd strings sort in date order, so plain string comparison works
        // here, and the expiry day itself still counts as ACTIVE.
        val expired = normalized < today
        return AccountStatusPresentation(
            state = if (expired) AccountValidityState.EXPIRED else AccountValidityState.ACTIVE,
            title = if (expired) "VENCIDO" else "ATIVO",
            detail = "${if (expired) "Venceu" else "Vence"} em ${formattedDate(normalized)}",
        )
    }

    fun formattedDate(value: String?): String {
        val normalized = normalizedDate(value) ?: return "Não informada"
        // The fixed offsets rely on the yyyy-MM-dd shape returned by normalizedDate and reorder it
        // to day/month/year.
        return "${normalized.substring(8, 10)}/${normalized.substring(5, 7)}/${normalized.substring(0, 4)}"
    }

    fun normalizedDate(value: String?): String? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val isoMatch = iso.matchEntire(raw)
        val brMatch = brazilian.matchEntire(raw)
        val iso = when {
            isoMatch != null -> "${isoMatch.groupValues[1]}-${isoMatch.groupValues[2]}-${isoMatch.groupValues[3]}"
            // Day/month/year captures are rearranged into year-month-day, so the calendar check
            // sees a single layout.
            brMatch != null -> "${brMatch.groupValues[3]}-${brMatch.groupValues[2]}-${brMatch.groupValues[1]}"
            else -> {
                // Plain numbers are taken as epoch seconds or epoch milliseconds
                val epochValue = raw.toLongOrNull() ?: return null
                // The two ranges do not overlap, so a number fits at most one of them, and values
                // outside both are rejected.
                val millis = when (epochValue) {
                    in 946_684_800L..4_102_444_800L -> epochValue * 1000L
                    in 946_684_800_000L..4_102_444_800_000L -> epochValue
                    else -> return null
                }
                // Epoch values return here, formatted in São Paulo time, and skip the calendar
                // check below.
                return dateFormatter().format(Date(millis))
            }
        }
        return try {
            val calendar = GregorianCalendar(saoPaulo, Locale.US).apply {
                isLenient = false
                clear()
                set(iso.substring(0, 4).toInt(), iso.substring(5, 7).toInt() - 1, iso.substring(8, 10).toInt())
            }
            // Non-lenient calendar rejects impossible dates here
            calendar.time
            iso
        } catch (e: IllegalArgumentException) {
            // Out-of-range fields such as month 13 throw when the time is read, which gives null,
            // so evaluate reports UNKNOWN.
            null
        }
    }

    private fun dateFormatter(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = saoPaulo
            isLenient = false
        }
}
