/*
 * Names one load attempt by reset epoch, issue sequence and catalog version.
 */
package com.zennoza.player.painel

data class ContinueWatchingTicket(
    val epoch: Long,
    val sequence: Long,
    val catalog: Long
)
