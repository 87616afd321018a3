/*
 * Each bind returns a fresh token and makes it the active one. current is true only for that exact
 * token, compared by identity, and clear drops it.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;

/* Guarda o token do vinculo atual; tokens antigos deixam de ser considerados atuais. */
public final class CatalogCardBinding {
    private Object active;

    public final Object bind() {
        Object token = new Object();
        active = token;
        return token;
    }

    public final void clear() {
        active = null;
    }

    public final boolean current(Object token) {
        Intrinsics.checkNotNullParameter(token, "token");
        return active == token;
    }
}
