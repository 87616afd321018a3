/*
 * Supplies load tasks: a tracker, and a loader for a given manifest pair.
 */
package app.manifest;

import loading.LoadTask;

public interface SourceFactory {
    LoadTask createTracker();

    LoadTask createLoader(ManifestInfo manifestInfo, MediaManifest mediaManifest);
}
