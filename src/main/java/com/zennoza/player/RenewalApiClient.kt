/*
 * Talks to a renewal gateway over HTTPS and turns its JSON replies into renewal discovery and
 * checkout values. Each public method builds a path, and sometimes a JSON body, with the top-level
 * helpers. It then calls the private request, which refuses non-HTTPS URLs, sends the bearer-token
 * headers through the scoped transport with redirects off, and throws ApiException on any non-2xx
 * status. Replies are read by parseRenewalDiscovery and parseCheckout, which fall back to defaults
 * for missing fields. The body builders check their inputs with require, so a bad argument fails
 * with IllegalArgumentException before any network call.
 */
package com.zennoza.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.regex.Pattern

/**
 * gatewayUrl is joined to each path by plain concatenation, so every path passed to request begins
 * with "/".
 */
class RenewalApiClient(
    private val context: Context,
    private val gatewayUrl: String = "https://gateway.example".trimEnd('/'),
) {
    /**
     * Any activeCheckout in the reply is parsed with this class's parseCheckout rather than the
     * default parser.
     */
    fun offers(token: String, force: Boolean = false): RenewalDiscovery {
        val path = renewalOffersPath(force)
        return parseRenewalDiscovery(
            request("GET", path, token),
            ::parseCheckout,
        )
    }

    /**
     * The default key is a fresh random UUID on every call, so a retry meant to be deduplicated
     * must pass the same key again. The requested offer is handed to parseCheckout so that plan
     * fields missing from the reply fall back to it.
     */
    fun checkout(
        token: String,
        offer: RenewalOffer,
        replaceOrderId: String? = null,
        idempotencyKey: String = UUID.randomUUID().toString(),
    ): RenewalCheckout {
        val body = renewalCheckoutBody(offer.id, idempotencyKey, replaceOrderId)
        return parseCheckout(
            request("POST", "/v1/renewal/checkout", token, body),
            offer,
        )
    }

    /**
     * Unlike checkout, the idempotency key has no default. Every argument is checked in
     * renewalTrialConversionBody.
     */
    fun convertTrial(
        token: String,
        provider: String,
        accountRef: String,
        confirmed: Boolean,
        idempotencyKey: String,
    ): RenewalDiscovery {
        val body = renewalTrialConversionBody(provider, accountRef, confirmed, idempotencyKey)
        return parseRenewalDiscovery(
            response = request(
                method = "POST",
                path = "/v1/renewal/convert-trial",
                token = token,
                body = body,
            ),
            checkoutParser = ::parseCheckout,
        )
    }

    fun accountStatus(token: String): JSONObject = request("GET", "/v1/account", token)

    /**
     * UUID.fromString throws for a malformed orderId before any request is made, and the path uses
     * the UUID's lowercase form, e.g. "A1B2C3D4-E5F6-4A1B-8C2D-0123456789AB" is sent in lowercase.
     */
    fun orderStatus(token: String, orderId: String): JSONObject =
        request("GET", "/v1/renewal/orders/${UUID.fromString(orderId)}", token)

    /**
     * Form-style URL encoding keeps the id inside one path segment, e.g. "a/b c" becomes
     * "a%2Fb+c".
     */
    fun paymentStatus(token: String, paymentId: String): JSONObject = request(
        "GET",
        "/v1/renewal/payments/${URLEncoder.encode(paymentId, "UTF-8")}",
        token,
    )

    private fun request(method: String, path: String, token: String, body: JSONObject? = null): JSONObject {
        val url = "$gatewayUrl$path"
        // The check runs on the full URL, so a non-https gatewayUrl is refused here. An
        // unparseable URL throws MalformedURLException instead.
        if (!URL(url).protocol.equals("https", ignoreCase = true)) {
            throw ApiException("O gateway de renovacao precisa utilizar HTTPS")
        }
        val response = ScopedHttpTransport.forContext(context).request(
            address = url,
            policy = ScopedDnsPolicy.gateway(),
            method = method,
            headers = renewalRequestHeaders(token),
            jsonBody = body,
        )
        // A blank body becomes an empty object, so a bodiless error still raises ApiException with
        // the fallback message and a bodiless success returns an empty object. A non-JSON body
        // throws JSONException before the status is checked.
        val json = if (response.text.isBlank()) JSONObject() else JSONObject(response.text)
        if (response.status !in 200..299) {
            throw ApiException(json.optString("error", "Nao foi possivel consultar a renovacao"), response.status)
        }
        return json
    }

    /**
     * Plan fields in the reply override the passed offer field by field, and a missing plan keeps
     * the offer whole. replaceAllowed is true only for a JSON boolean true, so the string "true"
     * gives false.
     */
    private fun parseCheckout(response: JSONObject, offer: RenewalOffer): RenewalCheckout {
        val plan = response.optJSONObject("plan") ?: JSONObject()
        return RenewalCheckout(
            orderId = response.optString("orderId"),
            remotePaymentId = response.optionalString("remotePaymentId"),
            status = response.optString("status", "pending"),
            plan = RenewalOffer(
                id = plan.optString("id", offer.id),
                label = plan.optString("label", offer.label),
                credits = plan.optInt("credits", offer.credits),
                amount = plan.optDouble("amount", offer.amount),
            ),
            pixCode = response.optionalString("pixCode"),
            qrCodeBase64 = response.optionalString("qrCodeBase64"),
            checkoutUrl = response.optionalString("checkoutUrl").takeIf { it.startsWith("https://") }.orEmpty(),
            qrType = response.optString("qrType", "pix"),
            reason = response.optionalString("reason"),
            replacementAfter = response.optionalString("replacementAfter"),
            replaceAllowed = response.opt("replaceAllowed") == true,
        )
    }

    /**
     * Yields "" for an absent key, JSON null, or the text "null" or "undefined" in any case after
     * trimming, e.g. " Undefined " gives "".
     */
    private fun JSONObject.optionalString(name: String): String {
        if (!has(name) || isNull(name)) return ""
        val value = optString(name).trim()
        return value.takeUnless {
            it.equals("null", ignoreCase = true) || it.equals("undefined", ignoreCase = true)
        }.orEmpty()
    }

    companion object {
        /**
         * Builds a pending checkout for the given offer with fixed demo ids and an embedded PIX
         * code, without touching the network.
         */
        fun demoCheckout(offer: RenewalOffer) = RenewalCheckout(
            orderId = "demo-order",
            remotePaymentId = "demo-payment",
            status = "pending",
            plan = offer,
            pixCode = "00020126580014BR.GOV.BCB.PIX0136DEMONSTRACAO-DEMOSHOP-NAO-PAGAR520400005303986540439.905802BR5910DEMOSHOP6009SAOPAULO62070503***6304ABCD",
            qrCodeBase64 = "",
            checkoutUrl = "",
        )

        /**
         * Gives a fixed eligible discovery with three offers whose credits equal the months in
         * their labels.
         */
        fun demoDiscovery() = RenewalDiscovery(
            state = "eligible",
            accountExpiresAt = "31/12/2027",
            currentPlan = "Plano demonstracao",
            message = "Escolha o periodo da renovacao.",
            offers = listOf(
                RenewalOffer("demo-1", "1 mes", 1, 39.90),
                RenewalOffer("demo-3", "3 meses", 3, 99.90),
                RenewalOffer("demo-12", "12 meses", 12, 299.90),
            ),
        )
    }
}
internal fun renewalCheckoutBody(
    offerId: String,
    idempotencyKey: String,
    replaceOrderId: String? = null,
): JSONObject {
    // A blank offerId, or a key or replaceOrderId that is not a canonical UUID, throws
    // IllegalArgumentException, e.g. "not-a-uuid" fails.
    require(offerId.isNotBlank())
    require(canonicalRenewalUuid(idempotencyKey))
    if (replaceOrderId != null) require(canonicalRenewalUuid(replaceOrderId))
    // replaceOrderId is written only when given, so a null leaves the key out of the body.
    return JSONObject().put("offerId", offerId)
        .put("idempotencyKey", idempotencyKey)
        .apply { replaceOrderId?.let { put("replaceOrderId", it) } }
}

/**
 * force = true gives "/v1/renewal/offers?force=1", and false gives the bare path.
 */
internal fun renewalOffersPath(force: Boolean): String =
    "/v1/renewal/offers${if (force) "?force=1" else ""}"

/**
 * The default parser reads the same fields as the client's parseCheckout but uses the top-level
 * string helper, so this function works outside the client.
 */
internal fun parseRenewalDiscovery(
    response: JSONObject,
    checkoutParser: (JSONObject, RenewalOffer) -> RenewalCheckout = { value, offer ->
        val plan = value.optJSONObject("plan") ?: JSONObject()
        RenewalCheckout(
            orderId = value.optString("orderId"),
            remotePaymentId = value.optionalRenewalString("remotePaymentId"),
            status = value.optString("status", "pending"),
            plan = RenewalOffer(
                id = plan.optString("id", offer.id),
                label = plan.optString("label", offer.label),
                credits = plan.optInt("credits", offer.credits),
                amount = plan.optDouble("amount", offer.amount),
            ),
            pixCode = value.optionalRenewalString("pixCode"),
            qrCodeBase64 = value.optionalRenewalString("qrCodeBase64"),
            checkoutUrl = value.optionalRenewalString("checkoutUrl").takeIf { it.startsWith("https://") }.orEmpty(),
            qrType = value.optString("qrType", "pix"),
            reason = value.optionalRenewalString("reason"),
            replacementAfter = value.optionalRenewalString("replacementAfter"),
            replaceAllowed = value.opt("replaceAllowed") == true,
        )
    },
): RenewalDiscovery {
    // A missing offers array yields an empty offer list, not an error.
    val offers = response.optJSONArray("offers") ?: JSONArray()
    return RenewalDiscovery(
        state = response.optString("state", "unavailable"),
        accountExpiresAt = response.optString("accountExpiresAt"),
        currentPlan = response.optString("currentPlan"),
        message = response.optString("message", "Renovacao indisponivel."),
        offers = (0 until offers.length()).mapNotNull { index ->
            val item = offers.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id")
            val amount = item.optDouble("amount")
            // A missing amount comes back as NaN and is skipped as well
            if (id.isBlank() || !(amount > 0.0)) return@mapNotNull null
            RenewalOffer(
                id = id,
                label = item.optString("label", "Renovacao"),
                credits = item.optInt("credits", 1).coerceAtLeast(1),
                amount = amount,
            )
        },
        activeCheckout = response.optJSONObject("activeCheckout")?.let {
            // The placeholder offer supplies the fallbacks when activeCheckout has no plan: empty
            // id, label "Renovacao", 1 credit, amount 0.0.
            checkoutParser(it, RenewalOffer("", "Renovacao", 1, 0.0))
        },
        provider = response.optionalRenewalString("provider").takeIf { it.isNotBlank() },
        providerLabel = response.optionalRenewalString("providerLabel").takeIf { it.isNotBlank() },
        accountRef = response.optionalRenewalString("accountRef").takeIf { it.isNotBlank() },
        accountType = response.optionalRenewalString("accountType").takeIf { it.isNotBlank() },
        connectionCount = if (response.has("connectionCount") && !response.isNull("connectionCount")) {
            // A present but zero, negative or non-numeric count reads as 0 from optInt and becomes
            // null.
            response.optInt("connectionCount").takeIf { it > 0 }
        } else null,
        isTrial = response.opt("isTrial") as? Boolean,
    )
}

internal fun renewalTrialConversionBody(
    provider: String,
    accountRef: String,
    confirmed: Boolean,
    idempotencyKey: String,
): JSONObject {
    // provider must be exactly "p2server" and accountRef must be 1 to 128 letters, digits,
    // underscores or hyphens. confirmed must be true, so the body always carries true.
    require(provider == "p2server")
    require(Pattern.compile("[A-Za-z0-9_-]{1,128}").matcher(accountRef).matches())
    require(confirmed)
    require(canonicalRenewalUuid(idempotencyKey))
    return JSONObject()
        .put("provider", provider)
        .put("accountRef", accountRef)
        .put("confirmed", true)
        .put("idempotencyKey", idempotencyKey)
}

/**
 * Every request, not only trial conversion, carries both the bearer token and the trial-conversion
 * header.
 */
internal fun renewalRequestHeaders(token: String): Map<String, String> = mapOf(
    "Authorization" to "Bearer $token",
    "X-P2Play-Trial-Conversion" to "1",
)

/**
 * Top-level twin of the client's optionalString, with the same trimming and "null"/"undefined"
 * handling.
 */
internal fun JSONObject.optionalRenewalString(name: String): String {
    if (!has(name) || isNull(name)) return ""
    return optString(name).trim().takeUnless {
        it.equals("null", ignoreCase = true) || it.equals("undefined", ignoreCase = true)
    }.orEmpty()
}

// Accepts only the 8-4-4-4-12 hex form that UUID parses back to the same text
internal fun canonicalRenewalUuid(value: String): Boolean =
    Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        .matcher(value).matches() && runCatching {
            // runCatching turns any parse exception into false, so the function returns a Boolean
            // and never throws.
            UUID.fromString(value).toString().equals(value, ignoreCase = true)
        }.getOrDefault(false)
