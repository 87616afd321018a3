package com.zennoza.player.painel

private val homeEnrichmentDispatcher: (() -> Unit) -> Unit =
        { work -> CatalogApiClient.homeEnrichmentExecutor.execute { work() } }
