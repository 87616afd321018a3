/*
 * Reduces a provider service object to a small contract: up to 20 sorted section ids, the
 * playback-related keys present, and a truncated flag. validatedProviderServiceContract accepts
 * only objects of exactly that shape and returns a rebuilt copy, or null on any mismatch.
 */
package com.zennoza.player;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.collections.SetsKt;
import kotlin.ranges.LongRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class ProviderServiceDiagnosticsKt {

    /**
     * Sixteen names; a validated playbackFields array may not be longer than this set.
     */
    private static final Set<String> PROVIDER_PLAYBACK_FIELD_NAMES = SetsKt.setOf(new String[] { "playback",
            "playback_url", "playbackUrl", "record", "records", "recorded", "recording", "recordings",
            "catchup", "catchup_url", "catchupUrl", "timeshift", "timeshift_url", "timeshiftUrl", "replay",
            "replay_url"
    });

    public static final Set<String> getPROVIDER_PLAYBACK_FIELD_NAMES() {
        return PROVIDER_PLAYBACK_FIELD_NAMES;
    }

    public static final JSONObject providerServiceContract(JSONObject value) throws JSONException {
        Intrinsics.checkNotNullParameter(value, "value");
        JSONArray blocks = value.optJSONArray("blocks");
        if (blocks == null) {
            blocks = new JSONArray();
        }
        LinkedHashSet<Integer> sectionIds = new LinkedHashSet<>();
        // More than 20 blocks marks the contract truncated before any block is inspected.
        boolean hasInvalid = blocks.length() > 20;
        int length = blocks.length();
        // At most 1000 blocks are scanned; with more than 20 blocks the flag is already set, so
        // skipping the rest changes no output.
        int limit = length > 1000 ? 1000 : length;

        for (int index = 0; index < limit; ++index) {
            JSONObject block = blocks.optJSONObject(index);
            // A non-object block, or an id that is not Integer or Long (a string, or a double such
            // as 3.0), leaves sectionId null and counts as invalid.
            Object id = block != null ? block.opt("id") : null;
            Long sectionId = null;
            if (id instanceof Integer) {
                sectionId = (long) ((Number) id).intValue();
            } else if (id instanceof Long) {
                sectionId = (Long) id;
            }

            // Ids must lie between 1 and 2147483647, the same bounds the validator enforces.
            if (sectionId == null || !new LongRange(1L, 2147483647L).contains(sectionId)) {
                hasInvalid = true;
            } else if (sectionIds.size() < 20) {
                sectionIds.add((int) sectionId.longValue());
            } else if (!sectionIds.contains((int) sectionId.longValue())) {
                hasInvalid = true;
            }
        }

        Collection<String> playbackFields = new ArrayList<>();
        for (String field : PROVIDER_PLAYBACK_FIELD_NAMES) {
            if (value.has(field)) {
                playbackFields.add(field);
            }
        }

        // Ids are sorted ascending; playbackFields follow the set's iteration order.
        JSONObject contract = new JSONObject().put("sectionIds", new JSONArray(CollectionsKt.sorted(sectionIds))).put("playbackFields", new JSONArray(playbackFields)).put("truncated", hasInvalid);
        Intrinsics.checkNotNullExpressionValue(contract, "JSONObject().put(\"sectio\u2026t(\"truncated\", truncated)");
        return contract;
    }

    public static final JSONObject validatedProviderServiceContract(final JSONObject value) throws JSONException {
        Intrinsics.checkNotNullParameter(value, "value");
        Iterator<String> keys = value.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "value.keys()");
        // Key set must equal exactly these three names; any extra or missing key returns null.
        if (!Intrinsics.areEqual(SequencesKt.toSet(SequencesKt.asSequence(keys)), SetsKt.setOf(new String[] { "sectionIds", "playbackFields",
                "truncated" }))) {
            return null;
        } else {
            JSONArray sectionArray = value.optJSONArray("sectionIds");
            if (sectionArray == null) {
                return null;
            } else {
                JSONArray fieldArray = value.optJSONArray("playbackFields");
                if (fieldArray == null) {
                    return null;
                } else {
                    Object truncatedValue = value.opt("truncated");
                    // truncated must be a JSON boolean; the string "true" is rejected.
                    Boolean truncated = truncatedValue instanceof Boolean ? (Boolean) truncatedValue : null;

                    if (truncated != null) {
                        // Limits of 20 ids and 16 fields mirror what providerServiceContract can
                        // produce.
                        if (sectionArray.length() <= 20) {
                            if (fieldArray.length() <= PROVIDER_PLAYBACK_FIELD_NAMES.size()) {
                                List<Integer> sectionIds = new ArrayList<>();

                                for (int index = 0; index < sectionArray.length(); ++index) {
                                    Object element = sectionArray.opt(index);
                                    // Only Integer or Long elements are accepted; a Double or a
                                    // numeric string returns null.
                                    Long number = element instanceof Integer ? Long.valueOf(((Number) element).intValue()) : (element instanceof Long ? (Long) element : null);

                                    if (number == null) {
                                        return null;
                                    }

                                    long it = number;
                                    if (!(1L <= it && it < 2147483648L)) {
                                        return null;
                                    }

                                    int sectionId = (int) it;
                                    // A duplicate id returns null. Order is kept as given, not
                                    // re-sorted.
                                    if (sectionIds.contains(sectionId)) {
                                        return null;
                                    }

                                    sectionIds.add(sectionId);
                                }

                                List<String> playbackFields = new ArrayList<>();

                                for (int index = 0; index < fieldArray.length(); ++index) {
                                    Object element = fieldArray.opt(index);
                                    String field = element instanceof String ? (String) element : null;

                                    if (field == null) {
                                        return null;
                                    }

                                    // Each field must be a known playback name and appear only
                                    // once.
                                    if (!PROVIDER_PLAYBACK_FIELD_NAMES.contains(field) || playbackFields.contains(field)) {
                                        return null;
                                    }

                                    playbackFields.add(field);
                                }

                                JSONObject result = new JSONObject().put("sectionIds", new JSONArray(sectionIds)).put("playbackFields", new JSONArray(playbackFields)).put("truncated", truncated.booleanValue());

                                return result;
                            }
                        }
                    }

                    return null;
                }
            }
        }
    }
}
