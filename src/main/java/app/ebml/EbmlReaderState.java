/*
 * Mutable EBML reader state: a pending-element deque, a depth, the current element with its size
 * and state, a scratch buffer and a varint reader.
 */
package app.ebml;

import parser.Element;

import java.util.ArrayDeque;

public final class EbmlReaderState {
    public final ArrayDeque pending;
    public int depth;
    public Element element;
    public long elementSize;
    public int elementState;
    public final byte[] scratch = new byte[8];
    public final VarintReader varints = new VarintReader();

    public EbmlReaderState() {
        this.pending = new ArrayDeque();
    }
}
