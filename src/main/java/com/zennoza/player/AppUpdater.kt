/*
 * Drives in-app self-updates: it asks PlayerControlClient for an update offer, shows settings,
 * offer, progress and message dialogs, downloads the APK over HTTPS into app-private storage,
 * checks its size, SHA-256, package, version and signing certificate, and hands it to the system
 * installer. Network and hashing run on one worker thread, and results return to the main thread
 * through ui(), which drops them once the updater is closed or the activity is finishing.
 * UpdateGateState holds the current offer, whether it is required and which operation runs. The
 * host must forward onResume and onPause and finally call close.
 */
package com.zennoza.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.jar.JarFile

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject
import com.zennoza.player.UpdateDialogPresentationKt.updateOfferPresentation

/**
 * requestDiagnostics receives a callback that must be invoked when diagnostics end so the offer
 * dialog comes back; requiredChanged fires only when the required flag changes, from
 * notifyRequirement.
 */
internal class AppUpdater(
    private val activity: Activity,
    private val requestDiagnostics: ((() -> Unit) -> Unit)? = null,
    private val requiredChanged: (Boolean) -> Unit = {}
) {
    // Must stay declared before state, because restoreRequired reads it while state is being
    // initialized.
    private val preferences = activity.getSharedPreferences("player_updates", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    // A single thread runs checks, downloads and hashing one at a time in order; shutdownNow in
    // close interrupts a running task, which makes ensureActive throw.
    private val worker = Executors.newSingleThreadExecutor()
    private var dialog: AlertDialog? = null
    // Names the visible dialog: "settings", "message", "download" or
    // "offer:<versionCode>:<minimumVersionCode>:<notice>"; several methods test the "offer:"
    // prefix.
    private var dialogKey: String? = null
    private var offerContent: UpdateOfferDialogContent? = null
    internal var diagnosticOpen = false
    // Volatile because the worker assigns it while close and the cancel button disconnect it from
    // the main thread to unblock a read.
    @Volatile private var connection: HttpsURLConnection? = null
    // Shared by the cancel button, close and the worker; download resets it to false at the start
    // of each attempt.
    private val cancelled = AtomicBoolean(false)
    @Volatile private var closed = false
    private var foreground = false
    // Lets the next onResume tell a return from the permission screen or installer apart from an
    // ordinary resume.
    private var externalWasPaused = false
    // Starts false, so a required offer restored from preferences is announced on the first
    // onResume.
    private var announcedRequired = false
    // Seeding with the restored required offer keeps the gate closed after a restart before any
    // network check.
    private val state = UpdateGateState(69, restoreRequired())

    // Reposts itself every 900,000 ms (15 minutes) while foreground; it checks only when checkDue
    // allows.
    private val periodicCheck = object : Runnable {
        override fun run() {
            if (!foreground || closed) return
            if (state.checkDue(SystemClock.elapsedRealtime())) check(false)
            scheduleCheck()
        }
    }

    val isRequired: Boolean
        get() = state.required

    fun onResume() {
        if (closed) return
        foreground = true
        notifyRequirement()
        // The returned operation picks the message: for PERMISSION it depends on whether installs
        // from this app are now allowed on API 26+, any other gets a retry notice.
        val returned = if (externalWasPaused) state.returnedFromExternal() else null
        // Cleared right away so a later ordinary resume is not taken for a return.
        externalWasPaused = false
        if (returned != null) {
            val message = when (returned) {
                UpdateGateState.Operation.PERMISSION -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !activity.packageManager.canRequestPackageInstalls()
                    ) {
                        "Permissao nao concedida. Para atualizar, autorize a instalacao quando o Android solicitar."
                    } else {
                        "Permissao concedida. Toque em Baixar e instalar para continuar."
                    }
                }
                else -> "A atualizacao ainda nao foi concluida. Toque em Baixar e instalar para tentar novamente."
            }
            if (state.offer != null) showOffer(message)
        } else if (state.required) {
            showOffer()
        }
        // Restarts the periodic timer that onPause removed, after an immediate check if one is
        // due.
        if (state.checkDue(SystemClock.elapsedRealtime())) check(false)
        scheduleCheck()
    }

    fun onPause() {
        foreground = false
        // Only these two operations mark an external pause; pausing while checking or downloading
        // leaves the flag false.
        if (state.operation == UpdateGateState.Operation.PERMISSION ||
            state.operation == UpdateGateState.Operation.INSTALLER
        ) {
            externalWasPaused = true
        }
        handler.removeCallbacks(periodicCheck)
    }

    fun close() {
        // Setting closed first makes worker callbacks and posted ui blocks bail out; the
        // connection is then disconnected to unblock reads and the executor interrupted last.
        // Every entry point returns early afterwards.
        closed = true
        foreground = false
        cancelled.set(true)
        handler.removeCallbacksAndMessages(null)
        connection?.disconnect()
        connection = null
        dismissDialog()
        worker.shutdownNow()
    }

    fun settings() {
        // With a required offer the offer dialog replaces settings, so the gate cannot be
        // sidestepped.
        if (closed || state.busy || diagnosticOpen) return
        if (state.required) {
            showOffer()
            return
        }
        dismissDialog()
        dialogKey = "settings"
        val content = UpdateDialogContent(
            activity,
            "Atualiza\u00e7\u00f5es",
            "Vers\u00e3o instalada: 0.4.63"
        )
        // The "automatic" flag, default true, only affects shouldNotifyOptional; required offers
        // and manual checks ignore it.
        content.addCheckBox("Avisar sobre atualiza\u00e7\u00f5es opcionais", preferences.getBoolean("automatic", true)) {
            preferences.edit().putBoolean("automatic", it).apply()
        }
        content.addText("Atualiza\u00e7\u00f5es obrigat\u00f3rias continuam sendo verificadas.")
        // Passes userInitiated = true so even an up-to-date result is reported.
        content.addAction("Verificar agora", "updater_check_now", true) {
            dismissDialog()
            check(true)
        }
        content.addAction("Fechar", "updater_close") {
            dismissDialog()
        }
        dialog = content.show(activity, true)
    }

    fun check(userInitiated: Boolean) {
        // The check proceeds only when beginCheck accepts the current time; the buttons are then
        // refreshed from the new state.
        if (closed || diagnosticOpen || !state.beginCheck(SystemClock.elapsedRealtime())) return
        updateOfferButtons()
        worker.execute {
            var offer: PlayerUpdate? = null
            var success = false
            try {
                // Each connection opened is handed over so close can disconnect it; if already
                // closed, it disconnects and throws, so the check counts as failed.
                offer = PlayerControlClient.update { active ->
                    connection = active
                    if (closed) {
                        active?.disconnect()
                        throw IllegalStateException("Closed")
                    }
                }
                // Separates a completed request with no offer (offer null) from a failed one; any
                // exception leaves it false.
                success = true
            } catch (_: Exception) {
            } finally {
                connection?.disconnect()
                connection = null
            }
            ui {
                if (success) {
                    val previouslyRequired = state.required
                    // The result replaces the offer and required flag, then the required offer is
                    // saved or removed and listeners told.
                    state.checked(offer)
                    persistRequired()
                    notifyRequirement()
                    // A check that lifts a required gate closes the blocking offer dialog.
                    if (previouslyRequired && !state.required &&
                        dialogKey?.startsWith("offer:") == true
                    ) {
                        dismissDialog()
                    }
                    offer?.let {
                        val updateIsVisible = dialog?.isShowing == true &&
                            dialogKey?.startsWith("offer:") == true
                        // Optional offers found by the periodic check respect the notice interval
                        if (!state.required && !userInitiated && !updateIsVisible &&
                            !shouldNotifyOptional(it)
                        ) {
                            updateOfferButtons()
                            return@ui
                        }
                        // Required offers, manual checks and already visible offers always reach
                        // here; only optional offers seen while foreground record version and
                        // time, starting the six-hour quiet period.
                        showOffer()
                        if (!state.required && foreground) {
                            preferences.edit()
                                .putInt("optional_notice_code", it.versionCode)
                                .putLong("optional_notice_at", System.currentTimeMillis())
                                .apply()
                        }
                    } ?: run {
                        // No offer: any stale offer dialog is closed.
                        if (dialogKey?.startsWith("offer:") == true) dismissDialog()
                        if (userInitiated) message("Voce ja esta na versao mais recente.")
                    }
                } else {
                    // A failed check ends the operation explicitly; a required offer stays open
                    // with a notice, and optional failures are reported only for manual checks.
                    state.operationFinished()
                    if (state.required) {
                        showOffer("Nao foi possivel verificar uma nova oferta. A atualizacao necessaria continua disponivel para tentar novamente.")
                    } else if (userInitiated) {
                        message("Nao foi possivel consultar as atualizacoes. Tente novamente.")
                    }
                }
                updateOfferButtons()
            }
        }
    }

    private fun download() {
        if (closed || diagnosticOpen) return
        // Proceeds only if the gate accepts the start of a download.
        if (!state.beginDownload()) return
        val offer = state.offer ?: return
        cancelled.set(false)
        // Only versionAndSize is used here, so empty notes are enough.
        val presentation = updateOfferPresentation(offer.versionName, offer.sizeBytes, "", state.required)
        val content = UpdateDialogContent(activity, "Preparando atualiza\u00e7\u00e3o", presentation.versionAndSize)
        val status = content.addText("Baixando atualiza\u00e7\u00e3o...")
        status.tag = "updater_download_status"
        val progress = content.addProgress()
        progress.tag = "updater_progress"
        // dismissDialog also clears offerContent, so updateOfferButtons ignores this download
        // dialog.
        dismissDialog()
        dialogKey = "download"
        val cancelButton = content.addAction("Cancelar download", "updater_cancel_download") {}
        // Replaces the empty handler with onUpdateButtonClick.
        cancelButton.setOnClickListener(ButtonClickDispatcher(this, 0, status, cancelButton))
        // Not cancelable, so the cancel button is the only way to stop.
        dialog = content.show(activity, false)
        worker.execute(PlayerTaskRunnable(this, offer, progress, status, 1))
    }

    /** On the worker: fetches (or reuses) and verifies [offer]'s APK with its [progress] and [status], then installs it. */
    fun startDownload(offer: PlayerUpdate, progress: ProgressBar, status: TextView) {
            val directory = File(activity.filesDir, "updates")
            directory.mkdirs()
            // The final name includes the version code and the first 16 hex digits of the expected
            // hash; the partial name uses nanoTime so each attempt writes a new file.
            val bundled = File(directory, "p2play-${offer.versionCode}-${offer.sha256.take(16)}.apk")
            val temporary = File(
                directory,
                "p2play-${offer.versionCode}-${System.nanoTime()}.part"
            )
            var verified = false
            try {
                ensureActive()
                // A previously downloaded APK with matching size and hash is reused
                val complete = bundled.isFile &&
                    bundled.length() == offer.sizeBytes &&
                    sha256(bundled) == offer.sha256
                // sha256 calls ensureActive between reads, so cancelling during the reuse check
                // also throws.
                if (!complete) {
                    ensureActive()
                    bundled.delete()
                    val active = (URL(offer.apkUrl).openConnection() as HttpsURLConnection).also {
                        connection = it
                    }
                    ensureActive()
                    // With redirects off, any 3xx fails the HTTP_OK check below; identity encoding
                    // keeps Content-Length equal to the APK size.
                    active.instanceFollowRedirects = false
                    active.connectTimeout = 15_000
                    active.readTimeout = 25_000
                    active.useCaches = false
                    active.setRequestProperty("Accept-Encoding", "identity")
                    kotlin.check(active.responseCode == HttpsURLConnection.HTTP_OK)
                    // A missing or unparsable length becomes -1 and is accepted; a present one
                    // must equal sizeBytes exactly.
                    val advertised = active.getHeaderField("Content-Length")?.toLongOrNull() ?: -1L
                    kotlin.check(advertised < 0L || advertised == offer.sizeBytes)
                    // Caps the whole read loop at 600,000,000,000 ns (ten minutes), apart from the
                    // 25 s per-read timeout.
                    val deadline = System.nanoTime() + 600_000_000_000L
                    active.inputStream.use { input ->
                        FileOutputStream(temporary).use { output ->
                            val buffer = ByteArray(32 * 1024)
                            var received = 0L
                            var percent = -1
                            var finished = false
                            while (!cancelled.get() && !closed && System.nanoTime() <= deadline) {
                                val read = input.read(buffer)
                                if (read == -1) {
                                    finished = true
                                    break
                                }
                                received += read
                                // Rejects an over-long stream before writing the excess bytes.
                                kotlin.check(received <= offer.sizeBytes)
                                output.write(buffer, 0, read)
                                // E.g. 5,000,000 of 20,000,000 bytes gives 25; ui is posted only
                                // when the integer percent changes.
                                val current = (received * 100L / offer.sizeBytes).toInt()
                                if (current != percent) {
                                    percent = current
                                    ui { progress.progress = current }
                                }
                            }
                            // Leaving by cancel, close or deadline leaves finished false, so the
                            // attempt fails here.
                            kotlin.check(finished)
                            kotlin.check(received == offer.sizeBytes)
                        }
                    }
                    kotlin.check(sha256(temporary) == offer.sha256)
                    ensureActive()
                    // Only a file whose hash matched is renamed to the reusable name.
                    kotlin.check(temporary.renameTo(bundled))
                }
                ui { status.text = "Verificando assinatura..." }
                // Runs for reused files too, not only fresh downloads.
                verify(bundled, offer)
                ensureActive()
                verified = true
            } catch (_: Exception) {
            } finally {
                // The partial file is always removed; after a successful rename it no longer
                // exists.
                temporary.delete()
                connection?.disconnect()
                connection = null
            }
            ui {
                state.operationFinished()
                dismissDialog()
                // Installs only when verified, not cancelled and in the foreground; otherwise a
                // required gate shows the reason in the offer, and an optional cancel stays
                // silent.
                when {
                    verified && !cancelled.get() && foreground -> install(bundled)
                    state.required -> showOffer(
                        if (cancelled.get()) {
                            "Download cancelado. Atualize para continuar."
                        } else {
                            "Falha no download ou na verificacao de seguranca. Tente novamente."
                        }
                    )
                    !cancelled.get() -> message("Atualizacao nao instalada. Falha no download ou na verificacao de seguranca.")
                }
            }
    }

    // On API 26+ without install permission it opens this package's unknown-sources screen and
    // returns, so the user must start the download again; otherwise it shares the APK through the
    // "<package>.updates" FileProvider with a read grant. Marking the external wait before
    // startActivity lets onPause record the pause. Any exception, such as no activity for the
    // intent, ends the operation and reports it.
    internal fun install(apk: File) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.packageManager.canRequestPackageInstalls()
            ) {
                state.awaitExternal(true)
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                return
            }
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
            state.awaitExternal(false)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (_: Exception) {
            state.operationFinished()
            if (state.required) {
                showOffer("Este aparelho nao disponibilizou o instalador. Tente novamente ou envie um diagnostico.")
            } else {
                message("Este aparelho nao disponibilizou o instalador de aplicativos.")
            }
        }
    }

    // Accepts the APK only if it is a newer build of this package signed with the expected certificate
    private fun verify(file: File, offer: PlayerUpdate) {
        // Null means the file could not be parsed as a package.
        val archive = activity.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        checkNotNull(archive) { "Invalid APK" }
        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            archive.versionCode.toLong()
        }
        // The version must equal the offer exactly and exceed 69, the value also given to
        // UpdateGateState.
        require(
            archive.packageName == activity.packageName &&
                archiveVersion == offer.versionCode.toLong() &&
                archiveVersion > 69L
        )
        // The installed app's signer digests must be exactly the single CERTIFICATE, or every
        // update is refused.
        @Suppress("DEPRECATION")
        val installedSigners = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            .signatures
            ?.map { digest(it.toByteArray()) }
            ?.toSet()
        require(installedSigners == setOf(CERTIFICATE))
        // Opened with verification on; every non-META-INF entry is read fully, with at most 20,000
        // entries and 1 GiB read in total, and must be signed only by the CERTIFICATE key, judged
        // by the first certificate of each signer path. Unsigned entries have null codeSigners and
        // fail the comparison.
        JarFile(file, true).use { jar ->
            var total = 0L
            var entries = 0
            val buffer = ByteArray(32 * 1024)
            jar.entries().asSequence().forEach { entry ->
                if (entry.isDirectory || entry.name.startsWith("META-INF/")) return@forEach
                entries += 1
                require(entries <= 20_000)
                // Entries must be read completely before their code signers are available
                var complete = false
                jar.getInputStream(entry).use { input ->
                    while (true) {
                        // Breaking out here leaves complete false, so the check below throws
                        // "Cancelled".
                        if (cancelled.get() || closed) break
                        val count = input.read(buffer)
                        if (count == -1) {
                            complete = true
                            break
                        }
                        total += count
                        require(total <= 1024L * 1024L * 1024L)
                    }
                }
                kotlin.check(complete) { "Cancelled" }
                val certificate = entry.codeSigners
                    ?.map { digest(it.signerCertPath.certificates.first().encoded) }
                    ?.toSet()
                require(certificate == setOf(CERTIFICATE))
            }
            // An archive with no checked entries is rejected.
            require(entries > 0)
        }
    }

    // A stored offer whose minimumVersionCode is not above 69 no longer applies; it and any
    // unparsable JSON are deleted.
    private fun restoreRequired(): PlayerUpdate? {
        val raw = preferences.getString("required_offer", null) ?: return null
        return try {
            PlayerControlClient.parseUpdate(JSONObject(raw)).takeIf {
                it.minimumVersionCode > 69
            }.also {
                if (it == null) preferences.edit().remove("required_offer").apply()
            }
        } catch (_: Exception) {
            preferences.edit().remove("required_offer").apply()
            null
        }
    }

    // Writes every offer field for restoreRequired to rebuild it; the entry is removed whenever no
    // required offer is held.
    private fun persistRequired() {
        val current = state.offer
        if (state.required && current != null) {
            preferences.edit().putString(
                "required_offer",
                JSONObject()
                    .put("versionCode", current.versionCode)
                    .put("versionName", current.versionName)
                    .put("apkUrl", current.apkUrl)
                    .put("sha256", current.sha256)
                    .put("sizeBytes", current.sizeBytes)
                    .put("notes", current.notes)
                    .put("minimumVersionCode", current.minimumVersionCode)
                    .toString()
            ).apply()
        } else preferences.edit().remove("required_offer").apply()
    }

    private fun notifyRequirement() {
        if (announcedRequired != state.required) {
            announcedRequired = state.required
            requiredChanged(state.required)
        }
    }

    private fun scheduleCheck() {
        handler.removeCallbacks(periodicCheck)
        if (foreground && !closed) handler.postDelayed(periodicCheck, 900_000L)
    }

    // Example: same version code noticed two hours ago returns false; at seven hours, or for a new
    // version code, true. A clock that went backwards (now < lastTime) counts as not recent.
    private fun shouldNotifyOptional(offer: PlayerUpdate): Boolean {
        if (!preferences.getBoolean("automatic", true)) return false
        val lastTime = preferences.getLong("optional_notice_at", 0L)
        val now = System.currentTimeMillis()
        val recentlyAdvertised = preferences.getInt("optional_notice_code", 0) == offer.versionCode &&
            now >= lastTime &&
            now - lastTime < 21_600_000L
        return !recentlyAdvertised
    }

    private fun message(text: String) {
        // Messages are dropped in the background; under a required gate the text is shown inside
        // the offer dialog.
        if (closed || diagnosticOpen || !foreground) return
        if (state.required) {
            showOffer(text)
            return
        }
        dismissDialog()
        dialogKey = "message"
        val content = UpdateDialogContent(activity, "Atualiza\u00e7\u00f5es", text)
        content.addAction("Entendi", "updater_acknowledge", true) { dismissDialog() }
        dialog = content.show(activity, true)
    }

    private fun showOffer(notice: String = "") {
        if (closed || diagnosticOpen || !foreground) return
        // Offers appear only while idle or checking, never over a download or external step.
        if (state.operation !in listOf(UpdateGateState.Operation.IDLE, UpdateGateState.Operation.CHECKING)) return
        val offer = state.offer ?: return
        // The notice is part of the key, so the same offer with a new notice rebuilds the dialog
        // while an identical one only refreshes buttons.
        val key = "offer:${offer.versionCode}:${offer.minimumVersionCode}:$notice"
        if (dialog?.isShowing == true && dialogKey == key) {
            updateOfferButtons()
            return
        }
        dismissDialog()
        dialogKey = key
        val required = state.required
        offerContent = UpdateDialogContent.offer(
            activity = activity,
            update = offer,
            required = required,
            detail = notice,
            install = { download() },
            checkAgain = { check(true) },
            diagnostics = { showDiagnostics() }
        )
        // Required offers cannot be dismissed with back or outside taps.
        dialog = offerContent!!.content.show(activity, cancelable = !required)
        updateOfferButtons()
    }

    // Refused while an operation is busy; the offer buttons stay disabled until restoreOffer runs.
    private fun showDiagnostics() {
        if (closed || !foreground || state.busy || diagnosticOpen) return
        diagnosticOpen = true
        updateOfferButtons()
        val complete = AtomicBoolean(false)
        // The compareAndSet makes restoring run once even if both OK and cancel, or the host, call
        // it; posting through ui lets it be called from any thread.
        val restoreOffer = {
            if (complete.compareAndSet(false, true)) {
                ui {
                    diagnosticOpen = false
                    showOffer()
                    updateOfferButtons()
                }
            }
        }
        try {
            if (requestDiagnostics != null) {
                requestDiagnostics.invoke(restoreOffer)
                return
            }
            AlertDialog.Builder(activity)
                .setTitle("Diagn\u00f3stico")
                .setMessage("O envio de diagn\u00f3stico n\u00e3o est\u00e1 dispon\u00edvel nesta tela. Nenhum dado foi enviado.")
                .setPositiveButton("OK", DialogClickDispatcher(restoreOffer, 0))
                .setOnCancelListener { restoreOffer() }
                .show()
        } catch (_: Exception) {
            restoreOffer()
        }
    }

    internal fun updateOfferButtons() {
        if (dialogKey?.startsWith("offer:") != true) return
        // Buttons are disabled while an operation is busy or diagnostics are open.
        val enabled = !state.busy && !diagnosticOpen
        offerContent?.let { content ->
            content.install.isEnabled = enabled
            content.checkAgain.isEnabled = enabled
            content.diagnostics.isEnabled = enabled
        }
    }

    // Clears key and offerContent with the dialog, so later prefix checks see no dialog.
    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        dialogKey = null
        offerContent = null
    }

    private fun ui(block: () -> Unit) {
        handler.post {
            // Posted blocks are dropped after close or once the activity is finishing or
            // destroyed.
            if (!closed && !activity.isFinishing && !activity.isDestroyed) block()
        }
    }

    private fun ensureActive() {
        // Throws IllegalStateException, caught by the worker's catch, after close, cancel or
        // thread interrupt.
        kotlin.check(!closed && !cancelled.get() && !Thread.currentThread().isInterrupted)
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
                ensureActive()
                val count = input.read(buffer)
                if (count == -1) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces 64 lowercase hex digits, compared as a plain string with offer.sha256, so the
        // offer's hash must be lowercase too.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * The download's cancel button: it flags cancellation, disconnects to unblock the read, and
         * disables itself against repeat taps.
         */
        @JvmStatic
        fun onUpdateButtonClick(updater: AppUpdater, status: TextView, cancelButton: Button, view: View) {
            updater.cancelled.set(true)
            updater.connection?.disconnect()
            status.text = "Cancelando download..."
            cancelButton.isEnabled = false
        }

        /** The diagnostics notice's OK button brings the offer back. */
        @JvmStatic
        fun onUpdateDialogClick(restoreOffer: () -> Unit, dialog: DialogInterface, which: Int) = restoreOffer()

        /**
         * Lowercase hex SHA-256 of an encoded signing certificate, compared with digest output.
         */
        const val CERTIFICATE = "6b23fa6778a9185a817dd25722f5cfd8966000f66dff7618604cbdfda9552953"

        /**
         * Same lowercase hex format as sha256, applied to an in-memory byte array.
         */
        private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
