/*
 * Turns a "#rrggbb" accent string into a five-color menu palette. It also decides from section ids
 * or fallback text rules whether a catalog category counts as live.
 */
package com.zennoza.player.painel;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.text.CharsKt;

public final class MenuPresentationPolicyKt {
    /**
     * Only an exact "#" plus six hex digits is parsed. Anything else, including alpha forms or a
     * missing "#", falls back to a fixed default. The parsed color is forced fully opaque. The
     * other four palette colors are blends of this one toward fixed colors at 75, 25, 62 and 58
     * percent.
     */
    public static final MenuPalette menuPalette(String value) {
        int iMix;
        Intrinsics.checkNotNullParameter(value, "value");
        Pattern pattern = Pattern.compile("#[0-9a-fA-F]{6}");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(pattern)");
        if (pattern.matcher(value).matches()) {
            String strSubstring = StringsKt.drop(value, 1);
            CharsKt.checkRadix(16);
            iMix = (int) (Long.parseLong(strSubstring, 16) | 0xff000000L);
        } else {
            iMix = -2744273;
        }
        return new MenuPalette(iMix, mix(iMix, -16118510, 75), mix(iMix, -16777216, 25), mix(iMix, -16118510, 62), mix(iMix, -1, 58));
    }

    // Blends each RGB channel of color toward target by the given percentage, fully opaque.
    private static final int mix(int color, int target, int percent) {
        int mixed = channel(color, percent, target, 16) << 16 | 0xff000000 | channel(color, percent, target, 8) << 8;
        return channel(color, percent, target, 0) | mixed;
    }

    /**
     * Weighted average of one 8-bit channel, truncated. Example: a color channel of 200 blended
     * 25% toward 0 gives (0*25 + 75*200)/100 = 150.
     */
    private static final int channel(int color, int percent, int target, int shift) {
        return ((target >>> shift & 0xff) * percent + (100 - percent) * (color >>> shift & 0xff)) / 100;
    }

    public static final boolean containsLiveSource(CatalogCategory catalogCategory) {
        Intrinsics.checkNotNullParameter(catalogCategory, "category");
        // With section ids present, only membership of 2000 counts. Without them, the kind, the
        // "tv" suffix of the remote id, the "TV" suffix of the trimmed title or "canais" in the
        // title decide.
        return catalogCategory.getSourceSectionIds().isEmpty() ? catalogCategory.getKind() == CatalogKind.LIVE || StringsKt.endsWith(catalogCategory.getRemoteId(), "tv", false) || StringsKt.endsWith(StringsKt.trim(catalogCategory.getTitle()).toString(), "TV", false) || StringsKt.contains(catalogCategory.getTitle(), "canais", true) : catalogCategory.getSourceSectionIds().contains(2000);
    }

    public static final boolean isExclusivelyLiveMenu(CatalogCategory catalogCategory) {
        Intrinsics.checkNotNullParameter(catalogCategory, "category");
        // With section ids, the list must be exactly [2000], so [2000, 2000] or extra sections
        // fail.
        return catalogCategory.getSourceSectionIds().isEmpty() ? containsLiveSource(catalogCategory) : Intrinsics.areEqual(catalogCategory.getSourceSectionIds(), CollectionsKt.listOf(Integer.valueOf(2000)));
    }
}
