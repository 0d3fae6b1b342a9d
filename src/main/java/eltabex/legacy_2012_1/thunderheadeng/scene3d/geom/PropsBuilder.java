package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

/**
 * A props source that collapses runs of equal props into ranges while
 * building, and settles on the most compact form in {@link #finalizeProps()}.
 */
public class PropsBuilder implements IPropsSrc {
	static final long serialVersionUID = 1;

	/**
	 * Each entry is either a single IPrimProps or a RangeEntry covering one or more consecutive
	 * prims. The list index of an entry differs from its prim index once a range occurs.
	 */
	private final ArrayList<Object> d_props;
	/**
	 * The ranges are kept in the order they were added, which is ascending gmin, so a binary
	 * search by prim index works.
	 */
	private final ArrayList<RangeEntry> d_ranges;

	public PropsBuilder() {
	    d_props = new ArrayList<Object>();
	    d_ranges = new ArrayList<RangeEntry>();
	}

	public thunderheadeng.scene3d.geom.IPropsSrc    fromLegacy(LegacyDictionary_2012_1 dict) {
	    final thunderheadeng.scene3d.geom.PropsBuilder builder = new thunderheadeng.scene3d.geom.PropsBuilder();

	    // convert one uniform run at a time
	    final int size = size();
	    int m = 0;
	    while( m < size ) {
            final IPrimProps p = get(m);
            final int       count = getUniformCount(m);

            // Each uniform run is looked up in the dictionary once and added with its count, so
            // runs stay collapsed in the converted builder.
            builder.add((thunderheadeng.scene3d.geom.IPrimProps)dict.get(p), count);
            m += count;
        }

	    return builder.finalizeProps();
    }

    public IPropsSrc    subset(int startix, int count) {
        final PropsBuilder builder = new PropsBuilder();
        while( count > 0 ) {
            // A run that goes past the end of the requested slice is cut to the remaining count.
            final int numUniform = Math.min(getUniformCount(startix), count);

            // runs are already collapsed here, so skip the collapse check
            builder.add(get(startix), numUniform, false);

            startix += numUniform;
            count -= numUniform;
        }
        return builder.finalizeProps();
    }

    public void        add(IPropsSrc src, int count) {
        add(src, count, true);
    }

    public void        add(IPropsSrc src, int count, boolean collapseWithPrevious) {
        // a uniform source is a single run
        if( src instanceof UniformProps )
            add(src.get(0), count);

        else if( src instanceof PropsBuilder ) {
            // copy the other builder's entries, single props and ranges alike
            final PropsBuilder builder = (PropsBuilder)src;
            for( Object p : builder.d_props ) {
                if( p instanceof IPrimProps )
                    add((IPrimProps)p, collapseWithPrevious);
                else {
                    final RangeEntry re = (RangeEntry)p;
                    // A range covers gmax - gmin + 1 prims. It is added without collapsing, even
                    // when the previous entry is equal.
                    add(re.props, re.gmax - re.gmin + 1);
                }
            }
        }
        else {
            // add the props one by one, collapsing where allowed
            for( int m = 0 ; m < count ; m++ )
                add(src.get(m), collapseWithPrevious);
        }
    }

    /**
     * Adds a single entry, merging it with the previous entry when equal.
     */
    public void        add(IPrimProps props) {
        add(props, true);
    }

    public void        add(IPrimProps props, boolean collapseWithPrevious) {
        // if the tail is a range with the given props, just extend it. else
        // see if we can combine the previous and this into a range of two.

        if( collapseWithPrevious && !d_props.isEmpty() ) {
            final Object tail = d_props.get(d_props.size() - 1);
            // The tail range grows by one prim in place. Its list slot stays the same, so the
            // offsets used by size() and get() still hold.
            if( tail instanceof RangeEntry && ((RangeEntry)tail).props.equals(props) ) {
                final RangeEntry re = (RangeEntry)tail;
                re.gmax++;
                return;
            }

            if( props.equals(tail) ) {
                final int currSize = size();
                // The single tail entry becomes a two-prim range: with size 5, it covers prims
                // 4..5 and keeps the tail's list slot.
                final RangeEntry re = new RangeEntry(props, currSize - 1, currSize, d_props.size() - 1);

                d_props.set(re.lix, re);
                d_ranges.add(re);

                return;
            }
        }
        d_props.add(props);
    }

    public void        add(IPrimProps props, int numPrims) {
        add(props, numPrims, true);
    }

    public void        add(IPrimProps props, int numPrims, boolean collapseWithPrevious) {
        // A count of 1 is stored as a single entry so it can still collapse. A count of 0 or less
        // would produce a range with gmax < gmin.
        if( numPrims==1 )
            add(props, collapseWithPrevious);
        else {
            // a range entry covering numPrims prims
            final int lix = d_props.size();
            final int gmin = size();
            // Example: numPrims 3 added when size() is 5 gives a range covering prims 5..7.
            final int gmax = gmin + numPrims - 1;
            final RangeEntry re = new RangeEntry(props, gmin, gmax, lix);

            d_ranges.add(re);
            d_props.add(re);
        }
    }

    public int         size() {
        // Prims past the last range are single entries: total = last gmax + 1 + (list size - 1 -
        // lix). Example: gmax 7 at lix 2 with 4 entries gives 7 + 2 = 9.
        return d_ranges.isEmpty() ?
                            d_props.size() :
                            d_ranges.get(d_ranges.size() - 1).gmax + (d_props.size() - d_ranges.get(d_ranges.size() - 1).lix);
    }

    public IPrimProps   get(int ix) {
        final RangeEntry re = getPreviousRangeEntry(ix);
        if( re==null ) 
            return (IPrimProps)d_props.get(ix);

        if (ix <= re.gmax) 
            return re.props;

        // past the range: offset from the range's slot in the list
        final int propix = ix - re.gmax + re.lix;
        return (IPrimProps)d_props.get(propix);
    }

    public boolean      isUniform(int startix, int count) {
        return count==1 || count > 0 && getUniformCount(startix) >= count;
    }

    public int          getUniformCount(int startix)  {
        // only an index inside a range has more than one uniform prim
        final RangeEntry re = getPreviousRangeEntry(startix);
        // The range's last prim counts as 1 here, not as a run of 1. Prims after the range are
        // single entries.
        if( re==null || startix >= re.gmax )
            return 1;
        return re.gmax - startix + 1;
    }

    private RangeEntry  getPreviousRangeEntry(int ix) {
        if (d_ranges.isEmpty()) return null;
        // The search compares by gmin. A miss yields the range with the largest gmin below ix,
        // which may end before ix. A null result means ix lies before every range.
        int rangeix = Collections.binarySearch(d_ranges, ix);
        if( rangeix < 0 )
        {
            rangeix = -rangeix-1;
            if( rangeix==0 ) return null;
            rangeix--;
        }
        return d_ranges.get(rangeix);
    }

    public IPropsSrc    finalizeProps() {
        // a single entry, range or not, is uniform
        if( d_props.size()==1 )
        {
            final Object props = d_props.get(0);
            // A single entry, whether a lone prop or one range, covers every prim, so the count is
            // not needed.
            final IPrimProps p = props instanceof RangeEntry ? ((RangeEntry)props).props : (IPrimProps)props;
            return new UniformProps(p);
        }

        // without any ranges, store a plain array
        if( d_ranges.isEmpty() )
        {
            final IPrimProps[] props = new IPrimProps[d_props.size()];
            for( int m = 0 ; m < props.length ; m++ )
                props[m] = (IPrimProps)d_props.get(m);

            return new FlattenedProps(props);
        }

        // drop spare list capacity and keep the ranges
        d_props.trimToSize();
        d_ranges.trimToSize();

        return this;
    }

    private static class RangeEntry implements Comparable<Integer>, Serializable {
        static final long serialVersionUID = 1;

        public final IPrimProps props;
        public final int        gmin;
        public int              gmax;
        public final int        lix;

        public RangeEntry(IPrimProps props, int gmin, int gmax, int lix) {
            this.props = props;
            this.gmin = gmin;
            this.gmax = gmax;
            this.lix = lix;
        }

        public int compareTo(Integer o) {
            return gmin - o.intValue();
        }
    }
}
