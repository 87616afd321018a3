/*
 * Posts a show or hide request for the search keyboard as a Runnable, carrying the EditText, its
 * activity and the InputMethodManager.
 */
package com.zennoza.player.painel;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class InputMethodTask implements Runnable {
    public final int mode;
    public final EditText text;
    public final MainActivity activity;
    public final InputMethodManager manager;

    @Override public final void run() {
        // Mode 0 shows the keyboard; any other value hides it. The stored manager is passed each
        // time, so every run of the task uses the same instance.
        switch (mode) {
            case 0:
                MainActivity.showSearchKeyboard(this.text, this.activity, this.manager);
                break;
            default:
                MainActivity.hideSearchKeyboard(this.text, this.activity, this.manager);
                break;
        }
    }

    public InputMethodTask(EditText editText, MainActivity mainActivity, InputMethodManager inputMethodManager, int i) {
        this.mode = i;
        this.text = editText;
        this.activity = mainActivity;
        this.manager = inputMethodManager;
    }
}
