// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

/** Declared by Diff.diff; java-diff-utils compares any two texts, so it is never thrown here. */
public class DifferentiationFailedException extends Exception {
}
