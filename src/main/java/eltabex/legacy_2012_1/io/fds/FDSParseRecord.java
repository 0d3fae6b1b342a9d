package eltabex.legacy_2012_1.io.fds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * Wraps an FDS record (one namelist group) that has been parsed in from an FDS input file, with
 * the place it came from. Provides typed accessors for the fields in the record.
 */
public class FDSParseRecord extends FDSRecord {
	static final long serialVersionUID = 1L;

	/** Where the record was read from, or null. */
	private FDSRecordDebugInfo d_debugInfo = null;

	/**
	 * @param spec the specification of the record type
	 * @param init if true, each field is set to its default value
	 */
	public FDSParseRecord(FDSRecordSpec spec, boolean init) {
		super(spec, init);
	}

	public FDSRecordDebugInfo getDebugInfo() {
		return d_debugInfo;
	}

	public void setDebugInfo(FDSRecordDebugInfo di) {
		d_debugInfo = di;
	}

	/**
	 * Returns an array with the dimensions of the field, holding the values set in this record.
	 * Elements that were not set hold the field's initial element value if getDef is true,
	 * otherwise null. The element type is the field's; the result is raw so that callers may
	 * assign or cast it to the typed array they expect.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public FDSArray getArray(String key, boolean getDef) {
		// key must name an array field of the spec; another field type gives ClassCastException,
		// and an unknown key gives NullPointerException on the next line.
		FDSRecordSpec.ArrayFld field = (FDSRecordSpec.ArrayFld) getSpec().fields.get(key);
		Object fillElement = getDef ? field.elementChecker.initialValue : null;

		FDSArray setvals = (FDSArray) get(key, getDef);
		// A new array is filled with fillElement first, so elements that were not set keep it.
		FDSArray vals = new FDSArray(fillElement, field.dimensions);
		if (setvals != null) {
			// ixes is one scratch index that the recursion overwrites for every element.
			setArray(vals, setvals, 0, new int[field.dimensions.length]);
		}
		return vals;
	}

	/** Copies the non-null elements of srcArr into sinkArr, walking one dimension per level. */
	private static <T> void setArray(FDSArray<T> sinkArr, FDSArray<T> srcArr, int dimIx, int[] ixes) {
		// The sink's dimensions drive the walk, so srcArr must accept every index within them.
		int numElements = sinkArr.getDimensions()[dimIx];
		// Only the last dimension copies elements. Dimensions {2,3} visit [0,0] through [1,2], six
		// elements in all.
		if (dimIx == ixes.length - 1) {
			for (int m = 0; m < numElements; m++) {
				ixes[dimIx] = m;
				T element = srcArr.get(ixes);
				// A null source element leaves the fill element in place.
				if (element != null) sinkArr.set(element, ixes);
			}
		} else {
			for (int m = 0; m < numElements; m++) {
				ixes[dimIx] = m;
				setArray(sinkArr, srcArr, dimIx + 1, ixes);
			}
		}
	}

	/**
	 * Returns the values set for the given list field, or null if none were set.
	 */
	@SuppressWarnings("rawtypes")
	public List getList(String key, boolean getDef) {
		return getList(key, 0, getDef);
	}

	/**
	 * Returns the values set for the given list field, at least minSize long. Missing elements
	 * hold the field's initial element value if getDef is true, otherwise null. With nothing set
	 * and a minSize of 0, returns null. Like getArray, the result is raw for the callers' sake.
	 */
	@SuppressWarnings("rawtypes")
	public List getList(String key, int minSize, boolean getDef) {
		FDSRecordSpec.ListFld<?> field = (FDSRecordSpec.ListFld<?>) getSpec().fields.get(key);
		Object fillElement = getDef ? field.elementChecker.initialValue : null;
		List<?> setvals = (List<?>) get(key, getDef);

		if (setvals == null) {
			// With nothing set and no minimum, null is returned rather than an empty list.
			if (minSize == 0) return null;
			return new ArrayList<Object>(Collections.nCopies(minSize, fillElement));
		}
		// Example: two values set and minSize 4 give a list of 4 whose last two hold fillElement;
		// a longer set list keeps its full length.
		List<Object> vals = new ArrayList<Object>(Collections.nCopies(Math.max(minSize, setvals.size()), fillElement));
		for (int m = 0; m < setvals.size(); m++) {
			Object setVal = setvals.get(m);
			if (setVal != null) vals.set(m, setVal);
		}
		return vals;
	}

	public String getString(String key, boolean getDef) {
		return (String) get(key, getDef);
	}

	public Boolean getBoolean(String key, boolean getDef) {
		return (Boolean) get(key, getDef);
	}

	public Boolean getBoolean(String key) {
		return (Boolean) get(key);
	}

	public Double getDouble(String key, boolean getDef) {
		return (Double) get(key, getDef);
	}

	public Double getDouble(String key) {
		return (Double) get(key);
	}

	public Integer getInteger(String key, boolean getDef) {
		return (Integer) get(key, getDef);
	}

	public Integer getInteger(String key) {
		return (Integer) get(key);
	}

	public UnitDouble getUnitDouble(String key, boolean getDef) {
		return (UnitDouble) get(key, getDef);
	}

	public UnitDouble getUnitDouble(String key) {
		return (UnitDouble) get(key);
	}

	/** Gets the plain numbers of a list field as values of the given unit; null entries stay null. */
	public List<UnitDouble> getUnitDoubleList(String key, Unit unit, boolean getDef) {
		@SuppressWarnings("unchecked")
		List<Double> dvals = getList(key, 0, getDef);
		if (dvals == null) return null;
		List<UnitDouble> vals = new ArrayList<UnitDouble>(dvals.size());
		for (Double dval : dvals) {
			// The number is taken as already being in unit; no conversion is done.
			vals.add(dval == null ? null : new UnitDouble(dval.doubleValue(), unit));
		}
		return vals;
	}
}
