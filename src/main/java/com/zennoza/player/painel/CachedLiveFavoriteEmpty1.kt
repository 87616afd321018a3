package com.zennoza.player.painel

private val cachedLiveFavoriteEmpty: (CatalogItem) -> CatalogItem? = { null }
