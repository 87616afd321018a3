/*
 * Pairs an optional content length with an optional blocking reason.
 */
package com.zennoza.player.painel

internal data class HeroTrailerResponseCheck(val length: Long?, val reason: HeroTrailerReason?)
