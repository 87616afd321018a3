/*
 * A stand-in for what the home screen reads besides the provider's content: the navigation
 * service with its menus and branding (GET updates.example/v1/player/navigation), the catalog
 * gateway's curation and hero trailers (POST catalog-gateway.example/v1/catalog/curation and
 * /v1/catalog/hero-trailers, the search's trending searches and selection, POST
 * /v1/discovery/trending-searches and /v1/discovery/search-selection, "Authorization: Bearer" of a
 * billing session: each title chosen from a search counts, the most chosen trend first), the
 * trailer video
 * (GET trailers.media.example/v1/...mp4, the small media file stubs/standin/media/live.ts, with
 * Range) and the artwork (GET on images.example and catalog.example: a plain placeholder PNG drawn
 * once). Menus, curation metadata and trailers come from data.json "navigation" and "curation".
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Catalog {
    private static byte[] placeholder;
    /** How often each title ("kind:id") was chosen from a search, by any account. */
    private static final Map<String, Integer> SELECTIONS = new ConcurrentHashMap<>();

    private Catalog() {}

    static void register() {
        StandInServer.route("updates.example", "/v1/player/navigation", call -> Answer.json(200, navigation()));
        StandInServer.route("catalog-gateway.example", "/v1/catalog/curation", call -> gateway(call, Catalog::curation));
        StandInServer.route("catalog-gateway.example", "/v1/catalog/hero-trailers", call -> gateway(call, Catalog::heroTrailers));
        StandInServer.route("catalog-gateway.example", "/v1/discovery/trending-searches", call -> gateway(call, Catalog::trending));
        StandInServer.route("catalog-gateway.example", "/v1/discovery/search-selection", call -> gateway(call, Catalog::selection));
        StandInServer.route("trailers.media.example", "/v1/", Catalog::trailer);
        StandInServer.route("images.example", "/", call -> image());
        StandInServer.route("catalog.example", "/", call -> image());
    }

    private interface Body { JSONObject answer(JSONObject request) throws Exception; }

    /** The navigation document without its "_about" note. */
    private static JSONObject navigation() throws Exception {
        JSONObject out = new JSONObject(StandInServer.data().getJSONObject("navigation").toString());
        out.remove("_about");
        return out;
    }

    /** A POST with the bearer token of a billing session gets the computed answer; others get 401. */
    private static Answer gateway(Call call, Body body) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        if (Accounts.gatewayAccount(call) == null) return Answer.error(401, "Sessao expirada");
        return Answer.json(200, body.answer(call.json()));
    }

    /**
     * The trending searches: of the candidates sent, those chosen from a search (most chosen first),
     * then those data.json's curation knows; five at most.
     */
    private static JSONObject trending(JSONObject request) throws Exception {
        JSONObject known = StandInServer.data().getJSONObject("curation").getJSONObject("metadata");
        JSONArray items = request.optJSONArray("items");
        List<JSONObject> picked = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (known.has(item.optString("id")) || SELECTIONS.containsKey(item.optString("kind") + ":" + item.optString("id"))) {
                picked.add(new JSONObject().put("id", item.get("id")).put("kind", item.get("kind")));
            }
        }
        picked.sort(Comparator.comparingInt(item -> -SELECTIONS.getOrDefault(item.optString("kind") + ":" + item.optString("id"), 0)));
        return new JSONObject().put("items", new JSONArray(picked.subList(0, Math.min(5, picked.size())))).put("lookup", new JSONArray());
    }

    /** A title chosen from a search counts once more; ok when the catalog has it. */
    private static JSONObject selection(JSONObject request) throws Exception {
        String id = request.optString("itemId").split(":")[0];
        JSONArray items = StandInServer.data().getJSONObject("catalog").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (!String.valueOf(items.getJSONObject(i).getLong("chid")).equals(id)) continue;
            SELECTIONS.merge(request.optString("kind") + ":" + request.optString("itemId"), 1, Integer::sum);
            return new JSONObject().put("ok", true);
        }
        return new JSONObject().put("ok", false);
    }

    /** Metadata of the candidates data.json knows, and the featured ones among them. */
    private static JSONObject curation(JSONObject request) throws Exception {
        JSONObject known = StandInServer.data().getJSONObject("curation").getJSONObject("metadata");
        JSONArray items = request.optJSONArray("items"), metadata = new JSONArray(), featured = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject entry = known.optJSONObject(item.optString("id"));
            if (entry == null) continue;
            metadata.put(new JSONObject(entry.toString()).put("id", item.optString("id")).put("kind", item.optString("kind")));
            featured.put(new JSONObject().put("id", item.optString("id")).put("kind", item.optString("kind")));
        }
        return new JSONObject().put("metadata", metadata).put("featured", featured);
    }

    /** A 15-second trailer for each candidate whose metadata has a TMDB id, valid for 30 minutes. */
    private static JSONObject heroTrailers(JSONObject request) throws Exception {
        JSONObject known = StandInServer.data().getJSONObject("curation").getJSONObject("metadata");
        JSONArray items = request.optJSONArray("items"), trailers = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject entry = known.optJSONObject(item.optString("id"));
            if (entry == null || !entry.has("tmdbId")) continue;
            int tmdbId = entry.getInt("tmdbId");
            String kind = item.optString("kind");
            String url = "https://trailers.media.example/v1/" + (kind.equals("series") ? "tv" : "movie") + "-" + tmdbId + "/"
                    + String.format("%064x", tmdbId) + ".mp4";
            trailers.put(new JSONObject().put("id", item.optString("id")).put("kind", kind).put("tmdbId", tmdbId)
                    .put("trailer", new JSONObject().put("url", url).put("durationSeconds", 15)
                            .put("expiresAt", System.currentTimeMillis() + 25 * 60_000L)));
        }
        return new JSONObject().put("trailers", trailers);
    }

    /** The media file, whole or from the asked "Range: bytes=N-" offset. */
    private static Answer trailer(Call call) throws Exception {
        byte[] media = Files.readAllBytes(Paths.get("stubs", "standin", "media", "live.ts"));
        String range = call.header("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from >= media.length) return Answer.error(416, "Intervalo invalido");
        byte[] body = java.util.Arrays.copyOfRange(media, from, media.length);
        Answer answer = new Answer(from > 0 ? 206 : 200, "video/mp4", body);
        if (from > 0) answer.headers.put("Content-Range", "bytes " + from + "-" + (media.length - 1) + "/" + media.length);
        return answer;
    }

    /** The same plain placeholder artwork for every image path. */
    private static synchronized Answer image() throws Exception {
        if (placeholder == null) {
            BufferedImage picture = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(new Color(0x2b, 0x2f, 0x3a));
            g.fillRect(0, 0, 160, 90);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            placeholder = out.toByteArray();
        }
        return new Answer(200, "image/png", placeholder);
    }
}
