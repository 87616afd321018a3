package com.zennoza.player.painel

import kotlin.Triple

fun observationKeyOrder(): Comparator<Triple<*, *, *>> =
        compareBy { it.toString() }
