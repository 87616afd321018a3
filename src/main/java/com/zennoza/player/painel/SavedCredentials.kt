/*
 * Pairs a stored username with its password as strings.
 */
package com.zennoza.player.painel

data class SavedCredentials(val username: String, val password: String)
