/*
 * Remembers one captured key code so that the events that follow for that key can be swallowed.
 * Repeats of the held key are consumed, its key-up is consumed and clears the state, and events
 * for other keys pass through.
 */
package com.zennoza.player.painel;

public final class HiddenPlayerDirectionPress {
    private Integer heldKey;

    public final void capture(int keyCode) {
        this.heldKey = Integer.valueOf(keyCode);
    }

    public final boolean consumeFollowingEvent(int keyCode, boolean isKeyUp, boolean isRepeat) {
        Integer held = this.heldKey;
        if (held == null || held.intValue() != keyCode) {
            return false;
        }
        if (isKeyUp) {
            this.heldKey = null;
            return true;
        }
        // A plain key-down of the held key that is not a repeat is not consumed, and the key stays
        // held.
        return isRepeat;
    }
}
