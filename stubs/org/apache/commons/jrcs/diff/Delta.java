// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

/** One difference: the chunk in the old text and the chunk that replaces it in the new text. */
public abstract class Delta {
    private final Chunk original;
    private final Chunk revised;

    Delta(Chunk original, Chunk revised) {
        this.original = original;
        this.revised = revised;
    }

    public Chunk getOriginal() {
        return original;
    }

    public Chunk getRevised() {
        return revised;
    }
}
