/*
 * Defers one of three calls: applying a resolution on a LiveChannelPreviewView (kind 0), handling
 * the P2P startup result (kind 1), or settling branding with a TextView and an Exception (kinds 2
 * and up). Every kind shares the index, object, ref and arg fields; only kind 0 has its own
 * constructor, the rest come through the one taking kind.
 */
package com.zennoza.player.painel

import android.widget.TextView
import com.zennoza.player.P2pPlaybackEngine
import kotlin.jvm.internal.Ref

/**
 * Runs one of several deferred preview actions, chosen by [kind].
 */
class PreviewRunnable2 : Runnable {

    val kind: Int
    val index: Int
    val `object`: Any?
    val ref: Any?
    val arg: Any?

    constructor(
        index: Int,
        `object`: Any?,
        ref: Any?,
        arg: Any?,
        kind: Int,
    ) {
        this.kind = kind
        this.index = index
        this.`object` = `object`
        this.ref = ref
        this.arg = arg
    }

    constructor(
        view: LiveChannelPreviewView,
        ref: Ref.ObjectRef<*>,
        index: Int,
        arg: Any?,
    ) {
        this.kind = 0
        this.`object` = view
        this.ref = ref
        this.index = index
        this.arg = arg
    }

    /**
     * Kind 1 passes index first, unlike kind 0, and any kind above 1 goes to settleBranding.
     */
    override fun run() {
        when (kind) {
            0 -> LiveChannelPreviewView.applyResolutionAsync(
                `object` as LiveChannelPreviewView,
                ref as Ref.ObjectRef<*>,
                index, arg,
            )
            1 -> `LiveChannelPreviewView$startP2p$1`.handleStartupResult(
                index, `object` as LiveChannelPreviewView,
                ref as P2pPlaybackEngine,
                arg as LiveChannelPreviewSource,
            )
            else -> MainActivity.settleBranding(
                index,
                `object` as Ref.IntRef,
                ref as TextView,
                arg as Exception,
            )
        }
    }
}
