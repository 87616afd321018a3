/*
 * Supplies a new Handler bound to the main looper on each call.
 */
package com.zennoza.player

import android.os.Handler
import android.os.Looper

    internal object WatchdogHandlerProvider : () -> Handler {

        override fun invoke(): Handler =
            Handler(Looper.getMainLooper())
    }
