/*
 * Wraps one of thirteen deferred calls into MainActivity, LiveChannelPreviewView,
 * VisibleLiveEpgLoader or the artwork rebinding code as a Runnable, so a caller can post it and
 * have it run later. The kind fixed at construction selects the call in run, and target and arg
 * are handed over as that call's two inputs after being cast to the types it expects. Nothing is
 * computed here; the object only holds three values until run.
 */
package com.zennoza.player.painel

import android.content.Context
import android.widget.Button
import android.widget.ImageView
import kotlin.jvm.internal.Ref
import kotlin.Pair

/**
 * Runs one deferred UI action, chosen by [kind], with [target] and [arg] as its inputs.
 */
class MainActionRunnable(
    val target: Any?,
    val kind: Int,
    val arg: Any?,
) : Runnable {
    /**
     * Each branch casts target and arg with as, so a value of another type throws
     * ClassCastException and a null fails the cast to a non-null type; the caller must pair each
     * kind with matching values, for example kind 3 needs a VisibleLiveEpgLoader and its Work.
     */
    override fun run() {
        when (kind) {
            0 -> run0(target, arg)
            1 -> run1(target, arg)
            2 -> run2(target, arg)
            3 -> run3(target, arg)
            4 -> run4(target, arg)
            5 -> run5(target, arg)
            6 -> run6(target, arg)
            7 -> run7(target, arg)
            8 -> run8(target, arg)
            9 -> run9(target, arg)
            10 -> run10(target, arg)
            11 -> run11(target, arg)
            12 -> run12(target, arg)
            else -> runDefault(target, arg)
        }
    }

    private fun run0(owner: Any?, value: Any?) {
        `CatalogImageLoader$stopArtworkUpdates$1`.rebindArtworkView(owner as ImageView, value as CatalogImageLoader)
    }

    private fun run1(owner: Any?, value: Any?) {
        MainActivity.invokeStartPlayback(owner as MainActivity, value as MainActivity.ActivePlayback)
    }

    private fun run2(owner: Any?, value: Any?) {
        `MainActivity$VodInformationPanel$onAttachedToWindow$1`.bindMetadataIfCurrent(
            owner as MainActivity.VodInformationPanel,
            value as MainActivity,
        )
    }

    private fun run3(owner: Any?, value: Any?) {
        VisibleLiveEpgLoader.finishWithItem(owner as VisibleLiveEpgLoader, value as VisibleLiveEpgLoader.Work)
    }

    private fun run4(owner: Any?, value: Any?) {
        LiveChannelPreviewView.runStartupTimeout(owner as LiveChannelPreviewView, value as Context)
    }

    private fun run5(owner: Any?, value: Any?) {
        LiveChannelPreviewView.rearmPreviewIfAttached(owner as LiveChannelPreviewView, value as String)
    }

    private fun run6(owner: Any?, value: Any?) {
        MainActivity.invokeLiveNavigation(owner as Ref.ObjectRef<*>, value as MainActivity)
    }

    private fun run7(owner: Any?, value: Any?) {
        MainActivity.loadBranding(owner as MainActivity, value as AppBranding)
    }

    private fun run8(owner: Any?, value: Any?) {
        MainActivity.confirmClearHistoryFailure(owner as MainActivity, value as Exception)
    }

    private fun run9(owner: Any?, value: Any?) {
        MainActivity.invokeFiche(owner as AppSession, value as CatalogItem)
    }

    private fun run10(owner: Any?, value: Any?) {
        MainActivity.showLoginSubmit(owner as MainActivity, value as AppSession)
    }

    private fun run11(owner: Any?, value: Any?) {
        MainActivity.applyRefreshResult(owner as MainActivity, value as Pair<*, *>)
    }

    private fun run12(owner: Any?, value: Any?) {
        MainActivity.applyRenewalDisplayRefresh(owner as MainActivity, value as RenewalDisplayRefreshTicket)
    }

    /**
     * Reached for any kind outside 0 to 12, negatives included, so an unexpected kind is not
     * ignored but still needs target to be a Ref.ObjectRef and arg a Button.
     */
    private fun runDefault(owner: Any?, value: Any?) {
        MainActivity.updateButtonFromRef(owner as Ref.ObjectRef<*>, value as Button)
    }
}
