package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;

/** Builds rendering property objects. 
 * <p>Note: Adjacent uniform ranges of properties are NOT automatically run-length compressed 
 */
public class PropsBuilder implements IPropsSrc{
	/**
	 * Stores single props and RangeEntry runs, mixed in order in d_props. d_ranges lists the same
	 * runs in increasing gmin, which the binary search needs.
	 */
	static final long serialVersionUID = 1L;
	
	private final ArrayList<Object> d_props = new ArrayList<Object>();
	private final ArrayList<RangeEntry> d_ranges = new ArrayList<RangeEntry>();
	
	public PropsBuilder() {
	}

	public thunderheadeng.scene3d.geom.IPropsSrc fromLegacy(LegacyDictionary_2012_1 legacyDict) {
		thunderheadeng.scene3d.geom.PropsBuilder builder = new thunderheadeng.scene3d.geom.PropsBuilder();
		
		int size = size();
		int count;
		// Steps over a whole run at a time, so each run is converted with a single dictionary
		// lookup.
		for(int m = 0; m < size; m += count){
			IPrimProps props = (IPrimProps)get(m);
			count = getUniformCount(m);
			
			builder.add((thunderheadeng.scene3d.geom.IPrimProps)legacyDict.get(props), count);
		}
		
		return builder.finalizeProps();
	}
	
	/**@return subset of props*/
	public IPropsSrc subset(int startix, int count) {
		PropsBuilder builder = new PropsBuilder();
		while (count > 0) {
			// A run can extend past the requested end, so it is clamped to count.
			final int numUniform = Math.min(getUniformCount(startix), count);
			builder.add(get(startix), numUniform, false);
			startix += numUniform;
			count -= numUniform;
		}
		return builder.finalizeProps();
	}

	/**Appends properties from another source.
	 * @param count number of elements to copy to add
	 */
	public void add(IPropsSrc src, int count) {
		add(src, count, true);
	}
	
	/**Appends properties from another source.
	 * @param src source whose uniform properties are appended
	 * @param count number of elements to copy to add
	 * @param collapseWithPrevious 
	 * 		if true last properties are reused as a new range
	 */
	public void add(IPropsSrc src, int count, boolean collapseWithPrevious) {
		if (src instanceof UniformProps) {
			// Uniform sources add count copies as a single range.
			add(src.get(0), count);
		} else if (src instanceof PropsBuilder) {
			PropsBuilder builder = (PropsBuilder)src;
			// Builder sources are copied in full, so count is ignored on this path.
			for (Object p : builder.d_props) {
				if (p instanceof IPrimProps) {
					add((IPrimProps)p, collapseWithPrevious);
				} else {
					RangeEntry re = (RangeEntry)p;
					// gmin and gmax are both inclusive. Example: 5..7 holds 3 elements.
					add(re.props, re.gmax-re.gmin+1);
				}
			}
		} else {
			for (int m=0; m < count; ++m) {
				add(src.get(m), collapseWithPrevious);
			}
		}
	}
	
	/**Appends one set of properties to the next element.*/
	public void add(IPrimProps props) {
		add(props, true);
	}
	/**Appends one set of properties to the next element.
	 * @param collapseWithPrevious
	 * 		iff true then previous properties are used as a new range,
	 * 		otherwise the properties are appended as a unique object
	 */
	public void add(IPrimProps props, boolean collapseWithPrevious) {
		if (collapseWithPrevious && !d_props.isEmpty()) {
			Object prev = d_props.get(d_props.size()-1);
			
			// If previous entry is a range, add to it.
			if (prev instanceof RangeEntry && ((RangeEntry)prev).props.equals(props)) {
				RangeEntry re = (RangeEntry)prev;
				++re.gmax;
				return;
			}
			// Two equal adjacent single entries become one range that spans the last global index
			// and the new one.
			if (props.equals(prev)) {
				final int currSize = size();
				RangeEntry re = new RangeEntry(props, currSize-1, currSize, d_props.size()-1);
				
				// Replace the previous entry with a range entry
				d_props.set(re.lix, re);
				d_ranges.add(re);
				return;
			}
		}
		
		d_props.add(props);
	}
	
	/**Appends a range of properties to the next n elements.*/
	public void add(IPrimProps props, int numPrims) {
		add(props, numPrims, true);
	}
	
	/**Appends a range of properties to the next n elements.*/
	public void add(IPrimProps props, int numPrims, 
			boolean collapseWithPrevious) {
		// A count of 1 goes through the single-entry path, so it can merge into the previous
		// entry. A longer count always starts a new range and is never merged. A count of 0 or
		// less builds a range with gmax < gmin.
		if (numPrims == 1) {
			add(props, collapseWithPrevious);
		} else {
			final int lix = d_props.size();
			final int gmin = size();
			final int gmax = gmin+numPrims-1;
			RangeEntry re = new RangeEntry(props, gmin, gmax, lix);
			d_ranges.add(re);
			d_props.add(re);
		}
	}
	
	/**@return number of element properties*/
	public int size() {
		if (d_ranges.isEmpty()) {
			return d_props.size();
		} else {
			RangeEntry last = d_ranges.get(d_ranges.size()-1);
			// Singles that follow the last range are counted by their local offset from it.
			// Example: a range of 0..4 at lix 0, followed by 2 singles, gives 4+3=7.
			final int diff = d_props.size() - last.lix;
			return last.gmax + diff;
		}
	}
	
	/**@return properties for element at global index <i>ix</i>*/
	public IPrimProps get(int ix) {
		RangeEntry re = getPreviousRangeEntry(ix);
		if (null == re) {
			return (IPrimProps)d_props.get(ix);
		} else {
			if (ix <= re.gmax) {
				return re.props;
			} else {
				// Turns a global index after a range back into a local slot. Example: gmax 4, lix
				// 0, ix 6 gives slot 2.
				final int propix = ix - re.gmax + re.lix;
				return (IPrimProps)d_props.get(propix);
			}
		}
	}
	
	/**@return true if properties are uniform over an entire range*/
	public boolean isUniform(int startix, int count) {
		return (count == 1) ||
				((count > 0) && getUniformCount(startix) >= count);
	}

	/**@return number of elements, starting at a global index <i>startix</i>, 
	 * where the properties assigned to each element are equal
	 * i.e. count of uniform properties starting from startix
	 */
	public int getUniformCount(int startix) {
		final RangeEntry re = getPreviousRangeEntry(startix);
		// At gmax itself this returns 1, the same value as for a single entry.
		if ((null != re) && (startix < re.gmax)) {
			return (re.gmax - startix + 1);
		}
		return 1;
	}
	
	/**@return the range entry immediately before or equal to the global index <i>globix</i>*/
	private RangeEntry getPreviousRangeEntry(int globix) {
		if (d_ranges.isEmpty()) {
			return null;
		} else {
			// compareTo uses each range's gmin, so an exact hit means the range starts at globix.
			// Otherwise the insertion point minus one is the last range that starts before it.
			int rangeix =  Collections.binarySearch(d_ranges, globix);
			
			if (rangeix < 0) {			
				rangeix = -rangeix-1;
				if (rangeix == 0) {
					return null;
				}
				--rangeix;
			}
			
			return d_ranges.get(rangeix);
		}
	}
	
	/**Trims internal array caches
	 * @return a properties source
	 */
	public IPropsSrc finalizeProps() {
		// A single entry, whether a single or a run, collapses to UniformProps.
		if (d_props.size() == 1) {
			Object props = d_props.get(0);
			IPrimProps p = (props instanceof RangeEntry ? 
					((RangeEntry)props).props : (IPrimProps)props);
			return new UniformProps(p);
		} else if (d_ranges.isEmpty()) {
			IPrimProps[] props = new IPrimProps[d_props.size()];
			for (int m=0; m < props.length; ++m) {
				props[m] = (IPrimProps)d_props.get(m);
			}
			return new FlattenedProps(props);
		} else {
			// When runs remain, the builder itself is the result, so later adds still change it.
			d_props.trimToSize();
			d_ranges.trimToSize();
			return this;
		}
	}
	
	private static class RangeEntry implements Comparable<Integer>, Serializable {
		static final long serialVersionUID = 1L;

		/**Associated properties*/
		public final IPrimProps props;
		
		/**Starting global index of uniform properties*/
		public final int gmin;
		/**Ending global index of uniform properties*/
		public int gmax;
		/**Starting local index*/
		public final int lix;
		
		public RangeEntry(IPrimProps props, int gmin, int gmax, int lix) {
			this.props = props;
			this.gmin = gmin;
			this.gmax = gmax;
			this.lix = lix;
		}

		/**
		 * Compares against a global index for Collections.binarySearch. The subtraction can
		 * overflow for extreme values.
		 */
		public int compareTo(Integer o) {
			return gmin - o;
		}
	}
}
