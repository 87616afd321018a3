/*
 * Computes dp rectangles for the player overlay's list, EPG panel and favorite button from the
 * screen size, device class and font scale. calculate picks TV or phone margins, gaps and bar
 * heights, then tries placing the list and EPG side by side. It stacks the EPG under the list when
 * side placement is not requested or there is not enough width, and a final flag records which
 * layout was used.
 */
package com.zennoza.player.painel;

import kotlin.ranges.RangesKt;

public final class PlayerOverlayLayout {
    private static final int EPG_NEXT_ROW_MIN_DP = 24;
    private static final int EPG_NEXT_TEXT_DP = 18;
    private static final int EPG_NOW_ROW_MIN_DP = 24;
    private static final int EPG_NOW_TEXT_DP = 22;
    private static final int EPG_PROGRESS_DP = 5;
    private static final int EPG_VERTICAL_PADDING_DP = 16;
    private static final float MAX_FONT_SCALE = 2.0f;
    private static final int MAX_LIST_HEIGHT_DP = 620;
    public static final PlayerOverlayLayout INSTANCE = new PlayerOverlayLayout();
    private static final int MIN_COMPACT_LIST_WIDTH_DP = 192;
    private static final int MIN_EPG_WIDTH_DP = 180;
    private static final float MIN_FONT_SCALE = 1.0f;
    private static final int PHONE_FAVORITE_SIZE_DP = 48;
    private static final int PHONE_GAP_DP = 12;
    private static final int PHONE_LIST_WIDTH_DP = 236;
    private static final int PHONE_MARGIN_DP = 12;
    private static final int PHONE_PLAYER_BOTTOM_BAR_DP = 68;
    private static final int TOP_DP = 70;
    private static final int TV_FAVORITE_SIZE_DP = 56;
    private static final int TV_GAP_DP = 16;
    private static final int TV_LIST_WIDTH_DP = 290;
    private static final int TV_MARGIN_DP = 28;
    private static final int TV_PLAYER_BOTTOM_BAR_DP = 76;

    private PlayerOverlayLayout() {
    }

    public final PlayerOverlayGeometry calculate(int width, int height, boolean sideEpg, boolean tv, float fontScale) {
        int listX;
        int stackedListHeight;
        boolean scaleValid = false;
        // Height must exceed the fixed top offset of 70, and the font scale must be finite and
        // positive; otherwise IllegalArgumentException is thrown.
        boolean sizeValid = width > 0 && height > 70;
        if (!sizeValid) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        boolean scaleFinite = !Float.isInfinite(fontScale) && !Float.isNaN(fontScale);
        if (scaleFinite && fontScale > 0.0f) {
            scaleValid = true;
        }
        if (!scaleValid) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        int margin = tv ? TV_MARGIN_DP : 12;
        int gap = tv ? TV_GAP_DP : PHONE_GAP_DP;
        int listWidth = tv ? TV_LIST_WIDTH_DP : PHONE_LIST_WIDTH_DP;
        int contentWidth = width - (margin * 2);
        if (contentWidth < 0) {
            contentWidth = 0;
        }
        int compactListWidth = (contentWidth - gap) - 180;
        // Side layout keeps at least 180 for the EPG. When compactListWidth is below 192, the list
        // is clamped to the content width instead, which always leaves the EPG under 180, so the
        // stacked branch runs.
        if (!sideEpg || compactListWidth < 192) {
            if (listWidth > contentWidth) {
                listWidth = contentWidth;
            }
        } else if (listWidth > compactListWidth) {
            listWidth = compactListWidth;
        }
        int playerBottom = height - (tv ? TV_PLAYER_BOTTOM_BAR_DP : 68);
        if (playerBottom < 70) {
            playerBottom = 70;
        }
        int availableHeight = playerBottom - 70;
        if (availableHeight < 0) {
            availableHeight = 0;
        }
        int listHeight = Math.min(availableHeight, MAX_LIST_HEIGHT_DP);
        // Font scale is only capped at 2, so text rows grow with it up to that point.
        float scale = RangesKt.coerceAtMost(fontScale, 2.0f);
        // 21 = vertical padding (16) + progress bar (5)
        int nowHeight = Math.max(24, (int) (EPG_NOW_TEXT_DP * scale)) + 21;
        // Phone example, 640x360 at scale 1: playerBottom 292, availableHeight 222, nowHeight
        // max(24, 22) + 21 = 45, and epgHeight min(222, 45 + 24) = 69.
        int epgHeight = Math.min(availableHeight, nowHeight + Math.max(24, (int) (EPG_NEXT_TEXT_DP * scale)));
        int favoriteSize = tv ? TV_FAVORITE_SIZE_DP : PHONE_FAVORITE_SIZE_DP;
        // The favorite button sits at the top right inside the margin, but never left of the
        // margin on very narrow widths.
        DpBounds favoriteBounds = new DpBounds(Math.max(width - margin - favoriteSize, margin), 70, favoriteSize, favoriteSize);
        int epgX = margin + listWidth + gap;
        int epgWidth = width - epgX - margin;
        if (epgWidth < 0) {
            epgWidth = 0;
        }
        // Continuing the example: list width 236, epgX 260 and epgWidth 368, so with sideEpg the
        // EPG sits at y 223 beside a 222-high list.
        if (sideEpg && epgWidth >= 180) {
            return new PlayerOverlayGeometry(new DpBounds(margin, 70, listWidth, listHeight), new DpBounds(epgX, playerBottom - epgHeight, epgWidth, epgHeight), favoriteBounds, true);
        }
        // EPG goes below the list, so the list only gets the space above it
        int stackedListBottom = (playerBottom - epgHeight) - gap;
        int top = 70;
        int stackedSpace = stackedListBottom - top;
        if (stackedSpace < 0) {
            listX = margin;
            stackedListHeight = 0;
        } else {
            stackedListHeight = stackedSpace;
            listX = margin;
        }
        if (stackedListHeight > 620) {
            stackedListHeight = 620;
        }
        return new PlayerOverlayGeometry(new DpBounds(listX, top, listWidth, stackedListHeight), new DpBounds(listX, playerBottom - epgHeight, contentWidth < 0 ? 0 : contentWidth, epgHeight), favoriteBounds, false);
    }
}
