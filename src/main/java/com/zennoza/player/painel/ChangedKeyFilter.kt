package com.zennoza.player.painel

private fun changedKeyFilter(changed: Set<String>): (String) -> Boolean = { key ->
        changed.contains(key.substringAfterLast(':'))
}
