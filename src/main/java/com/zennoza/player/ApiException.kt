/*
 * Exception that carries an optional numeric code and a provider-business flag.
 */
package com.zennoza.player

class ApiException(
    message: String,
    val code: Int? = null,
    val providerBusinessCode: Boolean = false,
) : Exception(message)
