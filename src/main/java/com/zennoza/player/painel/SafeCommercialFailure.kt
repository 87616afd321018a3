/*
 * Holds a commercial failure's type and an optional code.
 */
package com.zennoza.player.painel

data class SafeCommercialFailure(val type: String, val code: String?)
