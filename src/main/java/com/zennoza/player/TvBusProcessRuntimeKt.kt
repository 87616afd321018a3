/*
 * Attaches a listener to a TV core object by reflection, and derives an account identity string
 * from a session's endpoints and credentials.
 */
@file:JvmName("TvBusProcessRuntimeKt")

package com.zennoza.player

import java.security.MessageDigest

fun installTvBusListener(instance: Any, listener: Any) {
    // Takes the first public method named setTVListener that has one parameter; if there is none,
    // error throws IllegalStateException.
    val method = instance.javaClass.methods.firstOrNull {
        it.name == "setTVListener" && it.parameterTypes.size == 1
    } ?: error("TVCore.setTVListener indisponivel")
    method.invoke(instance, listener)
}

// Hex SHA-256 over the service endpoints and credentials, each value followed by a zero byte.
internal fun tvBusAccountIdentity(session: AppSession): String {
    val digest = MessageDigest.getInstance("SHA-256")
    listOf(
        session.service.authUrlSdk,
        session.service.mkBroker,
        session.username,
        session.password,
    ).forEach { value ->
        digest.update(value.toByteArray(Charsets.UTF_8))
        // The separator keeps field boundaries distinct, so moving characters between adjacent
        // fields changes the hash.
        digest.update(0)
    }
    return digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
}
