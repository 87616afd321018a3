/*
 * Wraps three JSON POST calls of the trial flow: an availability lookup, sending a phone
 * challenge, and verifying its code. Each method checks its own arguments before posting, then
 * checks the reply field by field and throws AutomaticTrialException("INVALID_RESPONSE") instead
 * of returning partial data. The calls run in order: availability says whether a trial can start
 * and over which channel, challenge returns the id that verify needs, and verify may answer
 * Pending before it gives credentials. The injected post function carries the transport; the
 * Context constructor sends each call through automaticTrialPost.
 */
package com.zennoza.player.painel

import android.content.Context
import java.util.regex.Pattern
import org.json.JSONObject
import com.zennoza.player.painel.AutomaticTrialApiClientKt.automaticTrialPost
import com.zennoza.player.painel.AutomaticTrialApiClientKt.normalizedTrialMasterCode
import com.zennoza.player.painel.AutomaticTrialApiClientKt.trialTimestamp
import com.zennoza.player.painel.AutomaticTrialApiClientKt.validTrialInstallId

class AutomaticTrialApiClient(
    private val post: (String, JSONObject) -> Any?,
) {
    constructor(context: Context) : this({ path, body ->
        automaticTrialPost(context.applicationContext, path, body)
    })

    fun availability(installId: String): AutomaticTrialAvailability {
        require(validTrialInstallId(installId))
        val body = JSONObject().put("installId", installId)
        // The cast throws ClassCastException when post returns anything other than a JSONObject,
        // so the caller sees that error and not an AutomaticTrialException.
        val root = post("/v1/trials/availability", body) as JSONObject
        val channel = (root.opt("deliveryChannel") as? String)
            ?.takeIf { it in listOf("sms", "whatsapp") }
        // Only an Int value passes the cast, so a missing field or another number type gives null.
        // Values outside 1..1440 are also turned into null below.
        val duration = root.opt("durationMinutes") as? Int
        // A trial counts as available only when available is the boolean true and the channel is
        // sms or whatsapp. The channel falls back to sms, so it is never null.
        return AutomaticTrialAvailability(
            available = root.opt("available") == true && channel != null,
            channel = channel ?: "sms",
            durationMinutes = duration?.takeIf { it in 1..1440 },
        )
    }

    fun challenge(
        installId: String,
        name: String,
        phone: String,
        email: String,
        masterCode: String,
        callingCode: String = "55",
    ): AutomaticTrialChallenge {
        require(validTrialInstallId(installId))
        val master = normalizedTrialMasterCode(masterCode)
        // Example: callingCode 55 with phone +5511987654321 passes, because the phone starts with
        // +55 and has 13 digits after the plus, within the allowed 10 to 15.
        if (name.trim().length !in 2..120 || name.any { it.code < 32 }
            || !callingCode.matches(Regex("[1-9][0-9]{0,2}"))
            || !phone.startsWith("+$callingCode")
            || !phone.matches(Regex("\\+[1-9][0-9]{9,14}"))
            || email.length > 160 || email.any { it.code < 32 }
        ) {
            throw AutomaticTrialException("INVALID_INPUT")
        }
        val body = JSONObject()
            .put("installId", installId)
            .put("name", name.trim())
            .put("phoneE164", phone)
            .put("countryCallingCode", callingCode)
            .put("email", email.trim())
            .put("masterCode", master)
        val root = post("/v1/trials/challenges", body) as JSONObject
        val id = root.optString("challengeId")
        val expiresAt = root.optString("expiresAt")
        val masked = root.optString("maskedPhone")
        val resend = root.opt("resendAfterSeconds") as? Int
        // The challenge id must pass the same check as an install id, and resendAfterSeconds must
        // be an Int from 1 to 86400.
        if (!validTrialInstallId(id) || trialTimestamp(expiresAt) == null
            || !Pattern.compile("[+*•0-9 ()-]{4,40}").matcher(masked).matches()
            || resend == null || resend !in 1..86400
        ) {
            throw AutomaticTrialException("INVALID_RESPONSE")
        }
        return AutomaticTrialChallenge(id, masked, expiresAt, resend)
    }

    fun verify(
        installId: String,
        challengeId: String,
        code: String,
        masterCode: String,
    ): AutomaticTrialResult {
        require(validTrialInstallId(installId) && validTrialInstallId(challengeId))
        val master = normalizedTrialMasterCode(masterCode)
        if (!Pattern.compile("[0-9]{6}").matcher(code).matches()) {
            throw AutomaticTrialException("OTP_INVALID")
        }
        val body = JSONObject()
            .put("installId", installId)
            .put("challengeId", challengeId)
            .put("code", code)
            .put("masterCode", master)
        val root = post("/v1/trials/challenges/verify", body) as JSONObject
        // Pending is returned before any credential checks, so the caller has to call verify again
        // later.
        if (root.optString("state") == "pending") return AutomaticTrialResult.Pending
        if (root.optString("state") != "provisioned") {
            throw AutomaticTrialException("INVALID_RESPONSE")
        }
        val credentials = root.optJSONObject("credentials")
            ?: throw AutomaticTrialException("INVALID_RESPONSE")
        val trial = root.optJSONObject("trial")
            ?: throw AutomaticTrialException("INVALID_RESPONSE")
        val username = credentials.opt("username") as? String
            ?: throw AutomaticTrialException("INVALID_RESPONSE")
        val password = credentials.opt("password") as? String
            ?: throw AutomaticTrialException("INVALID_RESPONSE")
        val expiresAt = trial.optString("expiresAt")
        val duration = trial.opt("durationMinutes") as? Int
        // The username must already be trimmed, and no field may hold control characters. Values
        // that pass are returned exactly as received.
        if (username.length !in 1..160 || username != username.trim()
            || username.any { it.code < 32 }
            || password.length !in 1..256 || password.any { it.code < 32 }
            || trialTimestamp(expiresAt) == null || duration == null || duration !in 1..1440
        ) {
            throw AutomaticTrialException("INVALID_RESPONSE")
        }
        return AutomaticTrialResult.Ready(username, password, expiresAt, duration)
    }
}
