/*
 * Checked exception whose message is always the same fixed Portuguese text; the reason given by
 * the caller is kept separately and read back through getReason.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

public final class SupportCatalogCollectionException extends Exception {
    private final String reason;

    public SupportCatalogCollectionException(String reason) {
        super("Nao foi possivel atualizar a lista completa de canais.");
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public final String getReason() {
        return this.reason;
    }
}
