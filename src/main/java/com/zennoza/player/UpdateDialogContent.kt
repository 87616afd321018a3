/*
 * Builds the dark, scrollable panel that the updater shows in its dialogs. The constructor creates
 * a vertical column inside a height-capped ScrollView and adds the kicker, the heading and the
 * summary. Each add method then appends one more view to that same column, in call order, and
 * returns it so the caller can tag it or update it. show() wraps the ScrollView in an AlertDialog
 * and sizes the window from the screen width. The offer factory builds the full update-offer
 * layout in reference style and returns it together with its three buttons.
 */
package com.zennoza.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.zennoza.player.UpdateDialogPresentationKt.updateDialogHeightDp
import com.zennoza.player.UpdateDialogPresentationKt.updateDialogWidthDp
import com.zennoza.player.UpdateDialogPresentationKt.updateOfferPresentation

/**
 * Holds one column of views; when referenceStyle is true it switches the colours, the padding, the
 * focus handling and the heading style, and it drops the kicker line.
 */
internal class UpdateDialogContent(
    private val context: Context,
    heading: String,
    summary: String = "",
    kicker: String = "P2PLAY",
    private val referenceStyle: Boolean = false,
) {
    private val textColor = Color.rgb(245, 248, 246)
    private val mutedColor = if (referenceStyle) Color.rgb(192, 195, 204) else Color.rgb(184, 199, 191)
    private val accentColor = if (referenceStyle) Color.rgb(190, 231, 49) else Color.rgb(87, 218, 124)
    /**
     * Must be initialized above scroll, because scroll's initializer adds this column as its only
     * child.
     */
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
            dp(if (referenceStyle) 22 else 20),
            dp(20),
            dp(if (referenceStyle) 22 else 20),
            dp(16),
        )
        background = if (referenceStyle) {
            ColorDrawable(Color.rgb(66, 66, 66))
        } else {
            shape(Color.rgb(13, 24, 20), Color.rgb(48, 71, 58))
        }
    }
    /**
     * The dialog's root view, passed to setView in show().
     */
    val scroll = object : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Clamp the height to the dialog height derived from the screen height.
            val screenHeight = resources.configuration.screenHeightDp
            val maxHeight = dp(updateDialogHeightDp(screenHeight))
            // An UNSPECIFIED parent gives no usable size, so the cap alone is used. Otherwise the
            // smaller value wins: a 600 px cap against an offered 800 px gives 600 px.
            val boundedHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                maxHeight
            } else {
                minOf(maxHeight, MeasureSpec.getSize(heightMeasureSpec))
            }
            // AT_MOST lets content shorter than the cap wrap to its own height instead of filling
            // the cap.
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.AT_MOST),
            )
        }
    }.apply {
        tag = "updater_content"
        isFillViewport = false
        // In reference style the scroll view itself can take focus, so show() can park focus on it
        // instead of on the first button.
        isFocusable = referenceStyle
        isFocusableInTouchMode = referenceStyle
        descendantFocusability = if (referenceStyle) {
            ViewGroup.FOCUS_BEFORE_DESCENDANTS
        } else {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        clipToPadding = false
        addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Views stack in the order they are added, so these header lines always sit above anything a
     * caller appends later.
     */
    init {
        if (!referenceStyle) addText(kicker, 11f, accentColor, bold = true, topMargin = 0)
        addText(
            heading,
            23f,
            bold = !referenceStyle,
            topMargin = if (referenceStyle) 0 else 6,
        ).tag = "updater_heading"
        if (summary.isNotBlank()) addText(summary, 14f, mutedColor, topMargin = 10)
    }

    /**
     * The maximum is 100, so callers set progress as a percentage. The bar is returned so that it
     * can be updated while a download runs.
     */
    fun addProgress(): ProgressBar {
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(accentColor)
            progressBackgroundTintList = ColorStateList.valueOf(Color.rgb(44, 63, 50))
        }
        content.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)).apply {
            topMargin = dp(18)
            bottomMargin = dp(8)
        })
        return progress
    }

    /**
     * Appends a wrapping text line; topMargin is given in dp and converted here. Text lines never
     * take focus, so keyboard focus moves only between interactive views.
     */
    fun addText(
        value: String,
        size: Float = 14f,
        color: Int = textColor,
        bold: Boolean = false,
        topMargin: Int = 12,
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        setLineSpacing(dp(2).toFloat(), 1f)
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }.also {
        content.addView(it, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { this.topMargin = dp(topMargin) })
    }

    /**
     * The listener is attached after isChecked is set, so the initial value does not fire the
     * changed callback; only later user toggles do.
     */
    fun addCheckBox(label: String, checked: Boolean, changed: (Boolean) -> Unit): CheckBox =
        CheckBox(context).apply {
            text = label
            textSize = 15f
            isSingleLine = false
            maxLines = Int.MAX_VALUE
            ellipsize = null
            setTextColor(textColor)
            buttonTintList = ColorStateList.valueOf(accentColor)
            minimumHeight = dp(48)
            setPadding(dp(4), dp(8), dp(4), dp(8))
            isChecked = checked
            setOnCheckedChangeListener { _, isChecked -> changed(isChecked) }
        }.also {
            content.addView(it, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) })
        }

    /**
     * Appends a full-width button whose tag is set to identity. Setting minWidth to 0 removes the
     * button's default minimum width, and both minimum-height properties are set to 48dp so that
     * the touch target stays at least that tall.
     */
    fun addAction(
        label: String,
        identity: String,
        highlighted: Boolean = false,
        action: () -> Unit,
    ): Button = Button(context).apply {
        id = View.generateViewId()
        tag = identity
        text = label
        textSize = 16f
        isAllCaps = false
        isSingleLine = false
        maxLines = Int.MAX_VALUE
        ellipsize = null
        gravity = Gravity.CENTER
        minHeight = dp(48)
        minimumHeight = minHeight
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(14), dp(10), dp(14), dp(10))
        // A negated state_enabled entry matches disabled buttons, and the empty array is the
        // fallback for every other state.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(Color.rgb(139, 155, 145), textColor),
        ))
        val pressed = shape(Color.rgb(21, 83, 40), accentColor)
        val focused = shape(Color.rgb(21, 64, 35), accentColor)
        val normal = shape(
            if (highlighted) Color.rgb(13, 98, 39) else Color.rgb(29, 43, 35),
            if (highlighted) Color.rgb(29, 133, 60) else Color.rgb(48, 65, 54),
        )
        val disabled = shape(Color.rgb(32, 44, 36), Color.rgb(48, 61, 51))
        // StateListDrawable uses the first entry that matches, so disabled is listed before
        // pressed, and the empty catch-all comes last; an enabled button that is both pressed and
        // focused shows the pressed shape.
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), disabled)
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(), normal)
        }
        setOnClickListener(DispatchingClickListener(action, 1))
    }.also {
        content.addView(it, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(10) })
    }

    /**
     * Adds the fixed notes heading and then one row per item, numbered from 1. An empty list
     * leaves only the heading and an empty container.
     */
    private fun addNumberedNotes(items: List<String>) {
        addText("Novidades desta atualização", 14f, mutedColor, topMargin = 6)
            .tag = "updater_notes_heading"
        val noteList = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "updater_notes"
        }
        content.addView(
            noteList,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(16) },
        )
        items.forEachIndexed { index, value ->
            val number = index + 1
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
            }
            val marker = object : TextView(context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    // Example: at density 2.75, a measured text size of 20x28 px is raised to
                    // 88x88 px, which is dp(32).
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                    // Keep the marker square (at least 32dp) so the oval background stays circular.
                    val diameter = maxOf(dp(32), maxOf(measuredWidth, measuredHeight))
                    setMeasuredDimension(diameter, diameter)
                }
            }.apply {
                tag = "updater_note_number_$number"
                text = number.toString()
                textSize = 14f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(dp(7), dp(4), dp(7), dp(4))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.rgb(72, 14, 25))
                }
                isFocusable = false
                // The marker is hidden from accessibility because the note text's
                // contentDescription already speaks the number, so a screen reader reads it only
                // once.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            row.addView(
                marker,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(12) },
            )
            row.addView(
                TextView(context).apply {
                    tag = "updater_note_$number"
                    text = value
                    textSize = 16f
                    setTextColor(textColor)
                    setPadding(0, dp(6), 0, dp(6))
                    setLineSpacing(dp(2).toFloat(), 1f)
                    isFocusable = false
                    contentDescription = "$number. $value"
                },
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
            noteList.addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(10) },
            )
        }
    }

    /**
     * Builds three borderless buttons in a fixed order (check, diagnostics, install) inside an
     * adaptive footer, and returns them in that order; the offer factory relies on those indices.
     */
    private fun addOfferActions(
        update: () -> Unit,
        diagnose: () -> Unit,
        install: () -> Unit,
    ): List<Button> {
        val buttons = listOf(
            Triple("VERIFICAR NOVAMENTE", "updater_check", update),
            Triple("ENVIAR DIAGNÓSTICO", "updater_diagnostics", diagnose),
            Triple("BAIXAR E INSTALAR", "updater_install", install),
        ).map { (label, identity, callback) ->
            Button(context).apply {
                id = View.generateViewId()
                tag = identity
                text = label
                textSize = 14f
                isAllCaps = false
                // Labels wrap instead of being ellipsized.
                isSingleLine = false
                maxLines = Int.MAX_VALUE
                ellipsize = null
                gravity = Gravity.CENTER
                minHeight = dp(48)
                minimumHeight = minHeight
                minWidth = 0
                minimumWidth = 0
                setPadding(dp(8), dp(10), dp(8), dp(10))
                setTextColor(ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(Color.rgb(154, 156, 149), accentColor),
                ))
                background = StateListDrawable().apply {
                    addState(
                        intArrayOf(android.R.attr.state_pressed),
                        shape(Color.rgb(85, 52, 57), accentColor),
                    )
                    addState(
                        intArrayOf(android.R.attr.state_focused),
                        shape(Color.rgb(72, 39, 44), accentColor),
                    )
                    addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
                }
                setOnClickListener(DispatchingClickListener(callback, 2))
            }
        }
        // The footer decides between a row and a stack on every measure pass, so it adapts when
        // the dialog width changes.
        val footer = object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val available = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight)
                    .coerceAtLeast(0)
                val exactlyUnlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                // Each button is first measured at its natural, unconstrained width to find the
                // widest label.
                buttons.forEach { it.measure(exactlyUnlimited, exactlyUnlimited) }
                val widestAction = buttons.maxOf { it.measuredWidth }
                // Use one row when every action fits at the widest action's width; otherwise stack them full-width.
                val horizontal = widestAction * buttons.size <= available
                orientation = if (horizontal) HORIZONTAL else VERTICAL
                buttons.forEach { button ->
                    (button.layoutParams as LayoutParams).apply {
                        width = if (horizontal) 0 else ViewGroup.LayoutParams.MATCH_PARENT
                        weight = if (horizontal) 1f else 0f
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            tag = "updater_actions"
            gravity = Gravity.END
            buttons.forEach {
                addView(it, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ))
            }
        }
        content.addView(footer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(14) })
        return buttons
    }

    /**
     * setView must come before show(), while the window layout can only be set after show(), once
     * the window exists. The transparent window background lets the panel's own background show at
     * the dialog edges.
     */
    fun show(activity: Activity, cancelable: Boolean): AlertDialog {
        val dialog = AlertDialog.Builder(activity)
            .setCancelable(cancelable)
            .create()
        // Remove the default view insets so the panel fills the dialog.
        dialog.setView(scroll, 0, 0, 0, 0)
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                dp(updateDialogWidthDp(activity.resources.configuration.screenWidthDp)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        if (referenceStyle) {
            scroll.requestFocus()
            // The scroll reset is posted so that it runs after the first layout and the dialog
            // opens at the top.
            scroll.post { scroll.scrollTo(0, 0) }
        }
        return dialog
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(8) is 22.0 + 0.5, which truncates to 22.
     */
    private fun dp(value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rounded rectangle with a 14dp corner radius and a 1dp border; every button state and the
     * default panel background use it.
     */
    private fun shape(fill: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = 14 * context.resources.displayMetrics.density
        setStroke(dp(1), stroke)
    }

    companion object {
        /** A footer action's click. */
        @JvmStatic
        fun onActionClick(action: () -> Unit, view: View) = action()

        /** A secondary action's click. */
        @JvmStatic
        fun onAlternateActionClick(callback: () -> Unit, view: View) = callback()

        /**
         * Uses reference style with no summary, so only the heading from the presentation starts
         * the column. Then come the version, the notes, an optional status line and the footer.
         * actions is indexed as check = 0, diagnostics = 1 and install = 2, which follows the
         * order in addOfferActions.
         */
        fun offer(
            activity: Activity,
            update: PlayerUpdate,
            required: Boolean,
            detail: String,
            install: () -> Unit,
            checkAgain: () -> Unit,
            diagnostics: () -> Unit,
        ): UpdateOfferDialogContent {
            val presentation = updateOfferPresentation(
                update.versionName,
                update.sizeBytes,
                update.notes,
                required,
            )
            val content = UpdateDialogContent(
                activity,
                presentation.heading,
                referenceStyle = true,
            )
            content.addText(presentation.version, 20f, bold = true, topMargin = 14)
                .tag = "updater_version"
            content.addNumberedNotes(presentation.noteItems)
            if (detail.isNotBlank()) {
                content.addText(
                    detail,
                    color = Color.rgb(241, 207, 139),
                )
                    .tag = "updater_status"
            }
            val actions = content.addOfferActions(checkAgain, diagnostics, install)
            return UpdateOfferDialogContent(
                content,
                install = actions[2],
                checkAgain = actions[0],
                diagnostics = actions[1],
            )
        }
    }
}
