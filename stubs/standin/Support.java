/*
 * A stand-in for the support service (diagnostics.example). POST /v1/support/ticket takes
 * {installId (lowercase UUID), username, requestId, includeCatalog} and answers a ticket of 12
 * characters A-Z and 2-9. POST /v1/support/upload, under "Authorization: Support <ticket>", takes
 * begin (the metadata), then chunks of categories, channels and events, each kind indexed from 0 in
 * order with 1 to 40 items, then finish: the counts and SHA-256 digests must match the metadata,
 * the assembled upload is kept in target/stubs/support/<receipt>.json, and the answer is the
 * receipt id with the counts. A test may have one chunk refused with 400: StandInServer.state
 * ("support") key "refuse" = "kind:index"; key "last" holds the latest receipt.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Support {
    private static final String HOST = "diagnostics.example";
    private static final Path DIR = StandInServer.DIR.resolve("support");
    private static final List<String> KINDS = List.of("categories", "channels", "events");
    private static final String TICKET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Open uploads by ticket: the ticket's request, the metadata once begun, and the items of each kind. */
    private static final Map<String, JSONObject> UPLOADS = new ConcurrentHashMap<>();

    private Support() {}

    static void register() {
        StandInServer.route(HOST, "/v1/support/ticket", Support::ticket);
        StandInServer.route(HOST, "/v1/support/upload", Support::upload);
    }

    private static Answer ticket(Call call) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        JSONObject body = call.json();
        String username = body.optString("username").trim();
        if (!uuid(body.optString("installId")) || !uuid(body.optString("requestId")) || username.isEmpty() || username.length() > 160) {
            return Answer.error(400, "Pedido de envio invalido.");
        }
        StringBuilder ticket = new StringBuilder();
        while (ticket.length() < 12) ticket.append(TICKET_CHARS.charAt(RANDOM.nextInt(TICKET_CHARS.length())));
        JSONObject upload = new JSONObject().put("request", body);
        for (String kind : KINDS) upload.put(kind, new JSONArray()).put(kind + "Chunks", 0);
        UPLOADS.put(ticket.toString(), upload);
        return Answer.json(200, new JSONObject().put("ticket", ticket));
    }

    private static Answer upload(Call call) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        String auth = String.valueOf(call.header("Authorization"));
        String ticket = auth.startsWith("Support ") ? auth.substring(8) : "";
        JSONObject upload = UPLOADS.get(ticket);
        if (upload == null) return Answer.error(401, "Autorizacao de envio invalida.");
        JSONObject body = call.json();
        String operation = body.optString("operation");
        if (operation.equals("begin")) {
            if (upload.has("metadata")) return Answer.error(409, "Envio ja iniciado.");
            upload.put("metadata", body.getJSONObject("metadata"));
            return Answer.json(200, new JSONObject().put("accepted", true));
        }
        if (!upload.has("metadata")) return Answer.error(409, "Envio nao iniciado.");
        if (operation.equals("chunk")) return chunk(upload, body);
        if (operation.equals("finish")) return finish(ticket, upload);
        return Answer.error(400, "Operacao desconhecida: " + operation);
    }

    /** One chunk: a known kind, the next index of that kind, 1 to 40 items of that kind's form. */
    private static Answer chunk(JSONObject upload, JSONObject body) throws Exception {
        String kind = body.optString("kind");
        if (!KINDS.contains(kind)) return Answer.error(400, "Tipo de parte desconhecido: " + kind);
        int index = body.optInt("index", -1);
        if ((kind + ":" + index).equals(StandInServer.state("support").get("refuse"))) return Answer.error(400, "Parte recusada.");
        if (index != upload.getInt(kind + "Chunks")) return Answer.error(409, "Parte fora de ordem: " + kind + " " + index);
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() < 1 || items.length() > 40) return Answer.error(400, "Parte sem itens ou acima de 40.");
        JSONArray kept = upload.getJSONArray(kind);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            boolean valid = item != null && switch (kind) {
                case "categories" -> item.has("sectionId") && !item.optString("categoryId").isEmpty() && !item.optString("title").isBlank();
                case "channels" -> !item.optString("contentId").isEmpty() && !item.optString("name").isBlank();
                default -> !item.optString("event").isEmpty();
            };
            if (!valid) return Answer.error(400, "Item invalido em " + kind + " " + index);
            kept.put(item);
        }
        upload.put(kind + "Chunks", index + 1);
        return Answer.json(200, new JSONObject().put("accepted", items.length()));
    }

    /** Checks what arrived against the metadata, keeps the assembled upload and answers the receipt. */
    private static Answer finish(String ticket, JSONObject upload) throws Exception {
        JSONObject metadata = upload.getJSONObject("metadata");
        JSONArray categories = upload.getJSONArray("categories"), channels = upload.getJSONArray("channels");
        int events = upload.getJSONArray("events").length();
        StringBuilder categoryText = new StringBuilder(), channelLines = new StringBuilder();
        for (int i = 0; i < categories.length(); i++) categoryText.append(categories.getJSONObject(i));
        for (int i = 0; i < channels.length(); i++) {
            channelLines.append(channels.getJSONObject(i).getString("contentId")).append(':').append(channels.getJSONObject(i).getString("name")).append('\n');
        }
        if (categories.length() != metadata.optInt("categoryCount", -1) || events != metadata.optInt("eventCount", -1)
                || metadata.has("channelCount") && channels.length() != metadata.getInt("channelCount")
                || !sha256(categoryText).equals(metadata.optString("catalogSha256"))
                || metadata.has("channelSha256") && !sha256(channelLines).equals(metadata.getString("channelSha256"))) {
            return Answer.error(409, "Envio incompleto ou divergente.");
        }
        UPLOADS.remove(ticket);
        String id = "SUP-" + StandInServer.token(10).toUpperCase();
        Files.createDirectories(DIR);
        JSONObject kept = new JSONObject().put("id", id).put("ticket", ticket).put("request", upload.get("request"))
                .put("metadata", metadata).put("categories", categories).put("channels", channels).put("events", upload.get("events"));
        Files.writeString(DIR.resolve(id + ".json"), kept.toString(2));
        StandInServer.state("support").put("last", id);
        return Answer.json(200, new JSONObject().put("complete", true).put("id", id)
                .put("categoryCount", categories.length()).put("channelCount", channels.length()).put("eventCount", events));
    }

    private static boolean uuid(String value) {
        try {
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String sha256(CharSequence text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
