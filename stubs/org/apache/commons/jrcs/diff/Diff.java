// Stand-in for org.apache.commons.jrcs.diff, which no registry serves: only the members DiffTool
// calls. The diffing itself is handed on to java-diff-utils (see Diff).
package org.apache.commons.jrcs.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Line diff of two texts, computed by java-diff-utils. */
public class Diff {
    public static Revision diff(Object[] original, Object[] revised) throws DifferentiationFailedException {
        List<Delta> deltas = new ArrayList<Delta>();
        for (AbstractDelta<Object> d : DiffUtils.diff(Arrays.asList(original), Arrays.asList(revised)).getDeltas()) {
            Chunk o = new Chunk(d.getSource().getPosition(), d.getSource().size());
            Chunk r = new Chunk(d.getTarget().getPosition(), d.getTarget().size());
            switch (d.getType()) {
            case INSERT:
                deltas.add(new AddDelta(o, r));
                break;
            case DELETE:
                deltas.add(new DeleteDelta(o, r));
                break;
            case CHANGE:
                deltas.add(new ChangeDelta(o, r));
                break;
            default:
                break;
            }
        }
        return new Revision(deltas);
    }
}
