// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

/** A run of lines: its position in one text and its length. */
public class Chunk {
    private final int first;
    private final int size;

    Chunk(int first, int size) {
        this.first = first;
        this.size = size;
    }

    public int first() {
        return first;
    }

    public int size() {
        return size;
    }
}
