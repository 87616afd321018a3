package com.zennoza.player.painel

private val hasArtworkImages = { item: CatalogItem -> CatalogApiClient.artwork.hasImages(item) }
