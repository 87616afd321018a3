/*
 * Defines every outcome a hero trailer can report, each paired with a fixed lowercase label for
 * display or logging. The TRANSPORT_ values are the ones heroTrailerResponseCheck and
 * heroTrailerTransportReason produce.
 */
package com.zennoza.player.painel;

public enum HeroTrailerReason {
    READY_TO_LOAD("ready_to_load"),
    PLAYING("playing"),
    COMPLETED("completed"),
    DURATION_LIMIT("duration_limit"),
    HIDDEN("hidden"),
    DETACHED("detached"),
    RELEASED("released"),
    INVALID_SOURCE("invalid_source"),
    NOT_VISIBLE("not_visible"),
    COOLDOWN("cooldown"),
    DEVICE_CHECK_FAILED("device_check_failed"),
    LOW_RAM_DEVICE("low_ram_device"),
    INSUFFICIENT_MEMORY("insufficient_memory"),
    POWER_SAVE("power_save"),
    METERED_NETWORK("metered_network"),
    REDUCED_MOTION("reduced_motion"),
    HARDWARE_DECODER_UNAVAILABLE("hardware_decoder_unavailable"),
    STARTUP_TIMEOUT("startup_timeout"),
    PLAYER_ERROR("player_error"),
    PREPARE_FAILED("prepare_failed"),
    /**
     * Values from here on are transport failures; heroTrailerResponseCheck returns
     * TRANSPORT_INVALID_REQUEST, TRANSPORT_HTTP_STATUS, TRANSPORT_CONTENT_TYPE,
     * TRANSPORT_CONTENT_LENGTH and TRANSPORT_CONTENT_RANGE.
     */
    TRANSPORT_INVALID_REQUEST("transport_invalid_request"),
    TRANSPORT_HTTP_STATUS("transport_http_status"),
    TRANSPORT_CONTENT_TYPE("transport_content_type"),
    TRANSPORT_CONTENT_LENGTH("transport_content_length"),
    TRANSPORT_CONTENT_RANGE("transport_content_range"),
    TRANSPORT_EMPTY_BODY("transport_empty_body"),
    TRANSPORT_BYTE_BUDGET("transport_byte_budget"),
    TRANSPORT_CLOSED("transport_closed"),
    TRANSPORT_NETWORK_IO("transport_network_io");

    /**
     * The label is set once in the constructor and never changes, so labels stay the same even if
     * the constants are renamed.
     */
    private final String label;

    HeroTrailerReason(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
