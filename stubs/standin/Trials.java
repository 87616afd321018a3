/*
 * A stand-in for the free-trial service (POST api.example/v1/trials/availability, /challenges and
 * /challenges/verify). Whether trials are open, the code's channel, the trial's length and the
 * seller codes come from data.json "trials" (a test may close trials through
 * StandInServer.state("trials") key "available" = false). A challenge is refused for an install, phone or
 * e-mail that already has a trial (TRIAL_ALREADY_USED) and within the resend wait of the last one
 * for that phone (CHALLENGE_COOLDOWN); its 6-digit code expires after 5 minutes and locks after 5
 * wrong tries. No SMS is sent: the code is written to stdout and kept as
 * StandInServer.state("trial " + phoneE164) key "code". Verifying adds an account to the sign-in's
 * in-memory accounts (data.json is not written), which signs in until the trial ends.
 */
package standin;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Trials {
    private static final int CODE_MINUTES = 5, RESEND_SECONDS = 60, MAX_TRIES = 5;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Challenge> CHALLENGES = new ConcurrentHashMap<>();
    /** "install ID", "phone +55…" and "email …" of every trial given. */
    private static final Set<String> USED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Instant> LAST_SENT = new ConcurrentHashMap<>();

    private static final class Challenge {
        String installId, name, phone, email, master, code;
        Instant expiresAt;
        int tries;
    }

    private Trials() {}

    static void register() {
        StandInServer.route("api.example", "/v1/trials/availability", Trials::availability);
        StandInServer.route("api.example", "/v1/trials/challenges", Trials::challenge);
        StandInServer.route("api.example", "/v1/trials/challenges/verify", Trials::verify);
    }

    private static Answer availability(Call call) throws Exception {
        JSONObject trials = StandInServer.data().getJSONObject("trials");
        if (!uuid(call.json().optString("installId"))) return refuse(400, "INSTALLATION_INVALID", 0);
        return Answer.json(200, new JSONObject().put("available", open(trials))
                .put("deliveryChannel", trials.getString("deliveryChannel")).put("durationMinutes", trials.getInt("durationMinutes")));
    }

    private static Answer challenge(Call call) throws Exception {
        JSONObject body = call.json(), trials = StandInServer.data().getJSONObject("trials");
        Challenge c = new Challenge();
        c.installId = body.optString("installId");
        c.name = body.optString("name").trim();
        c.phone = body.optString("phoneE164");
        c.email = body.optString("email").trim().toLowerCase();
        c.master = body.optString("masterCode");
        String callingCode = body.optString("countryCallingCode", "55");
        if (!open(trials)) return refuse(503, "TRIALS_DISABLED", 0);
        if (!uuid(c.installId) || c.name.length() < 2 || !c.phone.matches("\\+[1-9][0-9]{9,14}") || !c.phone.startsWith("+" + callingCode)
                || !(c.email.isEmpty() || c.email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return refuse(400, "INVALID_INPUT", 0);
        JSONArray sellers = trials.getJSONArray("sellers");
        boolean seller = false;
        for (int i = 0; i < sellers.length(); i++) seller |= sellers.getString(i).equals(c.master);
        if (!seller) return refuse(403, "MASTER_INVALID", 0);
        if (used(c)) return refuse(409, "TRIAL_ALREADY_USED", 0);
        Instant last = LAST_SENT.get(c.phone);
        long wait = last == null ? 0 : Duration.between(Instant.now(), last.plusSeconds(RESEND_SECONDS)).toSeconds() + 1;
        if (wait > 0) return refuse(429, "CHALLENGE_COOLDOWN", (int) wait);
        c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        c.expiresAt = Instant.now().plus(CODE_MINUTES, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
        String id = UUID.randomUUID().toString();
        CHALLENGES.put(id, c);
        LAST_SENT.put(c.phone, Instant.now());
        StandInServer.state("trial " + c.phone).put("code", c.code);
        System.out.println("Teste gratis: codigo " + c.code + " para " + c.phone + " (valido ate " + c.expiresAt + ")");
        String digits = c.phone.substring(1 + callingCode.length());
        return Answer.json(200, new JSONObject().put("challengeId", id).put("expiresAt", c.expiresAt.toString())
                .put("maskedPhone", "+" + callingCode + " " + "*".repeat(digits.length() - 4) + digits.substring(digits.length() - 4))
                .put("resendAfterSeconds", RESEND_SECONDS));
    }

    private static Answer verify(Call call) throws Exception {
        JSONObject body = call.json(), trials = StandInServer.data().getJSONObject("trials");
        Challenge c = CHALLENGES.get(body.optString("challengeId"));
        if (c == null || !c.installId.equals(body.optString("installId"))) return refuse(404, "CODE_INVALID", 0);
        synchronized (c) {
            if (!c.master.equals(body.optString("masterCode"))) return refuse(409, "MASTER_CHANGED", 0);
            if (Instant.now().isAfter(c.expiresAt)) return refuse(410, "OTP_EXPIRED", 0);
            if (c.tries >= MAX_TRIES) return refuse(429, "OTP_LOCKED", 0);
            if (!c.code.equals(body.optString("code"))) return ++c.tries >= MAX_TRIES ? refuse(429, "OTP_LOCKED", 0) : refuse(400, "OTP_INVALID", 0);
            synchronized (USED) {
                if (used(c)) return refuse(409, "TRIAL_ALREADY_USED", 0);
                USED.add("install " + c.installId);
                USED.add("phone " + c.phone);
                if (!c.email.isEmpty()) USED.add("email " + c.email);
            }
            CHALLENGES.remove(body.optString("challengeId"));
        }
        int minutes = trials.getInt("durationMinutes");
        Instant ends = Instant.now().plus(minutes, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
        String username = "teste" + (100_000 + RANDOM.nextInt(900_000)), password = StandInServer.token(12);
        JSONArray accounts = StandInServer.data().getJSONArray("accounts");
        synchronized (accounts) {
            accounts.put(new JSONObject().put("id", 90_000 + accounts.length()).put("username", username).put("password", password)
                    .put("name", c.name).put("expires", LocalDate.ofInstant(ends, ZoneId.of("America/Sao_Paulo")).toString())
                    .put("expiresAt", ends.toString()));
        }
        StandInServer.state("trial " + c.phone).put("username", username);
        return Answer.json(200, new JSONObject().put("state", "provisioned")
                .put("credentials", new JSONObject().put("username", username).put("password", password))
                .put("trial", new JSONObject().put("expiresAt", ends.toString()).put("durationMinutes", minutes)));
    }

    private static boolean open(JSONObject trials) throws Exception {
        return trials.getBoolean("available") && !Boolean.FALSE.equals(StandInServer.state("trials").get("available"));
    }

    private static boolean used(Challenge c) {
        return USED.contains("install " + c.installId) || USED.contains("phone " + c.phone)
                || !c.email.isEmpty() && USED.contains("email " + c.email);
    }

    private static boolean uuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** An error answer in the form the app reads: its code and, for a wait, retryAfterSeconds. */
    private static Answer refuse(int status, String code, int retryAfterSeconds) throws Exception {
        JSONObject body = new JSONObject().put("code", code);
        return Answer.json(status, retryAfterSeconds > 0 ? body.put("retryAfterSeconds", retryAfterSeconds) : body);
    }
}
