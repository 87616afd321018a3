/*
 * Lets only one continue-watching load run per account/profile owner, and retries a catalog
 * version only when forced or after catalogReady bumps it. start hands out a ticket and finish
 * settles it. reset bumps the epoch so that older tickets fail isCurrent.
 */
package com.zennoza.player.painel

internal class ContinueWatchingLoadPolicy {
    private var owner = ""
    private var epoch = 0L
    private var sequence = 0L
    private var catalog = 0L
    private var attemptedCatalog = -1L
    private var complete = false
    private var pending: ContinueWatchingTicket? = null

    fun reset(account: String = "", profile: String = "") {
        // The NUL separator keeps pairs such as ("a","bc") and ("ab","c") distinct.
        owner = "$account\u0000$profile"
        epoch++
        catalog = 0L
        attemptedCatalog = -1L
        complete = false
        pending = null
    }

    fun catalogReady() {
        catalog++
        complete = false
    }

    fun start(account: String, profile: String, force: Boolean = false): ContinueWatchingTicket? {
        if (owner != "$account\u0000$profile") {
            reset(account, profile)
        }
        if (pending != null) return null
        if (!force && (complete || attemptedCatalog == catalog)) return null
        attemptedCatalog = catalog
        return ContinueWatchingTicket(epoch, ++sequence, attemptedCatalog).also { pending = it }
    }

    fun finish(ticket: ContinueWatchingTicket, failed: Boolean): Boolean {
        if (!isCurrent(ticket)) return false
        pending = null
        complete = !failed && isCatalogCurrent(ticket)
        // Asks for another load when this one did not complete and catalogReady ran after the
        // ticket was issued, e.g. the ticket holds catalog 1 and catalog is now 2.
        return !complete && catalog > ticket.catalog
    }

    fun isCurrent(ticket: ContinueWatchingTicket): Boolean {
        return ticket.epoch == epoch && pending == ticket
    }

    fun isCatalogCurrent(ticket: ContinueWatchingTicket): Boolean {
        return ticket.epoch == epoch && ticket.catalog == catalog
    }
}
