/*
 * A stand-in for the gateway's profile service (gateway.example/v1/profiles/**): GET snapshot,
 * POST import (the app's local profiles get server ids, one mapping per profile sent; a repeated
 * import of the same installation and local id gets the same mapping, and a profile sent under its
 * server id maps to itself), DELETE of one profile, and
 * GET/PUT of a profile's position in a title (/v1/profiles/{id}/progress/{kind}/{itemId}), its
 * library (/v1/profiles/{id}/library: the saved titles and channels, and the watch history) and the
 * clearing of its history (POST /v1/profiles/{id}/history/clear), and PUT of its favorite teams
 * (/v1/profiles/{id}/favorite-teams, at most five).
 * Every call needs the gateway token the billing session handed out ("Authorization: Bearer"),
 * else 401. Profiles live in memory per account: StandInServer.state(username) key "profiles"
 * holds a map of id to profile (id, name, color, favoriteTeams, generation, revision, progress,
 * and "saved" and "recent" of the library); key "profileImports" maps "installationId:localId"
 * to the server id. At most six per account. While the account's state key "refuseLibrary" is
 * set, the library's changes fail with 503 (a test's failed sync).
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
            if (parts.length >= 4 && parts[3].equals("library")) return library(state, profiles.get(parts[2]), parts, call);
            if (parts.length == 5 && parts[3].equals("history") && parts[4].equals("clear") && call.method.equals("POST")) return clearHistory(profiles.get(parts[2]));
            if (parts.length == 4 && parts[3].equals("favorite-teams") && call.method.equals("PUT")) return favoriteTeams(profiles.get(parts[2]), call.json());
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

    /**
     * A profile's library {saved, recent, generation}: GET; PUT .../library/{kind}/{id} saves the
     * title or channel ({item, saved}) or puts it first in the history ({item, watched,
     * generation}, acknowledged; one of an older generation than the profile's, from before a
     * history clear, is refused with 409); POST .../library/clear-live removes the saved channels.
     */
    @SuppressWarnings("unchecked")
    private static Answer library(Map<String, Object> state, Map<String, Object> profile, String[] parts, Call call) throws Exception {
        if (profile == null) return Answer.error(404, "Perfil nao encontrado");
        List<Object> saved = (List<Object>) profile.computeIfAbsent("saved", k -> new ArrayList<Object>());
        List<Object> recent = (List<Object>) profile.computeIfAbsent("recent", k -> new ArrayList<Object>());
        long generation = ((Number) profile.get("generation")).longValue();
        JSONObject answer = new JSONObject();
        if (!call.method.equals("GET") && state.get("refuseLibrary") != null) return Answer.error(503, "Biblioteca indisponivel");
        if (parts.length == 6 && call.method.equals("PUT")) {
            JSONObject body = call.json();
            String key = parts[4] + ":" + parts[5];
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("item", plain(body.getJSONObject("item").put("kind", parts[4]).put("id", parts[5])));
            if (body.optBoolean("watched")) {
                if (body.optLong("generation") < generation) return Answer.json(409, new JSONObject().put("code", "stale_history").put("generation", generation));
                recent.removeIf(r -> key.equals(key(r)));
                recent.add(0, row);
                if (recent.size() > 100) recent.remove(100);
                answer.put("acknowledged", true);
            } else {
                saved.removeIf(r -> key.equals(key(r)));
                if (body.getBoolean("saved")) saved.add(row);
            }
        } else if (parts.length == 5 && parts[4].equals("clear-live") && call.method.equals("POST")) {
            saved.removeIf(r -> key(r).startsWith("live:"));
        } else if (parts.length != 4 || !call.method.equals("GET")) return Answer.error(404, "Recurso nao encontrado: " + call.path);
        return Answer.json(200, answer.put("saved", new JSONArray(saved)).put("recent", new JSONArray(recent)).put("generation", generation));
    }

    @SuppressWarnings("unchecked")
    private static String key(Object row) {
        Map<String, Object> item = (Map<String, Object>) ((Map<String, Object>) row).get("item");
        return item.get("kind") + ":" + item.get("id");
    }

    /** A profile's favorite teams, kept under a new revision; the profile comes back. */
    private static Answer favoriteTeams(Map<String, Object> profile, JSONObject body) throws JSONException {
        if (profile == null) return Answer.error(404, "Perfil nao encontrado");
        JSONArray teams = body.optJSONArray("favoriteTeams");
        if (teams == null || teams.length() > 5) return Answer.error(400, "Times favoritos invalidos");
        profile.put("favoriteTeams", list(teams));
        profile.put("revision", ((Number) profile.get("revision")).longValue() + 1);
        return Answer.json(200, new JSONObject().put("profile", new JSONObject(profile).put("awaitingSync", false)));
    }

    /** A profile's history cleared: its positions and watch history go, under a new generation. */
    private static Answer clearHistory(Map<String, Object> profile) throws JSONException {
        if (profile == null) return Answer.error(404, "Perfil nao encontrado");
        profile.put("generation", ((Number) profile.get("generation")).longValue() + 1);
        profile.put("progress", new ArrayList<Object>());
        profile.put("recent", new ArrayList<Object>());
        return Answer.json(200, new JSONObject().put("profile", new JSONObject(profile).put("awaitingSync", false)).put("generation", profile.get("generation")));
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
            String localId = local.getString("id"), key = body.getString("installationId") + ":" + localId, id = imports.getOrDefault(key, profiles.containsKey(localId) ? localId : null);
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
