/*
 * Posts one of three search-field steps for an EditText and its MainActivity as a Runnable.
 */
package com.zennoza.player.painel;

import android.widget.EditText;

public final class EditTextTask implements Runnable {
    public final int mode;
    public final EditText text;
    public final MainActivity activity;

    @Override // java.lang.Runnable
    public final void run() {
        // 0 calls focusSearchField, 1 openSearchKeyboard2, and 2 or any other value
        // selectSearchField; each gets the same field and activity, so posting the same task again
        // repeats the step.
        switch (mode) {
            case 0:
                MainActivity.focusSearchField(this.text, this.activity);
                break;
            case 1:
                MainActivity.openSearchKeyboard2(this.text, this.activity);
                break;
            default:
                MainActivity.selectSearchField(this.text, this.activity);
                break;
        }
    }

    public EditTextTask(EditText editText, MainActivity mainActivity, int i) {
        this.mode = i;
        this.text = editText;
        this.activity = mainActivity;
    }
}
