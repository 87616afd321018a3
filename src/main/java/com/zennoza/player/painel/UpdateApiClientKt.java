/*
 * Declares no members; it has only the implicit public constructor.
 */
package com.zennoza.player.painel;

public final class UpdateApiClientKt {
}
