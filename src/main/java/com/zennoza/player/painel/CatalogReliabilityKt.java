/*
 * Turns catalog-loading failures into diagnostic records whose every field is clamped to an
 * allowed form, and checks diagnostic payloads against fixed schemas before they are kept. It also
 * detects which menus changed their PIN access rules and retries a home load once after a
 * recoverable failure. recordCatalogHomeFailure passes the output of catalogHomeFailureDetails to
 * DiagnosticLog, and catalogTransportFailure supplies the transport field.
 * recoverableCatalogTransport decides whether loadCatalogHomeWithSingleSessionRecovery refreshes
 * the session, reloads the categories and finds the category again by key through
 * freshCatalogCategory. optionalCatalogPreview turns most preview failures into an empty list, but
 * not interruption or an expired session.
 */
package com.zennoza.player.painel;

import com.zennoza.player.ApiException;
import com.zennoza.player.BinstreamApiClientKt;
import com.zennoza.player.ContentItem;
import com.zennoza.player.MenuSource;
import com.zennoza.player.PlayerMenu;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.ranges.IntRange;
import kotlin.jvm.internal.SpreadBuilder;

public final class CatalogReliabilityKt {
    /**
     * CatalogException code that recoverableCatalogTransport treats as recoverable, so a home load
     * that fails with it gets a session refresh and one retry.
     */
    public static final String CATALOG_CONTENT_SESSION_CHANGED = "CONTENT_SESSION_CHANGED";

    /**
     * Never puts raw input into the record: a malformed groupId becomes "unknown", an unknown
     * stage becomes "home", an unlisted sectionId becomes 0 and a non-numeric categoryId becomes
     * "". The keys produced, including transport, are exactly the set that
     * validatedCatalogDiagnostic accepts for non-image events.
     */
    public static final JSONObject catalogHomeFailureDetails(String groupId, String stage, int sectionId, String categoryId, Exception failure) {
        try {
            Integer httpCode;
            String type;
            Intrinsics.checkNotNullParameter(groupId, "groupId");
            Intrinsics.checkNotNullParameter(stage, "stage");
            Intrinsics.checkNotNullParameter(categoryId, "categoryId");
            Intrinsics.checkNotNullParameter(failure, "failure");
            // Only these two exception types carry a status code; any other failure is classified
            // by its exception type alone.
            if (failure instanceof ApiException) {
                httpCode = ((ApiException) failure).getCode();
            } else if (failure instanceof CatalogException) {
                httpCode = ((CatalogException) failure).getStatusCode();
            } else {
                httpCode = null;
            }
            Integer code = httpCode;
            if (code != null) {
                Integer num = code;
                int it = num.intValue();
                // 401 is checked before the range test, so it becomes "session" rather than
                // "http". For example, code 500 gives "http", while a code of 700 on an
                // IOException falls through to "network".
                if (it != 401) {
                    int it2 = code.intValue();
                    if (new IntRange(100, 599).contains(it2)) {
                        type = "http";
                    } else if (failure instanceof IOException) {
                        type = "network";
                    } else if (!(failure instanceof IllegalArgumentException)) {
                        type = failure instanceof JSONException ? "invalid" : "unknown";
                    } else {
                        type = "invalid";
                    }
                } else {
                    type = "session";
                }
            } else if (!(failure instanceof IOException)) {
                type = !(failure instanceof IllegalArgumentException) && !(failure instanceof JSONException) ? "unknown" : "invalid";
            } else {
                type = "network";
            }
            JSONObject put = new JSONObject().put("groupId", Pattern.compile("[A-Za-z0-9_-]{1,64}").matcher(groupId).matches() ? groupId : "unknown").put("stage", SetsKt.setOf(new String[]{"menu", "blocks", "preview", "home"}).contains(stage) ? stage : "home");
            Integer valueOf = Integer.valueOf(sectionId);
            // Any sectionId outside the five known values is written as 0 on the next line.
            if (!SetsKt.setOf(new Integer[]{0, 1000, 2000, 3000, 4000}).contains(valueOf)) {
                valueOf = null;
            }
            JSONObject put2 = put.put("sectionId", valueOf != null ? sectionId : 0).put("categoryId", Pattern.compile("-?[0-9]{1,16}").matcher(categoryId).matches() ? categoryId : "").put("type", type);
            // The code field stays empty unless the status is in 100..599. For example, 401 is
            // written as "401", while a code of 0 is written as "".
            String str = "";
            if (code != null) {
                Integer num2 = code.intValue();
                boolean z = false;
                if (100 <= num2.intValue() && num2.intValue() < 600) {
                    z = true;
                }
                if (!z) {
                    num2 = null;
                }
                if (num2 != null) {
                    str = num2.toString();
                }
            }
            JSONObject put3 = put2.put("code", str).put("transport", catalogTransportFailure(failure));
            Intrinsics.checkNotNullExpressionValue(put3, "JSONObject().put(\"groupI\u2026ransportFailure(failure))");
            return put3;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reduces a menu to the parts that affect access: the menu-level PIN flag plus the (sectionId,
     * categoryId, requiresPin) of each source, collected into a set so source order and duplicate
     * entries do not matter. A null menu gives null, which never equals the signature of a present
     * menu.
     */
    private static final Pair catalogAccessSignature(PlayerMenu menu) {
        if (menu == null) {
            return null;
        }
        Boolean requiresPin = menu.getRequiresPin();
        Iterable<MenuSource> sources = menu.getSources();
        Collection entries = new ArrayList(CollectionsKt.collectionSizeOrDefault(sources, 10));
        for (MenuSource source : sources) {
            entries.add(new Triple(source.getSectionId(), source.getCategoryId(), source.getRequiresPin()));
        }
        return new Pair(requiresPin, CollectionsKt.toSet(entries));
    }

    public static final JSONObject validatedCatalogDiagnostic(String event, JSONObject value) throws JSONException {
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(value, "value");
        // Image-failure events have a fixed six-key schema. Every other event uses the
        // home-failure schema, where "transport" is allowed only when the payload already has it,
        // so it is optional.
        Set allowed = Intrinsics.areEqual(event, "catalog_image_attempt_failed") ? SetsKt.setOf(new String[]{"contentId", "kind", "imageField", "imageHost", "failureType", "status"}) : SetsKt.plus(SetsKt.setOf(new String[]{"groupId", "stage", "sectionId", "categoryId", "type", "code"}), value.has("transport") ? SetsKt.setOf("transport") : SetsKt.emptySet());
        Iterator it = value.keys();
        Intrinsics.checkNotNullExpressionValue(it, "value.keys()");
        // The key set must match exactly: an extra key or a missing key rejects the whole payload.
        if (!Intrinsics.areEqual(SequencesKt.toSet(SequencesKt.asSequence(it)), allowed)) {
            return null;
        }
        if (Intrinsics.areEqual(event, "catalog_image_attempt_failed")) {
            String contentId = validatedCatalogDiagnosticText(value, "contentId");
            if (contentId == null) {
                return null;
            }
            String imageHost = validatedCatalogDiagnosticText(value, "imageHost");
            if (imageHost == null) {
                return null;
            }
            // contentId must be empty or digits with an optional ":digits" suffix, at most 33
            // characters. imageHost must be empty or contain only letters, digits, dots and
            // hyphens, at most 253 characters.
            if (contentId.length() <= 33 && (contentId.length() == 0 || Pattern.compile("[0-9]+(?::[0-9]+)?").matcher(contentId).matches()) && imageHost.length() <= 253 && (imageHost.length() == 0 || Pattern.compile("[A-Za-z0-9.-]+").matcher(imageHost).matches())) {
                if (!SetsKt.setOf(new String[]{"live", "vod", "series", "other"}).contains(validatedCatalogDiagnosticText(value, "kind"))) {
                    return null;
                }
                // Allowed image fields: "unknown" plus the provider poster fields
                SpreadBuilder element = new SpreadBuilder(2);
                element.add("unknown");
                element.addSpread(BinstreamApiClientKt.getPROVIDER_POSTER_FIELDS());
                String[] fields = new String[element.size()];
                boolean valid = SetsKt.setOf((String[]) element.toArray(fields)).contains(validatedCatalogDiagnosticText(value, "imageField"))
                        && SetsKt.setOf(new String[]{"http", "network", "tls", "decode", "oversize", "invalid"}).contains(validatedCatalogDiagnosticText(value, "failureType"));
                if (!valid) {
                    return null;
                }
                // status must be stored as an Integer equal to 0 or in 100..599. A Long or a
                // numeric string fails, because validatedCatalogDiagnosticInteger accepts only
                // Integer.
                Number validStatus = validatedCatalogDiagnosticInteger(value, "status");
                if (validStatus != null) {
                    int it2 = validStatus.intValue();
                    valid = it2 == 0 || (100 <= it2 && it2 < 600);
                } else {
                    valid = false;
                }
                if (valid) {
                    // Serializing and parsing again returns a separate object, so later changes to
                    // value do not reach the accepted copy.
                    return new JSONObject(value.toString());
                }
                return null;
            }
            return null;
        } else if (value.has("transport") && !SetsKt.setOf(new String[]{"dns", "tls", "timeout", "connect", "interrupted", "io", "other"}).contains(validatedCatalogDiagnosticText(value, "transport"))) {
            return null;
        } else {
            String groupId = validatedCatalogDiagnosticText(value, "groupId");
            if (groupId == null) {
                return null;
            }
            String categoryId = validatedCatalogDiagnosticText(value, "categoryId");
            if (categoryId == null) {
                return null;
            }
            String code = validatedCatalogDiagnosticText(value, "code");
            if (code == null) {
                return null;
            }
            // Applies the same patterns and value sets that catalogHomeFailureDetails uses when it
            // builds a record, except that a code only has to be one to three digits.
            if (Pattern.compile("[A-Za-z0-9_-]{1,64}").matcher(groupId).matches()
                    && (categoryId.length() == 0 || Pattern.compile("-?[0-9]{1,16}").matcher(categoryId).matches())
                    && (code.length() == 0 || Pattern.compile("[0-9]{1,3}").matcher(code).matches())
                    && SetsKt.setOf(new String[]{"menu", "blocks", "preview", "home"}).contains(validatedCatalogDiagnosticText(value, "stage"))
                    && SetsKt.setOf(new Integer[]{0, 1000, 2000, 3000, 4000}).contains(validatedCatalogDiagnosticInteger(value, "sectionId"))
                    && SetsKt.setOf(new String[]{"http", "network", "session", "invalid", "unknown"}).contains(validatedCatalogDiagnosticText(value, "type"))) {
                return new JSONObject(value.toString());
            }
            return null;
        }
    }

    /**
     * A missing key or a value of any other type gives null, and null then fails every pattern or
     * set check done by the caller.
     */
    private static final String validatedCatalogDiagnosticText(JSONObject object, String key) {
        Object opt = object.opt(key);
        if (!(opt instanceof String)) {
            return null;
        }
        return (String) opt;
    }

    /**
     * Strict type test: a numeric value stored as Long or Double gives null.
     */
    private static final Integer validatedCatalogDiagnosticInteger(JSONObject object, String key) {
        Object opt = object.opt(key);
        if (!(opt instanceof Integer)) {
            return null;
        }
        return (Integer) opt;
    }

    /**
     * The order of checks matters because the more specific types come first.
     * SocketTimeoutException is also an InterruptedIOException, and all of these except the
     * fallback are IOExceptions, so a socket timeout yields "timeout" rather than "interrupted" or
     * "io".
     */
    public static final String catalogTransportFailure(Exception failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        if (failure instanceof UnknownHostException) {
            return "dns";
        }
        if (failure instanceof SSLException) {
            return "tls";
        }
        if (failure instanceof SocketTimeoutException) {
            return "timeout";
        }
        if (failure instanceof ConnectException) {
            return "connect";
        }
        if (failure instanceof InterruptedIOException) {
            return "interrupted";
        }
        if (failure instanceof IOException) {
            return "io";
        }
        return "other";
    }

    /**
     * Returns the menu IDs found in either map whose access signature differs. A menu present in
     * only one map is always included, because its missing side has a null signature.
     */
    public static final Set<String> changedCatalogAccess(Map<String, PlayerMenu> previous, Map<String, PlayerMenu> next) {
        Intrinsics.checkNotNullParameter(previous, "previous");
        Intrinsics.checkNotNullParameter(next, "next");
        Iterable keys = SetsKt.plus(previous.keySet(), next.keySet());
        ArrayList changed = new ArrayList();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            String id = (String) element;
            // A null from get for an absent key stands for "no menu", so additions and removals
            // are both reported.
            if (!Intrinsics.areEqual(catalogAccessSignature(previous.get(id)), catalogAccessSignature(next.get(id)))) {
                changed.add(element);
            }
        }
        // Converting to a set removes any duplicate IDs the combined key iteration might yield.
        return CollectionsKt.toSet(changed);
    }

    /**
     * Linear search for the first category whose key equals key. If none is found, it throws a
     * CatalogException with a user-facing message, which the catch then rethrows unchanged.
     */
    public static final CatalogCategory freshCatalogCategory(List<CatalogCategory> categories, String key) {
        try {
            Object obj;
            Intrinsics.checkNotNullParameter(categories, "categories");
            Intrinsics.checkNotNullParameter(key, "key");
            Iterator it = categories.iterator();
            while (true) {
                if (!it.hasNext()) {
                    obj = null;
                    break;
                }
                obj = it.next();
                if (Intrinsics.areEqual(((CatalogCategory) obj).getKey(), key)) {
                    break;
                }
            }
            CatalogCategory found = (CatalogCategory) obj;
            if (found != null) {
                return found;
            }
            throw new CatalogException("Este menu nao esta mais disponivel. Sincronize o aplicativo.", "", 0);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Tries load once. Only a failure that recoverableCatalogTransport accepts leads to one more
     * attempt; any other failure is rethrown as is. A failure during the session refresh, the
     * category reload, the lookup or the second load propagates, so there is never a third
     * attempt.
     */
    public static final <T> T loadCatalogHomeWithSingleSessionRecovery(CatalogCategory category, Function1 load, Function0 refreshSession, Function0 loadCategories) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(load, "load");
        Intrinsics.checkNotNullParameter(refreshSession, "refreshSession");
        Intrinsics.checkNotNullParameter(loadCategories, "loadCategories");
        try {
            return (T) load.invoke(category);
        } catch (Exception failure) {
            if (!recoverableCatalogTransport(failure)) {
                throw failure;
            }
            // The session is refreshed before the categories are reloaded, so the fresh list and
            // the second load both run after the refresh.
            refreshSession.invoke();
            // The retry uses the category found again by key in the new list, not the old object;
            // if the key has disappeared, freshCatalogCategory throws.
            return (T) load.invoke(freshCatalogCategory((List) loadCategories.invoke(), category.getKey()));
        }
    }

    /**
     * Runs checkSession before and after load, so a session change during the load is caught even
     * when load succeeds. On failure, interruption and session expiry propagate; every other error
     * is passed to failed and an empty list is returned.
     */
    public static final List<ContentItem> optionalCatalogPreview(Function0 load, Function0 checkSession, Function1 failed) {
        Intrinsics.checkNotNullParameter(load, "load");
        Intrinsics.checkNotNullParameter(checkSession, "checkSession");
        Intrinsics.checkNotNullParameter(failed, "failed");
        try {
            checkSession.invoke();
            List it = (List) load.invoke();
            checkSession.invoke();
            return it;
        } catch (Exception failure) {
            if (failure instanceof InterruptedException) {
                // Sets the thread's interrupt flag again before rethrowing, so code further up
                // still sees the interruption.
                Thread.currentThread().interrupt();
                throw failure;
            }
            // The session is checked again before deciding whether to swallow the failure.
            checkSession.invoke();
            // A 401 ApiException or a CatalogException that reports session expiry is rethrown
            // rather than hidden behind an empty preview.
            if ((failure instanceof ApiException && ((ApiException) failure).getCode() != null && ((ApiException) failure).getCode().intValue() == 401) || ((failure instanceof CatalogException) && ((CatalogException) failure).getSessionExpired())) {
                throw failure;
            }
            failed.invoke(failure);
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Writes the sanitized failure details to the diagnostic log at "error" level under the given
     * event name.
     */
    public static final void recordCatalogHomeFailure(String event, String groupId, String stage, int sectionId, String categoryId, Exception failure) {
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(groupId, "groupId");
        Intrinsics.checkNotNullParameter(stage, "stage");
        Intrinsics.checkNotNullParameter(categoryId, "categoryId");
        Intrinsics.checkNotNullParameter(failure, "failure");
        DiagnosticLog.INSTANCE.record("error", event, catalogHomeFailureDetails(groupId, stage, sectionId, categoryId, failure));
    }

    /**
     * Returns true for a DNS failure, a connect failure, a socket timeout, an HTTP 401, provider
     * business code 303 and CATALOG_CONTENT_SESSION_CHANGED. Every other failure returns false,
     * including other IOExceptions and other HTTP codes.
     */
    public static final boolean recoverableCatalogTransport(Exception failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        if (failure instanceof UnknownHostException) {
            return true;
        }
        if (!(failure instanceof ConnectException) && !(failure instanceof SocketTimeoutException)) {
            if (failure instanceof ApiException) {
                if (((ApiException) failure).getCode() != null && ((ApiException) failure).getCode().intValue() == 401) {
                    return true;
                }
                // 303 counts only when it is a provider business code, not a plain HTTP 303.
                if (((ApiException) failure).getProviderBusinessCode() && ((ApiException) failure).getCode() != null && ((ApiException) failure).getCode().intValue() == 303) {
                    return true;
                }
            }
            if ((failure instanceof CatalogException) && Intrinsics.areEqual(((CatalogException) failure).getCode(), CATALOG_CONTENT_SESSION_CHANGED)) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
