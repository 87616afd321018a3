/*
 * Checked exception whose message is always the same fixed Portuguese text; the reason given by
 * the caller is kept separately and read back through getReason.
 */
package com.zennoza.player.painel;

import v1.l_2;

public final class SupportCatalogCollectionException extends Exception {
    private final String reason;

    public SupportCatalogCollectionException(String reason) {
        super("Nao foi possivel atualizar a lista completa de canais.");
        l_2.q(reason, "reason");
        this.reason = reason;
    }

    public final String getReason() {
        return this.reason;
    }
}
