/*
 * Chooses what selecting a live channel does, and whether the live search panel shows.
 */
package com.zennoza.player.painel;

public final class LiveChannelSelectionPolicyKt {
    public static final LiveChannelSelectionAction liveChannelSelectionAction(boolean favorite, boolean recordings, boolean alreadyPreviewed) {
        // Recordings wins over everything else; an unpreviewed favorite is previewed first, so
        // selecting a favorite again then opens the player.
        return recordings ? LiveChannelSelectionAction.OPEN_RECORDINGS : (!favorite || alreadyPreviewed) ? LiveChannelSelectionAction.OPEN_PLAYER : LiveChannelSelectionAction.PREVIEW_FAVORITE;
    }

    public static final boolean liveSearchPanelVisible(boolean collapsed) {
        return !collapsed;
    }
}
