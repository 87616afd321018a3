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

import a0.LayoutFactory;
import j2.IntIterator;
import j2.IntRange;
import l2.ArrayOps;
import m2.StringPrefixKt;
import m2.StringTruncateKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v1.Checks;

public final class ProfileLibraryKt {
    private static final List<CatalogItem> parseItems(JSONObject source, String key, int maxItems) throws JSONException {
        JSONArray array = source.getJSONArray(key);
        // An oversize array fails the parse instead of being truncated: 501 saved or 101 recent
        // entries throw IllegalArgumentException.
        if (array.length() > maxItems) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        IntRange indices = Checks.until(0, array.length());
        ArrayList<CatalogItem> items = new ArrayList<>(ArrayOps.collectionSizeOrDefault(indices, 10));
        IntIterator iterator = indices.iterator();
        while (iterator.hasNext) {
            // Each element must wrap its data in an "item" object with string "id", "kind" and
            // "name"; if any is missing, org.json throws JSONException.
            JSONObject raw = array.getJSONObject(iterator.nextInt()).getJSONObject("item");
            String id = raw.getString("id");
            String kind = raw.getString("kind");
            Checks.checkNotNullExpression(kind, "kind");
            Checks.checkNotNullExpression(id, "id");
            if (!validProfileLibraryIdentity(kind, id)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            // optString gives an empty string when "number" is absent, so the number is never
            // null.
            String number = raw.optString("number");
            Checks.checkNotNullExpression(number, "raw.optString(\"number\")");
            String name = raw.getString("name");
            Checks.checkNotNullExpression(name, "raw.getString(\"name\")");
            String title = StringTruncateKt.take(200, name);
            String typeLabel;
            // Any kind other than live and series is labelled as a film, and validation has
            // already limited kind to live, vod or series.
            if (Checks.areEqual(kind, "live")) {
                typeLabel = "Canal";
            } else {
                typeLabel = Checks.areEqual(kind, "series") ? "Serie" : "Filme";
            }
            String parentName = raw.optString("parentName");
            // only episodes ("vod" with a series:episode id) carry a parent name
            boolean hasParent;
            if (Checks.areEqual(kind, "vod") && StringPrefixKt.contains(id, ':')) {
                Checks.checkNotNullExpression(parentName, "it");
                hasParent = !StringPrefixKt.isBlank(parentName) && !Checks.areEqual(parentName, "null");
            } else {
                hasParent = false;
            }
            // The literal text "null" is treated the same as a blank parent name.
            if (!hasParent) {
                parentName = null;
            }
            items.add(new CatalogItem(id, kind, number, title, typeLabel, "", null, null, null, null, null, 0, null, null, null, null, null, null, null, null, null, false, parentName, null, null, null, false, null, null, 532676544, null));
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
        Checks.checkParameter(kind, "kind");
        Checks.checkParameter(id, "id");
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
        return LayoutFactory.matchesPattern(pattern, "compile(pattern)", id);
    }

    public static final ProfileLibrary parseProfileLibrary(JSONObject value) throws JSONException {
        Checks.checkParameter(value, "value");
        return new ProfileLibrary(parseItems(value, "saved", 500), parseItems(value, "recent", 100), value.getLong("generation"));
    }

    public static final JSONObject profileLibraryItem(CatalogItem catalogItem) throws JSONException {
        Checks.checkParameter(catalogItem, "item");
        if (validProfileLibraryIdentity(catalogItem.getKind(), catalogItem.getId())) {
            JSONObject object = new JSONObject().put("id", catalogItem.getId()).put("kind", catalogItem.getKind());
            String name = StringTruncateKt.take(200, catalogItem.getTitle());
            // number is cut to 32 characters here, which parsing does not do on the way in.
            JSONObject result = object.put("name", name).put("number", StringTruncateKt.take(32, catalogItem.getNumber()));
            // parentName is written only for episode ids with a non-blank parent title, matching
            // the parse side.
            if (Checks.areEqual(catalogItem.getKind(), "vod") && StringPrefixKt.contains(catalogItem.getId(), ':')) {
                String parentTitle = catalogItem.getParentTitle();
                if (parentTitle != null && !StringPrefixKt.isBlank(parentTitle)) {
                    result.put("parentName", StringTruncateKt.take(200, parentTitle));
                }
            }
            Checks.checkNotNullExpression(result, "JSONObject().put(\"id\", i\u2026it.take(200)) }\n        }");
            return result;
        }
        // Invalid identities throw before any JSON is built.
        throw new IllegalArgumentException("Failed requirement.".toString());
    }
}
