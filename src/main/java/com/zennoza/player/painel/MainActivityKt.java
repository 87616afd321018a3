/*
 * Small input policies for the main screen: which key codes count as remote confirm presses, where
 * focus goes on the live-watch screen, and whether a confirm press is passed on, consumed or
 * activates.
 */
package com.zennoza.player.painel;

public final class MainActivityKt {
    // DPAD center, enter, numpad enter, space, gamepad A/start/select and navigate-in.
    public static final boolean isRemoteConfirmKeyCode(int keyCode) {
        return keyCode == 23 || keyCode == 66 || keyCode == 160 || keyCode == 62 || keyCode == 96 || keyCode == 109 || keyCode == 108 || keyCode == 262;
    }

    // Up, down and right keep focus; left moves to the favorite action.
    public static final LiveWatchFocusAction liveWatchFocusAction(int keyCode) {
        if (keyCode != 19) {
            if (keyCode != 20) {
                if (keyCode == 21) {
                    return LiveWatchFocusAction.FAVORITE;
                }
                if (keyCode != 22) {
                    return LiveWatchFocusAction.PASS;
                }
            }
            return LiveWatchFocusAction.STAY;
        }
        return LiveWatchFocusAction.STAY;
    }

    /**
     * Only key presses tracked by the activity are handled. Exactly one active local key consumes
     * the press. When no keys are active at all, the press activates, and when only foreign keys
     * are active it is consumed. Two or more local keys pass it on. Example: (true, 0, 2) gives
     * CONSUME.
     */
    public static final RemoteConfirmAction remoteConfirmAction(boolean trackedByActivity, int activeLocalKeys, int activeForeignKeys) {
        if (!trackedByActivity) {
            return RemoteConfirmAction.PASS;
        }
        if (activeLocalKeys == 1) {
            return RemoteConfirmAction.CONSUME;
        }
        if (activeLocalKeys == 0 && activeForeignKeys == 0) {
            return RemoteConfirmAction.ACTIVATE;
        }
        return activeLocalKeys == 0 ? RemoteConfirmAction.CONSUME : RemoteConfirmAction.PASS;
    }
}
