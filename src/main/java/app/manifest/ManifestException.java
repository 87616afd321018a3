/*
 * IOException for manifest failures; neither constructor sets a message, and resourceId is not
 * stored.
 */
package app.manifest;

import java.io.IOException;

public final class ManifestException extends IOException {
    public ManifestException() {
    }

    public ManifestException(int resourceId) {
    }
}
