/*
 * Holds one rule for live categories as a single shared instance: the first channel is selected
 * automatically only when the feature is enabled and there is at least one channel.
 */
package com.zennoza.player.painel;

public final class LiveCategoryPresentationPolicy {
    public static final LiveCategoryPresentationPolicy INSTANCE = new LiveCategoryPresentationPolicy();

    private LiveCategoryPresentationPolicy() {
    }

    public final boolean autoSelectFirstChannel(boolean enabled, int channelCount) {
        // Zero or a negative count returns false even when the feature is enabled.
        return enabled && channelCount > 0;
    }
}
