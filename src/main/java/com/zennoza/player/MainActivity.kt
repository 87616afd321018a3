/*
 * The sections and blocks screen of a signed-in account: a top bar with the app's sections, the
 * renewal, account refresh, settings and sign-out; under it each section's content blocks, a
 * block's category pages, an item's details with its sources and playback, a section's search,
 * and the renewal offers with checkout, Pix code, link and payment check. The UI is built in code.
 * With no session it shows the sign-in; the demo session opens only where BuildConfig allows it.
 * Java listeners and runnables reach it as MainActivity.foo(activity, ...) through the companion;
 * work that waits on the network runs on a thread and posts its result back to these statics.
 */
package com.zennoza.player

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.zennoza.player.painel.P2Runtime
import java.util.ArrayDeque
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Holds one screen at a time in root: the sign-in, or the shell whose top bar stays while its body
 * is swapped. Playback adds a full-size overlay above whichever of these is showing.
 */
class MainActivity : Activity() {
    /**
     * The one content view. setScreen clears it and adds a single child, and play adds its overlay
     * on top of that child.
     */
    lateinit var root: FrameLayout
    /** The area under the top bar; every screen of the signed-in account replaces its content. */
    lateinit var body: LinearLayout
    /** Where the open section shows its blocks or its search results. */
    lateinit var blocks: LinearLayout
    /**
     * The account whose screens are showing. It is null while the sign-in is up, and the sign-out
     * clears it.
     */
    var session: AppSession? = null
    /** Moves on every new screen or load, so a late answer for an older one is dropped. */
    var generation = 0
    /**
     * One menu per AppSection, in AppSection.values() order and rebuilt by every showShell. A
     * menu's index here is the index menuIndex holds.
     */
    var menus: List<PlayerMenu> = emptyList()
    /**
     * Index in menus of the section last opened. "Voltar" from a full-page error and the account
     * refresh reopen this section.
     */
    var menuIndex = 0
    /**
     * The last non-empty search text, which showListInLayout uses in its "no results" line.
     */
    var query = ""
    /** Repeats the load that failed, for the error's "Tentar novamente". */
    var retry: () -> Unit = {}
    /**
     * The account line under the top bar. The account refresh writes its progress into it, and
     * showShell replaces it with a new view.
     */
    var accountText: TextView? = null
    /**
     * The only player alive. play releases the previous one before building the next.
     */
    private var player: ExoPlayer? = null
    /**
     * The overlay holding the video surface. While it is set, the back key closes playback instead
     * of leaving the activity.
     */
    private var playerView: View? = null
    /**
     * Built on first use by updater() and closed in onDestroy only if it was built.
     */
    private var updater: AppUpdater? = null

    /**
     * A session already held by P2Runtime wins over the one kept in SecureSessionStore. When both
     * are null, the sign-in is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(getColor(R.color.background)) }
        setContentView(root)
        val stored = P2Runtime.current ?: SecureSessionStore(this).load()
        if (stored == null) showLogin() else applySession(stored, this)
    }

    /**
     * Releases the player before the activity goes, so video decoding does not outlive the screen.
     */
    override fun onDestroy() {
        closePlayer()
        updater?.close()
        super.onDestroy()
    }

    /**
     * Back consumes the key and closes the overlay when playback is showing. In every other case
     * the key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && playerView != null) return closePlayer().let { true }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Converts dp to pixels, truncating. At a density of 2.625, dp(6) is 15.75 and becomes 15.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Removing all children also drops a playing overlay's view from root. The player itself is
     * still released only by closePlayer.
     */
    private fun setScreen(view: View) {
        root.removeAllViews()
        root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun text(value: String, size: Float = 15f, bold: Boolean = false, color: Int = R.color.text_primary) = TextView(this).apply {
        text = value
        textSize = size
        setTypeface(typeface, if (bold) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(getColor(color))
        setPadding(0, dp(6), 0, dp(6))
    }

    /**
     * Every button shares this look and a 4dp margin on each side, so rows and columns of buttons
     * space out evenly.
     */
    private fun button(label: String, listener: View.OnClickListener) = Button(this).apply {
        text = label
        isAllCaps = false
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.bg_primary_button)
        setOnClickListener(listener)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }
    }

    /**
     * Wraps a Kotlin lambda in a View.OnClickListener. Callers that need the button inside its own
     * listener pass an empty lambda here and set the real listener afterwards.
     */
    private fun button(label: String, action: () -> Unit) = button(label, DispatchingClickListener(action, 0))

    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        setTextColor(getColor(R.color.text_primary))
        setHintTextColor(getColor(R.color.text_secondary))
        setBackgroundResource(R.drawable.bg_input)
        setPadding(dp(14), dp(10), dp(14), dp(10))
    }

    private fun row(views: List<View>) = HorizontalScrollView(this).apply {
        addView(LinearLayout(this@MainActivity).apply { views.forEach(::addView) })
    }

    private fun api(session: AppSession) = BinstreamApiClient(this, service = session.service)

    /**
     * Called only from worker threads, since it may have to open a billing session keyed by the
     * account's username before a token exists.
     */
    private fun gatewayToken(session: AppSession): String =
        if (session.demo) "" else P2Runtime.ensureBillingSession(P2Runtime.accountKey(session.username)).gatewayToken

    /**
     * A blank or missing exception message falls back to a generic connection message, so the
     * error line is never empty.
     */
    private fun message(error: Exception) = error.message?.takeIf { it.isNotBlank() } ?: "Falha de conexao. Tente novamente."

    /** The sign-in: username and password through the provider's login, and the demo where allowed. */
    private fun showLogin() {
        // The fields are 420dp wide and centred in a scrolling column, so the form still fits when
        // a soft keyboard takes part of the screen.
        val form = column().apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(32), dp(32), dp(32), dp(32)) }
        val user = field("Usuario")
        val password = field("Senha").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val status = text("", 14f, color = R.color.warning)
        // Built with an empty action so the listener set below can disable and re-enable this same
        // button.
        val enter = button("Entrar") {}
        enter.setOnClickListener(View.OnClickListener {
            // Disabling the button blocks a second sign-in while the first one is on the network.
            enter.isEnabled = false
            status.text = "Entrando..."
            // The username is trimmed and the password is sent exactly as typed.
            val name = user.text.toString().trim()
            val secret = password.text.toString()
            thread {
                try {
                    // This client is built without a service, because no session exists yet. The
                    // login's result is handed to the main thread.
                    runOnUiThread(SessionActionRunnable(BinstreamApiClient(this).login(name, secret), this))
                } catch (e: Exception) {
                    runOnUiThread(ButtonErrorRunnable(enter, status, e))
                }
            }
        })
        form.addView(text(BuildConfig.BRAND_NAME, 28f, true))
        form.addView(text("Entre com o usuario e a senha da sua conta", color = R.color.text_secondary))
        listOf(user, password, status, enter).forEach { form.addView(it, LinearLayout.LayoutParams(dp(420), ViewGroup.LayoutParams.WRAP_CONTENT)) }
        if (BuildConfig.DEMO_ENABLED) form.addView(button("Conhecer o aplicativo", MainActivityActionClickListener(this, 6)))
        setScreen(ScrollView(this).apply { addView(form) })
        user.requestFocus()
    }

    /** The top bar with one menu per section and the body under it. */
    private fun showShell(session: AppSession) {
        // Each section gets one source whose category is "*". In loadSectionBlocks that wildcard
        // keeps every block the section returns.
        menus = AppSection.values().map { PlayerMenu(it.name, it.title, listOf(MenuSource(it.blockId, "*", it.title))) }
        // As on the sign-in, the listener is set after the button exists so it can disable this
        // same button while the refresh runs.
        val refresh = button("Atualizar conta") {}
        refresh.setOnClickListener(ButtonClickDispatcher(this, session, refresh))
        val bar = listOf(text(BuildConfig.BRAND_NAME, 20f, true)) +
            menus.map { menu -> button(menu.title, ButtonClickDispatcher(this, 4, menu, session)) } +
            listOf(button("Renovar", ActivityClickListener(this, session, 0)), refresh,
                button("Configuracoes", MainActivityActionClickListener(this, 4)),
                button("Sair", MainActivityActionClickListener(this, 0)))
        // Kept in accountText so the account refresh can write its progress here.
        accountText = text(accountLine(session), 13f, color = R.color.text_secondary)
        body = column()
        setScreen(column().apply {
            setPadding(dp(24), dp(12), dp(24), dp(12))
            addView(row(bar))
            addView(accountText)
            // Only the body scrolls, with weight 1 taking the height left over. The top bar and
            // the account line stay in place.
            addView(ScrollView(this@MainActivity).apply { addView(body) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    /**
     * With an end time, this gives "name - assinatura valida ate <endTime>". With a blank end
     * time, only the name is shown.
     */
    private fun accountLine(session: AppSession) =
        session.user.name + if (session.user.endTime.isBlank()) "" else " - assinatura valida ate ${session.user.endTime}"

    /** A section: its title, its search and its blocks, loaded on a thread. */
    private fun openSection(session: AppSession, index: Int) {
        // Stored first so "Voltar" and the account refresh reopen this same section.
        menuIndex = index
        val menu = menus[index]
        // Finds the section from the menu's first source. Menus built by showShell always carry a
        // matching blockId, so first() finds one.
        val section = AppSection.values().first { it.blockId == menu.sources.first().sectionId }
        body.removeAllViews()
        body.addView(text(menu.title, 24f, true))
        val search = field("Buscar em ${section.title}")
        body.addView(LinearLayout(this).apply {
            addView(search, LinearLayout.LayoutParams(dp(360), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(button("Buscar", ContentClickListener(search, this@MainActivity, session, section)))
        })
        // A fresh blocks column for this screen. Searches and loads started later write into it.
        blocks = column()
        body.addView(blocks)
        loadSection(session, section, menu)
    }

    private fun loadSection(session: AppSession, section: AppSection, menu: PlayerMenu) {
        // The load keeps its own generation number. Any later screen or load increments the
        // counter, and showSectionItems then drops this answer.
        val current = ++generation
        // Captured so an error from this load lands in this column even if blocks is replaced
        // meanwhile.
        val layout = blocks
        layout.removeAllViews()
        layout.addView(text("Carregando ${menu.title}...", color = R.color.text_secondary))
        // "Tentar novamente" repeats exactly this load.
        retry = { loadSection(session, section, menu) }
        thread { loadSectionBlocks(session, section, menu, this, current, layout) }
    }

    /** A block alone: its name, the way back to the section and a layout for its items. */
    private fun showBlockScreen(session: AppSession, block: ContentBlock): LinearLayout {
        // Moving the generation drops a section load still on the network, so it cannot redraw the
        // section over this block.
        generation++
        body.removeAllViews()
        body.addView(text(block.name, 24f, true))
        body.addView(button("Voltar", MainActivityActionClickListener(this, 1)))
        return column().also { body.addView(it) }
    }

    /**
     * Page numbers here start at 1. The demo returns the block's own items for every page, while a
     * real session asks for the block's href at that page.
     */
    private fun loadCategoryPage(session: AppSession, block: ContentBlock, page: Int, layout: LinearLayout) {
        layout.removeAllViews()
        layout.addView(text("Carregando pagina $page...", color = R.color.text_secondary))
        // A retry reloads the same page into the same layout.
        retry = { loadCategoryPage(session, block, page, layout) }
        thread {
            try {
                val items = if (session.demo) block.items else api(session).loadPage(block.href, session.service.token, page)
                runOnUiThread(LayoutBlockRunnable(layout, this, session, items, page, block))
            } catch (e: Exception) {
                runOnUiThread(ActivityErrorRunnable(this, layout, e, 1))
            }
        }
    }

    /**
     * Lays items out five per scrolling row. For example, 12 items give rows of 5, 5 and 2.
     */
    private fun itemGrid(session: AppSession, items: List<ContentItem>, layout: LinearLayout) =
        items.chunked(5).forEach { line -> layout.addView(row(line.map { item -> button(item.name, ButtonClickDispatcher(this, 5, session, item)) })) }

    /**
     * queue is used as a stack whose top is the page on screen. pending holds the pages not yet
     * shown, next one first. The count in the heading is the total of unique results, not the size
     * of this page.
     */
    private fun renderSearchPage(layout: LinearLayout, pending: ArrayDeque<List<ContentItem>>, queue: ArrayDeque<List<ContentItem>>, session: AppSession, query: String, selected: Set<Long>) {
        layout.removeAllViews()
        layout.addView(text("${selected.size} resultado(s) para \"$query\"", 18f, true))
        // peek returns the most recently pushed page, which is the current one.
        itemGrid(session, queue.peek(), layout)
        val pages = mutableListOf<View>()
        // "Resultados anteriores" appears only when a page sits beneath the current one.
        if (queue.size > 1) pages += button("Resultados anteriores", ActionClickListener(layout, this, pending, queue, session, query, selected, 1))
        if (pending.isNotEmpty()) pages += button("Mais resultados", ActionClickListener(layout, this, pending, queue, session, query, selected, 0))
        layout.addView(row(pages))
    }

    /**
     * force is passed through to the offers request. The refresh button passes true, and "Renovar"
     * passes false.
     */
    private fun showRenewal(session: AppSession, force: Boolean) {
        // Drops the result of any load still running for the previous screen.
        generation++
        body.removeAllViews()
        body.addView(text("Renovar assinatura", 24f, true))
        val layout = column().also { body.addView(it) }
        layout.addView(text("Consultando as ofertas...", color = R.color.text_secondary))
        retry = { showRenewal(session, force) }
        thread {
            try {
                val discovery = if (session.demo) RenewalApiClient.demoDiscovery() else RenewalApiClient(this).offers(gatewayToken(session), force)
                runOnUiThread(PlayerTaskRunnable(this, layout, session, discovery, 2))
            } catch (e: Exception) {
                runOnUiThread(ActivityErrorRunnable(this, layout, e, 0))
            }
        }
    }

    /**
     * Renders immediately from the checkout in hand; nothing here touches the network.
     */
    private fun showCheckout(session: AppSession, checkout: RenewalCheckout) {
        generation++
        body.removeAllViews()
        body.addView(text("Pagamento - ${checkout.plan.label}", 24f, true))
        body.addView(text("Valor: ${price(checkout.plan.amount)}"))
        // Built with an empty action; the listener set next can relabel this button.
        val copy = button("Copiar codigo Pix") {}
        copy.setOnClickListener(RenewalButtonClickListener(this, checkout, copy))
        val link = button("Abrir link de pagamento") {}
        link.setOnClickListener(RenewalButtonClickListener(link, this, checkout))
        val status = text("Pedido ${checkout.orderId}: ${checkout.status}", color = R.color.text_secondary)
        val check = button("Verificar pagamento") {}
        check.setOnClickListener(RenewalCheckoutClickListener(this, session, checkout, status, check))
        // The Pix code is selectable, so it can be copied by hand as well as with the button.
        if (checkout.pixCode.isNotBlank()) body.addView(text(checkout.pixCode, 13f).apply { setTextIsSelectable(true) })
        // Copy and link are left out when their values are blank. "Verificar pagamento" and
        // "Voltar" are always shown.
        body.addView(row(listOfNotNull(copy.takeIf { checkout.pixCode.isNotBlank() }, link.takeIf { checkout.checkoutUrl.isNotBlank() }, check,
            button("Voltar", ActivityClickListener(this, session, 0)))))
        body.addView(status)
    }

    /**
     * The pt-BR locale gives a comma as the decimal separator, so 19.9 prints as "R$ 19,90".
     */
    private fun price(amount: Double) = String.format(Locale("pt", "BR"), "R$ %.2f", amount)

    private fun play(item: ContentItem, source: PlaybackSource) {
        // Releases any earlier player first, so one player and one overlay exist at a time.
        closePlayer()
        val surface = SurfaceView(this)
        val status = text("${item.name} - ${source.name}", 16f, true)
        player = ExoPlayer.Builder(this).build().apply {
            setVideoSurfaceView(surface)
            addListener(object : Player.Listener {
                // A playback failure shows its error code name in the overlay, and the overlay
                // stays until the user closes it.
                override fun onPlayerError(error: PlaybackException) { status.text = "Nao foi possivel reproduzir: ${error.errorCodeName}" }
            })
            setMediaItem(MediaItem.fromUri(source.address))
            prepare()
            play()
        }
        playerView = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surface)
            addView(status)
        }
        // Added on top of the current screen rather than through setScreen, so closing it reveals
        // the item's page unchanged.
        root.addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Handles the case with nothing playing: both calls act only on values that are set.
     */
    private fun closePlayer() {
        player?.release()
        player = null
        playerView?.let { root.removeView(it) }
        playerView = null
    }

    /**
     * Creates the updater once and reuses it for later calls.
     */
    private fun updater() = updater ?: AppUpdater(this).also { updater = it }

    companion object {
        /**
         * Results shown per search page.
         */
        private const val SEARCH_PAGE = 20

        /** Shows the account's screen: the top bar and the first section. */
        @JvmStatic
        fun applySession(session: AppSession, activity: MainActivity) {
            // A demo session is held on the activity but never placed in P2Runtime.current, so
            // onCreate does not find it on a later launch.
            activity.session = session
            if (!session.demo) P2Runtime.current = session
            activity.showShell(session)
            // Posting runs the opening of the home section after the shell just set on root has
            // been attached.
            activity.root.post(SectionRunnable(session, activity, 0, AppSection.HOME))
        }

        @JvmStatic
        fun showSectionAt(index: Int, activity: MainActivity, session: AppSession, section: AppSection) =
            activity.openSection(session, activity.menus.indexOfFirst { it.sources.first().sectionId == section.blockId }.takeIf { it >= 0 } ?: index)

        /** Loads the open section again in place, keeping its search. */
        @JvmStatic
        fun refreshSectionAt(index: Int, activity: MainActivity, session: AppSession, section: AppSection) {
            // When that section is the open one, only its blocks reload and the title and search
            // field stay. Otherwise the section is opened from scratch.
            val menu = activity.menus[index]
            if (activity.menuIndex == index) activity.loadSection(session, section, menu) else showSectionAt(index, activity, session, section)
        }

        @JvmStatic
        fun onPlayerMenuClick(activity: MainActivity, menu: PlayerMenu, session: AppSession, view: View) =
            activity.openSection(session, activity.menus.indexOf(menu))

        /** Runs on a thread: the section's blocks, keeping those the menu lists. */
        @JvmStatic
        fun loadSectionBlocks(session: AppSession, section: AppSection, menu: PlayerMenu, activity: MainActivity, index: Int, layout: LinearLayout) {
            // index is the generation taken when the load started, and it is passed on unchanged.
            // showSectionItems compares it against the current generation.
            try {
                val all = if (session.demo) DemoCatalog.blocks(section)
                    else activity.api(session).loadBlocks(session.service.blockUrl(section.blockId), session.service.token)
                // A block is kept when any source of the menu is "*" or names the block's id. For
                // example, a source "12" keeps only the block with id 12.
                val shown = all.filter { block -> menu.sources.any { it.categoryId == "*" || it.categoryId == block.id.toString() } }
                activity.runOnUiThread(DeferredMainCall(index, activity, shown, session, section))
            } catch (e: Exception) {
                // The failure replaces the loading text in the column this load started in.
                activity.runOnUiThread(ActivityErrorRunnable(activity, layout, e, 0))
            }
        }

        @JvmStatic
        fun showSectionItems(index: Int, activity: MainActivity, items: List<ContentBlock>, session: AppSession, section: AppSection) {
            // Runs on the main thread, where the generation changes, so the comparison cannot race
            // with a new screen.
            if (index != activity.generation) return
            val layout = activity.blocks
            layout.removeAllViews()
            if (items.isEmpty()) layout.addView(activity.text("Nenhum conteudo em ${section.title} por enquanto.", color = R.color.text_secondary))
            // Each block is posted as its own task on the layout's queue. Blocks are added in
            // order, one per main-thread turn, instead of all at once.
            items.forEachIndexed { position, block -> layout.post(DeferredMainCall(session, block, position, activity, layout)) }
        }

        /** One block: its name (opens it), a row of its items and, with a category, "Ver todos". */
        @JvmStatic
        fun showContentBlock(session: AppSession, block: ContentBlock, index: Int, activity: MainActivity, layout: LinearLayout) {
            // The header button carries the block's position in its tag, and opens the block on
            // its own.
            layout.addView(activity.button(block.name, SessionBlockClickListener(activity, session, block, 0)).apply { tag = index })
            // The row shows at most the first 12 items; the rest are reached through the block's
            // pages.
            layout.addView(activity.row(block.items.take(12).map { item -> activity.button(item.name, ButtonClickDispatcher(activity, 5, session, item)) }))
            if (block.href.isNotBlank()) layout.addView(activity.button("Ver todos", SessionBlockClickListener(activity, session, block, 1)))
        }

        @JvmStatic
        fun openBlockFromHeader(activity: MainActivity, session: AppSession, block: ContentBlock, view: View) =
            renderCategoryPage(activity.showBlockScreen(session, block), activity, session, block.items, 0, block)

        @JvmStatic
        fun openBlockCategory(activity: MainActivity, session: AppSession, block: ContentBlock, view: View) =
            activity.loadCategoryPage(session, block, 1, activity.showBlockScreen(session, block))

        /** Page 0 is the block's own items; pages from 1 come from its category, 50 a page. */
        @JvmStatic
        fun renderCategoryPage(layout: LinearLayout, activity: MainActivity, session: AppSession, items: List<ContentItem>, page: Int, block: ContentBlock) {
            layout.removeAllViews()
            if (page > 0) layout.addView(activity.text("Pagina $page", color = R.color.text_secondary))
            if (items.isEmpty()) layout.addView(activity.text("Nenhum conteudo nesta pagina.", color = R.color.text_secondary))
            activity.itemGrid(session, items, layout)
            val pages = mutableListOf<View>()
            if (page > 1) pages += activity.button("Pagina anterior", BlockLayoutClickListener(page, layout, activity, session, block, 0))
            // A page with 50 or more items is taken to have a next page. For example, 50 items on
            // page 2 offers page 3, while 49 items ends the list. Page 0 never offers one.
            if (page > 0 && items.size >= 50) pages += activity.button("Proxima pagina", BlockLayoutClickListener(page, layout, activity, session, block, 1))
            layout.addView(activity.row(pages))
        }

        @JvmStatic
        fun openNextCategoryPage(page: Int, layout: LinearLayout, activity: MainActivity, session: AppSession, block: ContentBlock, view: View) =
            activity.loadCategoryPage(session, block, page + 1, layout)

        @JvmStatic
        fun openPreviousCategoryPage(page: Int, layout: LinearLayout, activity: MainActivity, session: AppSession, block: ContentBlock, view: View) =
            activity.loadCategoryPage(session, block, (page - 1).coerceAtLeast(1), layout)

        @JvmStatic
        fun onContentItemClick(activity: MainActivity, session: AppSession, item: ContentItem, view: View) {
            // Taking a new generation drops the result of any earlier load, and lets this one's
            // result be checked when it returns.
            val current = ++activity.generation
            activity.body.removeAllViews()
            activity.body.addView(activity.text(item.name, 24f, true))
            activity.body.addView(activity.text("Carregando os detalhes...", color = R.color.text_secondary))
            // The retry runs the whole click again, with a new generation and a new loading text.
            activity.retry = { onContentItemClick(activity, session, item, view) }
            thread { refreshContentItem(session, item, activity, current) }
        }

        /** Runs on a thread: the item's details and sources; an answer for an older screen than [current] is dropped. */
        @JvmStatic
        fun refreshContentItem(session: AppSession, item: ContentItem, activity: MainActivity, current: Int) {
            try {
                val details = if (session.demo) DemoCatalog.details(item) else activity.api(session).loadDetails(session, item)
                // The check runs on the main thread, where the generation changes. An answer that
                // arrives after the user moved on does nothing.
                activity.runOnUiThread { if (current == activity.generation) ContentItemRunnable(session, details, activity).run() }
            } catch (e: Exception) {
                activity.runOnUiThread { if (current == activity.generation) PlayerTaskRunnable(item, activity, session, e, 3).run() }
            }
        }

        @JvmStatic
        fun showContentItem(session: AppSession, item: ContentItem, activity: MainActivity) {
            val body = activity.body
            body.removeAllViews()
            body.addView(activity.text(item.name, 24f, true))
            // Missing or blank facts are left out. A year of 2020, category Drama and rating 8.1
            // give "2020 - Drama - Nota 8.1".
            val facts = listOfNotNull(item.year?.toString(), item.category.ifBlank { null }, item.resolution.ifBlank { null }, item.rating?.let { "Nota $it" })
            body.addView(activity.text(facts.joinToString(" - "), color = R.color.text_secondary))
            if (item.description.isNotBlank()) body.addView(activity.text(item.description))
            val actions = mutableListOf<View>()
            // No source shows a warning. One source plays directly. Several sources open a list
            // first.
            when (item.sources.size) {
                0 -> body.addView(activity.text("Nenhuma fonte disponivel para este conteudo.", color = R.color.warning))
                1 -> actions += activity.button("Assistir", ContentClickListener(activity, session, item, item.sources.first(), 0))
                else -> actions += activity.button("Episodios e fontes (${item.sources.size})", ContentClickListener(activity, session, item, item.sources, 1))
            }
            actions += activity.button("Voltar", MainActivityActionClickListener(activity, 1))
            body.addView(activity.row(actions))
        }

        @JvmStatic
        fun showContentError(item: ContentItem, activity: MainActivity, session: AppSession, error: Exception) =
            showReloadError(activity, activity.body, error)

        @JvmStatic
        fun onContentSourcesClick(activity: MainActivity, session: AppSession, item: ContentItem, sources: List<PlaybackSource>, view: View) {
            // Hiding the button that was clicked means the list of sources is added only once.
            view.visibility = View.GONE
            // Each label falls back from shortTitle to name to "Fonte <id>", skipping blank
            // values.
            sources.forEach { activity.body.addView(activity.button(it.shortTitle.ifBlank { it.name }.ifBlank { "Fonte ${it.id}" }, ContentClickListener(activity, session, item, it, 0))) }
        }

        @JvmStatic
        fun onPlaybackSourceClick(activity: MainActivity, session: AppSession, item: ContentItem, source: PlaybackSource, view: View) =
            activity.play(item, source)

        /** Searches the section on a thread; the results come back to showListInLayout. */
        @JvmStatic
        fun onSectionSearchClick(edit: EditText, activity: MainActivity, session: AppSession, section: AppSection, view: View) {
            val query = edit.text.toString().trim()
            // An empty search does nothing; the generation and the shown blocks stay as they are.
            if (query.isEmpty()) return
            val current = ++activity.generation
            val layout = activity.blocks
            // Stored for showListInLayout, which reads the query from the activity.
            activity.query = query
            layout.removeAllViews()
            layout.addView(activity.text("Buscando \"$query\"...", color = R.color.text_secondary))
            activity.retry = { onSectionSearchClick(edit, activity, session, section, view) }
            thread {
                try {
                    val found = if (session.demo) DemoCatalog.search(query, section) else activity.api(session).search(session, query, section)
                    // The items of all returned blocks are flattened into one list before paging.
                    activity.runOnUiThread(DeferredMainCall(current, activity, layout, found.flatMap { it.items }, session, 0))
                } catch (e: Exception) {
                    activity.runOnUiThread(ActivityErrorRunnable(activity, layout, e, 0))
                }
            }
        }

        /** Search results, SEARCH_PAGE at a time: pending holds the pages ahead, queue the pages seen. */
        @JvmStatic
        fun showListInLayout(index: Int, activity: MainActivity, layout: LinearLayout, items: List<ContentItem>, session: AppSession) {
            if (index != activity.generation) return
            // Duplicates across blocks are removed by id, keeping the first one found.
            val unique = items.distinctBy { it.id }
            if (unique.isEmpty()) {
                layout.removeAllViews()
                layout.addView(activity.text("Nenhum resultado para \"${activity.query}\".", color = R.color.text_secondary))
                return
            }
            // For example, 45 unique results give pages of 20, 20 and 5. The first page goes to
            // queue, leaving two pages in pending.
            val pending = ArrayDeque(unique.chunked(SEARCH_PAGE))
            val queue = ArrayDeque<List<ContentItem>>().apply { push(pending.removeFirst()) }
            // The set of ids passed on serves only for the count in the heading.
            activity.renderSearchPage(layout, pending, queue, session, activity.query, unique.map { it.id }.toSet())
        }

        @JvmStatic
        fun onNavigateClick(layout: LinearLayout, activity: MainActivity, pending: ArrayDeque<List<ContentItem>>, queue: ArrayDeque<List<ContentItem>>, session: AppSession, query: String, selected: Set<Long>, view: View) {
            // Moves the next page on top of queue, which makes it the page shown.
            if (pending.isNotEmpty()) queue.push(pending.removeFirst())
            activity.renderSearchPage(layout, pending, queue, session, query, selected)
        }

        @JvmStatic
        fun onNavigateAlternateClick(layout: LinearLayout, activity: MainActivity, pending: ArrayDeque<List<ContentItem>>, queue: ArrayDeque<List<ContentItem>>, session: AppSession, query: String, selected: Set<Long>, view: View) {
            // Returns the current page to the front of pending. The page under it becomes the top,
            // and at least one page stays in queue.
            if (queue.size > 1) pending.addFirst(queue.pop())
            activity.renderSearchPage(layout, pending, queue, session, query, selected)
        }

        /** An error in place of what failed to load, with "Tentar novamente". */
        @JvmStatic
        fun showLoadError(activity: MainActivity, layout: LinearLayout, error: Exception) {
            layout.removeAllViews()
            layout.addView(activity.text(activity.message(error), color = R.color.warning))
            // Focus goes to the retry button, so a remote or keyboard can press it at once.
            layout.addView(activity.button("Tentar novamente", MainActivityActionClickListener(activity, 2)).also { it.requestFocus() })
        }

        /** An error that takes the page, with the way back to the section and "Tentar novamente". */
        @JvmStatic
        fun showReloadError(activity: MainActivity, layout: LinearLayout, error: Exception) {
            layout.removeAllViews()
            layout.addView(activity.text("Nao foi possivel carregar esta pagina.", 18f, true))
            layout.addView(activity.text(activity.message(error), color = R.color.warning))
            layout.addView(activity.row(listOf(activity.button("Tentar novamente", MainActivityActionClickListener(activity, 2)),
                activity.button("Voltar", MainActivityActionClickListener(activity, 1)))))
        }

        @JvmStatic
        fun retryBrowseFromError(activity: MainActivity, view: View) = activity.retry()

        @JvmStatic
        fun backFromFullError(activity: MainActivity, view: View) {
            // With no session, nothing is reopened.
            val session = activity.session ?: return
            activity.openSection(session, activity.menuIndex)
        }

        @JvmStatic
        fun runCallbackOnClick(callback: () -> Unit, view: View) = callback()

        /** "Atualizar conta": signs in again on a thread with the stored credentials. */
        @JvmStatic
        fun onSessionButtonClick(button: Button, activity: MainActivity, session: AppSession, view: View) {
            // Needs the account line for progress; without it, nothing starts.
            val status = activity.accountText ?: return
            button.isEnabled = false
            status.text = "Atualizando os dados da conta..."
            thread {
                try {
                    // Signs in again with the stored username and password. A demo session is
                    // reused as it is, with no network call.
                    val fresh = if (session.demo) session else activity.api(session).login(session.username, session.password)
                    activity.runOnUiThread(SessionActionRunnable(activity, fresh, 1))
                } catch (e: Exception) {
                    activity.runOnUiThread(ButtonErrorRunnable(button, status, e))
                }
            }
        }

        /** Takes the refreshed session and offers to load the open section again with it. */
        @JvmStatic
        fun refreshSession(session: AppSession, activity: MainActivity) {
            // The section is read before showShell rebuilds menus. It is the one open when the
            // refresh started.
            val section = AppSection.values().first { it.blockId == activity.menus[activity.menuIndex].sources.first().sectionId }
            activity.session = session
            if (!session.demo) P2Runtime.current = session
            // Rebuilding the shell gives a new account line with the fresh details and a new
            // enabled refresh button.
            activity.showShell(session)
            activity.openSection(session, activity.menuIndex)
            AlertDialog.Builder(activity).setTitle("Conta atualizada").setMessage(activity.accountLine(session))
                .setPositiveButton("Recarregar ${section.title}", ConfirmDialogListener(activity, session, section, 0))
                .setNegativeButton("Fechar", null).show()
        }

        @JvmStatic
        fun onSectionDialogClick(activity: MainActivity, session: AppSession, section: AppSection, dialog: DialogInterface, which: Int) {
            // Only the positive button reloads; "Fechar" and other buttons leave the section as it
            // is.
            if (which == DialogInterface.BUTTON_POSITIVE) refreshSectionAt(activity.menuIndex, activity, session, section)
        }

        /** Runs on a thread after a confirmed payment: signs in again for the new expiry. */
        @JvmStatic
        fun reloadSession(session: AppSession, activity: MainActivity) {
            try {
                // Signing in again fetches the account with its new end time after the payment.
                val fresh = if (session.demo) session else activity.api(session).login(session.username, session.password)
                activity.runOnUiThread(SessionActionRunnable(fresh, activity))
            } catch (e: Exception) {
                // A failure takes the whole body, with the retry and the way back.
                activity.runOnUiThread(ActivityErrorRunnable(activity, activity.body, e, 1))
            }
        }

        @JvmStatic
        fun showLoginError(button: Button, text: TextView, error: Exception) {
            button.isEnabled = true
            // Re-enables the button so the user can try again. A blank message falls back to a
            // generic sign-in error.
            text.text = error.message?.takeIf { it.isNotBlank() } ?: "Nao foi possivel entrar. Tente novamente."
        }

        @JvmStatic
        fun logout(activity: MainActivity, view: View) {
            // The sign-out happens only through the dialog's positive button, handled by
            // onDialogButtonClick.
            AlertDialog.Builder(activity).setTitle("Sair da conta").setMessage("Deseja sair da conta neste aparelho?")
                .setPositiveButton("Sair", DialogClickDispatcher(activity, 1)).setNegativeButton("Cancelar", null).show()
        }

        @JvmStatic
        fun onDialogButtonClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            if (which != DialogInterface.BUTTON_POSITIVE) return
            // Clears the session in all three places it lives: the activity, P2Runtime and the
            // stored copy. Otherwise the next launch would sign in again.
            activity.session = null
            P2Runtime.current = null
            SecureSessionStore(activity).clear()
            activity.showLogin()
        }

        @JvmStatic
        fun openDemoSession(activity: MainActivity, view: View) {
            // Checked again here, so a listener reaching this method cannot open the demo when the
            // build disables it.
            if (BuildConfig.DEMO_ENABLED) applySession(DemoCatalog.session, activity)
        }

        @JvmStatic
        fun openSettingsFromTopBar(activity: MainActivity, view: View) {
            val session = activity.session ?: return
            // Moving the generation drops any load still running for the previous screen.
            activity.generation++
            val body = activity.body
            body.removeAllViews()
            body.addView(activity.text("Configuracoes", 24f, true))
            body.addView(activity.text("Conta: ${session.user.name} (${session.username})"))
            body.addView(activity.text("Versao ${BuildConfig.VERSION_NAME}", color = R.color.text_secondary))
            body.addView(activity.row(listOf(activity.button("Atualizacoes do aplicativo", MainActivityActionClickListener(activity, 3)),
                activity.button("Sair da conta", MainActivityActionClickListener(activity, 0)),
                activity.button("Voltar", MainActivityActionClickListener(activity, 1)))))
        }

        @JvmStatic
        fun openUpdaterSettings(activity: MainActivity, view: View) = activity.updater().settings()

        /**
         * Passes true to check, unlike the settings path, which opens the updater's settings
         * instead.
         */
        @JvmStatic
        fun openUpdaterFromRenewal(activity: MainActivity, view: View) = activity.updater().check(true)

        /** "Renovar": the account's renewal offers. */
        @JvmStatic
        fun onSessionClick(activity: MainActivity, session: AppSession, view: View) = activity.showRenewal(session, false)

        /** "Atualizar ofertas": asks the gateway again, bypassing its cache. */
        @JvmStatic
        fun onSessionAlternateClick(activity: MainActivity, session: AppSession, view: View) = activity.showRenewal(session, true)

        @JvmStatic
        fun showRenewalOptions(activity: MainActivity, layout: LinearLayout, session: AppSession, discovery: RenewalDiscovery) {
            layout.removeAllViews()
            layout.addView(activity.text(discovery.message))
            if (discovery.currentPlan.isNotBlank()) layout.addView(activity.text("Plano atual: ${discovery.currentPlan}"))
            if (discovery.accountExpiresAt.isNotBlank()) layout.addView(activity.text("Validade: ${discovery.accountExpiresAt}"))
            // A checkout still pending is listed before the offers, so the user can finish it
            // instead of creating another.
            discovery.activeCheckout?.let { checkout -> layout.addView(activity.button("Continuar o pagamento pendente", ButtonClickDispatcher(activity, 2, session, checkout))) }
            // Each offer is labelled with its price in pt-BR format, for example "Mensal - R$
            // 19,90".
            discovery.offers.forEach { offer -> layout.addView(activity.button("${offer.label} - ${activity.price(offer.amount)}", ButtonClickDispatcher(activity, 3, session, offer))) }
            layout.addView(activity.row(listOf(activity.button("Atualizar ofertas", ActivityClickListener(activity, session, 1)),
                activity.button("Atualizacoes do aplicativo", MainActivityActionClickListener(activity, 5)))))
        }

        @JvmStatic
        fun onRenewalOfferClick(activity: MainActivity, session: AppSession, offer: RenewalOffer, view: View) {
            AlertDialog.Builder(activity).setTitle("Renovar: ${offer.label}")
                .setMessage("Gerar o pagamento Pix de ${activity.price(offer.amount)}?")
                .setPositiveButton("Gerar pagamento", ConfirmDialogListener(activity, session, offer, 1))
                .setNegativeButton("Cancelar", null).show()
        }

        @JvmStatic
        fun onRenewalOfferDialogClick(activity: MainActivity, session: AppSession, offer: RenewalOffer, dialog: DialogInterface, which: Int) {
            // Any button other than the positive one closes the dialog without creating a payment.
            if (which != DialogInterface.BUTTON_POSITIVE) return
            val current = ++activity.generation
            val body = activity.body
            body.removeAllViews()
            body.addView(activity.text("Gerando o pagamento de ${offer.label}...", color = R.color.text_secondary))
            // The retry calls this method again with the same dialog and positive button, so the
            // payment request is made again.
            activity.retry = { onRenewalOfferDialogClick(activity, session, offer, dialog, which) }
            thread {
                try {
                    val checkout = if (session.demo) RenewalApiClient.demoCheckout(offer) else RenewalApiClient(activity).checkout(activity.gatewayToken(session), offer)
                    // Switching to the checkout happens only if the user has not moved to another
                    // screen meanwhile.
                    activity.runOnUiThread { if (current == activity.generation) activity.showCheckout(session, checkout) }
                } catch (e: Exception) {
                    activity.runOnUiThread { if (current == activity.generation) ActivityErrorRunnable(activity, body, e, 1).run() }
                }
            }
        }

        @JvmStatic
        fun onRenewalCheckoutClick(activity: MainActivity, session: AppSession, checkout: RenewalCheckout, view: View) =
            activity.showCheckout(session, checkout)

        @JvmStatic
        fun copyPixCode(button: Button, activity: MainActivity, checkout: RenewalCheckout, view: View) {
            // The clip is labelled "Pix" and holds the code as plain text.
            activity.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Pix", checkout.pixCode))
            // Relabels the button so the user can see the copy took place.
            button.text = "Codigo Pix copiado"
        }

        @JvmStatic
        fun openCheckoutUrl(button: Button, activity: MainActivity, checkout: RenewalCheckout, view: View) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout.checkoutUrl)))
            } catch (e: ActivityNotFoundException) {
                // When no app can open the link, the button's label explains it instead of the
                // activity failing.
                button.text = "Nenhum navegador neste aparelho"
            }
        }

        @JvmStatic
        fun refreshPaymentStatus(button: Button, activity: MainActivity, session: AppSession, checkout: RenewalCheckout, statusText: TextView, view: View) {
            // The button stays disabled until applyRenewalResponse or showPaymentError enables it
            // again.
            button.isEnabled = false
            statusText.text = "Verificando o pagamento..."
            thread { checkRenewalPayment(activity, session, checkout, statusText, button) }
        }

        /** Runs on a thread: the order's status from the gateway. */
        @JvmStatic
        fun checkRenewalPayment(activity: MainActivity, session: AppSession, checkout: RenewalCheckout, statusText: TextView, button: Button) {
            try {
                // The demo builds an answer holding the checkout's own status, so demo orders
                // report what they started with.
                val order = if (session.demo) JSONObject().put("status", checkout.status)
                    else RenewalApiClient(activity).orderStatus(activity.gatewayToken(session), checkout.orderId)
                activity.runOnUiThread(AccountStatusRunnable(statusText, order, activity, checkout.orderId, button))
            } catch (e: Exception) {
                activity.runOnUiThread(ButtonErrorRunnable(statusText, e, button))
            }
        }

        /** A paid order signs in again for the new expiry; any other status is shown as it is. */
        @JvmStatic
        fun applyRenewalResponse(statusText: TextView, response: JSONObject, activity: MainActivity, orderId: String, button: Button) {
            button.isEnabled = true
            // A missing status reads as "pending". Only the exact value "paid" counts as paid.
            val status = response.optString("status", "pending")
            val session = activity.session
            if (status == "paid" && session != null) {
                statusText.text = "Pagamento confirmado. Atualizando a sua conta..."
                // The session is reloaded off the main thread, because signing in again uses the
                // network.
                thread { SessionActionRunnable(activity, session, 2).run() }
            } else {
                // Any other status is shown in the text, for example "pagamento ainda nao
                // confirmado (pending)".
                statusText.text = "Pedido $orderId: pagamento ainda nao confirmado ($status)."
            }
        }

        @JvmStatic
        fun showPaymentError(button: Button, text: TextView, error: Exception) {
            button.isEnabled = true
            // A missing message leaves only the prefix, so the line is still shown.
            text.text = "Nao foi possivel verificar o pagamento: ${error.message.orEmpty()}"
        }
    }
}
