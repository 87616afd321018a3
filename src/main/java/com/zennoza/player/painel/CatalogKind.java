/*
 * Catalog kinds, each carrying a lowercase name from getApiName; for example, GROUP gives "groups"
 * and BOUQUET gives "bouquets".
 */
package com.zennoza.player.painel;

public enum CatalogKind {
    GROUP("groups"), LIVE("live"), VOD("vod"), SERIES("series"), BOUQUET("bouquets");

    private final String apiName;

    private CatalogKind(final String apiName) {
        this.apiName = apiName;
    }

    public final String getApiName() {
        return this.apiName;
    }
}
