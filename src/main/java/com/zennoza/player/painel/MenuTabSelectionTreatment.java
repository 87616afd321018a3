/*
 * Two styles for drawing the selected menu tab.
 */
package com.zennoza.player.painel;

public enum MenuTabSelectionTreatment {
    SOLID_ACCENT,
    ARTWORK_OUTLINE
}
