/*
 * Builds an ordered, de-duplicated channel list for one fixture and answers membership and
 * next/previous lookups over it. The constructor normalises the names once. contains and adjacent
 * then compare through key, so matching ignores case and runs of whitespace. The list is fixed
 * after construction, and getChannels returns that same list object.
 */
package com.zennoza.player.painel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SportsPlaybackQueue {
    private final List<String> channels;
    private final String fixtureId;

    // Comparison key: trimmed, whitespace collapsed, lower-cased.
    private final String key(final String name) {
        return Pattern.compile("\\s+").matcher(StringsKt.trim(name).toString()).replaceAll(" ").toLowerCase(Locale.ROOT);
    }

    public SportsPlaybackQueue(String fixtureId, List<String> names) {
        Intrinsics.checkNotNullParameter(fixtureId, "fixtureId");
        Intrinsics.checkNotNullParameter(names, "names");
        this.fixtureId = fixtureId;
        // First pass keeps every input name, in input order, after the same StringsKt.trim call that
        // key starts with. The list's initial capacity comes from CollectionsKt.collectionSizeOrDefault.
        List<String> trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(names, 10));
        for (String name : names) {
            trimmed.add(StringsKt.trim(name).toString());
        }
        // Names left empty after the first pass are dropped, so blank entries never reach the
        // queue or the duplicate check.
        List<String> nonEmpty = new ArrayList<>();
        for (String name : trimmed) {
            if (name.length() > 0) {
                nonEmpty.add(name);
            }
        }
        // The first spelling wins. "Sport TV" followed by "sport   tv" share the key "sport tv",
        // so only "Sport TV" is kept, in its own spelling.
        HashSet<String> seenKeys = new HashSet<>();
        List<String> result = new ArrayList<>();
        for (String name : nonEmpty) {
            if (seenKeys.add(key(name))) {
                result.add(name);
            }
        }
        this.channels = result;
    }

    public final boolean contains(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        List<String> channels = this.channels;
        // An empty queue answers false without computing any key.
        if ((channels instanceof Collection) && channels.isEmpty()) {
            return false;
        }
        for (String channel : channels) {
            if (Intrinsics.areEqual(key(channel), key(name))) {
                return true;
            }
        }
        return false;
    }

    public final List<String> getChannels() {
        return this.channels;
    }

    public final String adjacent(String current, int delta) {
        Intrinsics.checkNotNullParameter(current, "current");
        // With fewer than two channels there is nowhere to move, so the result is null. Only the
        // sign of delta counts, never its size: 5 and 1 step the same way.
        if (this.channels.size() < 2 || delta == 0) {
            return null;
        }
        int index = -1;
        Iterator<String> it = this.channels.iterator();
        int position = 0;
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (Intrinsics.areEqual(key(it.next()), key(current))) {
                index = position;
                break;
            } else {
                position++;
            }
        }
        // If current matches no channel, the result is null. Adding size keeps the sum
        // non-negative. With 3 channels, index 0 and delta -1 give (3 + -1) % 3 = 2, and index 2
        // and delta 5 give (3 + 3) % 3 = 0.
        if (index < 0) {
            return null;
        }
        // Wraps around in both directions.
        return this.channels.get((this.channels.size() + (index + (delta >= 0 ? 1 : -1))) % this.channels.size());
    }

    public final String getFixtureId() {
        return this.fixtureId;
    }
}
