/*
 * Byte budget of 8,388,608 bytes (8 MiB) per instance, shared by synchronized callers. Running out
 * throws a transport exception with the byte-budget reason.
 */
package com.zennoza.player.painel;

public final class HeroTrailerByteBudget {
    private long bytes;

    /**
     * Throws instead of returning 0 when the budget is used up, so callers cannot start a read
     * with nothing left.
     */
    public final synchronized long remaining() throws HeroTrailerTransportException {
        Long valueOf = Long.valueOf(8388608 - this.bytes);
        if (!(valueOf.longValue() > 0)) {
            valueOf = null;
        }
        if (valueOf != null) {
            return valueOf.longValue();
        }
        throw new HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_BYTE_BUDGET, null);
    }

    public final synchronized void consume(int count) throws HeroTrailerTransportException {
        // Rejects negative counts and any count larger than what is left, and leaves the total
        // unchanged. For example, with 8,388,000 bytes used only 608 remain, so consume(700)
        // throws.
        if (count < 0 || ((long) count) > 8388608 - this.bytes) {
            throw new HeroTrailerTransportException(HeroTrailerReason.TRANSPORT_BYTE_BUDGET, null);
        }
        this.bytes += (long) count;
    }
}
