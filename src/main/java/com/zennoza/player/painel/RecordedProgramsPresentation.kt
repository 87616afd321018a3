/*
 * Groups recordings by day and builds time and day labels, always in the America/Sao_Paulo zone
 * with a pt-BR locale. Day keys from recordingDays feed recordingDayLabel.
 */
package com.zennoza.player.painel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun recordingDays(
    recordings: List<CatalogRecording>
): List<RecordedProgramsDay> {
    val formatter = recordingDateFormat("yyyy-MM-dd")
    // Duplicate ids keep the first one met. Sorting newest first before groupBy orders both days
    // and their programs descending, since groupBy keeps encounter order.
    return recordings
        .asSequence()
        .filter {
            // Drops items that are not recordings, have a blank id or title, or have a
            // non-positive or empty time span.
            it.item.kind == "recording" &&
                !it.item.id.isBlank() &&
                !it.item.title.isBlank() &&
                it.startTimeMs > 0L &&
                it.endTimeMs > it.startTimeMs
        }
        .distinctBy { it.item.id }
        .sortedByDescending { it.startTimeMs }
        .groupBy { formatter.format(Date(it.startTimeMs)) }
        .map { RecordedProgramsDay(dayKey = it.key, programs = it.value) }
}

fun recordingTimeLabel(recording: CatalogRecording): String {
    val formatter = recordingDateFormat("HH:mm")
    return "${formatter.format(Date(recording.startTimeMs))} - ${formatter.format(Date(recording.endTimeMs))}"
}

/**
 * For example, with nowMs on the 15th, the key for the 15th gives Hoje and the 14th gives Ontem.
 * Other keys become dd/MM/yyyy, or stay unchanged if unparsable.
 */
fun recordingDayLabel(dayKey: String, nowMs: Long = System.currentTimeMillis()): String {
    val dateFormatter = recordingDateFormat("yyyy-MM-dd")
    val today = dateFormatter.format(Date(nowMs))
    val yesterday = Calendar
        .getInstance(dateFormatter.timeZone)
        .apply {
            timeInMillis = nowMs
            add(Calendar.DATE, -1)
        }
    val yesterdayKey = dateFormatter.format(yesterday.time)
    return when (dayKey) {
        today -> "Hoje"
        yesterdayKey -> "Ontem"
        else -> runCatching {
            val parsed = checkNotNull(dateFormatter.parse(dayKey))
            recordingDateFormat("dd/MM/yyyy").format(parsed)
        }.getOrDefault(dayKey)
    }
}

private fun recordingDateFormat(pattern: String): SimpleDateFormat {
    return SimpleDateFormat(pattern, Locale("pt", "BR")).apply {
        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    }
}
