/*
 * A stand-in for the gateway's renewal (gateway.example): the offers (GET /v1/renewal/offers), the
 * checkout of an offer (POST /v1/renewal/checkout, one order per idempotency key), an order's and
 * a payment's status (GET /v1/renewal/orders/{id}, /v1/renewal/payments/{id}), a trial's conversion
 * (POST /v1/renewal/convert-trial) and the account (GET /v1/account). Offers come from data.json
 * "offers", the expiry from the account, a trial account's conversion offer and the QR picture from
 * "renewal"; calls need the "Authorization: Bearer" token of the billing session. Billing never
 * takes a payment: every order stays pending, and a conversion stays pending too. Orders are kept
 * per account for as long as the server runs.
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Renewal {
    private static final String HOST = "gateway.example";

    private Renewal() {}

    static void register() {
        StandInServer.route(HOST, "/v1/renewal/offers", Renewal::offers);
        StandInServer.route(HOST, "/v1/renewal/checkout", Renewal::checkout);
        StandInServer.route(HOST, "/v1/renewal/orders/", call -> order(call, "/v1/renewal/orders/", "orderId"));
        StandInServer.route(HOST, "/v1/renewal/payments/", call -> order(call, "/v1/renewal/payments/", "remotePaymentId"));
        StandInServer.route(HOST, "/v1/account", Renewal::account);
        StandInServer.route(HOST, "/v1/renewal/convert-trial", Renewal::convertTrial);
    }

    private static Answer offers(Call call) throws Exception {
        String user = Accounts.gatewayAccount(call);
        if (user == null) return Answer.error(401, "Sessao comercial invalida");
        JSONObject account = Accounts.find(user);
        JSONObject discovery = new JSONObject().put("state", "eligible")
                .put("accountExpiresAt", Accounts.expiry(account).toString())
                .put("currentPlan", account.optString("plan", "Mensal"))
                .put("message", "Escolha o periodo da renovacao.")
                .put("offers", StandInServer.data().getJSONArray("offers"))
                .put("isTrial", false);
        JSONObject renewal = StandInServer.data().getJSONObject("renewal");
        if (account.optBoolean("trial") || account.has("expiresAt")) {
            discovery.put("state", "trial").put("isTrial", true).put("message", renewal.getString("trialMessage"))
                    .put("provider", renewal.getString("provider")).put("providerLabel", renewal.getString("providerLabel"))
                    .put("accountRef", account.getString("username").replaceAll("[^A-Za-z0-9_-]", "_"));
        }
        for (Object order : orders(user).values()) {
            discovery.put("activeCheckout", new JSONObject(order.toString()));
        }
        return Answer.json(200, discovery);
    }

    private static Answer checkout(Call call) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        String user = Accounts.gatewayAccount(call);
        if (user == null) return Answer.error(401, "Sessao comercial invalida");
        JSONObject body = call.json();
        String key = body.getString("idempotencyKey");
        Map<String, Object> orders = orders(user);
        if (orders.containsKey(key)) return Answer.json(200, new JSONObject(orders.get(key).toString()));
        JSONArray offers = StandInServer.data().getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (!offer.getString("id").equals(body.getString("offerId"))) continue;
            String orderId = UUID.randomUUID().toString();
            JSONObject order = new JSONObject().put("orderId", orderId).put("remotePaymentId", "pay-" + StandInServer.token(12))
                    .put("status", "pending").put("plan", offer).put("qrType", "pix").put("qrCodeBase64", StandInServer.data().getJSONObject("renewal").getString("qrCodeBase64"))
                    .put("pixCode", "00020126360014BR.GOV.BCB.PIX0114STANDIN" + orderId.substring(0, 8) + "5204000053039865802BR6304")
                    .put("checkoutUrl", "https://" + HOST + "/pay/" + orderId);
            if (body.has("replaceOrderId")) orders.values().removeIf(o -> o.toString().contains(body.optString("replaceOrderId")));
            orders.put(key, order.toString());
            return Answer.json(200, order);
        }
        return Answer.error(404, "Oferta nao encontrada");
    }

    /** The order holding this id in the field; its status stays pending. */
    private static Answer order(Call call, String prefix, String field) throws Exception {
        String user = Accounts.gatewayAccount(call);
        if (user == null) return Answer.error(401, "Sessao comercial invalida");
        String id = java.net.URLDecoder.decode(call.path.substring(prefix.length()), java.nio.charset.StandardCharsets.UTF_8);
        for (Object value : orders(user).values()) {
            JSONObject order = new JSONObject(value.toString());
            if (order.getString(field).equalsIgnoreCase(id)) return Answer.json(200, order);
        }
        return Answer.error(404, "Pedido nao encontrado");
    }

    /** A confirmed conversion of a trial account is answered as pending: it never completes here. */
    private static Answer convertTrial(Call call) throws Exception {
        if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
        String user = Accounts.gatewayAccount(call);
        if (user == null) return Answer.error(401, "Sessao comercial invalida");
        JSONObject body = call.json();
        JSONObject renewal = StandInServer.data().getJSONObject("renewal");
        if (!body.optBoolean("confirmed") || !renewal.getString("provider").equals(body.optString("provider"))) {
            return Answer.error(400, "Conversao nao confirmada");
        }
        return Answer.json(200, new JSONObject().put("state", "conversion_pending").put("message", renewal.getString("conversionMessage"))
                .put("provider", body.getString("provider")).put("accountRef", body.getString("accountRef")).put("isTrial", true));
    }

    private static Answer account(Call call) throws Exception {
        String user = Accounts.gatewayAccount(call);
        if (user == null) return Answer.error(401, "Sessao comercial invalida");
        JSONObject account = Accounts.find(user);
        return Answer.json(200, new JSONObject().put("username", account.getString("username"))
                .put("name", account.optString("name")).put("expiresAt", Accounts.expiry(account).toString()).put("status", "active"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> orders(String user) {
        return (Map<String, Object>) StandInServer.state(user).computeIfAbsent("orders", k -> new ConcurrentHashMap<String, Object>());
    }
}
