/*
 * Runs a free-trial signup as one dialog that switches between two stages: a form collecting name,
 * country, phone, optional e-mail and the seller-supplied code, then a 6-digit confirmation step.
 * show() builds the views and wires the listeners. send() picks the stage from whether a challenge
 * is held, and request() runs the API call on the executor and applies the outcome on the UI
 * thread. A shared request gate decides which responses still count and makes sure closing happens
 * once. The flags busy and pending, the challenge fields and the two timestamps are the state
 * every listener checks before acting.
 */
package com.zennoza.player.painel

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.zennoza.player.NotificationAndWebViewHelper
import java.text.Normalizer
import java.util.concurrent.Executor
import com.zennoza.player.painel.AutomaticTrialApiClientKt.trialErrorMessage
import com.zennoza.player.painel.AutomaticTrialApiClientKt.normalizedTrialMasterCode
import com.zennoza.player.painel.PhoneCountryKt.trialPhoneE164

/** Same-form automatic trial presenter: vendor code → phone code → player access. */
class AutomaticTrialDialog(
    private val activity: Activity,
    private val executor: Executor,
    private val installId: String,
    private val availability: AutomaticTrialAvailability,
    private val api: AutomaticTrialApiClient = AutomaticTrialApiClient(activity.applicationContext),
    private val onReady: (AutomaticTrialResult.Ready) -> Unit,
    private val onClosed: () -> Unit,
) {
    /**
     * Issues a ticket per request and is closed on dismissal. Listeners check isClosed() so
     * nothing starts after the dialog has gone.
     */
    private val requestGate = AutomaticTrialRequestGate()
    private lateinit var dialog: AlertDialog
    /**
     * True from the moment request() starts until its result reaches the UI thread. It blocks the
     * send, resend and country actions meanwhile.
     */
    private var busy = false
    /**
     * Non-null only in the confirmation stage. send() reads it to choose between creating a
     * challenge and verifying one.
     */
    private var challenge: AutomaticTrialChallenge? = null
    /**
     * Holds the normalized seller code from the first stage, because the masterCode field is
     * hidden once the code step is shown.
     */
    private var challengeMasterCode: String? = null
    private var selectedCountry: PhoneCountry = PhoneCountryDirectory.defaultCountry()
    private var countryDialog: AlertDialog? = null
    /**
     * Both timestamps are SystemClock.elapsedRealtime() milliseconds, so wall-clock changes do not
     * shorten the waits.
     */
    private var resendAt = 0L
    private var retryAt = 0L
    /**
     * Set once the server reports provisioning is pending. Nothing in this class clears it, so
     * send and resend stay blocked for the rest of the dialog.
     */
    private var pending = false
    private val channel = if (availability.channel == "whatsapp") "WhatsApp" else "SMS"
    private val sendLabel = "ENVIAR CÓDIGO POR ${channel.uppercase()}"
    private val surface = Color.rgb(20, 24, 31)
    private val surfaceAlt = Color.rgb(34, 39, 48)
    private val accent = Color.rgb(224, 28, 45)
    private val muted = Color.rgb(118, 124, 136)

    /**
     * Holds every first-stage field. It is hidden as a whole in the confirmation stage and shown
     * again by resetChallenge().
     */
    private val form = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val name = input("Seu nome completo", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, 120)
    private val country = action(selectedCountry.name, false).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START; setPadding(dp(16), 0, dp(12), 0)
        layoutParams = LinearLayout.LayoutParams(-1, dp(50))
    }
    private val phone = input("DDD e número", InputType.TYPE_CLASS_PHONE, 22)
    private val email = input("voce@exemplo.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 160)
    /**
     * Not saved with instance state and, through input(), excluded from autofill, so the seller
     * code is not restored or suggested later.
     */
    private val masterCode = input("Digite o código fornecido", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128).apply {
        contentDescription = "Peça ao vendedor o código."
        isSaveEnabled = false
        isSaveFromParentEnabled = false
        imeOptions = EditorInfo.IME_ACTION_DONE
    }
    /**
     * Starts hidden. Stage two shows it, limits it to 6 characters and has the keyboard's Done
     * submit it.
     */
    private val code = input("Código de 6 dígitos", InputType.TYPE_CLASS_NUMBER, 6).apply {
        visibility = View.GONE; gravity = Gravity.CENTER; textSize = 22f
        layoutParams = LinearLayout.LayoutParams(-1, dp(54))
        imeOptions = EditorInfo.IME_ACTION_DONE
    }
    private val information = body("").apply { setPadding(0, 0, 0, dp(14)) }
    /**
     * A polite live region, so screen readers announce the "Aguarde..." and error messages written
     * here.
     */
    private val error = body("", 13f).apply {
        setTextColor(Color.rgb(255, 104, 118)); minHeight = dp(34); gravity = Gravity.CENTER_VERTICAL
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val send = action(sendLabel, true)
    private val resend = action("Novo código", false).apply { visibility = View.GONE }
    private val footer = body("Um teste por telefone e aparelho. O código expira em 5 minutos.", 11f).apply {
        gravity = Gravity.CENTER; setTextColor(muted); setPadding(0, dp(10), 0, 0)
    }

    /**
     * Must run before close() or any listener, since they all use the lateinit dialog. Duration
     * text example: 120 minutes gives " por 2 horas", 60 gives " por 1 hora", 90 gives " por 90
     * minutos", and null adds nothing.
     */
    fun show() {
        information.text = "Receba um código por $channel e conheça o aplicativo${
            availability.durationMinutes?.let { minutes ->
                if (minutes % 60 == 0) " por ${minutes / 60} ${if (minutes == 60) "hora" else "horas"}"
                else " por $minutes ${if (minutes == 1) "minuto" else "minutos"}"
            }.orEmpty()
        }."
        // Fields are added in display order, each followed by a 12 dp spacer from addField().
        addField("Nome", name); addField("País", country)
        bindCountryPresentation()
        country.setOnClickListener(AutomaticTrialClickListener(this, 0))
        addField("Celular", phone); addField("E-mail (opcional)", email)
        addField("Peça ao vendedor o código.", masterCode)
        form.addView(body("Use o código fornecido pelo seu atendimento. Ele não fica salvo neste aparelho.", 11f).apply { setTextColor(muted) })
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(8), dp(22), dp(8)) }
        content.addView(information); content.addView(form); content.addView(code); content.addView(error)
        content.addView(send); content.addView(resend, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(12) }); content.addView(footer)
        dialog = AlertDialog.Builder(activity).setTitle("Teste grátis").setView(ScrollView(activity).apply { addView(content, ViewGroup.LayoutParams(-1, -2)) })
            .setNegativeButton("Cancelar", null)
            .create().apply { setOnDismissListener { onDialogDismissed() } }
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(184, 226, 74))
        // The expanded first stage takes 94% of the visible height. Resize mode lets the keyboard
        // shrink the window instead of covering the fields.
        resizeDialog(true); dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        name.requestFocus()
        // Resend only returns to the form and does not call the API. It waits until the later of
        // the resend cooldown and any server retry delay has passed.
        resend.setOnClickListener(AutomaticTrialClickListener(this, 1))
        send.setOnClickListener(AutomaticTrialClickListener(this, 2))
        // Submits on the soft keyboard's Done (no event) or on the first key-down of a hardware
        // Enter. It returns true to consume those keys even when the guards prevent sending.
        code.setOnEditorActionListener { _, actionId, event ->
            val submit = (actionId == EditorInfo.IME_ACTION_DONE && event == null) || event?.let {
                (it.keyCode == KeyEvent.KEYCODE_ENTER || it.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
                    it.action == KeyEvent.ACTION_DOWN && it.repeatCount == 0
            } == true
            if (submit) {
                // performClick() goes through the same click listener, so the same guards apply
                // again.
                if (challenge != null && send.isEnabled && !busy && !pending && !requestGate.isClosed()) send.performClick()
                true
            } else false
        }
    }

    /**
     * A retry delay from an earlier failure blocks both stages.
     */
    private fun send() {
        if (SystemClock.elapsedRealtime() < retryAt) {
            error.text = "Aguarde antes de tentar novamente."
            return
        }
        val active = challenge
        if (active == null) {
            val clientName = name.text.toString()
            val callingCode = selectedCountry.callingCode
            // The number is converted with the selected calling code before sending. The calling
            // code is also passed on its own.
            val clientPhone = trialPhoneE164(phone.text.toString(), callingCode)
            val clientEmail = email.text.toString()
            val clientMasterCode = masterCode.text.toString()
            // The success block runs only if the response is still current, so a stale response
            // cannot switch stages.
            request({ api.challenge(installId, clientName, clientPhone, clientEmail, clientMasterCode, callingCode) }) { created ->
                challengeMasterCode = normalizedTrialMasterCode(clientMasterCode)
                // Example: resendAfterSeconds 60 puts resendAt 60,000 ms after now.
                challenge = created; resendAt = SystemClock.elapsedRealtime() + created.resendAfterSeconds * 1000L
                form.visibility = View.GONE; code.visibility = View.VISIBLE; code.text.clear()
                information.text = "Enviamos um codigo para ${created.maskedPhone}. Confirme abaixo para criar seu teste."
                dialog.setTitle("Confirme seu celular"); send.text = "CONFIRMAR E CRIAR TESTE"
                resend.visibility = View.VISIBLE; footer.visibility = View.GONE
                // The code stage uses wrap-content height instead of the 94% expanded height.
                resizeDialog(false); code.requestFocus()
            }
        } else {
            val clientCode = code.text.toString()
            val clientMaster = challengeMasterCode ?: ""
            // The stored normalized master code is sent again with the challenge id. An empty
            // string is used if it was cleared.
            request({ api.verify(installId, active.id, clientCode, clientMaster) }) { result ->
                when (result) {
                    is AutomaticTrialResult.Ready -> { close(); onReady(result) }
                    AutomaticTrialResult.Pending -> {
                        // Clears both codes and drops the challenge. Only an information message
                        // and a "Fechar" button remain.
                        pending = true; clearTransientCodes()
                        code.visibility = View.GONE
                        information.text = trialErrorMessage("PROVISION_PENDING")
                        send.visibility = View.GONE
                        resend.visibility = View.GONE
                        footer.visibility = View.GONE
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = "Fechar"
                        resizeDialog(false)
                    }
                }
            }
        }
    }

    /**
     * Runs work on the executor and delivers success or the failure on the UI thread. If begin()
     * returns no ticket, nothing changes and no work runs.
     */
    private fun <T> request(work: () -> T, success: (T) -> Unit) {
        val ticket = requestGate.begin() ?: return
        // Controls are disabled before the work is queued, so double taps cannot start a second
        // request.
        busy = true; error.text = "Aguarde..."; send.isEnabled = false; resend.isEnabled = false; country.isEnabled = false
        executor.execute {
            // If the gate refuses the ticket, the work never runs and the UI is not touched.
            if (!requestGate.claim(ticket)) return@execute
            // runCatching turns any exception from the API client into a failed Result, so the
            // worker thread never throws.
            val result = runCatching{ work() }
            activity.runOnUiThread {
                // Drops the result when a newer ticket exists, the gate was closed, or the
                // activity is finishing or destroyed.
                if (!requestGate.current(ticket) || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                busy = false; error.text = ""; send.isEnabled = true; resend.isEnabled = true; country.isEnabled = true
                result.fold(success) { throwable ->
                    val remoteError = throwable as? AutomaticTrialException
                    // Example: retryAfterSeconds 30 sets retryAt 30,000 ms ahead. Any other
                    // exception type gives 0, so there is no wait.
                    retryAt = SystemClock.elapsedRealtime() + 1_000L * (remoteError?.retryAfterSeconds ?: 0)
                    error.text = remoteError?.message ?: trialErrorMessage("UNAVAILABLE")
                    code.text.clear()
                    // With this error code, the held challenge is dropped and the seller code is
                    // cleared, so the user starts again from the form.
                    if (remoteError?.code == "MASTER_CHANGED") {
                        resetChallenge()
                        masterCode.text.clear()
                        information.text = "Confira o código fornecido pelo vendedor e solicite um novo código."
                    }
                }
            }
        }
    }

    private fun addField(label: String, view: View) {
        form.addView(label(label)); form.addView(view); form.addView(View(activity), LinearLayout.LayoutParams(1, dp(12)))
    }

    /**
     * Builds a single-line field capped at max characters with the shared focus background. On API
     * 26 and above it also disables autofill through the helper.
     */
    private fun input(hintText: String, inputType: Int, max: Int) = EditText(activity).apply {
        hint = hintText; textSize = 17f; this.inputType = inputType; typeface = Typeface.DEFAULT; setTextColor(Color.WHITE)
        setHintTextColor(muted); isSingleLine = true; filters = arrayOf(InputFilter.LengthFilter(max))
        setPadding(dp(16), 0, dp(16), 0); background = focusBackground(surface, surfaceAlt); layoutParams = LinearLayout.LayoutParams(-1, dp(50))
        imeOptions = EditorInfo.IME_ACTION_NEXT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationAndWebViewHelper.disableAutofill(this)
        }
    }

    /**
     * Only one picker is shown at a time. The filter matches name prefixes after normalization, so
     * "sao" matches "São Tomé".
     */
    private fun showCountryPicker() {
        if (countryDialog?.isShowing == true) return
        val all = PhoneCountryDirectory.countries()
        // The adapter is backed by this copy, so filtering rewrites it in place while the full
        // list stays intact.
        val filteredList = ArrayList(all)
        val search = input("Buscar país", InputType.TYPE_CLASS_TEXT, 80).apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        val adapter = object : ArrayAdapter<PhoneCountry>(activity, android.R.layout.simple_list_item_1, filteredList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = getItem(position)!!
                return (super.getView(position, convertView, parent) as TextView).apply {
                    text = item.name
                    textSize = 15f
                    setTextColor(Color.WHITE)
                    contentDescription = "${item.name}. Selecionar país"
                    setPadding(dp(16), dp(10), dp(12), dp(10))
                    compoundDrawablePadding = dp(12)
                    setCompoundDrawables(
                        CountryFlagAssets.INSTANCE.drawable(activity, item, dp(28), dp(20)),
                        null,
                        null,
                        null,
                    )
                    background = focusBackground(surface, surfaceAlt)
                }
            }
        }
        val list = ListView(activity).apply {
            this.adapter = adapter
            divider = null
            dividerHeight = dp(3)
            setBackgroundColor(Color.rgb(10, 13, 18))
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(8), dp(18), 0)
            addView(search)
            // Example: a 1000 px tall screen gives 580 px, which is then kept between 260 and 520
            // dp.
            addView(list, LinearLayout.LayoutParams(
                -1,
                (activity.resources.displayMetrics.heightPixels * 0.58f).toInt().coerceIn(dp(260), dp(520)),
            ))
        }
        val picker = AlertDialog.Builder(activity)
            .setTitle("Selecione o país")
            .setView(content)
            .setNegativeButton("Cancelar", null)
            .create()
        countryDialog = picker
        // Clears the reference only if it still points to this picker, so an older picker's
        // dismissal cannot clear a newer one.
        picker.setOnDismissListener { if (countryDialog === picker) countryDialog = null }
        list.onItemClickListener = TrialItemClickListener(this, filteredList, picker)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s?.toString()?.normalized().orEmpty()
                filteredList.clear()
                filteredList += all.filter { it.name.normalized().startsWith(query) }
                adapter.notifyDataSetChanged()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        picker.show()
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(184, 226, 74))
        picker.window?.setLayout(
            dp((activity.resources.configuration.screenWidthDp - 24).coerceIn(300, 520)),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // Searches the full list, which matches the adapter because no filter is applied yet. An
        // unknown region gives -1, which becomes 0.
        list.setSelection(all.indexOfFirst { it.regionCode == selectedCountry.regionCode }.coerceAtLeast(0))
        search.requestFocus()
    }

    private fun bindCountryPresentation() {
        country.text = selectedCountry.name
        country.contentDescription = "Selecionar país. ${selectedCountry.name}"
        country.compoundDrawablePadding = dp(12)
        country.setCompoundDrawables(
            CountryFlagAssets.INSTANCE.drawable(activity, selectedCountry, dp(28), dp(20)),
            null,
            null,
            null,
        )
    }

    /**
     * NFD splits accented letters into base letter plus marks, and the regex removes the marks.
     * Example: " Bélgica" becomes "belgica".
     */
    private fun String.normalized(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "").lowercase().trim()

    private fun label(value: String) = body(value).apply { setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(8)) }
    private fun body(value: String, size: Float = 14f) = TextView(activity).apply { text = value; textSize = size; setTextColor(Color.rgb(194, 198, 208)) }
    private fun action(label: String, primary: Boolean) = Button(activity).apply { text = label; isAllCaps = false; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE); background = focusBackground(if (primary) Color.rgb(255, 35, 53) else surfaceAlt, if (primary) Color.rgb(172, 16, 31) else Color.rgb(65, 18, 26)); layoutParams = LinearLayout.LayoutParams(-1, dp(52)) }
    /**
     * Converts dp to pixels by truncation. With density 2.0, dp(50) is 100 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Returns to the first stage but keeps name, phone and e-mail. Focus goes to the seller code,
     * which may have just been cleared.
     */
    private fun resetChallenge() {
        challenge = null; challengeMasterCode = null; code.text.clear(); code.visibility = View.GONE; form.visibility = View.VISIBLE
        dialog.setTitle("Teste grátis"); send.text = sendLabel
        resend.visibility = View.GONE; footer.visibility = View.VISIBLE
        information.text = initialInformation()
        resizeDialog(true); masterCode.requestFocus()
    }

    /**
     * StateListDrawable uses the first state that matches, so the empty catch-all must be added
     * last. Focused and pressed views get a 3 dp accent border.
     */
    private fun focusBackground(normalColor: Int, focusedColor: Int): StateListDrawable {
        fun rounded(color: Int, accentBorder: Boolean) = GradientDrawable().apply {
            setColor(color); cornerRadius = dp(6).toFloat(); if (accentBorder) setStroke(dp(3), accent)
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), rounded(focusedColor, true))
            addState(intArrayOf(android.R.attr.state_pressed), rounded(focusedColor, true))
            addState(intArrayOf(), rounded(normalColor, false))
        }
    }

    private fun initialInformation(): String {
        val duration = availability.durationMinutes?.let { minutes ->
            if (minutes % 60 == 0) {
                " por ${minutes / 60} ${if (minutes == 60) "hora" else "horas"}"
            } else {
                " por $minutes ${if (minutes == 1) "minuto" else "minutos"}"
            }
        }.orEmpty()
        return "Receba um código por $channel e conheça o aplicativo$duration."
    }

    /**
     * Width is the screen width minus 24 dp, kept between 300 and 560 dp. Example: 400 dp gives
     * 376 dp, and 300 dp gives 300 dp. If the visible frame has no height yet, the configured
     * screen height is used instead.
     */
    private fun resizeDialog(expanded: Boolean) {
        val decor = activity.window.decorView
        val frame = Rect()
        decor.getWindowVisibleDisplayFrame(frame)
        val visibleHeight = frame.height().takeIf { it > 0 }
            ?: dp(activity.resources.configuration.screenHeightDp)
        dialog.window?.setLayout(
            dp((activity.resources.configuration.screenWidthDp - 24).coerceIn(300, 560)),
            if (expanded) (visibleHeight * 0.94f).toInt() else WindowManager.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Removes everything secret held in memory or on screen. Dropping the challenge also makes any
     * later send start a fresh first stage.
     */
    private fun clearTransientCodes() {
        code.text.clear()
        masterCode.text.clear()
        challengeMasterCode = null
        challenge = null
    }

    /**
     * Cleanup and onClosed run only when the gate's close() returns true. The dismiss listener
     * this triggers then finds close() has already been done.
     */
    fun close() {
        if (!requestGate.close()) return
        clearTransientCodes()
        if (::dialog.isInitialized) dialog.dismiss()
        onClosed()
    }

    /**
     * Handles dismissal by Cancel, back or touch outside. It also removes an open country picker
     * so it does not outlive this dialog.
     */
    private fun onDialogDismissed() {
        countryDialog?.dismiss()
        countryDialog = null
        if (requestGate.close()) {
            clearTransientCodes()
            onClosed()
        }
    }

    /** The click handlers the listener classes hand over to: country, resend, send and a picked country. */
    companion object {
        @JvmStatic
        fun onCountryButtonClick(dialog: AutomaticTrialDialog, view: View) = with(dialog) { if (!busy && !requestGate.isClosed()) showCountryPicker() }

        @JvmStatic
        fun onResendClick(dialog: AutomaticTrialDialog, view: View) = with(dialog) { if (!busy && !pending && !requestGate.isClosed()) {
            if (SystemClock.elapsedRealtime() < maxOf(resendAt, retryAt)) error.text = "Aguarde antes de solicitar outro codigo."
            else { resetChallenge(); error.text = "" }
        } }

        @JvmStatic
        fun onSendClick(dialog: AutomaticTrialDialog, view: View) = with(dialog) { if (!busy && !pending && !requestGate.isClosed()) send() }

        @JvmStatic
        fun onCountryPicked(dialog: AutomaticTrialDialog, items: List<*>, picker: AlertDialog, parent: AdapterView<*>, view: View?, position: Int, id: Long) = with(dialog) {
            if (!requestGate.isClosed() && !busy) {
                selectedCountry = items[position] as PhoneCountry
                bindCountryPresentation()
                error.text = ""
            }
            picker.dismiss()
            if (!requestGate.isClosed() && !busy) phone.requestFocus()
        }
    }
}
