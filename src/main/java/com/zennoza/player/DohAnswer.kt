/*
 * Pairs resolved addresses with the number of seconds they stay valid.
 */
package com.zennoza.player

import java.net.InetAddress

data class DohAnswer(val addresses: List<InetAddress>, val ttlSeconds: Long)
