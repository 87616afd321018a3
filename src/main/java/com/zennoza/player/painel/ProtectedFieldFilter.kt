/*
 * Predicate that is true only for field names in the set given at construction.
 */
package com.zennoza.player.painel

private class ProtectedFieldFilter(private val protectedFields: Set<String>) : (String) -> Boolean {
    override fun invoke(fieldName: String): Boolean = fieldName in protectedFields
}
