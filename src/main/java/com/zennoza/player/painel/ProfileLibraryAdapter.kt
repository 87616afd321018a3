/*
 * Fills each grid slot for a page of saved library items with a bare vertical wrapper, emptied and
 * refilled on every bind. An item resolved to an authorized catalog entry gets a clickable feature
 * card. Every other item gets a status tile whose message reflects the loading or error state. The
 * activity's library fields are read only at bind time, so the adapter must be rebound after they
 * change. A Remove button follows each slot unless the recent view is showing.
 */
package com.zennoza.player.painel

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * columns is used only to size each slot to the poster grid card height.
 */
internal class ProfileLibraryAdapter(
    private val page: List<CatalogItem>,
    private val activity: MainActivity,
    private val columns: Int,
    private val session: AppSession
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = page.size

    /**
     * All holders share one empty wrapper type, whatever the view type; content is built in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                // The larger bottom margin separates grid rows.
                setMargins(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(8))
            }
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val wrapper = holder.itemView as LinearLayout
        // Holders are reused, so views from the previously bound item must be removed first.
        wrapper.removeAllViews()
        val item = page[position]
        // This is null when the saved reference has no resolved catalog entry yet.
        val resolved = activity.libraryResolved[profileLibraryItemKey(item)]
        // Only whether a page error exists is passed, not the error itself.
        val state = profileLibraryReferenceState(item, resolved, activity.libraryLoading, activity.libraryPageError != null)
        when (state) {
            ProfileLibraryReferenceState.AUTHORIZED -> {
                // AUTHORIZED requires a resolved entry. A null here throws IllegalStateException.
                val authorizedItem = checkNotNull(resolved)
                val card = activity.FeatureCard(activity, false, MainActivity.Colors.accent, true)
                    .apply { bind(authorizedItem, session.token) }
                // The card opens the resolved entry, not the saved reference.
                card.setOnClickListener(ItemClickDispatcher(activity, session, authorizedItem, 4))
                wrapper.addView(
                    card,
                    activity.linearParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.dp(activity.posterGridCardHeightDp(columns))
                    )
                )
            }

            else -> {
                val status = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    // The tile takes neither focus nor clicks, so in that slot only the Remove
                    // button is interactive.
                    isClickable = false
                    isFocusable = false
                    background = activity.solidDrawable(MainActivity.Colors.surfaceAlt, 5)
                    setPadding(activity.dp(10), activity.dp(12), activity.dp(10), activity.dp(12))
                }
                status.addView(
                    activity.bodyText(item.title.ifBlank { "Conteudo salvo" }, 14f, Color.WHITE).apply {
                        gravity = Gravity.CENTER
                        typeface = Typeface.DEFAULT_BOLD
                        maxLines = 3
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    activity.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
                status.addView(
                    activity.bodyText(
                        when (state) {
                            ProfileLibraryReferenceState.LOADING -> "Validando no catalogo..."
                            ProfileLibraryReferenceState.RETRYABLE -> "Validacao temporariamente indisponivel"
                            else -> "Conteudo indisponivel ou protegido"
                        },
                        11f,
                        MainActivity.Colors.mutedLight
                    ).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, activity.dp(8), 0, 0)
                    },
                    activity.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
                // The tile uses the same height as a card, so resolved and unresolved slots line
                // up.
                wrapper.addView(
                    status,
                    activity.linearParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.dp(activity.posterGridCardHeightDp(columns))
                    )
                )
            }
        }
        if (!activity.libraryRecent) {
            wrapper.addView(
                activity.actionButton("Remover", false).apply {
                    minHeight = activity.dp(44)
                    // Disabled while a library change is in progress, as read at bind time.
                    isEnabled = !activity.libraryMutationBusy
                    // Removes using the saved reference item with false, even when a resolved
                    // entry exists.
                    setOnClickListener(ItemClickDispatcher(activity, session, item, 5))
                },
                activity.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            )
        }
    }
}
