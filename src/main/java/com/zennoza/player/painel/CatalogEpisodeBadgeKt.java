/*
 * Derives episode labels for series content. latestNativeEpisode runs explicitNativeEpisode on
 * each source whose id is not shared and picks the highest season and episode.
 * nativeRecentEpisodeSubtitle turns that result into a "Novo episodio" subtitle when the episode
 * update is recent, and numberedEpisodeBadge reads such a subtitle back into an uppercase badge.
 * validEpisodeBadge accepts only badges in three known shapes, and episodeMetadataLabel rewrites a
 * valid badge into a short label. The item-level functions return null for non-series kinds.
 */
package com.zennoza.player.painel;

import com.zennoza.player.ContentItem;
import com.zennoza.player.PlaybackSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.GroupingKt;
import kotlin.collections.IntIterator;
import kotlin.collections.Grouping;
import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class CatalogEpisodeBadgeKt {
    /**
     * Only a subtitle that matches completely, in any letter case, yields a badge. The season must
     * be 1 to 999 and the episode 1 to 9999, with no leading zero. Example: "novo episodio - T3
     * E12" gives "NOVO EP • T3 E12", while "Novo episodio - T03 E12", or any trailing text, gives
     * null.
     */
    public static final String numberedEpisodeBadge(CatalogItem catalogItem) {
        Intrinsics.checkNotNullParameter(catalogItem, "item");
        if (!Intrinsics.areEqual(catalogItem.getKind(), "series")) {
            return null;
        }
        Pattern pattern = Pattern.compile("Novo episodio - T([1-9][0-9]{0,2}) E([1-9][0-9]{0,3})",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(pattern, ensureUnicodeCase(option.value))");
        String subtitle = catalogItem.getSubtitle();
        Intrinsics.checkNotNullParameter(subtitle, "input");
        Matcher matcher = pattern.matcher(subtitle);
        Intrinsics.checkNotNullExpressionValue(matcher, "nativePattern.matcher(input)");
        MatchResult match;
        if (!matcher.matches()) {
            match = null;
        } else {
            match = new Regex(pattern).matchEntire(subtitle);
        }
        if (match == null) {
            return null;
        }
        // Group 1 holds the season digits and group 2 the episode digits; both are copied into the
        // badge as written.
        Object season = match.getGroupValues().get(1);
        Object episode = match.getGroupValues().get(2);
        return "NOVO EP \u2022 T" + season + " E" + episode;
    }

    /**
     * Works only on badges that pass validEpisodeBadge, so the parsing below always sees plain
     * digits. Example: "NOVO EP • T3 E12" gives "T3 EP 12", and "ATÉ T03 E5" gives "T3 EP 05",
     * because the season is reparsed as a number and the episode is padded.
     */
    public static final String episodeMetadataLabel(CatalogItem catalogItem) {
        Intrinsics.checkNotNullParameter(catalogItem, "item");
        if (!Intrinsics.areEqual(catalogItem.getKind(), "series")) {
            return null;
        }
        String validEpisodeBadge = validEpisodeBadge(catalogItem.getEpisodeBadge());
        if (validEpisodeBadge == null) {
            return null;
        }
        // Mantem apenas o trecho depois do ultimo " T" (ex.: "3 E12").
        String substring = validEpisodeBadge;
        // Searching from the end matters for "NOVA TEMPORADA • T1 E3". The word TEMPORADA also
        // follows a " T", and only the last match leaves "1 E3".
        int lastSeasonIndex = validEpisodeBadge.lastIndexOf(" T", StringsKt.getLastIndex(validEpisodeBadge));
        if (lastSeasonIndex != -1) {
            substring = validEpisodeBadge.substring(lastSeasonIndex + 2, validEpisodeBadge.length());
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        }
        // The text before " E" is the season; the episode is taken from after it below.
        int n2 = StringsKt.indexOf(substring, " E", 0, false);
        String seasonText;
        if (n2 == -1) {
            seasonText = substring;
        } else {
            seasonText = substring.substring(0, n2);
            Intrinsics.checkNotNullExpressionValue(seasonText, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        }
        // Cannot fail for a valid badge, since the season has 1 to 3 digits; leading zeros are
        // dropped here.
        int season = Integer.parseInt(seasonText);
        String value = String.valueOf(Integer.parseInt(StringsKt.substringAfter(substring, " E", substring)));
        Intrinsics.checkNotNullParameter(value, "<this>");
        // Completa o episodio com zeros a esquerda ate dois digitos.
        CharSequence sb;
        // Values of two or more digits, such as "12", pass through unchanged; only a one-digit
        // episode such as "5" is padded.
        if (2 <= value.length()) {
            sb = value.subSequence(0, value.length());
        } else {
            StringBuilder builder = new StringBuilder(2);
            IntIterator iterator = new IntRange(1, 2 - value.length()).iterator();
            while (iterator.hasNext()) {
                iterator.nextInt();
                builder.append('0');
            }
            builder.append((CharSequence) value);
            sb = builder;
        }
        return "T" + season + " EP " + sb.toString();
    }

    /**
     * Returns coordinates only when four things hold: the source has a provider id, that id is 1
     * to 16 digits, at least one of its two addresses is non-blank, and its trimmed short title is
     * exactly a marker such as "S01E05" or "s2 e10". Season 0 is accepted but episode 0 is not.
     * Every other case returns null.
     */
    public static final NativeEpisodeCoordinates explicitNativeEpisode(PlaybackSource source) {
        Intrinsics.checkNotNullParameter(source, "source");
        boolean hasProviderId = source.getHasProviderId();
        NativeEpisodeCoordinates coordinates = null;
        if (hasProviderId) {
            String id = String.valueOf(source.getId());
            Pattern idPattern = Pattern.compile("[0-9]{1,16}");
            Intrinsics.checkNotNullExpressionValue(idPattern, "compile(pattern)");
            Intrinsics.checkNotNullParameter(id, "input");
            if (idPattern.matcher(id).matches()
                    && (!StringsKt.isBlank(source.getAddress()) || !StringsKt.isBlank(source.getBackupAddress()))) {
                Pattern titlePattern = Pattern.compile("S([0-9]{1,3})\\s*E([0-9]{1,4})",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Intrinsics.checkNotNullExpressionValue(titlePattern, "compile(pattern, ensureUnicodeCase(option.value))");
                String shortTitle = StringsKt.trim(source.getShortTitle()).toString();
                Intrinsics.checkNotNullParameter(shortTitle, "input");
                Matcher matcher = titlePattern.matcher(shortTitle);
                Intrinsics.checkNotNullExpressionValue(matcher, "nativePattern.matcher(input)");
                MatchResult match;
                if (!matcher.matches()) {
                    match = null;
                } else {
                    match = new Regex(titlePattern).matchEntire(shortTitle);
                }
                if (match == null) {
                    return null;
                }
                List groupValues = match.getGroupValues();
                // The pattern caps the season at 3 digits and the episode at 4, so neither parse
                // can overflow an int.
                Integer season = StringsKt.toIntOrNull((String) groupValues.get(1));
                if (season != null && season.intValue() >= 0) {
                    Integer episode = StringsKt.toIntOrNull((String) match.getGroupValues().get(2));
                    if (episode != null && episode.intValue() > 0) {
                        coordinates = new NativeEpisodeCoordinates(season.intValue(), episode.intValue());
                    }
                }
            }
        }
        return coordinates;
    }

    /**
     * Produces a subtitle only for unrestricted series whose episode timestamp lies between now
     * minus thirty days and now, both ends included; a missing or future timestamp gives null. If
     * a latest episode is found, the text is built from "Novo episodio - T", the season, " E" and
     * the episode. Otherwise it is just "Novo episodio".
     */
    public static final String nativeRecentEpisodeSubtitle(ContentItem contentItem, long now) {
        Intrinsics.checkNotNullParameter(contentItem, "item");
        if (Intrinsics.areEqual(CatalogCurationKt.contentKind(contentItem), "series") && !contentItem.getRestricted()) {
            Number episodeUpdatedAtMs = contentItem.getEpisodeUpdatedAtMs();
            boolean recent = false;
            if (episodeUpdatedAtMs != null) {
                long longValue = episodeUpdatedAtMs.longValue();
                // Atualizado nos ultimos 30 dias.
                recent = now - 2592000000L <= longValue && longValue <= now;
            }
            if (recent) {
                NativeEpisodeCoordinates nativeEpisodeCoordinates = latestNativeEpisode(contentItem);
                if (nativeEpisodeCoordinates != null) {
                    String s = "Novo episodio - T" + nativeEpisodeCoordinates.getSeason() + " E" + nativeEpisodeCoordinates.getEpisode();
                    if (s != null) {
                        return s;
                    }
                }
                return "Novo episodio";
            }
        }
        return null;
    }

    public static final String validEpisodeBadge(String str) {
        if (str == null) {
            return null;
        }
        // Returns the input unchanged only if the whole string has one of three case-sensitive
        // shapes: "NOVO EP • T<s> E<e>" or "ATÉ T<s> E<e>" (season of 1 to 3 digits, leading zeros
        // allowed), or "NOVA TEMPORADA • T<s> E<e>" (season without a leading zero). The episode
        // is always 1 to 9999 with no leading zero.
        return Pattern.compile("(?:(?:NOVO EP \u2022|AT\u00c9) T[0-9]{1,3}|NOVA TEMPORADA \u2022 T[1-9][0-9]{0,2}) E[1-9][0-9]{0,3}").matcher(str).matches() ? str : null;
    }

    /**
     * Only sources whose id occurs exactly once take part: if two sources share an id, both are
     * dropped rather than one kept. Each remaining source is parsed, the highest season wins and
     * the episode breaks ties; for example, T1 E9, T2 E1 and T2 E3 give T2 E3. Returns null when
     * the item is not an unrestricted series or when no source parses.
     */
    public static final NativeEpisodeCoordinates latestNativeEpisode(final ContentItem contentItem) {
        Intrinsics.checkNotNullParameter(contentItem, "item");
        if (!Intrinsics.areEqual(CatalogCurationKt.contentKind(contentItem), "series") || contentItem.getRestricted()) {
            return null;
        }
        final Iterable<PlaybackSource> iterable = contentItem.getSources();
        // Conta quantas fontes compartilham cada id.
        final java.util.Map idCounts = GroupingKt.eachCount(new Grouping() {
            @Override
            public Object keyOf(Object element) {
                return ((PlaybackSource) element).getId();
            }

            @Override
            public Iterator<PlaybackSource> sourceIterator() {
                return iterable.iterator();
            }
        });
        // getSources is read a second time here, so it must yield the same sources as the counting
        // pass.
        final Iterable<PlaybackSource> sources = contentItem.getSources();
        final ArrayList<PlaybackSource> uniqueSources = new ArrayList<PlaybackSource>();
        for (final PlaybackSource next : sources) {
            final Integer count = (Integer) idCounts.get(next.getId());
            if (count != null && count.intValue() == 1) {
                uniqueSources.add(next);
            }
        }
        final ArrayList<NativeEpisodeCoordinates> episodes = new ArrayList<NativeEpisodeCoordinates>();
        for (final PlaybackSource source : uniqueSources) {
            final NativeEpisodeCoordinates coordinates = explicitNativeEpisode(source);
            if (coordinates != null) {
                episodes.add(coordinates);
            }
        }
        final Comparator<NativeEpisodeCoordinates> bySeason = new Comparator<NativeEpisodeCoordinates>() {
            @Override
            public final int compare(NativeEpisodeCoordinates first, NativeEpisodeCoordinates second) {
                return ComparisonsKt.compareValues(first.getSeason(), second.getSeason());
            }
        };
        return (NativeEpisodeCoordinates) CollectionsKt.maxWithOrNull(episodes, new Comparator<NativeEpisodeCoordinates>() {
            @Override
            public final int compare(NativeEpisodeCoordinates first, NativeEpisodeCoordinates second) {
                int compare = bySeason.compare(first, second);
                return compare == 0
                        ? ComparisonsKt.compareValues(Integer.valueOf(first.getEpisode()), Integer.valueOf(second.getEpisode()))
                        : compare;
            }
        });
    }
}
