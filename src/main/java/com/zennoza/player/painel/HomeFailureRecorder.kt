package com.zennoza.player.painel

import com.zennoza.player.ContentBlock
import com.zennoza.player.PlayerMenu
import com.zennoza.player.painel.CatalogReliabilityKt.recordCatalogHomeFailure

private class HomeFailureRecorder(
        private val group: PlayerMenu,
        private val id: String,
        private val block: ContentBlock
) : (Exception) -> Unit {
    override fun invoke(failure: Exception) {
        recordCatalogHomeFailure(
                "catalog_home_partial",
                group.id,
                "preview",
                id.substringAfterLast(':').toInt(),
                block.id.toString(),
                failure,
        )
    }
}
