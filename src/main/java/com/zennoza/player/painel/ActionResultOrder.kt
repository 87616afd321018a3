package com.zennoza.player.painel

import kotlin.Pair

fun actionResultOrder(): Comparator<Pair<*, *>> =
        compareBy { it.toString() }
