/*
 * Click listener for content and section controls that forwards to one of three MainActivity
 * handlers by mode: a single playback source, a list of sources for an item, or a section search.
 * The item and extra fields are untyped and are cast per mode.
 */
package com.zennoza.player;

import android.view.View;
import android.widget.EditText;

import java.util.List;

public final class ContentClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AppSession session;
    public final Object item;
    public final Object extra;
    public final int mode;

    /**
     * Used for modes 0 and 1: extra must be a PlaybackSource for mode 0 and a List for mode 1.
     */
    public ContentClickListener(MainActivity activity, AppSession session, ContentItem contentItem, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.session = session;
        this.item = contentItem;
        this.extra = extra;
    }

    /**
     * Search form: mode is fixed at 2, with the EditText in item and the section in extra, so the
     * default branch casts both back.
     */
    public ContentClickListener(EditText editText, MainActivity activity, AppSession session, AppSection section) {
        this.mode = 2;
        this.item = editText;
        this.activity = activity;
        this.session = session;
        this.extra = section;
    }

    public final void onClick(View view) {
        int mode = this.mode;
        AppSession session = this.session;
        MainActivity activity = this.activity;
        Object extra = this.extra;
        Object item = this.item;
        switch (mode) {
            case 0:
                MainActivity.onPlaybackSourceClick(activity, session, (ContentItem) item, (PlaybackSource) extra, view);
                return;
            case 1:
                MainActivity.onContentSourcesClick(activity, session, (ContentItem) item, (List) extra, view);
                return;
            default:
                MainActivity.onSectionSearchClick((EditText) item, activity, session, (AppSection) extra, view);
                return;
        }
    }
}
