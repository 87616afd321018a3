/*
 * Accumulates received bytes between samples and turns them into a bits-per-second rate. All
 * methods are synchronized, so recording and sampling may come from different threads.
 */
package com.zennoza.player.painel;

public final class PlaybackThroughput {
    private long receivedBytes;
    private long sampledAtMs;

    public PlaybackThroughput(long sampledAtMs) {
        this.sampledAtMs = sampledAtMs;
    }

    /**
     * Bytes are counted only when received is true and the count is positive.
     */
    public final synchronized void recordBytes(int bytes, boolean received) {
        if (received) {
            if (bytes <= 0) {
                return;
            }
            long total = this.receivedBytes + bytes;
            // capped so that adding another int can never overflow
            this.receivedBytes = total > 9223372034707292160L ? 9223372034707292160L : total;
        }
    }

    public final synchronized void reset(long sampledAtMs) {
        this.sampledAtMs = sampledAtMs;
        this.receivedBytes = 0L;
    }

    public final synchronized long sampleBitsPerSecond(long sampledAtMs) {
        // Example: 125000 bytes over 1000 ms gives 125000 * 8000 / 1000 = 1000000 bps. A clock
        // that went backwards restarts the window, and a zero interval returns 0 while keeping the
        // bytes.
        long elapsedMs = sampledAtMs - this.sampledAtMs;
        if (elapsedMs < 0) {
            reset(sampledAtMs);
            return 0L;
        } else if (elapsedMs == 0) {
            return 0L;
        } else {
            long bytes = this.receivedBytes;
            this.receivedBytes = 0L;
            this.sampledAtMs = sampledAtMs;
            long bitsPerSecond = (long) ((((double) bytes) * 8000.0d) / ((double) elapsedMs));
            return bitsPerSecond >= 0L ? bitsPerSecond : 0L;
        }
    }
}
