/*
 * Builds a line-by-line diff listing of two texts using the jrcs diff library. diffText copies the
 * original lines with a two-space prefix, then applies each delta from the library's revision to
 * that copy, marking removed lines with "- " and inserting added lines with "+ ". The result is
 * the original text interleaved with the changes, returned as an array.
 */
package com.solrirel.wiki;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.jrcs.diff.AddDelta;
import org.apache.commons.jrcs.diff.ChangeDelta;
import org.apache.commons.jrcs.diff.Chunk;
import org.apache.commons.jrcs.diff.DeleteDelta;
import org.apache.commons.jrcs.diff.Delta;
import org.apache.commons.jrcs.diff.Diff;
import org.apache.commons.jrcs.diff.DifferentiationFailedException;
import org.apache.commons.jrcs.diff.Revision;
import org.apache.log4j.Logger;

class DiffTool {

    static Logger log = Logger.getLogger(DiffTool.class);

    /**
     * Example: s1 = {a, b, c} and s2 = {a, x, c} give one change delta and the result "  a", "+
     * x", "- b", "  c".
     */
    String[] diffText(String[] s1, String[] s2) {
        ArrayList list1 = new ArrayList(Arrays.asList(s1));
        Revision rev = null;
        try {
            // A failed diff is rethrown unchecked, so callers get no partial listing.
            rev = Diff.diff(s1, s2);
        } catch (DifferentiationFailedException e) {
            throw new RuntimeException(e);
        }
        // Every original line first gets a two-character prefix, which later lets substring(2)
        // swap it for "- " without losing text.
        int n = s1.length;
        for (int i = 0; i < n; i++) {
            list1.set(i, new StringBuffer()
                      .append("  ")
                      .append(list1.get(i))
                      .toString());
        }
        // Deltas are applied from the last to the first, so lines inserted for a later delta never
        // shift the original-line indexes that earlier deltas refer to.
        for (int i = rev.size()-1; i >= 0; i--) {
            Delta delta = rev.getDelta(i);
            Chunk ch1 = delta.getOriginal();
            Chunk ch2 = delta.getRevised();
            if (delta instanceof DeleteDelta) {
                for (int j = ch1.first(), n1 = ch1.first() + ch1.size(); j < n1; j++) {
                    list1.set(j, new StringBuffer()
                              .append("- ")
                              .append(((String) list1.get(j)).substring(2))
                              .toString());
                }
            } else if (delta instanceof AddDelta) {
                try {
                    for (int j = ch2.first(), n1 = ch2.first() + ch2.size(); j < n1; j++) {
                        // Added lines are inserted at the original chunk's start, offset by their
                        // position in the revised chunk, so they keep their order.
                        list1.add(ch1.first() + j - ch2.first(), new StringBuffer()
                                  .append("+ ")
                                  .append(s2[j])
                                  .toString());
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    log.warn(ignore);
                }
            } else if (delta instanceof ChangeDelta) {
                for (int j = ch1.first(), n1 = ch1.first() + ch1.size(); j < n1; j++) {
                    list1.set(j, new StringBuffer()
                              .append("- ")
                              .append(((String) list1.get(j)).substring(2))
                              .toString());
                }
                try {
                    for (int j = ch2.first(), n1 = ch2.first() + ch2.size(); j < n1; j++) {
                        // Added lines go in at the start of the original chunk, ahead of the lines
                        // just marked "- ", so in a change the new lines are listed before the
                        // removed ones.
                        list1.add(ch1.first() + j - ch2.first(), new StringBuffer()
                                  .append("+ ")
                                  .append(s2[j])
                                  .toString());
                    }
                } catch (IndexOutOfBoundsException ignore) {
                    log.warn(ignore);
                }
            }
        }
        return (String[]) list1.toArray(new String[list1.size()]);
    }
}
