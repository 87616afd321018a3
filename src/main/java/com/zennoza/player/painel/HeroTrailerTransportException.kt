/*
 * An IOException carrying a HeroTrailerReason, whose label becomes its message.
 */
package com.zennoza.player.painel

import java.io.IOException

internal class HeroTrailerTransportException(
    val reason: HeroTrailerReason,
    cause: Throwable? = null,
) : IOException(reason.label, cause)
