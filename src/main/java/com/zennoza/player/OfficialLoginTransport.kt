/*
 * Runs one login POST inside a trust-diagnostics session. It builds OfficialLoginHttpTransport
 * with DoH and login clients that use the context's resolver and login trust managers. On success
 * it clears the diagnostics, and on failure it records the error before rethrowing it.
 */
package com.zennoza.player

import android.content.Context
import java.io.IOException
import org.json.JSONObject

internal object OfficialLoginTransport {
    @Throws(ApiException::class, IOException::class)
    fun post(context: Context, body: JSONObject): JSONObject {
        OfficialLoginTrustDiagnostics.begin()
        try {
            val response = OfficialLoginHttpTransport(
                queryFactory = { cancellation ->
                    HttpsPublicDohQuery(cancellation, publicDohClient(OfficialLoginTrust.INSTANCE.resolverManager(context)))
                },
                clientFactory = { dns, cancellation, attemptTrace ->
                    officialLoginClient(
                        dns,
                        cancellation,
                        OfficialLoginTrust.INSTANCE.manager(context),
                        attemptTrace,
                    )
                },
            ).post(body)
            OfficialLoginTrustDiagnostics.clear()
            return response
        } catch (error: Exception) {
            // Any Exception is recorded, not only IOException, and is then rethrown unchanged.
            OfficialLoginTrustDiagnostics.failed(error)
            throw error
        }
    }
}
