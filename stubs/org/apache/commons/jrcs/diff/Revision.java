// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

import java.util.List;

/** The deltas that turn the old text into the new one, in text order. */
public class Revision {
    private final List<Delta> deltas;

    Revision(List<Delta> deltas) {
        this.deltas = deltas;
    }

    public int size() {
        return deltas.size();
    }

    public Delta getDelta(int i) {
        return deltas.get(i);
    }
}
