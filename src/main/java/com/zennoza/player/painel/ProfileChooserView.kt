/*
 * Builds a scrollable profile picker for D-pad use: a grid of profile cards plus an add card,
 * optional team buttons under some cards, and a column of footer buttons. Everything is built once
 * in the constructor from the given list and flags; later changes need a new instance. Each
 * focusable control is stored in `controls` under a numeric index, and the arrow keys on every
 * control are routed through `ProfileNavigation.next` using those indices. Focus listeners update
 * `lastGrid` and `lastFocusedControl`, which `restoreChooserFocus` and `getFocusedProfileId` read
 * back.
 */
package com.zennoza.player.painel

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.zennoza.player.NotificationAndWebViewHelper
import com.zennoza.player.R

/**
 * All views, listeners and the initial focus request are created in `init`; the callbacks only run
 * when a card or button is clicked.
 */
class ProfileChooserView(context: Context, logo: View, private val profiles: List<AppProfile>, loading: Boolean, error: String?, selectedId: String?, onOpen: (AppProfile) -> Unit, onTeam: (AppProfile) -> Unit, onAdd: () -> Unit, onManage: () -> Unit, onRetry: () -> Unit, onLogout: () -> Unit, notice: String? = null, canRetry: Boolean = false, allowAddWhileLoading: Boolean = false) : ScrollView(context) {
    private val red = Color.rgb(255, 36, 56)
    private val amber = Color.rgb(255, 206, 50)
    private val surface = Color.rgb(34, 39, 48)

    /** Lista efetivamente exibida pelo grid (vazia enquanto o carregamento está em andamento). */
    private var displayedProfiles: List<AppProfile> = emptyList()

    /**
     * Maps a control index to its view: 0 until the cell count are the cards, the next cell-count
     * slots are team buttons (only some are filled), and footer buttons start at twice the cell
     * count.
     */
    private val controls = mutableMapOf<Int, View>()

    /**
     * Index of the last focused grid control (card or team button); it is passed to
     * `ProfileNavigation.next` and is the focus fallback when no control has been focused yet.
     */
    private var lastGrid = 0

    /** Último controle (grade ou rodapé) que recebeu foco. */
    private var lastFocusedControl: Int? = null

    init {
        isFillViewport = true
        setBackgroundColor(Color.rgb(10, 13, 18))
        tag = "profile_chooser"
        val width = resources.configuration.screenWidthDp
        val compactHeight = resources.configuration.screenHeightDp < 500
        // Adding is blocked while loading (unless `allowAddWhileLoading`) and once there are 6 or
        // more profiles.
        val canAdd = !((loading && !allowAddWhileLoading) || profiles.size >= 6)
        // While loading, the grid shows no profiles, so at most the add card can appear.
        val shownProfiles = if (loading) emptyList() else profiles
        displayedProfiles = shownProfiles
        // One entry per grid cell, so its size is the cell count: for example, 2 profiles with
        // `canAdd` give 3 entries.
        val cellControlIds = ArrayList<Boolean>().apply { addAll(shownProfiles.map { it.favoriteTeams.isEmpty() }); if (canAdd) add(false) }
        val gap = if (compactHeight) 16 else 22
        // Columns that fit 80dp cells plus the gap, kept between 1 and the cell count; for
        // example, width 400dp and gap 22 give (400-48)/102 = 3.
        val maxColumns = ((width - 48) / (80 + gap)).coerceAtLeast(1).coerceAtMost(cellControlIds.size.coerceAtLeast(1))
        val columns = if (width <= 600) {
            maxColumns.coerceAtMost(2)
        } else {
            maxColumns.coerceAtMost(6)
        }
        // Cell edge in dp: for example, width 400dp, gap 22, 2 columns gives min(170,
        // (400-48-44)/2 = 154) × 7/10 = 107, with 80 as the floor.
        val cellSize = (minOf(
            if (compactHeight) 112 else 170,
            (width - 48 - gap * columns) / columns
        ) * 7 / 10)
            .coerceAtLeast(80)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(if (compactHeight) 14 else 28), dp(24), dp(24))
        }
        root.addView(logo, LinearLayout.LayoutParams(dp(if (compactHeight) 100 else 140), dp(if (compactHeight) 54 else 82)))
        root.addView(label("Quem está assistindo?", if (width <= 600) 22f else if (compactHeight) 24f else 28f).apply {
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(18)
            bottomMargin = dp(28)
        })
        // Índice do primeiro controle do rodapé: antes dele ficam as células
        // e os botões de time de cada célula.
        val secondaryCount = cellControlIds.size * 2
        val footerControls = ArrayList<View>()
        if (!notice.isNullOrBlank()) root.addView(label(notice, 14f).apply {
            setTextColor(Color.rgb(192, 197, 207))
            tag = "profile_notice"
            setPadding(0, 0, 0, dp(12))
        })
        if (loading) root.addView(ProgressBar(context).apply { tag = "profile_loading" }, LinearLayout.LayoutParams(dp(44), dp(44)))
        if (error != null) root.addView(label(error, 14f).apply { setTextColor(Color.rgb(255, 104, 118)); tag = "profile_error" })
        // The grid, the manage button and the retry button are skipped when loading with adding
        // blocked; only the logout button remains.
        if (!loading || canAdd) {
            root.addView(GridLayout(context).apply {
            columnCount = columns
            clipChildren = false
            clipToPadding = false
            tag = "profile_grid"
            cellControlIds.forEachIndexed { index, needsTeam ->
                val profile = displayedProfiles.getOrNull(index)
                val profileName = profile?.name ?: "Adicionar perfil"
                val cell = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; minimumHeight = dp(cellSize + 86); tag = "profile_cell_$index"
                }
                lateinit var avatarFrame: FrameLayout
                // Card focável que agrupa avatar e nome como um único controle.
                val card = LinearLayout(context).apply {
                    // A generated id is needed because the D-pad setup later points
                    // `nextFocusLeftId`/`nextFocusRightId` at this id.
                    id = View.generateViewId()
                    orientation = LinearLayout.VERTICAL
                    isFocusable = true
                    isClickable = true
                    tag = "custom-focus-drawable"

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationAndWebViewHelper.disableLayoutFocusHighlight(this)
                    }
                    // Blocks focus from reaching the avatar and name, so the whole card is one
                    // focus stop.
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    contentDescription =
                        if (profile == null) profileName else "Abrir perfil $profileName${
                            if (profile.awaitingSync) ". Aguardando sincronização" else ""
                        }"
                    setOnClickListener {
                        if (profile == null) onAdd() else onOpen(profile)
                    }
                }
                avatarFrame = FrameLayout(context).apply {
                tag = "profile_avatar_$index"
                // A null color uses the default dark grey; a string that `parseColor` rejects
                // falls back to the red accent.
                val color = try { Color.parseColor(profile?.color ?: "#222730") } catch (e: IllegalArgumentException) { red }
                // Gradiente diagonal com a cor do perfil e uma borda clara translúcida.
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(color, blendDark(color), color)).apply {
                    cornerRadius = dp(8).toFloat()
                    setStroke(dp(1), 0x44FFFFFF)
                }
                // The "+" size is set in pixels from `dp(56)`, so the user's font scale does not
                // change it; the glyph fills the frame, while a profile icon takes 58% of the
                // cell.
                addView(if (profile == null) label("+", 56f).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(56).toFloat()); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO } else ImageView(context).apply { setImageResource(R.drawable.ic_profile_person); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                    if (profile == null) FrameLayout.LayoutParams(-1, -1) else FrameLayout.LayoutParams(dp(cellSize * 58 / 100), dp(cellSize * 58 / 100), Gravity.CENTER)
                )
                if(needsTeam) addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_profile_heart)
                    tag = "profile_heart_$index"
                    setPadding(dp(5), dp(5), dp(5), dp(5))
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(amber) }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP or Gravity.END).apply { topMargin = dp(5); marginEnd = dp(5) })
            }
                card.addView(avatarFrame, LinearLayout.LayoutParams(dp(cellSize), dp(cellSize)))
                card.addView(label(profileName, if (profile == null) 14f else 16f).apply {
                maxLines = if (profile == null) 2 else 1; ellipsize = if (profile == null) null else TextUtils.TruncateAt.END; typeface = Typeface.DEFAULT_BOLD
                // Reduz o texto de “Adicionar perfil” até a palavra mais larga caber na célula.
                if (profile == null) {
                    // Shrinks the label in proportion: for example, if the widest word is 120px,
                    // the space is 100px and the size is 42px, the new size is 35px.
                    val widestWord = profileName.split(' ').maxOf { paint.measureText(it) }
                    val available = dp(cellSize - 4).toFloat()
                    if (widestWord > available) setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.textSize * available / widestWord)
                }
                minimumHeight = dp(if (profile == null) 48 else 34); tag = "profile_name_$index"
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
                // Records the card's index as the last focused control and draws a 4dp red outline
                // with a white 1dp line inset 2dp inside it.
                card.onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
                    if (focused) { lastGrid = index; lastFocusedControl = index }
                    // Contorno de foco desenhado sobre o avatar.
                    avatarFrame.foreground = if (focused) LayerDrawable(arrayOf(shape(0, red, 4), shape(0, Color.WHITE, 1))).apply {
                        setLayerInset(1, dp(2), dp(2), dp(2), dp(2))
                    } else null
                }

                // A stable identity string kept on the view under `profile_control_identity`,
                // built from the profile id or `profile_add`.
                card.setTag(R.id.profile_control_identity, if (profile == null) "profile_add" else "profile_open_${profile.id}")
                controls[index] = card
                cell.addView(card)
                if (needsTeam && profile != null) cell.addView(action("Definir meu time") { onTeam(profile) }.apply {
                    // Reduz o texto para caber em uma linha na largura da célula.
                    textSize = 12f
                    setPadding(dp(4), 0, dp(4), 0)
                    setSingleLine(true)
                    val availableWidth = dp(cellSize - 12).toFloat()
                    val labelWidth = paint.measureText(text.toString())
                    if (labelWidth > availableWidth) setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.textSize * availableWidth / labelWidth)
                    contentDescription = "Definir meu time para $profileName"; setTextColor(amber); background = shape(0, amber, 2); tag = "custom-focus-drawable"; onFocusChangeListener = ProfileFocusListener(this@ProfileChooserView, cellControlIds, index, this); minimumHeight = dp(44); setPadding(dp(4), dp(8), dp(4), dp(8))
                    setTag(R.id.profile_control_identity, "profile_team_${profile.id}")
                    controls[index + cellControlIds.size] = this
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
                addView(cell, GridLayout.LayoutParams().apply {
                    // Cells fill row by row: with 2 columns, index 4 goes to column 0, row 2.
                    this.width = dp(cellSize); height = ViewGroup.LayoutParams.WRAP_CONTENT; columnSpec = GridLayout.spec(index % columns); rowSpec = GridLayout.spec(index / columns); setMargins(dp(gap / 2), dp(6), dp(gap / 2), dp(12))
                })
            }
        }, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
            // "Manage profiles" only appears when profiles are actually shown; "Try again" only
            // appears when there is an error or `canRetry` is set.
            if(displayedProfiles.isNotEmpty()) footerControls+=withIcon(action("Gerenciar perfis", onManage),R.drawable.ic_settings).apply { setTag(R.id.profile_control_identity,"profile_manage") }
            if (error != null || canRetry) footerControls += action("Tentar novamente", onRetry).apply { setTag(R.id.profile_control_identity, "profile_retry") }
        }
        // Botões do rodapé com no máximo 300dp de largura.
        val footerWidth = dp((width - 48).coerceAtMost(300))
        // Logout is always added, so the footer always has at least one control.
        footerControls += withIcon(action("Sair da conta", onLogout),R.drawable.ic_logout).apply { setTag(R.id.profile_control_identity,"profile_logout") }
        footerControls.forEachIndexed { offset, footerControl ->
            val globalId = secondaryCount + offset
            controls[globalId] = footerControl
            // Keeps the button's own focus listener (its background change) and runs it after
            // recording the footer index.
            val previousFocus = footerControl.onFocusChangeListener
            footerControl.onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                if (focused) lastFocusedControl = globalId
                previousFocus?.onFocusChange(view, focused)
            }
            root.addView(footerControl, LinearLayout.LayoutParams(footerWidth, -2).apply { topMargin = dp(10) })
        }
        // Foco inicial no perfil selecionado; sem ele, na primeira célula.
        val selectedIndex = displayedProfiles.indexOfFirst { it.id == selectedId }
        // Sem células na grade, o foco inicial vai para o primeiro controle do rodapé.
        lastGrid = selectedIndex.takeIf { it >= 0 } ?: 0
        // With no cells, `lastGrid` points at the first footer control, which is then the focus
        // fallback.
        if (cellControlIds.isEmpty()) lastGrid = secondaryCount
        // A navegação por D-pad entre os controles é decidida por ProfileNavigation.
        controls.forEach { (index, control) ->
            control.nextFocusLeftId = control.id
            control.nextFocusRightId = control.id

            control.setOnKeyListener(ProfileKeyListener(index, cellControlIds, columns, this, footerControls))
        }
        addView(root, ViewGroup.LayoutParams(-1, -2))
        // Called last, after every control is in `controls` and the view tree is built.
        restoreChooserFocus()
    }

    /**
     * Builds a footer or team button with its own id for D-pad wiring; its focus listener swaps
     * the background to a red outline on a dark red fill.
     */
    private fun action(text: String, handler: () -> Unit) = Button(context).apply {
        id = View.generateViewId()
        this.text = text; isAllCaps = false
        textSize = 15f; setTextColor(Color.WHITE); setPadding(dp(12), 0, dp(12), 0)
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        isFocusable = true; isClickable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationAndWebViewHelper.disableButtonFocusHighlight(this)
        background = shape(surface, Color.rgb(66, 73, 85))
        onFocusChangeListener = View.OnFocusChangeListener { _, focused ->
            background = shape(if (focused) Color.rgb(57, 34, 42) else surface, if (focused) red else Color.rgb(66, 73, 85), if (focused) 2 else 1)
        }
        minimumHeight = dp(48); setPadding(dp(12), dp(8), dp(12), dp(8)); tag = "custom-focus-drawable"; setOnClickListener(ViewClickListener(handler, 7))
    }

    /**
     * Scales each channel to 75%: for example, rgb(200, 100, 40) becomes rgb(150, 75, 30).
     */
    private fun blendDark(color: Int) = Color.rgb(Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4)

    /**
     * Converts dp to pixels and truncates: at density 2.75, 10dp gives 27px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float) = TextView(context).apply { this.text = text; textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER; includeFontPadding = false }
    /**
     * A rounded 8dp rectangle filled with `color` and outlined with a `width`-dp stroke; the
     * default stroke is transparent.
     */
    private fun shape(color: Int, stroke: Int = Color.TRANSPARENT, width: Int = 1) = GradientDrawable().apply { setColor(color); cornerRadius = dp(8).toFloat(); setStroke(dp(width), stroke) }
    /** Adiciona um ícone à esquerda do texto do botão. */
    private fun withIcon(button:Button, icon:Int):Button{
        // `setCompoundDrawables` uses the drawable's current bounds, so they are set to 20dp here;
        // a missing resource leaves the button without an icon.
        val drawable=button.context.getDrawable(icon)?.mutate()
        drawable?.setBounds(0,0,dp(20),dp(20))
        button.setCompoundDrawables(drawable,null,null,null)
        button.compoundDrawablePadding=dp(10)
        return button
    }

    /**
     * Id do perfil da última célula focada, ou null quando ela não corresponde a um perfil.
     */
    fun getFocusedProfileId(): String? {
        // The cell count includes the add cell while fewer than 6 profiles exist; the modulo maps
        // a team-button index back to its cell. For example, with 3 profiles and `lastGrid` 5, 5 %
        // 4 = 1 gives profile 1.
        val cellCount = displayedProfiles.size + if (profiles.size < 6) 1 else 0
        return displayedProfiles.getOrNull(lastGrid % cellCount.coerceAtLeast(1))?.id
    }

    /**
     * Devolve o foco ao último controle focado (perfil ou rodapé).
     */
    fun restoreChooserFocus() {
        // Prefers the exact last focused control, footer included, over the grid index; posting
        // defers the request until the view can take focus.
        val target = lastFocusedControl?.let { controls[it] } ?: controls[lastGrid]
        post { target?.requestFocus() }
    }

    companion object {
        /** A footer or team button clicked runs its handler (ViewClickListener's mode 7). */
        @JvmStatic
        fun invokeCallback(handler: () -> Unit, view: View) = handler()

        /** The arrow keys on control [index], through ProfileNavigation; [columns] is the grid's row width. */
        @JvmStatic
        fun handleDirectionKey(index: Int, cellControlIds: List<Boolean>, columns: Int, chooser: ProfileChooserView, footerControls: List<View>, view: View, keyCode: Int, event: KeyEvent): Boolean {
            val direction = when(keyCode){KeyEvent.KEYCODE_DPAD_UP->ProfileNavigation.Direction.UP;KeyEvent.KEYCODE_DPAD_DOWN->ProfileNavigation.Direction.DOWN;KeyEvent.KEYCODE_DPAD_LEFT->ProfileNavigation.Direction.LEFT;KeyEvent.KEYCODE_DPAD_RIGHT->ProfileNavigation.Direction.RIGHT;else->null}
            return if (direction == null) false else {
                // The target is computed only on key down, but both down and up of the arrow
                // keys are consumed; if no control has the returned index, focus stays where
                // it is.
                if(event.action==KeyEvent.ACTION_DOWN){
                    val targetIndex=ProfileNavigation.INSTANCE.next(index,direction,cellControlIds,columns,chooser.lastGrid,footerControls.size)
                    chooser.controls[targetIndex]?.requestFocus()
                }; true
            }
        }

        /** The team button under card [index]: records it as focused and swaps its colours. */
        @JvmStatic
        fun onTeamButtonFocusChange(chooser: ProfileChooserView, cellControlIds: List<Boolean>, index: Int, button: Button, view: View, focused: Boolean) = with(chooser) {
            if (focused) { lastGrid = index + cellControlIds.size; lastFocusedControl = index + cellControlIds.size }
            button.setTextColor(if (focused) Color.BLACK else amber)
            button.background = shape(if (focused) amber else Color.TRANSPARENT, amber, 2)
        }
    }

}
