/*
 * Holds update dialog content together with its install, recheck and diagnostics buttons.
 */
package com.zennoza.player

import android.widget.Button

internal data class UpdateOfferDialogContent(
    val content: UpdateDialogContent,
    val install: Button,
    val checkAgain: Button,
    val diagnostics: Button,
)
