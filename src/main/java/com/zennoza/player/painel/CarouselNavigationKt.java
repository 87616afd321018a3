/*
 * Turns DPAD left and right key events into the carousel index that should take focus next.
 */
package com.zennoza.player.painel;

public final class CarouselNavigationKt {
    // Key codes 21 and 22 are DPAD left and right.
    public static final CarouselFocusAction carouselFocusAction(int keyCode, int action, int index, int count) {
        if (keyCode != 21 && keyCode != 22) {
            return new CarouselFocusAction(false, null);
        }
        // Left and right are handled on both press and release, but only action 0,
        // KeyEvent.ACTION_DOWN, computes a target, so a release is consumed without moving focus.
        return new CarouselFocusAction(true, action == 0 ? carouselHorizontalTarget(keyCode, index, count) : null);
    }

    // Moves one item left or right, wrapping around at either end.
    public static final Integer carouselHorizontalTarget(int keyCode, int index, int count) {
        // With count 5, left from 0 gives 4 and right from 4 gives 0; an index outside 0 to
        // count-1 gives null.
        if (count <= 0 || index < 0 || index >= count) {
            return null;
        }
        if (keyCode == 21) {
            return Integer.valueOf(index == 0 ? count - 1 : index - 1);
        }
        if (keyCode != 22) {
            return null;
        }
        return Integer.valueOf(index == count - 1 ? 0 : index + 1);
    }
}
