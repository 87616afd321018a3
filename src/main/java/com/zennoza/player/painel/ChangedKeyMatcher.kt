package com.zennoza.player.painel

private class ChangedKeyMatcher(private val changed: Set<String>) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = changed.any { group ->
        key == "group:$group" || key.startsWith("source:$group:")
    }
}
