/*
 * Maps a free-text category title to a known streaming provider logo, and picks the sizes used to
 * draw it. The title is reduced to a compact lowercase ASCII key. Leading generic words are
 * removed, and the rest must match an alias exactly. Each alias points to a provider id in a fixed
 * table. The layout function is pure: the same four flags always give the same
 * StreamingProviderLogoLayout.
 */
package com.zennoza.player.painel;

import com.zennoza.player.R;

import java.text.Normalizer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class StreamingProviderLogoKt {
    /**
     * Alias map: compact key to provider id. Every value must be a key of streamingProviders, or
     * the final lookup yields null.
     */
    private static final Map<String, String> streamingProviderAliases;
    /**
     * Generic category words that may come before the provider part of a title.
     */
    private static final List<String> streamingCategoryPrefixes;
    /**
     * Provider id to logo entry, in the order the list declares them.
     */
    private static final Map<String, StreamingProviderLogo> streamingProviders;

    static {
        // Each entry carries an id, a display name, a caption and its drawable ids. disney-fox is
        // the only entry with two drawables, so it draws two logos side by side.
        List<StreamingProviderLogo> providers = CollectionsKt.listOf(new StreamingProviderLogo[]{
                new StreamingProviderLogo("netflix", "Netflix", "NETFLIX", CollectionsKt.listOf(R.drawable.provider_netflix)),
                new StreamingProviderLogo("prime-video", "Prime Video", "AMAZON PRIME", CollectionsKt.listOf(R.drawable.provider_prime_video)),
                new StreamingProviderLogo("disney-fox", "Disney+ / Fox", "DISNEY+ / FOX", CollectionsKt.listOf(new Integer[]{R.drawable.provider_disney_plus, R.drawable.provider_fox})),
                new StreamingProviderLogo("disney-plus", "Disney+", "DISNEY+", CollectionsKt.listOf(R.drawable.provider_disney_plus)),
                new StreamingProviderLogo("fox", "Fox", "FOX", CollectionsKt.listOf(R.drawable.provider_fox)),
                new StreamingProviderLogo("globoplay", "Globoplay", "GLOBOPLAY", CollectionsKt.listOf(R.drawable.provider_globoplay)),
                new StreamingProviderLogo("max", "Max", "MAX", CollectionsKt.listOf(R.drawable.provider_max)),
                new StreamingProviderLogo("apple-tv-plus", "Apple TV+", "APPLE TV+", CollectionsKt.listOf(R.drawable.provider_apple_tv)),
                new StreamingProviderLogo("crunchyroll", "Crunchyroll", "CRUNCHYROLL", CollectionsKt.listOf(R.drawable.provider_crunchyroll)),
                new StreamingProviderLogo("starz", "Starz", "STARZ", CollectionsKt.listOf(R.drawable.provider_starz)),
                new StreamingProviderLogo("rakuten-viki", "Rakuten Viki", "RAKUTEN VIKI", CollectionsKt.listOf(R.drawable.provider_rakuten_viki)),
                new StreamingProviderLogo("reelshort", "ReelShort", "REELSHORT", CollectionsKt.listOf(R.drawable.provider_reelshort)),
                new StreamingProviderLogo("brasil-paralelo", "Brasil Paralelo", "BRASIL PARALELO", CollectionsKt.listOf(R.drawable.provider_brasil_paralelo)),
                new StreamingProviderLogo("discovery-plus", "Discovery+", "DISCOVERY+", CollectionsKt.listOf(R.drawable.provider_discovery_plus)),
                new StreamingProviderLogo("reality", "Reality", "REALITY", CollectionsKt.listOf(R.drawable.provider_reality))});
        // The map capacity comes from MapsKt.mapCapacity applied to CollectionsKt.collectionSizeOrDefault over the list, and is never set
        // below 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(providers, 10));
        // A LinkedHashMap keeps declaration order. If an id appeared twice, the later entry would
        // replace the earlier one.
        Map<String, StreamingProviderLogo> providersById = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        Iterator<StreamingProviderLogo> it = providers.iterator();
        while (it.hasNext()) {
            StreamingProviderLogo provider = it.next();
            providersById.put(provider.getId(), provider);
        }
        streamingProviders = providersById;
        // Keys must already be in the form the title pipeline produces: lowercase letters and
        // digits with no separators. Several spellings can share one id; for example, prime,
        // primevideo and amazonprime all lead to prime-video.
        streamingProviderAliases = MapsKt.mapOf(new Pair("netflix", "netflix"), new Pair("prime", "prime-video"), new Pair("primevideo", "prime-video"), new Pair("amazonprime", "prime-video"), new Pair("amazonprimevideo", "prime-video"), new Pair("disneyfox", "disney-fox"), new Pair("disneyplusfox", "disney-fox"), new Pair("disney", "disney-plus"), new Pair("disneyplus", "disney-plus"), new Pair("fox", "fox"), new Pair("globoplay", "globoplay"), new Pair("max", "max"), new Pair("hbomax", "max"), new Pair("appletv", "apple-tv-plus"), new Pair("appletvplus", "apple-tv-plus"), new Pair("crunchyroll", "crunchyroll"), new Pair("starz", "starz"), new Pair("starzplay", "starz"), new Pair("rakutenviki", "rakuten-viki"), new Pair("vikirakuten", "rakuten-viki"), new Pair("viki", "rakuten-viki"), new Pair("reelshort", "reelshort"), new Pair("reelshorts", "reelshort"), new Pair("rellshort", "reelshort"), new Pair("rellshorts", "reelshort"), new Pair("brasilparalelo", "brasil-paralelo"), new Pair("discovery", "discovery-plus"), new Pair("discoveryplus", "discovery-plus"), new Pair("discoveryplusplus", "discovery-plus"), new Pair("reality", "reality"), new Pair("realityshow", "reality"), new Pair("realitytv", "reality"));
        // Order matters. "filmes" comes before "filme" and "series" before "serie", so the longer
        // word is tried first. Otherwise a stray "s" would be left on the key, and the alias would
        // not match.
        streamingCategoryPrefixes = CollectionsKt.listOf(new String[]{"streaming", "filmes", "filme", "series", "serie", "kids", "anime", "vod"});
    }

    public static final StreamingProviderLogo streamingProviderForCategory(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        // The title goes through StringsKt.substringAfter with ':' and is then NFD-decomposed. Combining marks
        // U+0300 to U+036F are removed, so "é" becomes "e".
        Matcher matcher = Pattern.compile("[\\u0300-\\u036F]").matcher(Normalizer.normalize(StringsKt.substringAfter(title, ':', title), Normalizer.Form.NFD));
        String replace = matcher.replaceAll("");
        // After lowercasing, everything outside a-z and 0-9 is removed. "Series Disney+" becomes
        // "seriesdisney".
        String textKey = Pattern.compile("[^a-z0-9]+").matcher(replace.toLowerCase(Locale.ROOT)).replaceAll("");
        // Strip generic category prefixes until only the provider part remains.
        while (true) {
            // Each pass rescans the prefix list from the start. The loop ends only when a pass
            // finds no prefix, so several prefixes can be taken off one after another.
            String found = null;
            Iterator<String> it = streamingCategoryPrefixes.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                String candidate = it.next();
                // A prefix is accepted only when the key is strictly longer than it. A key equal
                // to "vod" or "filme" is never reduced to an empty string.
                if (StringsKt.startsWith(textKey, candidate, false) && textKey.length() > candidate.length()) {
                    found = candidate;
                    break;
                }
            }
            String prefix = found;
            if (prefix == null) {
                // With no prefix left, the whole remaining key must equal an alias. Anything else
                // returns null rather than a partial match.
                String providerId = streamingProviderAliases.get(textKey);
                if (providerId == null) {
                    return null;
                }
                return streamingProviders.get(providerId);
            }
            textKey = StringsKt.removePrefix(textKey, prefix);
        }
    }

    public static final StreamingProviderLogoLayout streamingProviderLogoLayout(boolean focused, boolean compact, boolean premiumFocus, int viewportWidth) {
        boolean little;
        // The small form is used only for compact, non-premium tiles that are focused or shown in
        // a viewport narrower than 600.
        if (compact && !premiumFocus && (focused || viewportWidth < 600)) {
            little = true;
        } else {
            little = false;
        }
        // Compact, focused and not premiumFocus gives the small form, with 14, 8, 7, 10, 8, 24 and
        // 6.8f. Not compact and not focused gives 12, 2, 2, 0, 0, 30 and 7.5f. The fifth and sixth
        // values are 0 whenever compact is false. The last two depend only on focused.
        return new StreamingProviderLogoLayout(little, little ? 14 : focused ? 9 : 12, little ? 8 : compact ? 6 : 2, little ? 7 : compact ? 5 : 2, compact ? little ? 10 : focused ? 5 : 8 : 0, compact ? little ? 8 : focused ? 5 : 7 : 0, focused ? 24 : 30, focused ? 6.8f : 7.5f);
    }
}
