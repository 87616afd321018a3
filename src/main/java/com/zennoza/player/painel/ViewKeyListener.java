/*
 * Lets one key listener class serve three targets. A row layout, a remote search action callback
 * or a button is stored untyped and cast in onKey by kind. The handler's boolean is returned as
 * the consumed flag.
 */
package com.zennoza.player.painel;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import kotlin.jvm.functions.Function0;

public final class ViewKeyListener implements View.OnKeyListener {
    public final int kind;

    public final Object target;

    public ViewKeyListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Kind 0 treats target as a LinearLayout and kind 1 as an Function0; every other kind
        // treats it as a Button.
        return switch (kind) {
            case 0 -> MainActivity.handleLinearRowKey(
                    (LinearLayout) target, view, keyCode, event);
            case 1 -> MainActivity.installRemoteSearchActivation2(
                    (Function0) target, view, keyCode, event);
            default -> MainActivity.handleButtonKey(
                    (Button) target, view, keyCode, event);
        };
    }
}
