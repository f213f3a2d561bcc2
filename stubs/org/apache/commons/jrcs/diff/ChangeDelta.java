// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

/** Lines of the old text replaced by other lines. */
public class ChangeDelta extends Delta {
    ChangeDelta(Chunk original, Chunk revised) {
        super(original, revised);
    }
}
