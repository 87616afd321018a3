/*
 * Builds the scoped DoH query for a cancellable lookup. selectScopedHttpTransportForSdk chooses
 * between two builder lambdas according to the running SDK level.
 */
package com.zennoza.player

import android.content.Context
import android.os.Build

    internal class PrepareNativeDnsSelection(
        private val cancellation: LoginDnsCancellation,
        private val context: Context,
    ) : () -> ScopedDohQuery {

        override fun invoke(): ScopedDohQuery =
            selectScopedHttpTransportForSdk(
                Build.VERSION.SDK_INT,
                {
                    // The first builder creates a query from the cancellation alone, with no
                    // explicit client.
                    HttpsScopedDohQuery(
                        cancellation,
                    )
                },
                {
                    // The second builder adds a public DoH client built on the scoped resolver
                    // manager, and it takes applicationContext rather than the context it was
                    // given.
                    HttpsScopedDohQuery(
                        cancellation,
                        publicDohClient(
                            OfficialLoginTrust.INSTANCE.scopedResolverManager(
                                context.applicationContext,
                            ),
                        ),
                    )
                },
            )
    }
