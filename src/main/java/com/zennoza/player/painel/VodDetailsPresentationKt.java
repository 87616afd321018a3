/*
 * Formats the vod detail screen for catalog items. One method checks whether a displayed list is
 * exactly the parent's vod collection, one builds a year, rating and quality line, and one picks
 * the context label. All three read only CatalogItem getters and keep no state between calls. The
 * collection check and the context label both depend on
 * CatalogVodSourcesKt.normalizedVodCollectionTitle returning non-null for collection titles.
 */
package com.zennoza.player.painel;

import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class VodDetailsPresentationKt {
    /**
     * Checks that the displayed items are exactly the parent's vod options, each a distinct,
     * descriptively titled vod of that parent.
     */
    public static final boolean verifiedVodCollectionMembers(CatalogItem parent, List<CatalogItem> displayed) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(displayed, "displayed");
        // Rejects early unless the parent requires a vod selection, its title normalizes to a
        // collection title, and between 2 and 30 items are shown. A single item or 31 items both
        // return false.
        if (!parent.getVodSelectionRequired()
                || CatalogVodSourcesKt.normalizedVodCollectionTitle(parent.getTitle()) == null
                || displayed.size() < 2 || displayed.size() > 30) {
            return false;
        }
        // Gathers the displayed ids in display order so they can be compared with the parent's
        // option ids, which are gathered the same way below.
        ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(displayed, 10));
        for (CatalogItem item : displayed) {
            ids.add(item.getId());
        }
        Iterable vodOptions = parent.getVodOptions();
        ArrayList optionIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(vodOptions, 10));
        for (CatalogItem option : (Iterable<CatalogItem>) vodOptions) {
            optionIds.add(option.getId());
        }
        // The two id lists must be equal, and the displayed ids must have no duplicates. For
        // example, ids [a, a] against options [a, a] pass the equality test, but distinct gives a
        // size of 1, not 2, so the result is false.
        if (!Intrinsics.areEqual(ids, optionIds) || CollectionsKt.distinct(ids).size() != displayed.size()) {
            return false;
        }
        if (!displayed.isEmpty()) {
            // Every member must be a vod of this parent with a descriptive source title.
            Iterator<CatalogItem> iterator = displayed.iterator();
            while (iterator.hasNext()) {
                CatalogItem item = iterator.next();
                // The item id must begin with the parent id followed by a colon (parent "123"
                // needs ids like "123:x"). The item's parent title must equal the parent's title,
                // and its tmdb title must be non-null and descriptive. Any item failing one of
                // these ends the whole check with false.
                if (Intrinsics.areEqual(item.getKind(), "vod")
                        && StringsKt.startsWith(item.getId(), parent.getId() + ":", false) &&
                        Intrinsics.areEqual(item.getParentTitle(), parent.getTitle())) {
                    String tmdbTitle = item.getTmdbTitle();
                    if (tmdbTitle != null && CatalogVodSourcesKt.descriptiveVodSourceTitle(tmdbTitle)) {
                        continue;
                    }
                }
                return false;
            }
            // Distinct tmdb titles must also match the item count, so two sources sharing the same
            // title make the list unverified.
            ArrayList tmdbTitles = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(displayed, 10));
            for (CatalogItem item : displayed) {
                tmdbTitles.add(item.getTmdbTitle());
            }
            return CollectionsKt.distinct(tmdbTitles).size() == displayed.size();
        }
        return true;
    }

    /**
     * Builds the metadata line for vod details presentation.
     */
    public static final String vodDetailsMetadata(CatalogItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        List values = CollectionsKt.createListBuilder();
        String tmdbReleaseDate = item.getTmdbReleaseDate();
        // Only a date shaped like four digits, dash, two digits, dash, two digits is used, and
        // only its first four characters are kept. "2021-05-03" adds "2021"; "2021" alone adds
        // nothing.
        if (tmdbReleaseDate != null && Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(tmdbReleaseDate).matches()) {
            values.add(StringsKt.take(tmdbReleaseDate, 4));
        }
        Number rating = item.getTmdbRating();
        if (rating != null) {
            double numericRating = rating.doubleValue();
            // A rating counts only if it is finite, above 0, at most 10, and backed by a positive
            // vote count; a null vote count is treated as 0. A rating of 10.0 with 0 votes is
            // dropped.
            boolean accepted = !Double.isInfinite(numericRating) && !Double.isNaN(numericRating)
                    && numericRating > 0.0 && numericRating <= 10.0 &&
                    (item.getTmdbVoteCount() != null ? item.getTmdbVoteCount() : 0) > 0;
            if (!accepted) {
                rating = null;
            }
            if (rating != null) {
                // Formats with one decimal in the pt-BR locale, which uses a decimal comma, so
                // 8.46 shows as "★ 8,5 / 10".
                values.add("★ " + String.format(
                        new Locale("pt", "BR"),
                        "%.1f",
                        new Object[]{rating.doubleValue()}
                ) + " / 10");
            }
        }
        String quality = item.getStreamQuality();
        // The upper-cased quality is checked against the fixed set, but the original text is added
        // unchanged. So "fhd" passes and is shown as "fhd".
        if (quality != null && SetsKt.setOf(new String[]{"SD", "HD", "FHD", "UHD", "4K", "8K"})
                .contains(quality.toUpperCase(Locale.ROOT))) {
            values.add(quality);
        }
        CollectionsKt.build(values);
        // Joins whatever parts were accepted, in the order year, rating, quality, with a spaced
        // middle dot between them.
        return CollectionsKt.joinToString(values, "  ·  ", "", "", -1, "...", null);
    }

    /**
     * Derives the context label shown in the vod detail view.
     */
    public static final String vodDetailsContext(CatalogItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The checks run in order. A collection-titled item that requires selection gets
        // "COLEÇÃO". Any other item that requires selection gets "OPÇÕES DISPONÍVEIS". A member
        // whose id contains ':' and whose parent title normalizes to a collection shows that
        // parent title itself. Everything else gets "FILME", and a null parent title is treated as
        // an empty string.
        return item.getVodSelectionRequired()
                && CatalogVodSourcesKt.normalizedVodCollectionTitle(item.getTitle()) != null
                ? "COLEÇÃO"
                : item.getVodSelectionRequired()
                ? "OPÇÕES DISPONÍVEIS"
                : StringsKt.contains(item.getId(), ':', false) && CatalogVodSourcesKt.normalizedVodCollectionTitle(
                        item.getParentTitle() != null ? item.getParentTitle() : ""
                ) != null
                ? (item.getParentTitle() != null ? item.getParentTitle() : "")
                : "FILME";
    }
}
