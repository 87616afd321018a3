/*
 * Describes a media manifest: segments, audio and subtitle sources, DRM data, extras, metadata and
 * chapters, all exposed as read-only views. The constructor derives uris, the distinct URIs in
 * order of segments, then leading, audio, subtitle and trailing sources. copyWithSelected builds a
 * narrowed copy by filtering segments, audio and subtitles through selectItems with selection
 * types 0, 1 and 2. It passes empty leading and trailing lists, so their URIs drop out of the
 * copy's uris.
 */
package app.manifest;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import media.DrmInitData;
import media.SelectionRef;

public final class ManifestInfo extends BaseManifest {
    /**
     * Shared empty instance with a null drm and live false; every list and the map are empty
     * rather than null, because the constructor reads and wraps them.
     */
    public static final ManifestInfo EMPTY = new ManifestInfo("", Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null, Collections.emptyList(), false, Collections.emptyMap(), Collections.emptyList());
    public final List uris;
    public final List segments;
    public final List audio;
    public final List subtitles;
    public final DrmInitData drm;
    public final List extras;
    public final Map metadata;
    public final List chapters;

    public ManifestInfo(String name, List items, List segmentList, List leadingSources, List audioSources, List subtitleSources, List trailingSources, DrmInitData drmInitData, List extraList, boolean live, Map metadataMap, List chapterList) {
        super(name, items, live);
        // Collects every distinct URI of the segments and the sources, in order
        ArrayList arrayList = new ArrayList();
        // Segments go first, so their URIs take the earliest positions; contains keeps only the
        // first occurrence of each URI.
        for (int i = 0; i < segmentList.size(); i++) {
            Uri uri = ((Segment) segmentList.get(i)).uri;
            if (!arrayList.contains(uri)) {
                arrayList.add(uri);
            }
        }
        addUris(leadingSources, arrayList);
        addUris(audioSources, arrayList);
        addUris(subtitleSources, arrayList);
        addUris(trailingSources, arrayList);
        this.uris = Collections.unmodifiableList(arrayList);
        this.segments = Collections.unmodifiableList(segmentList);
        Collections.unmodifiableList(leadingSources);
        this.audio = Collections.unmodifiableList(audioSources);
        this.subtitles = Collections.unmodifiableList(subtitleSources);
        Collections.unmodifiableList(trailingSources);
        this.drm = drmInitData;
        // Only extras may be null, and it then stays null; a null list or map anywhere else makes
        // Collections.unmodifiableList or unmodifiableMap throw NullPointerException.
        this.extras = extraList != null ? Collections.unmodifiableList(extraList) : null;
        this.metadata = Collections.unmodifiableMap(metadataMap);
        this.chapters = Collections.unmodifiableList(chapterList);
    }

    /**
     * Appends each source's URI when it is non-null and not yet present; contains scans the list,
     * so the cost grows quadratically with the number of URIs.
     */
    public static void addUris(List list, ArrayList arrayList) {
        for (int i = 0; i < list.size(); i++) {
            Uri uri = ((ResolvedSource) list.get(i)).uri;
            if (uri != null && !arrayList.contains(uri)) {
                arrayList.add(uri);
            }
        }
    }

    // Keeps the items whose index is referenced by a selection of the given type
    public static ArrayList selectItems(int type, List list, List refs) {
        // At most one item is kept per matching ref, so refs.size() is a sufficient initial
        // capacity.
        ArrayList arrayList = new ArrayList(refs.size());
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            for (int j = 0; j < refs.size(); j++) {
                SelectionRef selectionRef = (SelectionRef) refs.get(j);
                // Example: a ref with type 1 and index 2 keeps audio item 2, and output order
                // follows the list, not the refs.
                if (selectionRef.type == type && selectionRef.index == i) {
                    arrayList.add(item);
                    // The break stops two refs that name the same index from adding that item
                    // twice.
                    break;
                }
            }
        }
        return arrayList;
    }

    @Override
    public final Object copyWithSelected(List list) {
        return new ManifestInfo(this.name, this.items, selectItems(0, this.segments, list), Collections.emptyList(), selectItems(1, this.audio, list), selectItems(2, this.subtitles, list), Collections.emptyList(), this.drm, this.extras, this.live, this.metadata, this.chapters);
    }
}
