/*
 * An id and URL pair listed in a session's service configuration.
 */
package com.zennoza.player

data class ServiceBlock(val id: Int, val url: String)
