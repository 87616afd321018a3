/*
 * Carries the parsed root object, its diagnostic line and the payload classification.
 */
package com.zennoza.player

import org.json.JSONObject

data class TvBusCallbackInspection(
    val json: JSONObject,
    val diagnostic: String,
    val payloadKind: TvBusPayloadKind
)
