package com.zennoza.player.painel;

import m2.StringPrefixKt;
import v1.Checks;

public final class ProfileApiClientKt {
    public static final String validatedFavoriteTeamLogoPath(String value) {
        Checks.checkParameter(value, "value");
        String trimmed = StringPrefixKt.trim(value).toString();
        if (!StringPrefixKt.startsWith(trimmed, "/", false) && !StringPrefixKt.startsWith(trimmed, "https://", false)) {
            return null;
        }
        // The validated value, not the trimmed input, is what gets checked and returned.
        String validatedCatalogImagePath = CatalogApiClientKt.validatedCatalogImagePath(trimmed);
        if (validatedCatalogImagePath == null) {
            return null;
        }
        // relative paths are only accepted under the sports image endpoint
        if (StringPrefixKt.startsWith(validatedCatalogImagePath, "/", false) && !StringPrefixKt.startsWith(validatedCatalogImagePath, "/v1/sports/images/", false)) {
            return null;
        }
        return validatedCatalogImagePath;
    }
}
