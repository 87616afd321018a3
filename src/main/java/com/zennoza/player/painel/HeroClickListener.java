/*
 * Click listener for the controls of a MainActivity.EditorialHeroView: kind 0 calls
 * onTrailerSoundClick, 1 onPreviousClick and any other value onNextClick, each given the hero and
 * the clicked view.
 */
package com.zennoza.player.painel;

import android.view.View;

public final class HeroClickListener implements View.OnClickListener {

    public final int kind;

    public final MainActivity.EditorialHeroView hero;

    public HeroClickListener(MainActivity.EditorialHeroView editorialHeroView, int i) {
        kind = i;
        this.hero = editorialHeroView;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity.EditorialHeroView.onTrailerSoundClick(hero, view);
                return;
            case 1:
                MainActivity.EditorialHeroView.onPreviousClick(hero, view);
                return;
            default:
                MainActivity.EditorialHeroView.onNextClick(hero, view);
        }
    }
}
