/*
 * Answers profile-related API paths: most profile calls are passed to ProfileSyncData, while
 * sports reminders and notice claims are kept on the device in SharedPreferences. Favorite-fixture
 * lookups are built here by combining the synced profiles with PlayerData fixture lists.
 * remember() caches catalog item metadata, and request() later reads that cache when it forwards a
 * progress PUT. A single lock covers both the metadata cache and every read-modify-write of the
 * stored extras.
 */
package com.zennoza.player.painel;

import android.content.SharedPreferences;
import android.net.Uri;

import com.zennoza.player.AppSession;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

public final class LocalProfileData {
    public static final LocalProfileData INSTANCE = new LocalProfileData();
    /**
     * Guards itemMetadata and the whole load, edit and save cycle of the extras preferences, so
     * concurrent remember and request calls cannot lose each other's updates.
     */
    private static final Object lock = new Object();
    // Access-ordered cache of recently opened catalog items, capped at 400 entries.
    private static final LinkedHashMap<String, JSONObject> itemMetadata = new LinkedHashMap<String, JSONObject>(128, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, JSONObject> eldest) {
            // LinkedHashMap calls this after each put, and the map is access-ordered, so the entry
            // removed is the one least recently read or written; adding a 401st distinct key drops
            // the stalest one.
            return size() > 400;
        }
    };

    /**
     * Dispatches on the path prefix in a fixed order: profile sync, team search, favorite
     * fixtures, and then the local extras for every other path. A session must exist for the token
     * before any branch runs. Exceptions from the sync service, JSON parsing and unknown
     * operations reach the caller.
     */
    public final JSONObject request(String method, String path, String token, JSONObject payload) throws CatalogException, ProfileRemoteException, ProfileSyncException, JSONException {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(token, "token");
        P2Runtime runtime = P2Runtime.INSTANCE;
        runtime.requireSession(token);
        Uri uri = Uri.parse(path);
        // For "/v1/profiles/{id}/sports-reminders" the segments are [v1, profiles, id,
        // sports-reminders], so index 3 picks the section. A bare "/v1/profiles" gives null at
        // index 3 and is therefore synced.
        if (StringsKt.startsWith(path, "/v1/profiles", false)) {
            // Reminders and notices are kept locally; every other profile call goes to the sync service.
            Collection<String> localSections = SetsKt.setOf(new String[]{"sports-reminders", "notices"});
            List<String> pathSegments = uri.getPathSegments();
            Intrinsics.checkNotNullExpressionValue(pathSegments, "uri.pathSegments");
            if (!localSections.contains(CollectionsKt.getOrNull(pathSegments, 3))) {
                // The payload is copied through its string form, so attaching "item" below leaves
                // the caller's object unchanged.
                JSONObject updatedPayload = payload != null ? new JSONObject(payload.toString()) : null;
                if (Intrinsics.areEqual(method, "PUT")) {
                    List<String> pathSegments2 = uri.getPathSegments();
                    Intrinsics.checkNotNullExpressionValue(pathSegments2, "uri.pathSegments");
                    // This matches "/v1/profiles/{id}/progress/{kind}/{itemId}". A missing kind or
                    // item id becomes an empty string, so the lookups below still run, with an
                    // empty key part.
                    if (Intrinsics.areEqual(CollectionsKt.getOrNull(pathSegments2, 3), "progress")) {
                        List<String> pathSegments3 = uri.getPathSegments();
                        Intrinsics.checkNotNullExpressionValue(pathSegments3, "uri.pathSegments");
                        String kind = (String) CollectionsKt.getOrNull(pathSegments3, 4);
                        if (kind == null) {
                            kind = "";
                        }
                        List<String> pathSegments4 = uri.getPathSegments();
                        Intrinsics.checkNotNullExpressionValue(pathSegments4, "uri.pathSegments");
                        String itemId = (String) CollectionsKt.getOrNull(pathSegments4, 5);
                        if (itemId == null) {
                            itemId = "";
                        }
                        JSONObject cachedMetadata;
                        synchronized (lock) {
                            // Looked up under token:kind:itemId. Reading it also refreshes the
                            // entry's place in the access order.
                            cachedMetadata = itemMetadata.get(token + ":" + kind + ":" + itemId);
                        }
                        JSONObject itemJson = null;
                        if (cachedMetadata == null) {
                            // When nothing was remembered, the catalog client's cached item is
                            // used instead. In that case only name and number are sent, plus a
                            // parent name cut to 200 characters for episode-style vod ids that
                            // contain ':'.
                            CatalogItem catalogItemCached = CatalogApiClient.Companion.cached(itemId, kind);
                            if (catalogItemCached != null) {
                                itemJson = new JSONObject().put("name", catalogItemCached.getTitle()).put("number", catalogItemCached.getNumber());
                                if (Intrinsics.areEqual(catalogItemCached.getKind(), "vod") && StringsKt.contains(catalogItemCached.getId(), ':', false)) {
                                    String parentTitle = catalogItemCached.getParentTitle();
                                    if (parentTitle != null) {
                                        itemJson.put("parentName", StringsKt.take(parentTitle, 200));
                                    }
                                }
                            }
                        } else {
                            itemJson = cachedMetadata;
                        }
                        // A PUT without a body has nothing to attach to, so the metadata is
                        // dropped and the request is forwarded without it.
                        if (itemJson != null && updatedPayload != null) {
                            updatedPayload.put("item", itemJson);
                        }
                    }
                }
                return ProfileSyncData.INSTANCE.request(method, path, token, updatedPayload);
            }
        }
        if (StringsKt.startsWith(path, "/v1/sports/teams/search", false)) {
            // Team search is answered from PlayerData under the app context and never touches
            // profiles.
            return PlayerData.INSTANCE.get(runtime.getContext(), path);
        }
        if (StringsKt.startsWith(path, "/v1/sports/favorite-fixtures", false)) {
            String date = uri.getQueryParameter("date");
            if (date == null) {
                date = "";
            }
            // This recursive call takes the sync branch because segment 3 is absent, so it returns
            // the synced profile list.
            JSONArray jSONArray = request("GET", "/v1/profiles", token, null).getJSONArray("profiles");
            Intrinsics.checkNotNullExpressionValue(jSONArray, "request(\"GET\", \"/v1/prof\u2026.getJSONArray(\"profiles\")");
            List<JSONObject> objects = objects(jSONArray);
            JSONArray jSONArray2 = new JSONArray();
            for (JSONObject jSONObject3 : objects) {
                JSONArray jSONArrayOptJSONArray = jSONObject3.optJSONArray("favoriteTeams");
                // Profiles without favorites contribute nothing. A team with no "sport" counts as
                // football, here and in the matching below.
                List<JSONObject> favoriteTeams = jSONArrayOptJSONArray != null ? INSTANCE.objects(jSONArrayOptJSONArray) : null;
                if (favoriteTeams == null) {
                    favoriteTeams = CollectionsKt.emptyList();
                }
                ArrayList<String> sports = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(favoriteTeams, 10));
                for (JSONObject jSONObject4 : favoriteTeams) {
                    sports.add(jSONObject4.optString("sport", "football"));
                }
                // Fixtures are fetched once per distinct sport per profile. Two football teams in
                // one profile cause one fetch, but the same sport in two profiles is fetched
                // twice.
                for (String str3 : (List<String>) CollectionsKt.distinct(sports)) {
                    // A missing date query turns into "date=" with an empty value.
                    JSONArray jSONArrayOptJSONArray2 = PlayerData.INSTANCE.get(P2Runtime.INSTANCE.getContext(), "/v1/sports/fixtures?date=" + date + "&sport=" + str3).optJSONArray("fixtures");
                    List<JSONObject> listObjects = jSONArrayOptJSONArray2 != null ? INSTANCE.objects(jSONArrayOptJSONArray2) : null;
                    if (listObjects == null) {
                        listObjects = CollectionsKt.emptyList();
                    }
                    for (JSONObject jSONObject5 : listObjects) {
                        String[] teamIds = new String[2];
                        JSONObject homeTeam = jSONObject5.optJSONObject("home");
                        teamIds[0] = homeTeam != null ? homeTeam.optString("id") : null;
                        JSONObject awayTeam = jSONObject5.optJSONObject("away");
                        teamIds[1] = awayTeam != null ? awayTeam.optString("id") : null;
                        List<String> listS = CollectionsKt.listOf(teamIds);
                        String[] teamNames = new String[2];
                        JSONObject homeTeam2 = jSONObject5.optJSONObject("home");
                        teamNames[0] = homeTeam2 != null ? homeTeam2.optString("name") : null;
                        JSONObject awayTeam2 = jSONObject5.optJSONObject("away");
                        teamNames[1] = awayTeam2 != null ? awayTeam2.optString("name") : null;
                        List<String> listS2 = CollectionsKt.listOf(teamNames);
                        ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(listS2, 10));
                        for (String str4 : listS2) {
                            LocalProfileData localProfileDataINSTANCE = INSTANCE;
                            // Home and away names are normalized once per fixture so that each
                            // favorite team can be compared against them. A missing side becomes
                            // an empty string.
                            arrayList.add(localProfileDataINSTANCE.normalizedTeam(str4 == null ? "" : str4));
                        }
                        // Favorite teams of this sport that play in the fixture, matched by id or normalized name.
                        ArrayList<JSONObject> arrayList2 = new ArrayList<>();
                        for (JSONObject jSONObject6 : favoriteTeams) {
                            boolean isMatch;
                            if (Intrinsics.areEqual(jSONObject6.optString("sport", "football"), str3)) {
                                // An id match is enough. Otherwise the favorite's normalized name
                                // must equal one side's normalized name, so "Équipe United"
                                // matches "equipe-united".
                                if (!listS.contains(jSONObject6.optString("id"))) {
                                    LocalProfileData localProfileDataINSTANCE2 = INSTANCE;
                                    String string2 = jSONObject6.optString("name");
                                    Intrinsics.checkNotNullExpressionValue(string2, "it.optString(\"name\")");
                                    isMatch = arrayList.contains(localProfileDataINSTANCE2.normalizedTeam(string2));
                                } else {
                                    isMatch = true;
                                }
                            } else {
                                isMatch = false;
                            }
                            if (isMatch) {
                                arrayList2.add(jSONObject6);
                            }
                        }
                        // Each matching (profile, fixture) pair adds one entry that lists every
                        // favorite team of that sport playing in the fixture.
                        if (!arrayList2.isEmpty()) {
                            JSONObject jSONObjectPut3 = new JSONObject().put("profileId", jSONObject3.getString("id")).put("profileName", jSONObject3.getString("name"));
                            ArrayList<String> arrayList3 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
                            for (JSONObject team : arrayList2) {
                                arrayList3.add(team.getString("name"));
                            }
                            jSONArray2.put(jSONObjectPut3.put("favoriteTeamNames", new JSONArray(arrayList3)).put("fixture", jSONObject5));
                        }
                    }
                }
            }
            JSONObject jSONObjectPut4 = new JSONObject().put("matches", jSONArray2);
            Intrinsics.checkNotNullExpressionValue(jSONObjectPut4, "JSONObject().put(\"matches\", matches)");
            return jSONObjectPut4;
        }
        // Profile existence is checked against the cached profile list, which is treated as empty
        // when absent.
        JSONArray jSONArrayOptJSONArray3 = ProfileSyncData.INSTANCE.cachedProfiles(token).optJSONArray("profiles");
        if (jSONArrayOptJSONArray3 == null) {
            jSONArrayOptJSONArray3 = new JSONArray();
        }
        JSONObject jSONObject8;
        synchronized (lock) {
            // The extras are one JSON object per token, keyed by profile id. It is loaded, edited
            // in place and written back within this lock.
            SharedPreferences sharedPreferences = runtime.getContext().getSharedPreferences("p2play_profile_extras_v2", 0);
            String storedExtras = sharedPreferences.getString(token, "{}");
            JSONObject jSONObject7 = new JSONObject(storedExtras == null ? "{}" : storedExtras);
            List<JSONObject> listObjects2 = INSTANCE.objects(jSONArrayOptJSONArray3);
            List<String> pathSegments5 = uri.getPathSegments();
            jSONObject8 = new JSONObject();
            Intrinsics.checkNotNullExpressionValue(pathSegments5, "parts");
            // Segment 2 is the profile id. Any path reaching this point without one is rejected as
            // an invalid profile.
            String id2 = (String) CollectionsKt.getOrNull(pathSegments5, 2);
            if (id2 == null) {
                throw new CatalogException("Perfil invalido.", "", 0);
            }
            boolean profileFound = false;
            Iterator<JSONObject> it2 = listObjects2.iterator();
            while (it2.hasNext()) {
                // The id must belong to one of the token's profiles, so extras cannot be created
                // for unknown profiles.
                if (Intrinsics.areEqual(it2.next().optString("id"), id2)) {
                    profileFound = true;
                    break;
                }
            }
            if (!profileFound) {
                throw new CatalogException("Perfil nao encontrado.", "", 0);
            }
            // This object is held inside jSONObject7, so the edits below are saved when
            // jSONObject7 is written back.
            JSONObject jSONObjectOptJSONObject = jSONObject7.optJSONObject(id2);
            if (jSONObjectOptJSONObject == null) {
                // Seed the extras from the older profile store.
                String storedProfiles = P2Runtime.INSTANCE.getContext().getSharedPreferences("p2play_profiles_v1", 0).getString(token, "{}");
                JSONObject jSONObjectOptJSONObject2 = new JSONObject(storedProfiles == null ? "{}" : storedProfiles).optJSONObject(id2);
                if (jSONObjectOptJSONObject2 == null) {
                    jSONObjectOptJSONObject2 = new JSONObject();
                }
                JSONObject jSONObject10 = new JSONObject();
                JSONObject jSONObjectOptJSONObject3 = jSONObjectOptJSONObject2.optJSONObject("reminders");
                if (jSONObjectOptJSONObject3 != null) {
                    jSONObject10.put("reminders", jSONObjectOptJSONObject3);
                }
                String strOptString = jSONObjectOptJSONObject2.optString("notice");
                if (strOptString != null) {
                    // A blank notice is discarded rather than copied.
                    if (!(!StringsKt.isBlank(strOptString))) {
                        strOptString = null;
                    }
                    if (strOptString != null) {
                        jSONObject10.put("notice", strOptString);
                    }
                }
                // The seeded record is stored even on a read. It is persisted by the save at the
                // end, so the older store is consulted once per profile.
                jSONObject7.put(id2, jSONObject10);
                jSONObjectOptJSONObject = jSONObject10;
            }
            String str5 = (String) CollectionsKt.getOrNull(pathSegments5, 3);
            if (Intrinsics.areEqual(str5, "sports-reminders")) {
                // org.json's optString returns "" for a missing key. So the query parameter is
                // used only when there is no payload at all, and a payload without "date" selects
                // the "" bucket.
                String strOptString2 = payload != null ? payload.optString("date") : null;
                if (strOptString2 == null) {
                    strOptString2 = uri.getQueryParameter("date");
                    if (strOptString2 == null) {
                        strOptString2 = "";
                    }
                }
                JSONObject jSONObjectOptJSONObject4 = jSONObjectOptJSONObject.optJSONObject("reminders");
                if (jSONObjectOptJSONObject4 == null) {
                    jSONObjectOptJSONObject4 = new JSONObject();
                    jSONObjectOptJSONObject.put("reminders", jSONObjectOptJSONObject4);
                }
                // Each date key holds an array of fixture ids for that day. Its ids are loaded
                // into a set, so enabling an id twice stores it once.
                JSONArray jSONArrayOptJSONArray4 = jSONObjectOptJSONObject4.optJSONArray(strOptString2);
                Set<String> setK1;
                if (jSONArrayOptJSONArray4 != null) {
                    IntRange range = RangesKt.until(0, jSONArrayOptJSONArray4.length());
                    ArrayList<String> storedIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
                    IntIterator rangeIterator = range.iterator();
                    while (rangeIterator.hasNext()) {
                        storedIds.add(jSONArrayOptJSONArray4.getString(rangeIterator.nextInt()));
                    }
                    setK1 = CollectionsKt.toMutableSet(storedIds);
                } else {
                    setK1 = new LinkedHashSet<>();
                }
                if (Intrinsics.areEqual(method, "PUT")) {
                    Intrinsics.checkNotNull(payload);
                    // PUT needs "enabled" and "fixtureId" in the payload, and getBoolean/getString
                    // throw JSONException when they are missing. Disabling an id that is not
                    // stored changes nothing.
                    if (payload.getBoolean("enabled")) {
                        setK1.add(payload.getString("fixtureId"));
                    } else {
                        setK1.remove(payload.getString("fixtureId"));
                    }
                    jSONObjectOptJSONObject4.put(strOptString2, new JSONArray(CollectionsKt.toList(setK1)));
                }
                // The keys are copied into a list first, so that removing keys later does not
                // disturb the key iterator.
                Iterator<String> itKeys = jSONObjectOptJSONObject4.keys();
                Intrinsics.checkNotNullExpressionValue(itKeys, "reminders.keys()");
                Iterable<String> list4 = SequencesKt.toList(SequencesKt.asSequence(itKeys));
                // Drop reminders for dates before the requested one.
                ArrayList<String> arrayList4 = new ArrayList<>();
                for (String reminderDate : list4) {
                    // Plain string comparison, so it follows chronology only for fixed-width,
                    // year-first dates. The requested date itself is kept, and with an empty date
                    // nothing compares lower, so nothing is pruned.
                    if (reminderDate.compareTo(strOptString2) < 0) {
                        arrayList4.add(reminderDate);
                    }
                }
                for (String expiredDate : arrayList4) {
                    jSONObjectOptJSONObject4.remove(expiredDate);
                }
                // The response always lists the ids for the requested date. A GET makes no changes
                // apart from the pruning.
                jSONObject8.put("fixtureIds", new JSONArray(CollectionsKt.toList(setK1)));
            } else {
                // Every other section, including a missing one, is rejected.
                if (!Intrinsics.areEqual(str5, "notices")) {
                    throw new CatalogException("Operacao indisponivel.", "", 0);
                }
                Intrinsics.checkNotNull(payload);
                String str6 = payload.getString("date") + ':' + payload.getString("noticeKey");
                // claimed is true only when this date:noticeKey pair differs from the stored one.
                // The first call claims the pair and an identical repeat returns false. A new pair
                // replaces the old one.
                boolean zD = !Intrinsics.areEqual(jSONObjectOptJSONObject.optString("notice"), str6);
                jSONObjectOptJSONObject.put("notice", str6);
                jSONObject8.put("claimed", zD);
            }
            // apply() saves asynchronously. It is called while the lock is still held, so the next
            // request in this process sees the updated preferences object.
            sharedPreferences.edit().putString(token, jSONObject7.toString()).apply();
        }
        return jSONObject8;
    }

    private LocalProfileData() {
    }

    /**
     * Keeps only the entries that are JSON objects and skips the rest, so malformed array items
     * are ignored instead of failing.
     */
    private final List<JSONObject> objects(JSONArray array) {
        ArrayList<JSONObject> arrayList = new ArrayList<>();
        Iterator it = RangesKt.until(0, array.length()).iterator();
        while (it.hasNext()) {
            JSONObject jSONObjectOptJSONObject = array.optJSONObject(((IntIterator) it).nextInt());
            if (jSONObjectOptJSONObject != null) {
                arrayList.add(jSONObjectOptJSONObject);
            }
        }
        return arrayList;
    }

    /**
     * Strips accents by NFD decomposition and mark removal, lowercases, and turns every other run
     * of characters into one space before trimming. Example: "Équipe Ünited!" becomes "equipe
     * united".
     */
    private final String normalizedTeam(String value) {
        String strNormalize = Normalizer.normalize(value, Normalizer.Form.NFD);
        Intrinsics.checkNotNullExpressionValue(strNormalize, "normalize(value, java.text.Normalizer.Form.NFD)");
        Pattern patternCompile = Pattern.compile("\\p{M}+");
        Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(pattern)");
        String strReplaceAll = patternCompile.matcher(strNormalize).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(strReplaceAll, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
        Locale locale = Locale.ROOT;
        String strS = strReplaceAll.toLowerCase(locale);
        Pattern patternCompile2 = Pattern.compile("[^a-z0-9]+");
        Intrinsics.checkNotNullExpressionValue(patternCompile2, "compile(pattern)");
        String strReplaceAll2 = patternCompile2.matcher(strS).replaceAll(" ");
        Intrinsics.checkNotNullExpressionValue(strReplaceAll2, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
        return StringsKt.trim(strReplaceAll2).toString();
    }

    public final void remember(CatalogItem item) throws JSONException {
        Intrinsics.checkNotNullParameter(item, "item");
        synchronized (lock) {
            P2Runtime runtime = P2Runtime.INSTANCE;
            AppSession current = runtime.getCurrent();
            if (current != null) {
                // The key uses the account key for the current username, not a token. Without a
                // current session nothing is cached.
                String key = runtime.accountKey(current.getUsername()) + ':' + item.getKind() + ':' + item.getId();
                // Unlike the fallback in request(), this stores id, kind and image as well.
                JSONObject put = new JSONObject().put("id", item.getId()).put("kind", item.getKind()).put("number", item.getNumber()).put("name", item.getTitle()).put("image", item.getImagePath());
                if (Intrinsics.areEqual(item.getKind(), "vod") && StringsKt.contains(item.getId(), ':', false)) {
                    String parentTitle = item.getParentTitle();
                    if (parentTitle != null) {
                        // The parent name is kept only for vod ids containing ':' and only when it
                        // is not blank. It is cut to 200 characters.
                        if (!(!StringsKt.isBlank(parentTitle))) {
                            parentTitle = null;
                        }
                        if (parentTitle != null) {
                            put.put("parentName", StringsKt.take(parentTitle, 200));
                        }
                    }
                }
                Intrinsics.checkNotNullExpressionValue(put, "JSONObject().put(\"id\", i\u2026ake(200)) }\n            }");
                // put under the lock may trigger removeEldestEntry and evict the least recently
                // used item.
                itemMetadata.put(key, put);
            }
        }
    }
}
