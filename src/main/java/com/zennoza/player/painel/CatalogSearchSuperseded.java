/*
 * Exception type with no message or fields, thrown only as a signal.
 */
package com.zennoza.player.painel;

public final class CatalogSearchSuperseded extends Exception {
}
