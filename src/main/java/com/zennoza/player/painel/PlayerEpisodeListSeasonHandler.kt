/*
 * Restyles the season buttons to mark the chosen season and rebuilds the episode column with one
 * row per episode of that season. It then scrolls that column so the currently playing episode is
 * visible. Clicking a row for another episode logs the switch, releases the player and starts that
 * episode. The button map, column and scroll view come from the caller and are changed here. Each
 * call rebuilds every row, so calling it again for the same season gives the same rows.
 */
package com.zennoza.player.painel

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/**
 * As a Function1 it can be passed wherever a (SeriesSeason) -> Unit callback is expected.
 */
internal class PlayerEpisodeListSeasonHandler(
    private val seasonButtons: LinkedHashMap<Int, Button>,
    private val episodeColumn: LinearLayout,
    private val episodeScroll: ScrollView,
    private val activity: MainActivity,
    private val currentEpisodeId: String,
    private val series: CatalogItem,
    private val session: AppSession,
) : Function1<SeriesSeason, Unit> {

    override fun invoke(season: SeriesSeason) {
        // Buttons are matched by season number. If no key equals season.number, every button gets
        // the unselected style.
        seasonButtons.forEach { (seasonNumber, button) ->
            val selected = seasonNumber == season.number
            button.background = activity.focusDrawable(
                if (selected) Color.argb(170, 214, 32, 47) else Color.argb(54, 26, 34, 40),
                if (selected) Color.argb(205, 214, 32, 47) else Color.argb(120, 39, 48, 55),
                if (selected) Color.WHITE else MainActivity.Colors.brand,
                5
            )
        }
        // Rows from the previous season are cleared first; otherwise each call would append to
        // them.
        episodeColumn.removeAllViews()
        // Remains null when the episode currently playing is not in this season.
        var currentView: View? = null
        season.episodes.forEach { episode ->
            val current = episode.id == currentEpisodeId
            val row = activity.actionButton(episodeRowLabel(episode), current).apply {
                tag = "player-overlay-action"
                textSize = 10.5f
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                background = activity.focusDrawable(
                    if (current) Color.argb(170, 214, 32, 47) else Color.argb(54, 26, 34, 40),
                    if (current) Color.argb(205, 214, 32, 47) else Color.argb(120, 39, 48, 55),
                    if (current) Color.WHITE else MainActivity.Colors.brand,
                    5
                )
                contentDescription = (if (current) "Episodio atual: " else "Assistir: ") + episodeRowLabel(episode)
                // If two episodes share currentEpisodeId, the later row is kept.
                if (current) currentView = this
                setOnClickListener {
                    // Clicking the current episode's row does nothing, so playback is not
                    // restarted.
                    if (!current) {
                        // Each id is cut to 80 characters before logging.
                        DiagnosticLog.record(
                            "info",
                            "series_player_episode_switch",
                            JSONObject()
                                .put("seriesId", series.id.take(80))
                                .put("fromEpisodeId", currentEpisodeId.take(80))
                                .put("toEpisodeId", episode.id.take(80))
                                .put("seasonNumber", episode.seasonNumber)
                                .put("episodeNumber", episode.episodeNumber)
                        )
                        activity.releasePlayer(false)
                        activity.playEpisode(session, series, episode)
                    }
                }
            }
            // Each row is 36dp tall with a 3dp gap, so row n starts at n × 39dp.
            episodeColumn.addView(
                row,
                activity.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(36))
                    .apply { bottomMargin = activity.dp(3) }
            )
        }
        if (currentView != null) {
            // Posted so it runs after layout, when the row's top is known. For example, the third
            // row has top 78dp and is scrolled to 72dp.
            episodeScroll.post { episodeScroll.scrollToTargetWithTopOffset(currentView!!, activity.dp(6)) }
        } else {
            // Without a current row, the list returns to the top instead of keeping the previous
            // season's scroll offset.
            episodeScroll.post { episodeScroll.scrollTo(0, 0) }
        }
    }

    private fun ScrollView.scrollToTargetWithTopOffset(target: View, topOffset: Int) {
        // Clamped so the first row (top 0) gives 0, not −6dp.
        scrollTo(0, (target.top - topOffset).coerceAtLeast(0))
    }
}
