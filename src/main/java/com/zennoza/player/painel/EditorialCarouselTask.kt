/*
 * A carousel tick that reposts itself on the activity's carousel handler. While current() holds,
 * it advances the hero by one item every 5000 ms, or checks again after 250 ms while the hero is
 * holding the carousel.
 */
package com.zennoza.player.painel

class EditorialCarouselTask(
    private val current: () -> Boolean,
    private val hero: MainActivity.EditorialHeroView,
    private val activity: MainActivity,
    private val items: List<CatalogItem>,
    private val token: String
) : Runnable {
    override fun run() =
        current()
            .takeIf { it }
            ?.let { _ ->
                // Recheck soon while the hero holds the carousel; otherwise advance unless it has focus.
                val delay = if (hero.shouldHoldCarousel()) {
                    250L
                } else {
                    if (!hero.hasInteractiveFocus()) {
                        startEditorialCarouselMove(current, activity, items, hero, token, 1)
                    }
                    5000L
                }
                activity.carouselHandler.postDelayed(this, delay)
            }
            .let { }
}
