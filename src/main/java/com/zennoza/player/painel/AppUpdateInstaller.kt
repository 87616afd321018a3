/*
 * Sends an update request to the updates screen when the hosting activity is a MainActivity.
 * Otherwise the call does nothing.
 */
package com.zennoza.player.painel

import android.app.Activity

import com.zennoza.player.PlayerUpdate

internal class AppUpdateInstaller(private val activity: Activity) {
    fun downloadAndInstall(
        release: PlayerUpdate,
        showProgress: Boolean = false,
        onComplete: (() -> Unit)? = null,
    ) {
        val main = activity as? MainActivity
        main?.openUpdates()
    }
}
