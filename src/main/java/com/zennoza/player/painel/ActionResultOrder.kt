package com.zennoza.player.painel

import u1.c_2

fun actionResultOrder(): Comparator<c_2> =
        compareBy { it.toString() }
