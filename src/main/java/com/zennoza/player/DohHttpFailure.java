/*
 * IOException with a fixed message for a refused secure DNS request.
 */
package com.zennoza.player;

import java.io.IOException;

public final class DohHttpFailure extends IOException {
    public DohHttpFailure() {
        super("Secure DNS request refused");
    }
}
