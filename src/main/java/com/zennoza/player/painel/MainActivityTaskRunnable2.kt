/*
 * Holds the arguments of one of five deferred MainActivity steps in a single Runnable:
 * loginSubmitFailed, completeProfileSelection, loginSubmitSucceeded, showAccountCheckResult or
 * loadCategoryHome. Each public constructor sets kind 0 to 4 and distributes its nine arguments
 * over the same slots. host is always the activity and text always a String, while the rest are
 * kept as Any. run dispatches on kind and casts each slot back to the type its constructor stored,
 * so a slot's meaning depends entirely on kind. dialog, for instance, holds a Button, an
 * AlertDialog, an MainActivity.ActivePlayback or an AtomicBoolean.
 */
package com.zennoza.player.painel

import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.zennoza.player.P2pPlaybackEngine
import kotlin.jvm.internal.Ref
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred activity task; [kind] selects which callback runs and how the shared slots are read.
 */
class MainActivityTaskRunnable2 private constructor(
    @JvmField val kind: Int,
    @JvmField val host: MainActivity,
    @JvmField val primary: Any,
    @JvmField val text: String,
    @JvmField val secondary: Any,
    @JvmField val extra: Any,
    @JvmField val option: Any,
    @JvmField val item: Any,
    @JvmField val dialog: Any,
    @JvmField val layout: Any,
) : Runnable {
    /**
     * Kind 0 stores the Exception in extra and the Button in dialog, and run reads both back from
     * those slots.
     */
    constructor(
        primary: AutomaticTrialLoginRecovery,
        text: String,
        secondary: String,
        extra: Exception,
        option: MainActivity.SearchEditText,
        item: TextView,
        dialog: Button,
        layout: LinearLayout,
        host: MainActivity,
    ) : this(0, host, primary, text, secondary, extra, option, item, dialog, layout)

    /**
     * Kind 4 is the value run handles in its else branch. The private primary constructor means no
     * other unmatched kind can reach that branch.
     */
    constructor(
        primary: CatalogApiClient,
        secondary: AppSession,
        extra: CatalogCategory,
        host: MainActivity,
        option: CatalogHomeRequestSelection,
        text: String,
        item: GroupHome,
        dialog: AtomicBoolean,
        layout: CatalogNavigationRefreshSelection,
    ) : this(4, host, primary, text, secondary, extra, option, item, dialog, layout)

    /**
     * Kind 3 keeps the Throwable in option and the engine in item, matching the casts in the
     * showAccountCheckResult branch.
     */
    constructor(
        host: MainActivity,
        primary: AlertDialog,
        secondary: CommercialUiSelection,
        extra: AppSession,
        option: Throwable,
        text: String,
        item: P2pPlaybackEngine,
        dialog: MainActivity.ActivePlayback,
        layout: PlaybackAccessCheckTicket,
    ) : this(3, host, primary, text, secondary, extra, option, item, dialog, layout)

    /**
     * Kind 1 puts the second String into secondary and the list into item, so run passes text and
     * then secondary to completeProfileSelection.
     */
    constructor(
        host: MainActivity,
        primary: ProfileSelectionTicket,
        text: String,
        secondary: String,
        extra: AppSession,
        item: List<*>,
        dialog: AlertDialog,
        layout: Ref.BooleanRef,
        option: MainActivity.SearchEditText,
    ) : this(1, host, primary, text, secondary, extra, option, item, dialog, layout)

    /**
     * Kind 2 uses the same slots as kind 0, except that extra holds a CheckBox instead of an
     * Exception. Only the kind value tells run which of the two login handlers to call.
     */
    constructor(
        text: String,
        secondary: String,
        primary: AutomaticTrialLoginRecovery,
        host: MainActivity,
        extra: CheckBox,
        option: MainActivity.SearchEditText,
        item: TextView,
        dialog: Button,
        layout: LinearLayout,
    ) : this(2, host, primary, text, secondary, extra, option, item, dialog, layout)

    /**
     * Each branch reorders the slots into its handler's signature, so changing a constructor's
     * slot mapping means changing the matching branch as well.
     */
    override fun run() {
        when (kind) {
            0 -> MainActivity.loginSubmitFailed(
                primary as AutomaticTrialLoginRecovery,
                text,
                secondary as String,
                extra as Exception,
                option as MainActivity.SearchEditText,
                item as TextView,
                dialog as Button,
                layout as LinearLayout,
                host,
            )

            1 -> MainActivity.completeProfileSelection(
                host,
                primary as ProfileSelectionTicket,
                text,
                secondary as String,
                extra as AppSession,
                item as List<*>,
                dialog as AlertDialog,
                layout as Ref.BooleanRef,
                option as MainActivity.SearchEditText,
            )

            2 -> MainActivity.loginSubmitSucceeded(
                text,
                secondary as String,
                primary as AutomaticTrialLoginRecovery,
                host,
                extra as CheckBox,
                option as MainActivity.SearchEditText,
                item as TextView,
                dialog as Button,
                layout as LinearLayout,
            )

            3 -> `MainActivity$verifyAccountAfterP2pError$3`.showAccountCheckResult(
                host,
                primary as AlertDialog,
                secondary as CommercialUiSelection,
                extra as AppSession,
                option as Throwable,
                text,
                item as P2pPlaybackEngine,
                dialog as MainActivity.ActivePlayback,
                layout as PlaybackAccessCheckTicket,
            )

            else -> MainActivity.loadCategoryHome(
                primary as CatalogApiClient,
                secondary as AppSession,
                extra as CatalogCategory,
                host,
                option as CatalogHomeRequestSelection,
                text,
                item as GroupHome,
                dialog as AtomicBoolean,
                layout as CatalogNavigationRefreshSelection,
            )
        }
    }
}
