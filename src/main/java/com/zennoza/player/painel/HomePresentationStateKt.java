/*
 * Saves and restores how the home screen looks: the scroll positions, the identity and row of the
 * focused view, and the first hero item tag, all read from String tags stored under
 * R.id.home_presentation_identity. captureHomePresentation flattens the view tree with
 * presentationViews and builds a HomePresentationState. restoreHomePresentation walks the rebuilt
 * tree the same way, moves focus first and then reapplies the scrolls. canPreserveHomePresentation
 * decides whether a saved state belongs to the current scope.
 */
package com.zennoza.player.painel;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennoza.player.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.collections.IntIterator;
import kotlin.Pair;

public final class HomePresentationStateKt {
    /**
     * Scroll views are keyed through presentationScrollKey, so a HorizontalScrollView with no row
     * tag on itself or an ancestor is not saved.
     */
    public static final HomePresentationState captureHomePresentation(View root, HomePresentationScope scope) {
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(scope, "scope");
        List<View> presentationViews = presentationViews(root);
        View focused = root.findFocus();
        // A focused view that is not focusable is dropped, which leaves both the focus identity
        // and the focus row null.
        if (!(focused != null && focused.isFocusable())) {
            focused = null;
        }
        ArrayList scrollEntries = new ArrayList();
        Iterator<View> viewIterator = presentationViews.iterator();
        while (viewIterator.hasNext()) {
            View current = viewIterator.next();
            String presentationScrollKey = presentationScrollKey(current);
            Pair scrollEntry = null;
            if (presentationScrollKey != null) {
                scrollEntry = new Pair(presentationScrollKey, new HomeScrollPosition(current.getScrollX(), current.getScrollY()));
            }
            if (scrollEntry != null) {
                scrollEntries.add(scrollEntry);
            }
        }
        Map scrolls = MapsKt.toMap(scrollEntries);
        String presentationFocusIdentity = focused != null ? presentationFocusIdentity(focused) : null;
        String presentationRow = focused != null ? presentationRow(focused) : null;
        // Takes the tag of the first view, in the order presentationViews returns, that passes the
        // StringsKt.startsWith check with "hero-item:"; if none does, heroIdentity stays null.
        Iterator<View> heroIterator = presentationViews.iterator();
        String heroIdentity = null;
        while (true) {
            if (heroIterator.hasNext()) {
                String presentationTag = presentationTag(heroIterator.next());
                String candidate = null;
                if (presentationTag != null) {
                    if (StringsKt.startsWith(presentationTag, "hero-item:", false)) {
                        candidate = presentationTag;
                    }
                }
                if (candidate != null) {
                    heroIdentity = candidate;
                    break;
                }
            } else {
                break;
            }
        }
        return new HomePresentationState(scope, scrolls, presentationFocusIdentity, presentationRow, heroIdentity);
    }

    /**
     * Picks an identity in priority order: a non-row presentation tag, then the content
     * description prefixed "description:", then TextView text prefixed "text:". Values rejected by
     * StringsKt.isBlank are skipped. An untagged TextView showing Movies gives "text:Movies"; a view with
     * none of these gives null.
     */
    private static final String presentationFocusIdentity(View view) {
        String presentationTag = presentationTag(view);
        String textIdentity = null;
        if (presentationTag != null) {
            // Row tags are not used as focus identities; they are kept for presentationRow, so a
            // view tagged only with a row falls through to its description or text.
            if (StringsKt.startsWith(presentationTag, "row:", false)) {
                presentationTag = null;
            }
            if (presentationTag != null) {
                return presentationTag;
            }
        }
        CharSequence contentDescription = view.getContentDescription();
        if (contentDescription != null) {
            String description = contentDescription.toString();
            if (description != null) {
                if (StringsKt.isBlank(description)) {
                    description = null;
                }
                if (description != null) {
                    return "description:".concat(description);
                }
            }
        }
        TextView textView = view instanceof TextView ? (TextView) view : null;
        if (textView != null) {
            CharSequence text = textView.getText();
            if (text != null) {
                String label = text.toString();
                if (label != null) {
                    if (StringsKt.isBlank(label)) {
                        label = null;
                    }
                    if (label != null) {
                        textIdentity = "text:".concat(label);
                    }
                }
            }
        }
        return textIdentity;
    }

    /**
     * Starts at the view itself and climbs the parents, returning the first tag that passes the
     * "row:" check. The climb stops with null when a parent is not a View, such as the top of the
     * hierarchy.
     */
    private static final String presentationRow(View view) {
        while (view != null) {
            String presentationTag = presentationTag(view);
            String row = null;
            if (presentationTag != null) {
                if (!StringsKt.startsWith(presentationTag, "row:", false)) {
                    presentationTag = null;
                }
                if (presentationTag != null) {
                    row = presentationTag;
                }
            }
            if (row != null) {
                return row;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Recurses through every child at every level and includes the starting view itself, so each
     * capture or restore visits the whole tree once per walk.
     */
    private static final List<View> presentationViews(View view) {
        Iterable children;
        List self = CollectionsKt.listOf(view);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            IntRange indices = RangesKt.until(0, viewGroup.getChildCount());
            ArrayList descendants = new ArrayList();
            IntIterator indexIterator = indices.iterator();
            while (indexIterator.hasNext()) {
                View childAt = viewGroup.getChildAt(indexIterator.nextInt());
                Intrinsics.checkNotNullExpressionValue(childAt, "root.getChildAt(it)");
                CollectionsKt.addAll(descendants, presentationViews(childAt));
            }
            children = descendants;
        } else {
            children = CollectionsKt.emptyList();
        }
        return CollectionsKt.plus(children, self);
    }

    /**
     * Two null scopes count as different, so a state without a scope is never preserved.
     */
    public static final boolean canPreserveHomePresentation(HomePresentationScope scope, HomePresentationScope otherScope) {
        return scope != null && otherScope != null && Intrinsics.areEqual(scope, otherScope);
    }

    /**
     * Every ScrollView shares the single key "vertical", so on restore they all get the same saved
     * position. A HorizontalScrollView is keyed by its own or its nearest ancestor's row tag.
     */
    private static final String presentationScrollKey(View view) {
        if (view instanceof ScrollView) {
            return "vertical";
        }
        boolean horizontal = view instanceof HorizontalScrollView;
        if (horizontal) {
            return presentationRow(view);
        }
        return null;
    }

    private static final String presentationTag(View view) {
        // Only String tags count; a tag of any other type under this id is treated as absent.
        Object tag = view.getTag(R.id.home_presentation_identity);
        if (tag instanceof String) {
            return (String) tag;
        }
        return null;
    }

    /**
     * Focus goes to the first visible, enabled, focusable view whose identity and row both match
     * the saved ones, so an item with the same text in another row is never chosen. If nothing
     * matches, focus is left as it is.
     */
    public static final void restoreHomePresentation(View root, HomePresentationState state, boolean restoreFocus) {
        Object match;
        Intrinsics.checkNotNullParameter(root, "root");
        Intrinsics.checkNotNullParameter(state, "state");
        List<View> presentationViews = presentationViews(root);
        if (restoreFocus && state.getFocusIdentity() != null) {
            Iterator<View> focusIterator = presentationViews.iterator();
            while (true) {
                if (!focusIterator.hasNext()) {
                    match = null;
                    break;
                }
                match = focusIterator.next();
                View candidate = (View) match;
                if ((candidate.isFocusable() && candidate.isEnabled() && candidate.isShown() && Intrinsics.areEqual(presentationFocusIdentity(candidate), state.getFocusIdentity()) && Intrinsics.areEqual(presentationRow(candidate), state.getFocusRow())) ? true : false) {
                    break;
                }
            }
            View target = (View) match;
            if (target != null) {
                target.requestFocus();
            }
        }
        // Scrolls are applied after focus, so any scrolling that requestFocus causes is replaced
        // by the saved positions.
        Iterator<View> scrollIterator = presentationViews.iterator();
        while (scrollIterator.hasNext()) {
            Object entry = scrollIterator.next();
            View scrollView = (View) entry;
            String presentationScrollKey = presentationScrollKey(scrollView);
            if (presentationScrollKey != null) {
                // A scroll view whose key was not saved is left at its current position.
                HomeScrollPosition homeScrollPosition = (HomeScrollPosition) state.getScrolls().get(presentationScrollKey);
                if (homeScrollPosition != null) {
                    scrollView.scrollTo(homeScrollPosition.getX(), homeScrollPosition.getY());
                }
            }
        }
    }
}
