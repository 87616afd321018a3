/*
 * Formats a channel as one tab-separated line of content id and name, ending in a newline.
 */
package com.zennoza.player.painel

private object ChannelDigestLine : (SupportChannel) -> CharSequence {
    override fun invoke(channel: SupportChannel): CharSequence = "${channel.contentId}\t${channel.name}\n"
}
