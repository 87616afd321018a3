/*
 * Builds one provider's logo block: a row of its drawables with thin dividers between them and, in
 * compact mode, a one-line bold caption underneath. Every size comes from
 * streamingProviderLogoLayout and is converted from dp to pixels by dp, so the block's look
 * depends only on the four flags passed in. The outer view carries the provider's display name as
 * its content description. Its children get no descriptions and the same
 * setImportantForAccessibility value, leaving one spoken label for the whole block.
 */
package com.zennoza.player.painel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StreamingProviderLogoView extends LinearLayout {
    public StreamingProviderLogoView(Context context, StreamingProviderLogo provider, boolean focused, boolean compact, boolean premiumFocus, int viewportWidth) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(provider, "provider");
        StreamingProviderLogoLayout layout = StreamingProviderLogoKt.streamingProviderLogoLayout(focused, compact, premiumFocus, viewportWidth);
        setOrientation(1);
        setGravity(17);
        setContentDescription(provider.getDisplayName());
        setFocusable(false);
        setPadding(dp(layout.getOuterHorizontalInsetDp()), dp(layout.getOuterTopInsetDp()), dp(layout.getOuterHorizontalInsetDp()), dp(layout.getOuterBottomInsetDp()));
        LinearLayout artwork = new LinearLayout(context);
        artwork.setOrientation(0);
        artwork.setGravity(17);
        artwork.setFocusable(false);
        artwork.setImportantForAccessibility(2);
        // The index is tracked only to decide whether a divider goes before the current logo.
        Iterator it = provider.getDrawableIds().iterator();
        int index = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            int drawableId = ((Number) next).intValue();
            // Divider between logos when a provider has several.
            if (index > 0) {
                View view = new View(context);
                view.setBackgroundColor(Color.rgb(89, 97, 109));
                // The divider is 1 dp wide, takes its height from the layout, and has 9 dp margins
                // on each side.
                ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(dp(1), dp(layout.getDividerHeightDp()));
                lp.setMarginStart(dp(9));
                lp.setMarginEnd(dp(9));
                artwork.addView(view, lp);
            }
            ImageView image = new ImageView(context);
            image.setImageResource(drawableId);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(false);
            image.setContentDescription(null);
            image.setFocusable(false);
            image.setImportantForAccessibility(2);
            // Image insets apply only in compact mode. Non-compact logos get no padding.
            if (compact) {
                image.setPadding(dp(layout.getImageHorizontalInsetDp()), dp(layout.getImageVerticalInsetDp()), dp(layout.getImageHorizontalInsetDp()), dp(layout.getImageVerticalInsetDp()));
            }
            // A single logo takes the whole row. With several logos, each gets width 0 and weight
            // 1, so the two disney-fox logos split the width equally.
            LinearLayout.LayoutParams params = provider.getDrawableIds().size() == 1 ? new LinearLayout.LayoutParams(-1, -1) : new LinearLayout.LayoutParams(0, -1, 1.0f);
            artwork.addView(image, params);
            index = nextIndex;
        }
        // In compact mode the artwork gets height 0 and weight 1, so it takes whatever height the
        // caption below leaves.
        LinearLayout.LayoutParams artworkParams = new LinearLayout.LayoutParams(-1, compact ? 0 : -1);
        if (compact) {
            artworkParams.weight = 1.0f;
        }
        addView(artwork, artworkParams);
        // The caption is added only in compact mode. It is limited to one line and ellipsized at
        // the end, so long captions cannot grow the tile.
        if (compact) {
            TextView label = new TextView(context);
            label.setText(provider.getCaption());
            label.setTextSize(layout.getCaptionTextSizeSp());
            label.setTextColor(Color.rgb(194, 198, 208));
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setGravity(17);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setImportantForAccessibility(2);
            addView(label, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Rounds to the nearest pixel: 9 dp at density 1.5 is 13.5 + 0.5 = 14 px. All values passed in
     * here are non-negative.
     */
    private final int dp(int value) {
        return (int) ((((float) value) * getResources().getDisplayMetrics().density) + 0.5f);
    }
}
