/*
 * Dispatches each work lambda by submitting it to CatalogApiClient.baselineWarmExecutor.
 */
package com.zennoza.player.painel

private val warmupBaselineDispatcher: (() -> Unit) -> Unit =
        { work -> CatalogApiClient.baselineWarmExecutor.execute { work() } }
