/*
 * Captures the segments of an AWT PathIterator into a list that can be serialized, and rebuilds an
 * equivalent Path2D.Double from that list later. The constructor walks the iterator once, storing
 * each segment's type with a coordinate array trimmed to that type's length, plus the winding
 * rule. toPath replays the segments in the same order, so the list order is the path order.
 * Segments read from data in the older float form are widened to doubles as they are deserialized,
 * so the other methods only ever read dcoords.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerPathIterator implements Serializable {
    
    /**
     * A fixed value keeps data written earlier readable, including segments in the older float
     * form.
     */
    static final long serialVersionUID = 1L;

    public static class PathSegment implements Serializable {
        
        static final long serialVersionUID = 1L;

        /**
         * One of the PathIterator SEG_* constants; it decides how many coordinate pairs dcoords
         * holds.
         */
        public final int segType;


        // 
        // Values should only be updated by assigning directly to the
        // returned array.  Entries in this array should be read by
        // treating each pair as an x,y double pair.
        // 
        public double[] dcoords;

        // Only filled in by data serialized in the old float form.
        public final float[] coords;
        
        /**
         * The array is stored as given, not copied, so the caller and this segment share it.
         */
        public PathSegment(int segType, double[] coords) {
            super();
            this.segType = segType;
            this.dcoords = coords;
            /* coords is always null for newly built segments;
            *  only dcoords carries the data.
            */
            this.coords = null;
        }
        
        
        /* Converts incoming data from the old serialized form (float[] coords)
        *  into dcoords.
        */
        private void readObject(java.io.ObjectInputStream in)
                throws IOException, ClassNotFoundException
        {
            // Data in the older form carries no dcoords, so it is null after the default read.
            in.defaultReadObject();
            if (dcoords == null) {
                // Old style float[]
                assert this.coords != null;
                // Widens each float to a double so that later code can read dcoords alone,
                // whatever form the data came in.
                this.dcoords = new double[ this.coords.length];
                for(int m=0; m<this.coords.length; m++) this.dcoords[m] = this.coords[m];
            }
        }
        
        /**
         * Returns the number of points in this segment.  The PathIterator.SEG_CLOSE
         * case is a bit bogus, being listed here even though it has no points, but it
         * works.
         */
        public int getNumPoints() {
            switch (segType) {
                case PathIterator.SEG_MOVETO:
                    return 1;
                case PathIterator.SEG_LINETO:
                    return 1;
                case PathIterator.SEG_QUADTO:
                    return 2;
                case PathIterator.SEG_CUBICTO:
                    return 3;
                case PathIterator.SEG_CLOSE:
                    return 0;
                default:
                    return 0;
            }
        }
        /**
         * For a SEG_QUADTO, ix 1 gives offset 2, so dcoords[2] and dcoords[3] are copied into the
         * first two slots of dstCoords.
         */
        public void getPoint(int ix, double[] dstCoords) {
            assert ix < getNumPoints() && dstCoords.length >= 2;
            int offset = ix * 2;
            dstCoords[0] = dcoords[offset + 0];
            dstCoords[1] = dcoords[offset + 1];
        }
        public void setPoint(int ix, double[] srcCoords) {
            assert ix < getNumPoints() && srcCoords.length >= 2;
            int offset = ix * 2;
            dcoords[offset + 0] = srcCoords[0];
            dcoords[offset + 1] = srcCoords[1];
        }
    }

    /**
     * Null only when built from a null iterator; otherwise holds the segments in iteration order.
     */
    private List<PathSegment> segs;
    /**
     * Set to -1 alongside a null segment list, else the iterator's winding rule.
     */
    private int windRule;

    public SerPathIterator(PathIterator pi) {
        super();
        if (pi == null) {
            segs = null;
            windRule = -1;
        } else {
            this.segs = new ArrayList<PathSegment>();
            windRule = pi.getWindingRule();
            // Six doubles fit the largest segment, a cubic with three points, so one buffer is
            // reused for every segment.
            double[] coords6 = new double[6];
            while (!pi.isDone()) {
                int op = pi.currentSegment(coords6);
                // Trims to the type's real length, e.g. a SEG_LINETO keeps 2 of the 6 values and a
                // SEG_CLOSE keeps none.
                double[] coords = new double[opArgs(op)];
                System.arraycopy(coords6, 0, coords, 0, coords.length);
                segs.add(new PathSegment(op, coords));
                pi.next();
            }
        }
    }

    /**
     * Returns the live list, so changes to it or to its segments' dcoords show up in the next
     * toPath.
     */
    public List<PathSegment> getSegs() {
        return segs;
    }

    public int getWindRule() {
        return windRule;
    }

    public void dump(PrintStream out) {
        // Needs a non-null segment list, that is, one built from a non-null iterator.
        for (PathSegment i : this.segs) {
            out.println(op2str(i.segType) + "  " + Arrays.toString(i.dcoords));
        }
    }

    /**
     * For each known type this is twice the count from getNumPoints.
     */
    private int opArgs(int op) {
        switch (op) {
            case PathIterator.SEG_MOVETO:
                return 2;
            case PathIterator.SEG_LINETO:
                return 2;
            case PathIterator.SEG_QUADTO:
                return 4;
            case PathIterator.SEG_CUBICTO:
                return 6;
            case PathIterator.SEG_CLOSE:
                return 0;
            default:
                return -1;
        }
    }

    private String op2str(int op) {
        switch (op) {
            case PathIterator.SEG_MOVETO:
                return "SEG_MOVETO";
            case PathIterator.SEG_LINETO:
                return "SEG_LINETO";
            case PathIterator.SEG_QUADTO:
                return "SEG_QUADTO";
            case PathIterator.SEG_CUBICTO:
                return "SEG_CUBICTO";
            case PathIterator.SEG_CLOSE:
                return "SEG_CLOSE";
            default:
                return "Invalid function input: op2str(" + op + ")";
        }
    }


    // 
    // Rebuilds the path from the stored segments; null if none were stored.
    // 
    public Path2D.Double toPath() {
        Path2D.Double gp;
        if (segs == null) {
            gp = null;
        } else {
            // The segment count is only an initial capacity hint for the new path.
            gp = new Path2D.Double(windRule, segs.size());
            for (PathSegment seg : segs) {
                // A type outside the five SEG_* constants adds nothing to the path.
                switch (seg.segType) {
                    case PathIterator.SEG_MOVETO:
                        gp.moveTo(seg.dcoords[0], seg.dcoords[1]);
                        break;
                    case PathIterator.SEG_LINETO:
                        gp.lineTo(seg.dcoords[0], seg.dcoords[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        gp.quadTo(seg.dcoords[0], seg.dcoords[1],
                                seg.dcoords[2], seg.dcoords[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        gp.curveTo(seg.dcoords[0], seg.dcoords[1],
                                seg.dcoords[2], seg.dcoords[3],
                                seg.dcoords[4], seg.dcoords[5]);
                        break;
                    case PathIterator.SEG_CLOSE:
                        gp.closePath();
                        break;
                }
            }
        }
        return gp;
    }

}
