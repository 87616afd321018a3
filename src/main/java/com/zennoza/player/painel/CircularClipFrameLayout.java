/*
 * Frame layout that clips itself and its children to a circle centered in the view, whose diameter
 * equals the view's shorter side.
 */
package com.zennoza.player.painel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class CircularClipFrameLayout extends FrameLayout {

    private final Path clipPath = new Path();

    public CircularClipFrameLayout(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.clipPath.reset();
        this.clipPath.addCircle(((float) w) / 2.0f, ((float) h) / 2.0f, ((float) Math.min(w, h)) / 2.0f, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        int checkpoint = canvas.save();
        try {
            canvas.clipPath(this.clipPath);
            super.draw(canvas);
        } finally {
            canvas.restoreToCount(checkpoint);
        }
    }
}
