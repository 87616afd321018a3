/*
 * Returns the block stored in a map entry, ignoring its key.
 */
package com.zennoza.player.painel

import com.zennoza.player.ContentBlock

internal object StoredPublicBlockValue : (Map.Entry<String, ContentBlock>) -> ContentBlock {
    override fun invoke(entry: Map.Entry<String, ContentBlock>): ContentBlock = entry.value
}
