/*
 * Common manifest base holding a name, a live flag and a read-only item list; subclasses supply
 * the Selectable copy behaviour.
 */
package app.manifest;

import java.util.Collections;
import java.util.List;

import selection.Selectable;

public abstract class BaseManifest implements Selectable {
    public final String name;
    public final List items;
    public final boolean live;

    public BaseManifest(String name, List items, boolean live) {
        this.name = name;
        // The wrapper is a view, so later changes to the caller's list still show through it.
        this.items = Collections.unmodifiableList(items);
        this.live = live;
    }
}
