/*
 * Holds an account together with its selection epoch and request number.
 */
package com.zennoza.player.painel

data class ProfileSelectionTicket(val account: String, val selectionEpoch: Long, val request: Long)
