/*
 * Immutable holder pairing a source URI with DRM init data and a label; ManifestInfo.addUris skips
 * it when its uri is null.
 */
package app.manifest;

import android.net.Uri;

import media.DrmInitData;

public final class ResolvedSource {
    public final Uri uri;
    public final DrmInitData info;
    public final String label;

    public ResolvedSource(Uri uri, DrmInitData info, String label) {
        this.uri = uri;
        this.info = info;
        this.label = label;
    }
}
