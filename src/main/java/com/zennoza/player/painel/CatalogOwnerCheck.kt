/*
 * Adapts requireCatalogOwner to a no-argument callback, passing the same scope holder, client and
 * account key on every call.
 */
package com.zennoza.player.painel

import kotlin.jvm.internal.Ref

private class CatalogOwnerCheck(
    private val catalogScope: Ref.ObjectRef<AccountScope?>,
    private val catalogClient: CatalogApiClient,
    private val catalogAccountKey: String
) : () -> Unit {
    override fun invoke() {
        requireCatalogOwner(catalogScope, catalogClient, catalogAccountKey)
    }
}
