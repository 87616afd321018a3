package com.zennoza.player.painel

import com.zennoza.player.PlayerMenu

private val episodeGroupMenu: (CatalogApiClient.Companion.Origin) -> PlayerMenu? =
        { CatalogApiClient.menus[it.group] }
