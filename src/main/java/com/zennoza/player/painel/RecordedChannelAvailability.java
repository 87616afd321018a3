/*
 * Works out, from a list of EPG programs and a current time, which channel ids have at least one
 * recording program available, and then answers whether a catalog item belongs to that set. The
 * constructor builds every map and set, and includes only reads them afterwards. A channel keeps
 * its place in the grouping only if CatalogRecordingsKt.availableRecordingPrograms returns a
 * non-empty list for its programs at the given time.
 */
package com.zennoza.player.painel;

import com.zennoza.player.ContentItem;
import com.zennoza.player.ProviderEpgProgram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class RecordedChannelAvailability {
    private final Map<Long, List<ProviderEpgProgram>> schedules;
    private final Set<Long> available;

    public RecordedChannelAvailability(List<ProviderEpgProgram> programs, long now) {
        Intrinsics.checkNotNullParameter(programs, "programs");
        List<ProviderEpgProgram> withChannel = new ArrayList<>();
        for (ProviderEpgProgram program : programs) {
            // A channel id of zero or below counts as missing, so that program is left out of both
            // schedules and available.
            if (program.getChannelId() > 0L) {
                withChannel.add(program);
            }
        }
        // Group the programs by channel, keeping their original order.
        Map<Long, List<ProviderEpgProgram>> grouped = new LinkedHashMap<>();
        for (ProviderEpgProgram program : withChannel) {
            Long key = program.getChannelId();
            List<ProviderEpgProgram> value = grouped.get(key);
            if (value == null) {
                value = new ArrayList<>();
                grouped.put(key, value);
            }
            value.add(program);
        }
        this.schedules = grouped;
        Map<Long, List<ProviderEpgProgram>> withRecordings = new LinkedHashMap<>();
        for (Map.Entry<Long, List<ProviderEpgProgram>> entry : this.schedules.entrySet()) {
            if (!CatalogRecordingsKt.availableRecordingPrograms(entry.getValue(), now).isEmpty()) {
                withRecordings.put(entry.getKey(), entry.getValue());
            }
        }
        // The keySet is a view of a local map that nothing changes after construction, so the set
        // stays fixed.
        this.available = withRecordings.keySet();
    }

    public final boolean getHasAny() {
        return !this.available.isEmpty();
    }

    public final boolean includes(ContentItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Items with a non-positive id, or whose content kind is not "live", are never included.
        if (item.getId() <= 0L || !Intrinsics.areEqual(CatalogCurationKt.contentKind(item), "live")) {
            return false;
        }
        // The epg id is used only when schedules has it; otherwise the item's own id is used. For
        // example, epg id 77 that is absent from schedules with item id 12 checks 12. An epg id
        // that is in schedules but has no available recordings gives false, with no fallback to
        // the item id.
        return this.available.contains((item.getEpgId() != null && this.schedules.containsKey(item.getEpgId())) ? item.getEpgId() : Long.valueOf(item.getId()));
    }
}
