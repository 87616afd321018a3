/*
 * Formats a byte as two-digit lowercase hex, e.g. 10 becomes 0a.
 */
package com.zennoza.player.painel

private object DigestByteHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
