/*
 * A stand-in for the sign-in service (POST login.service.example/api/v3/auth) and the gateway's
 * billing session (POST gateway.example/v1/account/session). Accounts, passwords, expiry dates and
 * the provider URLs of the sign-in answer come from data.json. The sign-in answers with the body
 * codes the app reads: 301 unknown account, 304 wrong password, 303 expired account, 200 with
 * data {user, service} otherwise; an account with "expiresAt" (a free trial's, added by Trials)
 * expires at that instant. The tokens handed out are remembered in memory.
 */
package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Accounts {
    /** The domain the app appends to a typed username that has none. */
    static final String DOMAIN = "@accounts.example";
    private static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    private static final Map<String, String> PROVIDER_TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, Session> GATEWAY_TOKENS = new ConcurrentHashMap<>();

    private record Session(String account, Instant expiresAt) {}

    private Accounts() {}

    static void register() {
        StandInServer.route("login.service.example", "/api/v3/auth", Accounts::signIn);
        StandInServer.route("gateway.example", "/v1/account/session", Accounts::billingSession);
    }

    /** The data file's account with this username (with or without the app's domain), or null. */
    static JSONObject find(String username) throws Exception {
        String name = username.trim();
        if (name.toLowerCase().endsWith(DOMAIN)) name = name.substring(0, name.length() - DOMAIN.length());
        JSONArray accounts = StandInServer.data().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("username").equalsIgnoreCase(name)) return accounts.getJSONObject(i);
        }
        return null;
    }

    /** "expires" is a number of days from today, or an absolute yyyy-MM-dd date; state(username) "expires" overrides it. */
    static LocalDate expiry(JSONObject account) throws Exception {
        Object value = StandInServer.state(account.getString("username")).getOrDefault("expires", account.get("expires"));
        if (value instanceof Number) return LocalDate.now(ZONE).plusDays(((Number) value).longValue());
        return LocalDate.parse(value.toString());
    }

    /** The plain username owning a provider "Token" header, or null. */
    static String providerAccount(Call call) {
        String token = call.header("Token");
        return token == null ? null : PROVIDER_TOKENS.get(token.trim());
    }

    /** The plain username owning an "Authorization: Bearer" gateway token still in force, or null. */
    static String gatewayAccount(Call call) {
        String value = call.header("Authorization");
        if (value == null || !value.startsWith("Bearer ")) return null;
        Session session = GATEWAY_TOKENS.get(value.substring(7).trim());
        return session == null || session.expiresAt.isBefore(Instant.now()) ? null : session.account;
    }

    private static Answer signIn(Call call) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        JSONObject body = call.json();
        JSONObject account = find(body.optString("username"));
        int code = account == null ? 301
                : !account.getString("password").equals(body.optString("password")) ? 304
                : expiry(account).isBefore(LocalDate.now(ZONE))
                        || account.has("expiresAt") && Instant.parse(account.getString("expiresAt")).isBefore(Instant.now()) ? 303 : 200;
        if (code != 200) {
            String message = code == 301 ? "Conta nao encontrada" : code == 304 ? "Senha incorreta" : "Assinatura expirada";
            return Answer.json(200, new JSONObject().put("code", code).put("msg", message));
        }
        String username = account.getString("username");
        String token = StandInServer.token(32);
        PROVIDER_TOKENS.put(token, username.toLowerCase());
        StandInServer.state(username).put("providerToken", token);
        JSONObject service = new JSONObject(StandInServer.data().getJSONObject("service").toString());
        JSONObject own = account.optJSONObject("service");
        for (Iterator<String> keys = own == null ? null : own.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            service.put(key, own.get(key));
        }
        service.put("token", token);
        JSONObject user = new JSONObject()
                .put("id", account.getLong("id"))
                .put("name", account.optString("name", username))
                .put("status", 1)
                .put("end_time", expiry(account) + " 23:59:59");
        return Answer.json(200, new JSONObject().put("code", 200).put("msg", "ok")
                .put("data", new JSONObject().put("user", user).put("service", service)));
    }

    private static Answer billingSession(Call call) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        JSONObject body = call.json();
        JSONObject account = find(body.optString("username"));
        if (account == null || !account.getString("password").equals(body.optString("password"))) {
            return Answer.error(401, "Usuario ou senha invalidos");
        }
        String username = account.getString("username");
        String token = StandInServer.token(64);
        Instant expiresAt = Instant.now().plus(24, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        GATEWAY_TOKENS.put(token, new Session(username.toLowerCase(), expiresAt));
        StandInServer.state(username).put("gatewayToken", token);
        return Answer.json(200, new JSONObject().put("token", token).put("expiresAt", expiresAt.toString()));
    }
}
