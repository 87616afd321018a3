/*
 * A stand-in for the gateway's profile service (gateway.example/v1/profiles/**): GET snapshot,
 * POST import (the app's local profiles get server ids, one mapping per profile sent; a repeated
 * import of the same installation and local id gets the same mapping), DELETE of one profile, and
 * GET/PUT of a profile's position in a title (/v1/profiles/{id}/progress/{kind}/{itemId}).
 * Every call needs the gateway token the billing session handed out ("Authorization: Bearer"),
 * else 401. Profiles live in memory per account: StandInServer.state(username) key "profiles"
 * holds a map of id to profile (id, name, color, favoriteTeams, generation, revision, progress),
 * so that favorites, progress and history can be kept in the same profile maps; key
 * "profileImports" maps "installationId:localId" to the server id. At most six per account.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Profiles {
    private Profiles() {}

    static void register() {
        StandInServer.route("gateway.example", "/v1/profiles", Profiles::handle);
    }

    private static Answer handle(Call call) throws Exception {
        String account = Accounts.gatewayAccount(call);
        if (account == null) return Answer.error(401, "Sessao do gateway invalida");
        Map<String, Object> state = StandInServer.state(account);
        String[] parts = call.path.replaceAll("^/+|/+$", "").split("/");
        synchronized (state) {
            Map<String, Map<String, Object>> profiles = profiles(state);
            if (parts.length == 3 && parts[2].equals("snapshot") && call.method.equals("GET")) return snapshot(profiles, new JSONObject());
            if (parts.length == 3 && parts[2].equals("import") && call.method.equals("POST")) return importProfiles(state, profiles, call.json());
            if (parts.length == 6 && parts[3].equals("progress")) return progress(profiles.get(parts[2]), parts[4], parts[5], call);
            if (parts.length == 3 && call.method.equals("DELETE")) {
                if (profiles.remove(parts[2]) == null) return Answer.error(404, "Perfil nao encontrado");
                return Answer.json(200, new JSONObject().put("deleted", true).put("id", parts[2]));
            }
        }
        return Answer.error(404, "Recurso nao encontrado: " + call.path);
    }

    /**
     * GET or PUT of a profile's position in one title: {generation, progress} (null when none); a PUT
     * keeps positionMs, durationMs and the episode's fields under a new revision.
     */
    @SuppressWarnings("unchecked")
    private static Answer progress(Map<String, Object> profile, String kind, String itemId, Call call) throws Exception {
        if (profile == null) return Answer.error(404, "Perfil nao encontrado");
        List<Object> records = (List<Object>) profile.computeIfAbsent("progress", k -> new ArrayList<Object>());
        Map<String, Object> found = null;
        for (Object record : records) {
            Map<String, Object> r = (Map<String, Object>) record;
            if (kind.equals(r.get("mediaKind")) && itemId.equals(String.valueOf(r.get("itemId")))) found = r;
        }
        if (call.method.equals("PUT")) {
            JSONObject body = call.json();
            if (found == null) records.add(found = new LinkedHashMap<>());
            long revision = found.get("revision") instanceof Number ? ((Number) found.get("revision")).longValue() + 1 : 1;
            found.clear();
            found.put("mediaKind", kind);
            found.put("itemId", itemId);
            for (String key : new String[] {"positionMs", "durationMs", "episodeId", "seasonNumber", "episodeNumber"}) if (body.has(key)) found.put(key, body.get(key));
            found.put("revision", revision);
        } else if (!call.method.equals("GET")) return Answer.error(405, "Metodo nao permitido");
        return Answer.json(200, new JSONObject().put("generation", profile.get("generation"))
                .put("progress", found == null ? JSONObject.NULL : new JSONObject(found)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> profiles(Map<String, Object> state) {
        return (Map<String, Map<String, Object>>) state.computeIfAbsent("profiles", k -> new LinkedHashMap<String, Map<String, Object>>());
    }

    @SuppressWarnings("unchecked")
    private static Answer importProfiles(Map<String, Object> state, Map<String, Map<String, Object>> profiles, JSONObject body) throws Exception {
        Map<String, String> imports = (Map<String, String>) state.computeIfAbsent("profileImports", k -> new LinkedHashMap<String, String>());
        JSONArray sent = body.getJSONArray("profiles"), mappings = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject local = sent.getJSONObject(i);
            String localId = local.getString("id"), key = body.getString("installationId") + ":" + localId, id = imports.get(key);
            if (id == null) {
                if (profiles.size() >= 6) return Answer.json(409, new JSONObject().put("code", "profile_limit").put("error", "Limite de seis perfis nesta conta."));
                String name = local.optString("name").trim();
                if (name.isEmpty() || name.length() > 32) return Answer.error(400, "Nome de perfil invalido");
                id = UUID.randomUUID().toString();
                Map<String, Object> profile = new LinkedHashMap<>();
                profile.put("id", id);
                profile.put("name", name);
                profile.put("color", local.optString("color", "#D6202F"));
                profile.put("favoriteTeams", list(local.optJSONArray("favoriteTeams")));
                profile.put("generation", 1L);
                profile.put("revision", 1L);
                profile.put("progress", list(local.optJSONArray("progress")));
                profiles.put(id, profile);
                imports.put(key, id);
            }
            JSONObject mapping = new JSONObject().put("localId", localId).put("profileId", id);
            if (!profiles.containsKey(id)) mapping.put("deleted", true);
            mappings.put(mapping);
        }
        return snapshot(profiles, new JSONObject().put("mappings", mappings));
    }

    /** The account's profiles as the app reads them, added to the given answer. */
    private static Answer snapshot(Map<String, Map<String, Object>> profiles, JSONObject answer) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map<String, Object> p : profiles.values()) out.put(new JSONObject(p).put("awaitingSync", false));
        return Answer.json(200, answer.put("profiles", out));
    }

    /** A JSON array as JDK lists and maps, which state(...) can keep. */
    private static Object list(JSONArray array) throws JSONException {
        return plain(array == null ? new JSONArray() : array);
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) out.add(plain(((JSONArray) value).get(i)));
            return out;
        }
        if (!(value instanceof JSONObject)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, plain(((JSONObject) value).get(key)));
        }
        return out;
    }
}
