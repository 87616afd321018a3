/*
 * Reads variable-length integers whose first byte's highest set bit gives the total byte length,
 * from 1 to 8. readState makes a read resumable: once the first byte is read and the length is
 * known, state 1 is kept, so a retry after readFully throws only re-reads the remaining bytes. The
 * method returns -1 at allowed end of input, -2 when the length exceeds maxLength, and otherwise
 * the decoded value.
 */
package app.ebml;

import java.io.IOException;

import input.DataReader;

public final class VarintReader {
    public static final long[] LENGTH_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    public int readState;
    public int length;
    public final byte[] scratch = new byte[8];

    public final long readVarint(DataReader input, boolean allowEndOfInput, boolean removeLengthMask, int maxLength) throws IOException {
        if (this.readState == 0) {
            // A false result means the input ended before the first byte and allowEndOfInput
            // permitted it, so the state stays 0.
            if (!input.tryReadFully(this.scratch, 0, 1, allowEndOfInput)) {
                return -1;
            }
            int firstByte = this.scratch[0] & 255;
            // The position of the first set bit gives the length in bytes
            int foundLength = -1;
            int index = 0;
            while (true) {
                if (index >= 8) {
                    break;
                }
                // Example: first byte 0x40 first matches mask 64 at index 1, giving a length of 2.
                if ((LENGTH_MASKS[index] & firstByte) != 0) {
                    foundLength = index + 1;
                    break;
                }
                index++;
            }
            this.length = foundLength;
            // A zero first byte matches no mask and is rejected.
            if (foundLength == -1) {
                throw new IllegalStateException("No valid varint length mask found");
            }
            this.readState = 1;
        }
        int currentLength = this.length;
        // An over-long varint resets the state without reading its remaining bytes.
        if (currentLength > maxLength) {
            this.readState = 0;
            return -2;
        }
        if (currentLength != 1) {
            input.readFully(this.scratch, 1, currentLength - 1);
        }
        this.readState = 0;
        return decodeVarint(this.scratch, this.length, removeLengthMask);
    }

    public static long decodeVarint(byte[] bytes, int length, boolean removeLengthMask) {
        long value = bytes[0] & 255;
        if (removeLengthMask) {
            // Example: bytes 0x40 0x02 with the mask removed give 0 then (0 << 8) | 2 = 2; without
            // removal they give 0x4002 = 16386.
            value &= ~LENGTH_MASKS[length - 1];
        }
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (bytes[i] & 255);
        }
        return value;
    }
}
