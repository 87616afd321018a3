/*
 * Receives reset notices and per-URI errors with a track format and a multi flag.
 */
package app.manifest;

import android.net.Uri;

import track.TrackFormat;

public interface ErrorHandler {
    void onReset();

    boolean onError(Uri uri, TrackFormat format, boolean multi);
}
