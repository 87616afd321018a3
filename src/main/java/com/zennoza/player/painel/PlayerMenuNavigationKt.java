/*
 * Stateless rules for remote-control navigation in the player. They set focus links around the
 * favorite button, decide which key codes and view ids belong to the controller overlay, and
 * resolve what back and up/down presses do. Each helper returns a decision or a target index for
 * the caller to apply.
 */
package com.zennoza.player.painel;

import android.view.View;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerMenuNavigationKt {
    public static final long DASHBOARD_EXIT_CONFIRM_WINDOW_MS = 2000;
    public static final boolean PLAYER_CONTROLLER_AUTO_SHOW = false;
    public static final int PLAYER_CONTROLLER_IDLE_TIMEOUT_MS = 3500;
    public static final int PLAYER_MENU_GLOBAL_BACK = -1;

    public static final void bindLivePlayerFavoriteFocus(View back, View favorite, List<? extends View> downwardTargets) {
        Intrinsics.checkNotNullParameter(back, "back");
        Intrinsics.checkNotNullParameter(favorite, "favorite");
        Intrinsics.checkNotNullParameter(downwardTargets, "downwardTargets");
        // Right and up from favorite point back at itself, so focus cannot leave that way. Down
        // goes to the first target, or stays on favorite when the list is empty, and up from every
        // target returns to favorite.
        back.setNextFocusRightId(favorite.getId());
        favorite.setNextFocusLeftId(back.getId());
        favorite.setNextFocusRightId(favorite.getId());
        favorite.setNextFocusUpId(favorite.getId());
        View firstTarget = (View) CollectionsKt.firstOrNull(downwardTargets);
        favorite.setNextFocusDownId(firstTarget != null ? firstTarget.getId() : favorite.getId());
        for (View target : downwardTargets) {
            target.setNextFocusUpId(favorite.getId());
        }
    }

    public static final boolean isPlayerControllerDirectionalKey(int keyCode) {
        // These are the Android D-pad key codes for up, down, left and right.
        return keyCode == 19 || keyCode == 20 || keyCode == 21 || keyCode == 22;
    }

    public static final boolean isPlayerOverlayActionId(int viewId) {
        return viewId == 2131165263 || viewId == 2131165266 || viewId == 2131165257 || viewId == 2131165270 || viewId == 2131165271 || viewId == 2131165250 || viewId == 2131165251 || viewId == 2131165272 || viewId == 2131165252 || viewId == 2131165256;
    }

    public static final LivePlayerBackAction livePlayerBackAction(boolean menuOpen, LivePlayerMenuSurface livePlayerMenuSurface) {
        Intrinsics.checkNotNullParameter(livePlayerMenuSurface, "surface");
        // A closed menu opens the channel list. An open menu on any other surface goes back to
        // channels, and only an open channel surface exits playback.
        if (!menuOpen) {
            return LivePlayerBackAction.OPEN_CHANNELS;
        }
        return livePlayerMenuSurface != LivePlayerMenuSurface.CHANNELS ? LivePlayerBackAction.RETURN_TO_CHANNELS : LivePlayerBackAction.EXIT_PLAYBACK;
    }

    public static final PlayerControllerBackAction playerControllerBackAction(boolean controllerVisible) {
        return controllerVisible ? PlayerControllerBackAction.HIDE : PlayerControllerBackAction.SHOW;
    }

    public static final int playerControllerTimeoutMs() {
        // Returns the same value as PLAYER_CONTROLLER_IDLE_TIMEOUT_MS; change both together.
        return 3500;
    }

    public static final Integer playerMenuVerticalTarget(int keyCode, int current, int count) {
        // index -1 is the global back entry above the menu items
        if (count >= 0 && -1 <= current && current < count) {
            // Example with count 3: up from 0 or -1 gives -1, down from -1 gives 0 (or -1 when
            // count is 0), and down from 2 stays at 2. Other keys, or a current outside the range,
            // give null.
            if (keyCode == 19) {
                return current != -1 && current != 0 ? current - 1 : -1;
            }
            if (keyCode == 20) {
                if (current == -1) {
                    return count > 0 ? 0 : -1;
                }
                int next = current + 1;
                return next < count ? next : current;
            }
        }
        return null;
    }

    public static final TopLevelBackAction topLevelBackAction(String selectedCategoryKey, String dashboardCategoryKey) {
        Intrinsics.checkNotNullParameter(selectedCategoryKey, "selectedCategoryKey");
        // With no dashboard key, or when already on the dashboard, back is handled as a dashboard
        // exit; otherwise it returns to the dashboard.
        if (dashboardCategoryKey == null || Intrinsics.areEqual(selectedCategoryKey, dashboardCategoryKey)) {
            return TopLevelBackAction.HANDLE_DASHBOARD_EXIT;
        }
        return TopLevelBackAction.RETURN_TO_DASHBOARD;
    }
}
