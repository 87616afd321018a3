/*
 * Gates search-suggestion loads so one runs per scope at a time, with backoff between attempts.
 * start hands out a ticket carrying a new generation. finish accepts only the current ticket and
 * sets the next allowed time. invalidate or reset bump the generation so late results are
 * rejected.
 */
package com.zennoza.player.painel

internal class SearchSuggestionLoadPolicy {
    private var generation = 0L
    private var scope: SearchSuggestionScope? = null
    private var pending: SearchSuggestionTicket? = null
    private var nextAttemptAt = 0L
    @Synchronized fun current(ticket: SearchSuggestionTicket): Boolean =
        scope == ticket.scope && pending == ticket && generation == ticket.generation
    @Synchronized fun invalidate(owner: SearchSuggestionScope) {
        val currentScope = this.scope
        // An invalidate from a scope other than the active one is ignored.
        if (currentScope != null && currentScope != owner) return
        generation += 1L
        this.scope = owner
        pending = null
        nextAttemptAt = 0L
    }

    @Synchronized fun reset() {
        generation += 1L
        scope = null
        pending = null
        nextAttemptAt = 0L
    }
    @Synchronized fun start(owner: SearchSuggestionScope, nowMs: Long): SearchSuggestionTicket? {
        if (this.scope != owner) {
            reset()
            this.scope = owner
        }
        if (pending != null || nowMs < nextAttemptAt) return null
        return SearchSuggestionTicket(owner, generation + 1L).also {
            generation = it.generation
            pending = it
        }
    }
    @Synchronized fun finish(ticket: SearchSuggestionTicket, nowMs: Long, success: Boolean, code: Int = 0): Boolean {
        if (!current(ticket)) return false
        pending = null
        // A 429 waits 60 s even if success is true; e.g. success at 1000 allows the next start
        // from 6000.
        nextAttemptAt = nowMs + when {
            code == 429 -> 60_000L
            success -> 5_000L
            else -> 30_000L
        }
        return true
    }
}
