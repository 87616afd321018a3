/*
 * Each method passes only the IME inset type to the given controller, so system bars and other
 * insets stay as they are. WindowInsetsController exists only from API 30.
 */
package com.zennoza.player;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Keyboard control through the window's WindowInsetsController.
 */
public abstract class ImeController {
    /** Shows the IME. */
    public static void showKeyboard(final WindowInsetsController controller) {
        controller.show(WindowInsets.Type.ime());
    }

    /** Dismisses the IME. */
    public static void hideKeyboard(final WindowInsetsController controller) {
        controller.hide(WindowInsets.Type.ime());
    }
}
