/*
 * A stand-in for the P2P engine's account service at the sign-in answer's auth_url_sdk (POST
 * content.provider.example/sdk/auth, body {username, password, address}) and for the channels it
 * hands out (GET /sdk/stream/{name}), and the direct sources' media (GET /media/..., every https
 * source of data.json that names this host, and every recording of its guide). The answer's auth is 0 for an active account, -120 for an
 * expired one (the engine's refusal of the subscription; the account's expiry as Accounts.expiry
 * gives it) and -1 for an unknown account, a wrong
 * password or an address that no tvbus:// or tvcar:// source of data.json names; with an address
 * that is allowed it carries the stream's URL. Every channel plays media/live.ts, a two-second
 * MPEG-TS clip (H.264 96x64, AAC mono); every direct source media/movie.ts, the same in ten
 * seconds, long enough for a position the profile service keeps to continue.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Sdk {
    private static final String HOST = "content.provider.example";
    private static final Path MEDIA = Path.of("stubs", "standin", "media", "live.ts");
    private static final Path MOVIE = Path.of("stubs", "standin", "media", "movie.ts");

    private Sdk() {}

    static void register() {
        StandInServer.route(HOST, "/sdk/auth", Sdk::auth);
        StandInServer.route(HOST, "/sdk/stream/", Sdk::stream);
        StandInServer.route(HOST, "/media/", call -> known("https://" + HOST + call.path)
                ? new Answer(200, "video/mp2t", Files.readAllBytes(MOVIE)) : Answer.error(404, "Midia nao encontrada"));
    }

    private static Answer auth(Call call) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        JSONObject body = call.json();
        JSONObject account = Accounts.find(body.optString("username"));
        int auth = account == null || !account.getString("password").equals(body.optString("password")) ? -1
                : Accounts.expiry(account).isBefore(LocalDate.now(ZoneId.of("America/Sao_Paulo"))) ? -120 : 0;
        String address = body.optString("address");
        JSONObject answer = new JSONObject().put("auth", auth);
        if (auth == 0 && !address.isEmpty()) {
            if (!known(address)) return Answer.json(200, answer.put("auth", -1));
            answer.put("stream", "https://" + HOST + "/sdk/stream/" + name(address));
        }
        return Answer.json(200, answer);
    }

    private static Answer stream(Call call) throws Exception {
        String name = call.path.substring("/sdk/stream/".length());
        if (!known("tvbus://" + name) && !known("tvcar://" + name)) return Answer.error(404, "Canal nao encontrado");
        return new Answer(200, "video/mp2t", Files.readAllBytes(MEDIA));
    }

    private static String name(String address) {
        return address.substring(address.indexOf("://") + 3);
    }

    /** True when a source of the data file's catalog has this address, or this backup address, or a recording of its guide. */
    private static boolean known(String address) throws Exception {
        JSONArray programs = StandInServer.data().getJSONObject("epg").getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) if (programs.getJSONObject(i).optString("address").equalsIgnoreCase(address)) return true;
        JSONArray items = StandInServer.data().getJSONObject("catalog").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONArray sources = items.getJSONObject(i).optJSONArray("sources");
            for (int j = 0; sources != null && j < sources.length(); j++) {
                JSONObject source = sources.getJSONObject(j);
                if (source.optString("address").equalsIgnoreCase(address) || source.optString("address_backup").equalsIgnoreCase(address)) return true;
            }
        }
        return false;
    }
}
