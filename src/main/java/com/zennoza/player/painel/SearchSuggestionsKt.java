/*
 * Validates search suggestion hints that arrive as JSON, matches a hint against the catalog item
 * it names, and orders and filters search candidates. searchSuggestionHints parses array entries
 * through searchSuggestionHint and then drops duplicate keys. searchSuggestionHint rejects an
 * entry for any unknown key, a malformed id, a wrong section, unsafe text or inconsistent parent
 * fields. prioritizedSearchCandidates merges recent hints into the candidate list.
 * searchSuggestionAllowed decides whether a hint may show under a curation menu.
 * safeSearchSuggestionText and the privateSearchHintText pattern keep URL-like, host-like or
 * credential-like text out of suggestion names.
 */
package com.zennoza.player.painel;

import com.zennoza.player.MenuSource;
import com.zennoza.player.PlayerMenu;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;
import kotlin.sequences.SequencesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.collections.SetsKt;
import kotlin.collections.IntIterator;
import kotlin.text.Regex;

public final class SearchSuggestionsKt {
    // Matches text that looks like a URL, host, provider path or credential.
    private static final Regex privateSearchHintText;

    /**
     * Returns null on the first failed rule, so a hint exists only when every field passes.
     */
    public static final SearchSuggestionHint searchSuggestionHint(JSONObject value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Any key outside this list rejects the whole object, so extra fields never pass through
        // unchecked.
        Set allowed = SetsKt.setOf(new String[]{"id", "kind", "name", "sectionId", "categoryId", "year", "parentId", "sourceId", "parentName"});
        Iterator<String> iterator = value.keys();
        Intrinsics.checkNotNullExpressionValue(iterator, "value.keys()");
        Iterator keys = SequencesKt.asSequence(iterator).iterator();
        while (keys.hasNext()) {
            if (!allowed.contains((String) keys.next())) {
                return null;
            }
        }
        String id = SearchSuggestionsKt.hintText(value, "id");
        if (id == null) {
            return null;
        }
        // The id is digits, optionally followed by ":" and more digits, each part at most 16
        // digits, such as "123" or "45:7".
        if (!Pattern.compile("[0-9]{1,16}(?::[0-9]{1,16})?").matcher(id).matches()) {
            return null;
        }
        CatalogItemIdentity identity = CatalogApiClientKt.parseCatalogItemIdentity(id);
        if (identity == null) {
            return null;
        }
        String kind = SearchSuggestionsKt.hintText(value, "kind");
        if (kind == null || !SetsKt.setOf(new String[]{"vod", "series"}).contains(kind)) {
            return null;
        }
        // A series hint whose parsed identity has a source id is rejected.
        if (Intrinsics.areEqual(kind, "series") && identity.getSourceId() != null) {
            return null;
        }
        String name = SearchSuggestionsKt.hintText(value, "name");
        if (name == null || !SearchSuggestionsKt.safeSearchSuggestionText(name)) {
            return null;
        }
        Object sectionValue = value.opt("sectionId");
        // Only integer JSON numbers are accepted, so a string "3000" or a double fails.
        if (!(sectionValue instanceof Integer) && !(sectionValue instanceof Long)) {
            return null;
        }
        long sectionId = ((Number) sectionValue).longValue();
        // A vod hint must be in section 3000 and a series hint in 4000.
        long expectedSection = Intrinsics.areEqual(kind, "series") ? 4000L : 3000L;
        if (sectionId != expectedSection) {
            return null;
        }
        // The value is exactly 3000 or 4000 here, so the int cast cannot overflow.
        int section = (int) sectionId;
        String category = SearchSuggestionsKt.hintText(value, "categoryId");
        // categoryId must be a string of 1 to 16 digits, optionally negative.
        if (category == null || !Pattern.compile("-?[0-9]{1,16}").matcher(category).matches()) {
            return null;
        }
        Integer year;
        if (value.has("year")) {
            Object yearValue = value.opt("year");
            if (!(yearValue instanceof Integer) && !(yearValue instanceof Long)) {
                return null;
            }
            long yearNumber = ((Number) yearValue).longValue();
            // The year is optional, but when present it must be an integer from 1900 through 2099.
            if (yearNumber < 1900L || yearNumber >= 2100L) {
                return null;
            }
            year = (int) yearNumber;
        } else {
            year = null;
        }
        String parentName = SearchSuggestionsKt.hintText(value, "parentName");
        // Without a source id, the parent fields must all be absent. With one, parentId must equal
        // the content id, sourceId the source id, and parentName must be present and safe text.
        if (identity.getSourceId() == null) {
            if (value.has("parentId") || value.has("sourceId") || value.has("parentName")) {
                return null;
            }
        } else if (!Intrinsics.areEqual(SearchSuggestionsKt.hintText(value, "parentId"), String.valueOf(identity.getContentId())) || !Intrinsics.areEqual(SearchSuggestionsKt.hintText(value, "sourceId"), identity.getSourceId().toString()) || parentName == null || !SearchSuggestionsKt.safeSearchSuggestionText(parentName)) {
            return null;
        }
        // parentName is null only when the identity has no source id, since otherwise the checks
        // above reject the hint.
        return new SearchSuggestionHint(id, kind, name, section, category, year, parentName);
    }

    /**
     * Returns the item only when both the loaded item and its JSON agree with every field of the
     * hint, and returns null if either is missing. The item title and parent title are trimmed
     * before comparing, but the JSON name is compared as it stands. Year and parent name are
     * checked only when the hint has them.
     */
    public static final CatalogItem authorizedSearchSuggestion(SearchSuggestionHint hint, CatalogItem item, JSONObject json) {
        Intrinsics.checkNotNullParameter(hint, "hint");
        return item != null && json != null && Intrinsics.areEqual(item.getId(), hint.getId()) && Intrinsics.areEqual(item.getKind(), hint.getKind()) && Intrinsics.areEqual(StringsKt.trim(item.getTitle()).toString(), hint.getName()) && Intrinsics.areEqual(json.optString("id"), hint.getId()) && Intrinsics.areEqual(json.optString("kind"), hint.getKind()) && Intrinsics.areEqual(json.optString("name"), hint.getName()) && (hint.getParentName() == null || Intrinsics.areEqual(item.getParentTitle() == null ? null : StringsKt.trim(item.getParentTitle()).toString(), hint.getParentName())) && json.optInt("sectionId") == hint.getSection() && Intrinsics.areEqual(json.optString("categoryId"), hint.getCategory()) && (hint.getYear() == null || Intrinsics.areEqual(item.getProviderYear(), hint.getYear())) ? item : null;
    }

    public static final boolean safeSearchSuggestionText(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Blank text and anything over 200 chars is rejected.
        if (StringsKt.isBlank(value) || value.length() > 200) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char it = value.charAt(i);
            // Control characters below space, and DEL, are rejected.
            if (it < ' ' || it == '\u007f') {
                return false;
            }
        }
        // NFKC folds compatibility forms, such as fullwidth letters, into plain ones before the
        // pattern runs, so they cannot hide a match.
        return !privateSearchHintText.containsMatchIn(Normalizer.normalize(value, Normalizer.Form.NFKC));
    }

    /**
     * Non-string values, numbers included, give null, so a numeric id is treated as missing.
     */
    private static final String hintText(JSONObject object, String key) {
        Object found = object.opt(key);
        return found instanceof String ? (String) found : null;
    }

    public static final List<SearchSuggestionHint> searchSuggestionHints(JSONArray array, int limit) {
        // The bound is min(array length, limit), with length 0 for a null array, and it is set
        // before filtering, so invalid entries still use up positions within the limit.
        Iterable indices = RangesKt.until(0, Math.min(array != null ? array.length() : 0, limit));
        List<SearchSuggestionHint> hints = new ArrayList<>();
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            JSONObject jSONObject;
            SearchSuggestionHint searchSuggestionHint = array != null && (jSONObject = array.optJSONObject(index)) != null ? SearchSuggestionsKt.searchSuggestionHint(jSONObject) : null;
            if (searchSuggestionHint == null) continue;
            hints.add(searchSuggestionHint);
        }
        Set set = new HashSet();
        List<SearchSuggestionHint> list = new ArrayList<>();
        for (SearchSuggestionHint hint : hints) {
            // The first hint for each key wins, and later duplicates are dropped.
            if (!set.add(hint.getKey())) continue;
            list.add(hint);
        }
        return list;
    }

    public static final List<JSONObject> prioritizedSearchCandidates(List<? extends JSONObject> candidates, List<SearchSuggestionHint> recent) {
        Intrinsics.checkNotNullParameter(candidates, "candidates");
        Intrinsics.checkNotNullParameter(recent, "recent");
        // Sizes the map for the candidate count, with a floor of 16.
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(candidates, 10));
        int n = capacity < 16 ? 16 : capacity;
        LinkedHashMap byKey = new LinkedHashMap(n);
        for (JSONObject candidate : candidates) {
            String string = candidate.optString("id");
            Intrinsics.checkNotNullExpressionValue(string, "it.optString(\"id\")");
            String string2 = candidate.optString("kind");
            Intrinsics.checkNotNullExpressionValue(string2, "it.optString(\"kind\")");
            // A later candidate with the same id and kind key replaces the earlier one in byKey.
            byKey.put(CatalogCurationKt.candidateKey(string, string2), candidate);
        }
        List<JSONObject> recentCandidates = new ArrayList<>();
        for (SearchSuggestionHint hint : recent) {
            JSONObject json = (JSONObject) byKey.get(hint.getKey());
            if (json != null) {
                recentCandidates.add(json);
            }
        }
        // Recent matches are placed before all candidates, then duplicates by id and kind key are
        // removed, keeping the first occurrence.
        List combined = CollectionsKt.plus(recentCandidates, candidates);
        Set seen = new HashSet();
        List<JSONObject> distinct = new ArrayList<>();
        for (Object element : combined) {
            JSONObject jSONObject = (JSONObject) element;
            String string = jSONObject.optString("id");
            Intrinsics.checkNotNullExpressionValue(string, "it.optString(\"id\")");
            String string3 = jSONObject.optString("kind");
            Intrinsics.checkNotNullExpressionValue(string3, "it.optString(\"kind\")");
            if (!seen.add(CatalogCurationKt.candidateKey(string, string3))) continue;
            distinct.add(jSONObject);
        }
        // At most 120 candidates are returned.
        return CollectionsKt.take(distinct, 120);
    }

    public static final boolean searchSuggestionAllowed(SearchSuggestionHint hint, PlayerMenu group, Collection<PlayerMenu> menus, String kinds) {
        Intrinsics.checkNotNullParameter(hint, "hint");
        Intrinsics.checkNotNullParameter(group, "group");
        Intrinsics.checkNotNullParameter(menus, "menus");
        Intrinsics.checkNotNullParameter(kinds, "kinds");
        // Returns false if the group is not a curation menu. It also does when kinds is non-blank
        // and its comma list, such as "vod,series", lacks the hint's kind, or when the hint's
        // section and category are protected.
        if (!CatalogCurationKt.isCurationMenu(group) || !(StringsKt.isBlank(kinds) || StringsKt.split(kinds, new char[]{','}, false, 0).contains(hint.getKind())) || CatalogCurationKt.protectedCatalogSource(menus, hint.getSection(), hint.getCategory())) {
            return false;
        }
        List<MenuSource> sources = CatalogCurationKt.effectiveCatalogSources(group, menus);
        boolean anyMatch = false;
        for (MenuSource menuSource : sources) {
            // A source matches when it needs no PIN, has the hint's section, and its category is
            // the "*" wildcard or equals the hint's category.
            if (menuSource.getRequiresPin() || menuSource.getSectionId() != hint.getSection() || !Intrinsics.areEqual(menuSource.getCategoryId(), "*") && !Intrinsics.areEqual(menuSource.getCategoryId(), hint.getCategory())) continue;
            anyMatch = true;
            break;
        }
        return anyMatch;
    }

    static {
        privateSearchHintText = new Regex("(?i)[a-z][a-z0-9+.-]{1,31}\\s*://|\\b(?:https?|ftp|file|data|javascript|content|intent|mailto|tel|blob|urn|ws|wss)\\s*:|\\bwww\\.|@|(?:^|\\s)//[^\\s/]|\\b(?:[a-z0-9][a-z0-9.-]{0,251}\\.[a-z]{2,63}|(?:[0-9]{1,3}\\.){3}[0-9]{1,3}|localhost)(?::[0-9]{1,5})?[/#?]|(?:^|\\s)/(?:player_api\\.php|xmltv\\.php|get\\.php)(?:\\b|[/?])|(?:^|\\s)/(?:live|movie|series)/[^\\s/]+/[^\\s/]+|(?:^|[\\s?&;,'\"{])(?:user(?:name)?|password|pass|senha|token|access_token|refresh_token|auth(?:orization)?|api[_-]?key|secret)[\\s'\"]*[:=]\\s*\\S");
    }
}
