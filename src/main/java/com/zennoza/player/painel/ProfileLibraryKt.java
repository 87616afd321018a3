/*
 * Converts a profile library between JSON and CatalogItem lists. parseProfileLibrary reads the
 * "saved" and "recent" arrays plus a long "generation", and it fails the whole parse on oversize
 * arrays or bad identities. profileLibraryItem builds the matching outgoing entry. Both directions
 * run every kind and id through validProfileLibraryIdentity and cut names to 200 characters.
 */
package com.zennoza.player.painel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.ranges.RangesKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class ProfileLibraryKt {
    private static final List<CatalogItem> parseItems(JSONObject source, String key, int maxItems) throws JSONException {
        JSONArray array = source.getJSONArray(key);
        // An oversize array fails the parse instead of being truncated: 501 saved or 101 recent
        // entries throw IllegalArgumentException.
        if (array.length() > maxItems) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        IntRange indices = RangesKt.until(0, array.length());
        ArrayList<CatalogItem> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        IntIterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            // Each element must wrap its data in an "item" object with string "id", "kind" and
            // "name"; if any is missing, org.json throws JSONException.
            JSONObject raw = array.getJSONObject(iterator.nextInt()).getJSONObject("item");
            String id = raw.getString("id");
            String kind = raw.getString("kind");
            Intrinsics.checkNotNullExpressionValue(kind, "kind");
            Intrinsics.checkNotNullExpressionValue(id, "id");
            if (!validProfileLibraryIdentity(kind, id)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // optString gives an empty string when "number" is absent, so the number is never
            // null.
            String number = raw.optString("number");
            Intrinsics.checkNotNullExpressionValue(number, "raw.optString(\"number\")");
            String name = raw.getString("name");
            Intrinsics.checkNotNullExpressionValue(name, "raw.getString(\"name\")");
            String title = StringsKt.take(name, 200);
            String typeLabel;
            // Any kind other than live and series is labelled as a film, and validation has
            // already limited kind to live, vod or series.
            if (Intrinsics.areEqual(kind, "live")) {
                typeLabel = "Canal";
            } else {
                typeLabel = Intrinsics.areEqual(kind, "series") ? "Serie" : "Filme";
            }
            String parentName = raw.optString("parentName");
            // only episodes ("vod" with a series:episode id) carry a parent name
            boolean hasParent;
            if (Intrinsics.areEqual(kind, "vod") && StringsKt.contains(id, ':', false)) {
                Intrinsics.checkNotNullExpressionValue(parentName, "it");
                hasParent = !StringsKt.isBlank(parentName) && !Intrinsics.areEqual(parentName, "null");
            } else {
                hasParent = false;
            }
            // The literal text "null" is treated the same as a blank parent name.
            if (!hasParent) {
                parentName = null;
            }
            items.add(new CatalogItem(id, kind, number, title, typeLabel, "", null, null, null, null, null, 0, null, null, null, null, null, CollectionsKt.emptyList(), SetsKt.emptySet(), null, CollectionsKt.emptyList(), false, parentName, null, null, null, false, null, null));
        }
        // Duplicates are dropped by kind plus id, keeping the first: two live 7 entries keep one,
        // while live 7 and vod 7 both stay.
        HashSet<String> seen = new HashSet<>();
        ArrayList<CatalogItem> unique = new ArrayList<>();
        for (CatalogItem item : items) {
            if (seen.add(item.getKind() + ':' + item.getId())) {
                unique.add(item);
            }
        }
        return unique;
    }

    public static final boolean validProfileLibraryIdentity(String kind, String id) {
        String pattern;
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(id, "id");
        // Compares hash codes and then equals, as a string switch does, so only the exact kinds
        // live, vod and series are accepted.
        int hashCode = kind.hashCode();
        if (hashCode != -905838985) {
            if (hashCode != 116939) {
                if (hashCode != 3322092 || !kind.equals("live")) {
                    return false;
                }
            } else if (!kind.equals("vod")) {
                return false;
            }
            // Live and vod ids are 1 to 16 digits, optionally followed by ":" and a second digit
            // group, e.g. "12:34". Series ids take digits only, so "12:34" fails there.
            pattern = "[0-9]{1,16}(?::[0-9]{1,16})?";
        } else {
            if (!kind.equals("series")) {
                return false;
            }
            pattern = "[0-9]{1,16}";
        }
        return Pattern.compile(pattern).matcher(id).matches();
    }

    public static final ProfileLibrary parseProfileLibrary(JSONObject value) throws JSONException {
        Intrinsics.checkNotNullParameter(value, "value");
        return new ProfileLibrary(parseItems(value, "saved", 500), parseItems(value, "recent", 100), value.getLong("generation"));
    }

    public static final JSONObject profileLibraryItem(CatalogItem catalogItem) throws JSONException {
        Intrinsics.checkNotNullParameter(catalogItem, "item");
        if (validProfileLibraryIdentity(catalogItem.getKind(), catalogItem.getId())) {
            JSONObject object = new JSONObject().put("id", catalogItem.getId()).put("kind", catalogItem.getKind());
            String name = StringsKt.take(catalogItem.getTitle(), 200);
            // number is cut to 32 characters here, which parsing does not do on the way in.
            JSONObject result = object.put("name", name).put("number", StringsKt.take(catalogItem.getNumber(), 32));
            // parentName is written only for episode ids with a non-blank parent title, matching
            // the parse side.
            if (Intrinsics.areEqual(catalogItem.getKind(), "vod") && StringsKt.contains(catalogItem.getId(), ':', false)) {
                String parentTitle = catalogItem.getParentTitle();
                if (parentTitle != null && !StringsKt.isBlank(parentTitle)) {
                    result.put("parentName", StringsKt.take(parentTitle, 200));
                }
            }
            Intrinsics.checkNotNullExpressionValue(result, "JSONObject().put(\"id\", i\u2026it.take(200)) }\n        }");
            return result;
        }
        // Invalid identities throw before any JSON is built.
        throw new IllegalArgumentException("Failed requirement.".toString());
    }
}
