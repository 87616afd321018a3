/*
 * Reports the progress of a diagnostics upload by setting the message text to "sent of total" on
 * the UI thread.
 */
package com.zennoza.player.painel

import android.annotation.SuppressLint
import android.widget.TextView

internal class DiagnosticsProgressReporter(
    private val activity: MainActivity,
    private val message: TextView
) : (Int, Int) -> Unit {
    override fun invoke(sent: Int, total: Int) {
        // A total of zero or less reports nothing, so a "0 de 0" message is never shown.
        if (total > 0)
            activity.runOnUiThread(DiagnosticsReportTask(activity, message, sent, total, 0))
    }

    companion object {
        @SuppressLint("SetTextI18n")
        fun showDiagnosticsProgress(
            activity: MainActivity,
            message: TextView,
            sent: Int,
            total: Int
        ) = activity
            .takeUnless { it.isFinishing }
            ?.let {
                message.text = "Enviando diagnostico... $sent de $total"
            }
            .let { }
    }
}
