/*
 * Writes structural summaries of provider JSON to DiagnosticLog, recording which fields are
 * present and what JSON type each has. User objects are logged once per process. Items are logged
 * once per distinct signature, with at most three signatures per item kind. Both methods are
 * synchronized on the singleton because they share the static flag and signature set.
 */
package com.zennoza.player;

import com.zennoza.player.painel.DiagnosticLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.MapsKt;

final class ProviderContractDiagnostics {
    /**
     * Set before the summary is built, so a failure later in user still stops any retry.
     */
    private static boolean userRecorded;

    public static final ProviderContractDiagnostics INSTANCE = new ProviderContractDiagnostics();

    private static final List<String> userFields = CollectionsKt.listOf(new String[] { "id", "name", "status", "reg_time", "start_time",
            "end_time" });

    private static final List<String> imageFields = CollectionsKt.listOf(new String[] { "image_poster", "image_backdrop", "image_logo",
            "image_small", "image_big", "image_full" });

    /**
     * Kinds are limited to live, movie, series and other, with three signatures each. The set
     * therefore never holds more than 12 entries.
     */
    private static final LinkedHashSet<String> itemSignatures = new LinkedHashSet<>();

    public final synchronized void user(JSONObject value) throws JSONException {
        Intrinsics.checkNotNullParameter(value, "value");
        if (userRecorded) {
            return;
        }
        userRecorded = true;
        JSONObject details = new JSONObject();
        Collection<String> keys = new ArrayList<>();
        for (String field : userFields) {
            if (value.has(field)) {
                keys.add(field);
            }
        }

        details.put("keys", new JSONArray(keys));
        for (String field : userFields) {
            // A type entry is written for every field, present or not, so absent fields still get
            // a key.
            details.put(INSTANCE.toDiagnosticTypeName(field), BinstreamApiClientKt.providerJsonType(value, field));
        }

        DiagnosticLog.INSTANCE.record("info", "provider_user_contract", details);
    }

    public final synchronized void item(JSONObject value, String rawKind, ProviderImageSelection selection) {
        try {
            Intrinsics.checkNotNullParameter(value, "value");
            Intrinsics.checkNotNullParameter(rawKind, "rawKind");
            String lowered = rawKind.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowered, "this as java.lang.String).toLowerCase(Locale.ROOT)");
            String kind;
            // Matching ignores case: "VOD" becomes "vod" and then "movie", "Channel" becomes
            // "live", and any unlisted kind becomes "other".
            switch (lowered) {
                case "live":
                    kind = "live";
                    break;
                case "movie":
                    kind = "movie";
                    break;
                case "vod":
                    kind = "movie";
                    break;
                case "serie":
                    kind = "series";
                    break;
                case "series":
                    kind = "series";
                    break;
                case "channel":
                    kind = "live";
                    break;
                default:
                    kind = "other";
            }

            List<String> present = new ArrayList<>();
            for (String field : imageFields) {
                if (value.has(field)) {
                    present.add(field);
                }
            }

            // The map holds six fields, and its initial capacity is raised to at least 16.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(imageFields, 10));
            LinkedHashMap<String, Object> typesByField = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (String field : imageFields) {
                typesByField.put(field, BinstreamApiClientKt.providerJsonType(value, field));
            }

            String selectedField = selection != null ? selection.getField() : null;
            String selectedScheme = selection != null ? selection.getOriginalScheme() : null;
            String selectedHost = selection != null ? selection.getHost() : null;
            // Signature is kind|present fields|field types|selected field|scheme|host, for example
            // "movie|image_poster|...|image_poster|https|host". A null selection leaves the last
            // three parts empty.
            String signature = CollectionsKt.joinToString(CollectionsKt.listOf(new String[] { kind,
                    CollectionsKt.joinToString(present, ",", "", "", -1, "...", null),
                    CollectionsKt.joinToString(typesByField.values(), ",", "", "", -1, "...", null),
                    selectedField == null ? "" : selectedField,
                    selectedScheme == null ? "" : selectedScheme,
                    selectedHost == null ? "" : selectedHost }), "|", "", "", -1, "...", null);
            LinkedHashSet<String> signatures = itemSignatures;
            if (!signatures.contains(signature)) {
                int sameKind = 0;
                if (!signatures.isEmpty()) {
                    Iterator<String> iterator = signatures.iterator();
                    while (iterator.hasNext()) {
                        String item = iterator.next();
                        // Kind is the first segment and never contains "|", so this prefix matches
                        // exactly the stored signatures of the same kind.
                        if (StringsKt.startsWith(item, kind + "|", false) && ++sameKind < 0) {
                            CollectionsKt.throwCountOverflow();
                        }
                    }
                }

                // After three distinct signatures of a kind, new ones are neither stored nor
                // logged.
                if (sameKind >= 3) {
                    return;
                }

                itemSignatures.add(signature);
                JSONObject details = new JSONObject().put("kind", kind).put("imageFields", new JSONArray(present));
                String str1 = selection != null ? selection.getField() : null;
                if (str1 == null) {
                    str1 = "";
                }

                details.put("selectedImageField", str1);
                String scheme = selection != null ? selection.getOriginalScheme() : null;
                // When there is no scheme, the field reads "empty" if the item has no image fields
                // and "invalid" if it does.
                if (scheme == null) {
                    scheme = present.isEmpty() ? "empty" : "invalid";
                }

                details.put("imageScheme", scheme);
                String str2 = selection != null ? selection.getHost() : null;
                if (str2 == null) {
                    str2 = "";
                }

                details.put("imageHost", str2);
                for (String field : imageFields) {
                    details.put(INSTANCE.toDiagnosticTypeName(field), MapsKt.getValue(typesByField, field));
                }

                DiagnosticLog.INSTANCE.record("info", "provider_item_contract", details);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Callers pass only entries of userFields or imageFields; any other name throws
     * IllegalStateException.
     */
    private final String toDiagnosticTypeName(String field) {
        String typeName;
        switch (field) {
            case "name":
                typeName = "nameType";
                break;
            case "status":
                typeName = "statusType";
                break;
            case "reg_time":
                typeName = "regTimeType";
                break;
            case "start_time":
                typeName = "startTimeType";
                break;
            case "end_time":
                typeName = "endTimeType";
                break;
            case "id":
                typeName = "idType";
                break;
            case "image_poster":
                typeName = "imagePosterType";
                break;
            case "image_backdrop":
                typeName = "imageBackdropType";
                break;
            case "image_logo":
                typeName = "imageLogoType";
                break;
            case "image_small":
                typeName = "imageSmallType";
                break;
            case "image_big":
                typeName = "imageBigType";
                break;
            case "image_full":
                typeName = "imageFullType";
                break;
            default:
                throw new IllegalStateException("Campo de diagnostico desconhecido".toString());
        }

        return typeName;
    }

    private ProviderContractDiagnostics() {
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
