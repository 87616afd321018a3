/*
 * Carries a failed profile sync's status code and JSON payload, empty by default.
 */
package com.zennoza.player.painel

import org.json.JSONObject

internal class ProfileRemoteException(
    val status: Int,
    val payload: JSONObject = JSONObject()
) : Exception("Nao foi possivel sincronizar o perfil.")
