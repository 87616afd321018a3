package com.zennoza.player.painel

private val cachedLiveFavoriteNone: (CatalogItem) -> CatalogItem? = { null }
