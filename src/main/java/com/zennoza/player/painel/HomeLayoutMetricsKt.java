/*
 * Computes dp sizes for the live preview and the menu logo from the space available, and picks how
 * a menu tab shows selection.
 */
package com.zennoza.player.painel;

import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;

public final class HomeLayoutMetricsKt {

    private static final String A_FAZENDA_MENU_LOGO_ID = "233ee2a9c13ed8c01670118e0bdd99fb7d9393409a5ac76b7ff4a6d945f7b352";

    public static final int livePreviewCompactMediaHeightDp(int availableHeightDp) {
        // Heights below 1 are treated as 1; 218 dp is subtracted and the result is passed with 96
        // and 160 to RangesKt.coerceIn.
        return RangesKt.coerceIn(Math.max(availableHeightDp, 1) - 218, 96, 160);
    }

    public static final int livePreviewMinHeightDp(boolean wide, boolean compactWhenWide, boolean expandedWhenNarrow) {
        // Returns 96 when wide and compactWhenWide, or narrow without expandedWhenNarrow; every
        // other case gets 210.
        return (wide && compactWhenWide) || (!wide && !expandedWhenNarrow) ? 96 : 210;
    }

    public static final int livePreviewPortraitMediaHeightDp(int widthDp) {
        // Uses integer 9:16 of the width, so 320 dp gives 180 before RangesKt.coerceIn with 150 and 220.
        return RangesKt.coerceIn((Math.max(widthDp, 1) * 9) / 16, 150, 220);
    }

    public static final MenuLogoSize menuLogoSizeDp(int availableWidthDp, int availableHeightDp, boolean expanded) {
        // The expanded cap is 72x32, otherwise 26x28, shrunk to available minus 16 or 8 with a
        // floor of 1; width 50 expanded gives 34.
        return new MenuLogoSize(Math.min(expanded ? 72 : 26, Math.max(availableWidthDp - 16, 1)), Math.min(expanded ? 32 : 28, Math.max(availableHeightDp - 8, 1)));
    }

    public static final MenuTabSelectionTreatment menuTabSelectionTreatment(String identity, String logoId) {
        // ARTWORK_OUTLINE is chosen only when StringsKt.contains fails for identity with "name" and passes
        // for logoId with the stored logo id constant.
        return (StringsKt.contains(identity, "name", false) || !StringsKt.contains(logoId, A_FAZENDA_MENU_LOGO_ID, false)) ? MenuTabSelectionTreatment.SOLID_ACCENT : MenuTabSelectionTreatment.ARTWORK_OUTLINE;
    }
}
