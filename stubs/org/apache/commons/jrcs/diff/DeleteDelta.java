// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

/** Lines only in the old text; the revised chunk is empty. */
public class DeleteDelta extends Delta {
    DeleteDelta(Chunk original, Chunk revised) {
        super(original, revised);
    }
}
