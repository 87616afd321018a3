/*
 * Looks up a class by name and returns null on any failure.
 */
package com.zennoza.player

    internal object ResolveClassName : (String) -> Class<*>? {

        override fun invoke(className: String): Class<*>? =
            runCatching { Class.forName(className) }.getOrNull()
    }
