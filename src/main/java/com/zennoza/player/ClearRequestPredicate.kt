/*
 * Matches deferred configurations that belong to a released request, comparing plan generation and
 * owner id.
 */
package com.zennoza.player

import com.zennoza.player.TvBusProcessRuntime.ActiveRequest
import com.zennoza.player.TvBusProcessRuntime.DeferredConfiguration

    internal class ClearRequestPredicate(
        private val released: ActiveRequest,
    ) : (DeferredConfiguration) -> Boolean {

        /**
         * Only Setup entries can match, so any other kind of deferred entry returns false even if
         * its ids match.
         */
        override fun invoke(pending: DeferredConfiguration): Boolean =
            pending is DeferredConfiguration.Setup &&
                pending.plan.generation == released.generation &&
                pending.plan.request.ownerId == released.ownerId
    }
