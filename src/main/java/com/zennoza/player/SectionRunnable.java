/*
 * Runnable that passes an index, the activity, a session and a section to MainActivity. It calls
 * showSectionAt for mode 0 and refreshSectionAt otherwise.
 */
package com.zennoza.player;

public final class SectionRunnable implements Runnable {
    public final AppSession session;
    public final MainActivity activity;
    public final AppSection section;
    public final int index;
    public final int mode;

    /**
     * The order of the constructor arguments picks the mode: session first gives 0 and index first
     * gives 1.
     */
    public SectionRunnable(AppSession session, MainActivity activity, int index, AppSection section) {
        this.mode = 0;
        this.session = session;
        this.activity = activity;
        this.index = index;
        this.section = section;
    }

    public SectionRunnable(int index, MainActivity activity, AppSession session, AppSection section) {
        this.mode = 1;
        this.index = index;
        this.activity = activity;
        this.session = session;
        this.section = section;
    }

    public final void run() {
        int mode = this.mode;
        AppSession session = this.session;
        MainActivity activity = this.activity;
        AppSection section = this.section;
        int index = this.index;
        switch (mode) {
            case 0:
                MainActivity.showSectionAt(index, activity, session, section);
                return;
            // Any non-zero mode refreshes the section.
            default:
                MainActivity.refreshSectionAt(index, activity, session, section);
                return;
        }
    }
}
