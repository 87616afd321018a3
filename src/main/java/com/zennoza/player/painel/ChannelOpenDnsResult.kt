/*
 * Lists the DNS outcomes of a channel open, each with the string written to diagnostic records.
 */
package com.zennoza.player.painel

enum class ChannelOpenDnsResult(val wire: String) {
    NOT_REQUESTED("not_requested"),
    APPLIED("applied"),
    UNAVAILABLE("unavailable"),
    UNSUPPORTED("unsupported"),
    FAILED("failed"),
    CANCELLED("cancelled");

    internal companion object {
        /**
         * Unknown or null text falls back to NOT_REQUESTED.
         */
        fun fromWire(value: String?): ChannelOpenDnsResult =
            entries.firstOrNull { it.wire == value } ?: NOT_REQUESTED
    }
}
