package com.zennoza.player.painel

import com.zennoza.player.AppSession
import com.zennoza.player.ContentItem

private class DetailLoader(
        private val current: AppSession,
        private val timeoutMs: Int?
) : (ContentItem) -> ContentItem {
    override fun invoke(it: ContentItem): ContentItem = P2Runtime.api.loadDetails(current, it, timeoutMs)
}
