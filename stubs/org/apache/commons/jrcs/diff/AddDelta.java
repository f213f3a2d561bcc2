// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

/** Lines only in the new text; the original chunk is empty at the insertion point. */
public class AddDelta extends Delta {
    AddDelta(Chunk original, Chunk revised) {
        super(original, revised);
    }
}
