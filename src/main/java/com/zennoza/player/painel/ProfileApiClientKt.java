package com.zennoza.player.painel;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileApiClientKt {
    public static final String validatedFavoriteTeamLogoPath(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        String trimmed = StringsKt.trim(value).toString();
        if (!StringsKt.startsWith(trimmed, "/", false) && !StringsKt.startsWith(trimmed, "https://", false)) {
            return null;
        }
        // The validated value, not the trimmed input, is what gets checked and returned.
        String validatedCatalogImagePath = CatalogApiClientKt.validatedCatalogImagePath(trimmed);
        if (validatedCatalogImagePath == null) {
            return null;
        }
        // relative paths are only accepted under the sports image endpoint
        if (StringsKt.startsWith(validatedCatalogImagePath, "/", false) && !StringsKt.startsWith(validatedCatalogImagePath, "/v1/sports/images/", false)) {
            return null;
        }
        return validatedCatalogImagePath;
    }
}
