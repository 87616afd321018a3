/*
 * Current only while the lookup returns this epoch for the account key; a null lookup counts as
 * stale.
 */
package com.zennoza.player.painel

data class CommercialUiSelection(val accountKey: String, val epoch: Long) {
    fun isCurrent(currentEpoch: (String) -> Long?): Boolean = currentEpoch(accountKey) == epoch
}
