/*
 * Turns exceptions into short Portuguese messages for the user and removes addresses from text.
 * loginMessage walks the cause chain. It prefers a LoginException's own text, then maps network
 * failures to a fixed hint, and otherwise falls back to message. message shows text only from
 * LoginException, CatalogException and DiagnosticsException, and only after sanitize. The three
 * shared patterns, for URLs, IPv4 addresses and host names, serve both sanitize and
 * redactForDiagnostics.
 */
package com.zennoza.player.painel;

import com.zennoza.player.LoginNetworkException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class UserFacingErrors {
    public static final UserFacingErrors INSTANCE = new UserFacingErrors();

    /**
     * Matches http, https, rtsp or ftp in any letter case, up to the next whitespace.
     */
    private static final Regex url = new Regex("(?i)\\b(?:https?|rtsp|ftp)://[^\\s]+");

    /**
     * Four dotted groups of 1 to 3 digits, with an optional port of up to 5 digits. The lookbehind
     * stops a match from starting right after a digit or a dot.
     */
    private static final Regex ipAddress = new Regex("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?");

    /**
     * Dotted labels ending in two or more letters, with an optional port and path, in any letter
     * case.
     */
    private static final Regex hostName = new Regex("(?i)\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}(?::\\d{1,5})?(?:/[^\\s]*)?");

    private UserFacingErrors() {
    }

    // Drops messages that would reveal addresses and caps the length.
    public final String sanitize(String text) {
        String trimmed;
        // A null text is handled like an empty one and gives "".
        if (text != null) {
            trimmed = StringsKt.trim(text).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (StringsKt.isBlank(trimmed)) {
            return "";
        }
        // If any of the three checks hits, the whole message is dropped rather than partly masked.
        // Otherwise the text goes through StringsKt.take with 240.
        return (url.containsMatchIn(trimmed) || ipAddress.containsMatchIn(trimmed) || hostName.containsMatchIn(trimmed)) ? "" : StringsKt.take(trimmed, 240);
    }

    public final String loginMessage(Throwable failure, String fallback) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        Intrinsics.checkNotNullParameter(fallback, "fallback");
        // Collects at most 8 links of the cause chain. The identity set ends the walk when a cause
        // repeats, so a cyclic or self-referencing chain cannot loop.
        ArrayList<Throwable> causes = new ArrayList<>(8);
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable cursor = failure;
        while (cursor != null && causes.size() < 8 && seen.add(cursor)) {
            causes.add(cursor);
            cursor = cursor.getCause();
        }
        ArrayList<LoginException> loginFailures = new ArrayList<>();
        for (Throwable cause : causes) {
            if (cause instanceof LoginException) {
                loginFailures.add((LoginException) cause);
            }
        }
        // The LoginException that CollectionsKt.firstOrNull picks from those found takes priority over any network
        // cause in the chain.
        LoginException found = (LoginException) CollectionsKt.firstOrNull(loginFailures);
        if (found != null) {
            return message(found, fallback);
        }
        // A network type anywhere in the collected links returns the fixed connection hint.
        for (Throwable cause : causes) {
            if ((cause instanceof LoginNetworkException) || (cause instanceof UnknownHostException) || (cause instanceof ConnectException) || (cause instanceof NoRouteToHostException)) {
                return "Nao foi possivel acessar o login por esta rede. Reinicie o modem ou teste outra conexao.";
            }
        }
        // The fallback path reads the outermost failure only, so a CatalogException deeper in the
        // chain does not supply text.
        return message(failure, fallback);
    }

    public final String message(Throwable failure, String fallback) {
        boolean known;
        Intrinsics.checkNotNullParameter(failure, "failure");
        Intrinsics.checkNotNullParameter(fallback, "fallback");
        // Text from any other exception type never reaches the user; the fallback is shown
        // instead.
        if ((failure instanceof LoginException) || (failure instanceof CatalogException) || (failure instanceof DiagnosticsException)) {
            known = true;
        } else {
            known = false;
        }
        if (!known) {
            return fallback;
        }
        String value = sanitize(failure.getMessage());
        // An empty sanitized result, including one dropped for containing an address, is replaced
        // by fallback.
        if (!(!StringsKt.isBlank(value))) {
            value = null;
        }
        return value != null ? value : fallback;
    }

    public final String redactForDiagnostics(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // The patterns run in order, URL first, then IP, then host name, each through e with the
        // same placeholder and each working on the previous result.
        return hostName.replace(ipAddress.replace(url.replace(value, "[endereco protegido]"), "[endereco protegido]"), "[endereco protegido]");
    }
}
