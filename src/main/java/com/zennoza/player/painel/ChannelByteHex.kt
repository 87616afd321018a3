/*
 * Formats one byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.zennoza.player.painel

private object ChannelByteHex : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
