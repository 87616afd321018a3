/*
 * Talks to the trial service and checks the values that go with it. automaticTrialPost sends JSON
 * to one of three allowed paths and either returns the parsed JSON object or throws
 * AutomaticTrialException with a code; trialErrorMessage turns that code into Portuguese text for
 * the user. The remaining helpers check a master code, an install id and a server timestamp.
 */
package com.zennoza.player.painel;

import android.content.Context;

import com.zennoza.player.ScopedDnsPolicy;
import com.zennoza.player.ScopedHttpLimits;
import com.zennoza.player.ScopedHttpResponse;
import com.zennoza.player.ScopedHttpTransport;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.Result;
import kotlin.ResultKt;

import org.json.JSONObject;

import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class AutomaticTrialApiClientKt {
    /**
     * Returns only parsed JSON from a 2xx response. Any Exception after the path check, other than
     * AutomaticTrialException, becomes code UNAVAILABLE.
     */
    static final JSONObject automaticTrialPost(Context context, String path, JSONObject body) {
        try {
            // Any other path throws IllegalArgumentException; this check sits outside the inner
            // try, so it is not turned into UNAVAILABLE.
            if (!SetsKt.setOf(new String[]{"/v1/trials/availability", "/v1/trials/challenges", "/v1/trials/challenges/verify"}).contains(path)) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            try {
                boolean availability = Intrinsics.areEqual(path, "/v1/trials/availability");
                ScopedHttpTransport transport = ScopedHttpTransport.Companion.forContext(context);
                String url = StringsKt.trimEnd("https://api.example", '/') + path;
                ScopedDnsPolicy policy = ScopedDnsPolicy.Companion.gateway();
                Map headers = MapsKt.mapOf(new Pair("X-App-Version-Code", "69"));
                // When availability is true, the first three limits are 3000, 4000 and 6000
                // instead of 8000, 25000 and 35000; the last two are the same for every path.
                ScopedHttpLimits scopedHttpLimits = new ScopedHttpLimits(availability ? 3000 : 8000, availability ? 4000 : 25000, availability ? 6000 : 35000, 32768, 4096);
                ScopedHttpResponse response = transport.request(url, policy, "POST", headers, body, scopedHttpLimits, false);
                Object parsed;
                try {
                    // The body is parsed before the status is checked, so an error response must
                    // also be a JSON object. If parsing fails, a Result.Failure lands in parsed, json
                    // becomes null and the call throws INVALID_RESPONSE.
                    parsed = new JSONObject(response.getText());
                } catch (Throwable th) {
                    parsed = ResultKt.createFailure(th);
                }
                JSONObject json = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
                if (json == null) {
                    throw new AutomaticTrialException("INVALID_RESPONSE", null);
                }
                int status = response.getStatus();
                if (status < 200 || status >= 300) {
                    String code = json.optString("code");
                    Pattern pattern = Pattern.compile("[A-Z_]{1,64}");
                    // Only codes of 1 to 64 uppercase letters or underscores are kept; a missing
                    // or malformed code, such as "code_1", falls back to UNAVAILABLE.
                    if (!pattern.matcher(code).matches()) {
                        code = null;
                    }
                    if (code == null) {
                        code = "UNAVAILABLE";
                    }
                    Object retryValue = json.opt("retryAfterSeconds");
                    // Kept only if it is an Integer from 1 to 86400; the values 0 and 86401, or a
                    // string such as "30", all become null.
                    Integer retryAfter = retryValue instanceof Integer ? (Integer) retryValue : null;
                    if (retryAfter != null) {
                        int seconds = retryAfter.intValue();
                        retryAfter = seconds > 0 && seconds < 86401 ? retryAfter : null;
                    }
                    throw new AutomaticTrialException(code, retryAfter);
                }
                return json;
            } catch (AutomaticTrialException e) {
                // Rethrown as it is, so its code and retry time are not replaced by UNAVAILABLE
                // below.
                throw e;
            } catch (Exception unused) {
                throw new AutomaticTrialException("UNAVAILABLE", null);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the G1 form only when it has 1 to 128 characters, each a letter, digit, dot,
     * underscore or hyphen. Otherwise it throws MASTER_INVALID, for example on an empty result or
     * one containing a space.
     */
    public static final String normalizedTrialMasterCode(String value) {
        try {
            Intrinsics.checkNotNullParameter(value, "value");
            String string = StringsKt.trim(value).toString();
            if (Pattern.compile("[A-Za-z0-9._-]{1,128}").matcher(string).matches()) {
                return string;
            }
            throw new AutomaticTrialException("MASTER_INVALID", null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any throwable, such as UUID.fromString rejecting non-UUID text, makes the result false.
     * Otherwise the result is Intrinsics.areEqual of the canonical UUID string and the input.
     */
    public static final boolean validTrialInstallId(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Object result;
        try {
            result = Intrinsics.areEqual(UUID.fromString(value).toString(), value);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Object fallback = Boolean.FALSE;
        if (result instanceof Result.Failure) {
            result = fallback;
        }
        return ((Boolean) result).booleanValue();
    }

    /**
     * Parses seconds-precision text with an optional fraction of 1 to 6 digits and a Z or ±hh:mm
     * offset into epoch milliseconds, and returns null for anything else. The fraction is matched
     * but dropped, so ".999Z" yields the same millisecond count as "Z".
     */
    public static final Long trialTimestamp(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Matcher matcher = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})(?:\\.[0-9]{1,6})?(Z|[+-][0-9]{2}:[0-9]{2})").matcher(value);
        MatchResult match = matcher.matches() ? new Regex(matcher.pattern()).matchEntire(value) : null;
        if (match == null) {
            return null;
        }
        List<String> groups = match.getGroupValues();
        String offset;
        // Z is rewritten to +0000, so both offset forms reach the Z pattern letter, which reads a
        // sign and four digits.
        if (Intrinsics.areEqual(groups.get(2), "Z")) {
            offset = "+0000";
        } else {
            offset = StringsKt.replace((String) groups.get(2), ":", "", false);
        }
        String str2 = groups.get(1) + offset;
        ParsePosition parsePosition = new ParsePosition(0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // Non-lenient parsing rejects fields the regex lets through, such as month 13 or minute
        // 61, instead of rolling them over.
        simpleDateFormat.setLenient(false);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = simpleDateFormat.parse(str2, parsePosition);
        if (date == null) {
            return null;
        }
        long time = date.getTime();
        if (parsePosition.getIndex() != str2.length()) {
            return null;
        }
        return Long.valueOf(time);
    }

    /**
     * Rate and quota limits share one message, as do locked, expired, wrong and invalid-input
     * codes within their groups. Unknown codes, including UNAVAILABLE and INVALID_RESPONSE, get
     * the generic try-later text. A null code throws NullPointerException from the string switch.
     */
    public static final String trialErrorMessage(String code) {
        switch (code) {
            case "CHALLENGE_COOLDOWN":
            case "OTP_COOLDOWN":
            case "TRIAL_RATE_LIMITED":
            case "TRIAL_QUOTA_EXCEEDED":
            case "TRIAL_LIMIT_REACHED":
            case "TOO_MANY_REQUESTS":
            case "SMS_LIMIT_REACHED":
            case "SMS_QUOTA_EXCEEDED":
                return "O limite de solicitacoes foi atingido. Aguarde para tentar novamente.";
            case "CODE_ATTEMPTS_EXHAUSTED":
            case "OTP_LOCKED":
                return "O limite de tentativas deste codigo foi atingido. Solicite outro mais tarde.";
            case "CODE_EXPIRED":
            case "OTP_EXPIRED":
                return "O codigo expirou. Solicite um novo codigo.";
            case "CODE_INVALID":
            case "OTP_INVALID":
                return "Codigo incorreto. Confira e tente novamente.";
            case "INPUT_INVALID":
            case "INVALID_INPUT":
            case "INSTALLATION_INVALID":
            case "PHONE_INVALID":
                return "Confira seu nome, telefone e e-mail.";
            case "MASTER_CHANGED":
                return "O codigo do master mudou. Confira e solicite um novo codigo.";
            case "MASTER_INVALID":
                return "Confira o codigo do master informado.";
            case "MASTER_UNAVAILABLE":
                return "O codigo do vendedor nao esta habilitado no momento. Peca ao vendedor para renovar ou habilitar o acesso.";
            case "PROVISION_PENDING":
            case "TRIAL_CREATION_IN_PROGRESS":
                return "Estamos verificando a criacao do seu teste. Fale com o atendimento.";
            case "TRIALS_DISABLED":
            case "TRIAL_UNAVAILABLE":
            case "TRIALS_UNAVAILABLE":
                return "O teste gratuito nao esta disponivel no momento.";
            case "TRIAL_ALREADY_REQUESTED":
            case "TRIAL_ALREADY_USED":
                return "Este telefone ou aparelho ja utilizou ou solicitou o teste gratuito.";
            default:
                return "Nao foi possivel concluir agora. Tente novamente mais tarde.";
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
