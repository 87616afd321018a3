/*
 * A stand-in for the provider's content API on content.provider.example, at the URLs the sign-in
 * answer hands out (data.json "service"): a section's blocks (GET /provider/blocks/{section}), a
 * block's category pages (GET /provider/category/{block}?page=N&page_size=M, a short page ends
 * the paging; a block may generate its items from a count instead of listing them), an item's
 * details with its sources (GET /provider/item/{chid}) and the search by
 * name (GET /provider/search/movies/{q}, /provider/search/series/{q}) and the guide (GET
 * /provider/epg, from data.json "epg"). Every answer is computed from data.json and needs the
 * "Token" header of a sign-in; the body carries code 200 and data, as the provider's does. Lists
 * carry items without their sources; details carry them.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Provider {
    private static final String HOST = "content.provider.example";

    private Provider() {}

    static void register() {
        StandInServer.route(HOST, "/provider/blocks/", call -> signed(call, () -> blocks(tail(call, "/provider/blocks/"))));
        StandInServer.route(HOST, "/provider/category/", call -> signed(call, () -> category(call)));
        StandInServer.route(HOST, "/provider/item/", call -> signed(call, () -> item(tail(call, "/provider/item/"))));
        StandInServer.route(HOST, "/provider/search/movies/", call -> signed(call, () -> search(tail(call, "/provider/search/movies/"), false)));
        StandInServer.route(HOST, "/provider/search/series/", call -> signed(call, () -> search(tail(call, "/provider/search/series/"), true)));
        StandInServer.route(HOST, "/provider/epg", call -> signed(call, Provider::epg));
    }

    private interface Body { Object data() throws Exception; }

    /** A known provider token gets {code:200, data}; any other gets HTTP 401. */
    private static Answer signed(Call call, Body body) throws Exception {
        if (!call.method.equals("GET")) return Answer.error(405, "Use GET");
        if (Accounts.providerAccount(call) == null) {
            return Answer.json(401, new JSONObject().put("code", 401).put("msg", "Token invalido"));
        }
        Object data = body.data();
        if (data == null) return Answer.json(404, new JSONObject().put("code", 404).put("msg", "Conteudo nao encontrado"));
        return Answer.json(200, new JSONObject().put("code", 200).put("msg", "ok").put("data", data));
    }

    private static String tail(Call call, String prefix) {
        return URLDecoder.decode(call.path.substring(prefix.length()), StandardCharsets.UTF_8);
    }

    private static JSONObject catalog() throws Exception {
        return StandInServer.data().getJSONObject("catalog");
    }

    /** The section's blocks with their first cells; a block with a category gets its href. */
    private static JSONArray blocks(String section) throws Exception {
        JSONArray all = catalog().getJSONArray("blocks"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject block = all.getJSONObject(i);
            if (!String.valueOf(block.getInt("section")).equals(section)) continue;
            JSONArray cells = new JSONArray();
            for (int j = 0; j < Math.min(size(block), block.optInt("cells", 12)); j++) cells.put(listed(block, j));
            out.put(new JSONObject().put("id", block.getLong("id")).put("name", block.getString("name"))
                    .put("href", "https://" + HOST + "/provider/category/" + block.getLong("id"))
                    .put("restricted_access", block.optBoolean("restricted_access", false)).put("cells", cells));
        }
        return out.length() == 0 ? null : out;
    }

    /** One page of a block's items: page from 1, page_size items (50 unless told). */
    private static JSONArray category(Call call) throws Exception {
        String id = tail(call, "/provider/category/");
        int page = Math.max(1, parse(call.param("page"), 1)), size = Math.max(1, parse(call.param("page_size"), 50));
        JSONArray all = catalog().getJSONArray("blocks");
        for (int i = 0; i < all.length(); i++) {
            JSONObject block = all.getJSONObject(i);
            if (!String.valueOf(block.getLong("id")).equals(id)) continue;
            JSONArray out = new JSONArray();
            for (int j = (page - 1) * size; j < Math.min(size(block), page * size); j++) out.put(listed(block, j));
            return out;
        }
        return null;
    }

    /** The guide's rows, timed from the current minute and written in the provider's zone without an offset. */
    private static JSONArray epg() throws Exception {
        JSONArray programs = StandInServer.data().getJSONObject("epg").getJSONArray("programs"), out = new JSONArray();
        LocalDateTime now = LocalDateTime.now(ZoneId.of("America/Sao_Paulo")).truncatedTo(ChronoUnit.MINUTES);
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < programs.length(); i++) {
            JSONObject row = new JSONObject(programs.getJSONObject(i).toString());
            LocalDateTime start = now.plusMinutes((Integer) row.remove("startMinutes"));
            out.put(row.put("start_time", start.format(format)).put("end_time", start.plusMinutes((Integer) row.remove("minutes")).format(format)));
        }
        return out;
    }

    private static JSONObject item(String chid) throws Exception {
        JSONObject found = find(parse(chid, -1));
        return found == null ? null : new JSONObject(found.toString());
    }

    /** Items whose name holds the query, any case: movies, or series ("series"/"serie"). */
    private static JSONArray search(String query, boolean series) throws Exception {
        JSONArray items = catalog().getJSONArray("items"), cells = new JSONArray();
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String type = item.optString("type", "movie");
            boolean isSeries = type.equals("series") || type.equals("serie");
            if (isSeries == series && !type.equals("live") && item.getString("name").toLowerCase(Locale.ROOT).contains(q)) {
                cells.put(listed(item.getLong("chid")));
            }
        }
        return new JSONArray().put(new JSONObject().put("id", series ? 4000 : 3000)
                .put("name", series ? "Series" : "Filmes").put("cells", cells));
    }

    private static JSONObject find(long chid) throws Exception {
        JSONArray items = catalog().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("chid") == chid) return items.getJSONObject(i);
        }
        return null;
    }

    /** How many items a block holds: its listed ids, or as many as it generates. */
    private static int size(JSONObject block) throws Exception {
        JSONObject generated = block.optJSONObject("generated");
        return generated != null ? generated.getInt("count") : block.getJSONArray("items").length();
    }

    /** A block's item at index: a listed one, or the one it generates (its name numbered from 1, its chid from firstChid). */
    private static JSONObject listed(JSONObject block, int index) throws Exception {
        JSONObject generated = block.optJSONObject("generated");
        if (generated == null) return listed(block.getJSONArray("items").getLong(index));
        long chid = generated.getLong("firstChid") + index;
        return new JSONObject().put("chid", chid).put("name", generated.getString("name") + " " + (index + 1))
                .put("type", generated.getString("type")).put("image_poster", "https://images.example/posters/" + chid + ".png");
    }

    /** The item as lists carry it: without its sources. */
    private static JSONObject listed(long chid) throws Exception {
        JSONObject item = new JSONObject(find(chid).toString());
        item.remove("sources");
        return item;
    }

    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
