/*
 * Static helpers: one builds a DisplayCutout from safe insets and bounding rectangles using the
 * platform constructor, and one does nothing.
 */
package com.zennoza.player;

import android.graphics.Rect;
import android.view.DisplayCutout;

import java.util.List;

public abstract class DisplayCutoutFactory {
    public static DisplayCutout createDisplayCutout(final Rect safeInsets, final List boundingRects) {
        return new DisplayCutout(safeInsets, boundingRects);
    }

    public static void noOp() {}
}
