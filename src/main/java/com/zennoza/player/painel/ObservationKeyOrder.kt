package com.zennoza.player.painel

import u1.g_2

fun observationKeyOrder(): Comparator<g_2> =
        compareBy { it.toString() }
