package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Lists;

/**
 * Wraps an FDS record that has been parsed in from an FDS input file. Provides
 * typed accessors for fields in the record.
 */
public class FDSParseRecord extends FDSRecord {

  /** For serialization. */
  static final long serialVersionUID = 1L;

  /** Debug info associated with this record. */
  private FDSRecordDebugInfo d_debugInfo = null;

  /**
   * Creates a new record of the given type and returns it.
   *
   * @param spec The specification of the record being constructed
   * @param init If true, each field of the record will be assigned it's default
   *        value, defined in the type specification provided.
   */
  public FDSParseRecord(FDSRecordSpec spec, boolean init) {
    super(spec, init);
  }

  /** Gets the FDS debug info associated with this record. */
  public FDSRecordDebugInfo getDebugInfo() {
    return d_debugInfo;
  }

  /** Sets the FDS debug info associated with this record. */
  public void setDebugInfo(FDSRecordDebugInfo di) {
    d_debugInfo = di;
  }

  /**
   * Returns an array with the dimensions of the field associated with the
   * given key, holding the values set in this record. Elements that were not
   * set hold the field's initial value if getDef is true, otherwise null.
   */
  @SuppressWarnings("unchecked")
  public <T> FDSArray<T> getArray(String key, boolean getDef) {

    // Get the field spec
    FDSRecordSpec.ArrayFld<T> field = (FDSRecordSpec.ArrayFld) getSpec().fields.get(key);
    // Without defaults the fill is null, so unset cells stay null and callers can tell them from
    // set ones.
    T fillElement = getDef ? field.elementChecker.initialValue : null;

    // Try to get the list with delineated elements
    FDSArray<T> setvals = (FDSArray<T>) get(key, getDef);
    FDSArray<T> vals = new FDSArray(fillElement, field.dimensions);
    if (setvals != null) {
      // The index buffer has one slot per dimension and is reused across the whole recursive walk.
      setArray(vals, setvals, 0, new int[field.dimensions.length]);
    }
    return vals;
  }

  /** Sets an array from another array. */
  private <T> void setArray(FDSArray<T> sinkArr, FDSArray<T> srcArr, int dimIx, int[] ixes) {

    // Set the elements from the setArray to the base array
    int numElements = sinkArr.getDimensions()[dimIx];
    // At the last dimension the index buffer is a full coordinate, so elements are copied; above
    // it, the walk recurses one level deeper.
    if (dimIx == ixes.length - 1) {

      // Set the values into the array from the first dimension indices
      for (int m = 0; m < numElements; m++) {
        ixes[dimIx] = m;
        T element = srcArr.get(ixes);
        // Null source elements are skipped, so the sink keeps its fill value in those cells.
        if (element != null) sinkArr.set(element, ixes);
      }
    } else {

      // Call recursively down the list
      for (int m = 0; m < numElements; m++) {
        ixes[dimIx] = m;
        setArray(sinkArr, srcArr, dimIx + 1, ixes);
      }
    }
  }

  /**
   * Returns a list of the values associated with the given key in this
   * record, or null if none were set.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> getList(String key, boolean getDef) {
    return getList(key, 0, getDef);
  }

  /**
   * Returns a list of the values associated with the given key in this
   * record. The minimum length of this list is given; missing elements are
   * filled with the field's initial value if getDef is true, otherwise null.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> getList(String key, int minSize, boolean getDef) {

    // Get the field spec
    FDSRecordSpec.ListFld<T> dataField = (FDSRecordSpec.ListFld) getSpec().fields.get(key);

    // Try to get the list with delineated elements
    if (dataField.isRenderedAsArray()) {
      // The result of this array branch is built but never used; the list returned below comes
      // from the code after it.
      List<T> setValsList = (List<T>) get(key, getDef);
      FDSArray<T> setVals = new FDSArray<T>(setValsList);
      FDSArray<T> vals = new FDSArray<T>(dataField.elementChecker.initialValue,
          setVals.getDimensions());
      setArray(vals, setVals,0, dataField.getDimensions());
    }

    // Determine the initial values
    T fillElement = (getDef ? ((FDSRecordSpec.ListFld<T>) getSpec().fields.get(key)).elementChecker.initialValue : null);
    List<T> setvals = (List<T>) get(key, getDef);
    List<T> vals;

    // If the user set no list, use the default
    if (setvals == null) {
      // With no values set and no minimum size, null is returned instead of an empty list.
      if (minSize == 0) vals = null;
      else vals = Lists.filled(minSize, fillElement);
    } else {
      // The list is padded up to minSize. For example, two set values with minSize 4 give the two
      // values followed by two fill elements.
      int size = Math.max(minSize, setvals.size());
      vals = Lists.filled(size, fillElement);
      for (int m = 0; m < setvals.size(); m++) {
        T setVal = setvals.get(m);
        // Null entries in the set list keep the fill element, so gaps take the default when getDef
        // is true.
        if (setVal != null) {
          vals.set(m, setVal);
        }
      }
    }
    return vals;
  }

  @SuppressWarnings("unchecked")
  public String getString(String key, boolean getDefaultIfNull) {
    return ((String) get(key, getDefaultIfNull));
  }

  @Override
  @SuppressWarnings("unchecked")
  public String getString(String key) {
    return ((String) get(key));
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

  public UnitDouble getUnitDouble(String key, boolean getDef) {
    return (UnitDouble) get(key, getDef);
  }

  public UnitDouble getUnitDouble(String key) {
    return (UnitDouble) get(key);
  }

  public UnitDouble getUnitDouble(String key, Unit unit, boolean getDef) {
    // The raw value is read as a plain Double and gets the caller's unit; a missing value gives
    // null and not a zero quantity.
    Double dval = ((Double) get(key, getDef));
    if (dval == null) return null;
    return new UnitDouble(dval, unit);
  }

  public UnitDouble getUnitDouble(String key, Unit unit) {
    Double dval = ((Double) get(key));
    if (dval == null) return null;
    return new UnitDouble(dval, unit);
  }

  /** Gets a List of UnitDoubles from the set of doubles attached to the key.*/
  public List<UnitDouble> getUnitDoubleList(String key, Unit unit, boolean getDef) {
    return getUnitDoubleList(key, unit, getDef, 0);
  }

  /** Gets a List of UnitDoubles with a minimum size from the set of doubles attached to the key.*/
  public List<UnitDouble> getUnitDoubleList(String key, Unit unit, boolean getDef,
      int minSize) {
    List<Double> dvals = getList(key, minSize, getDef);
    if (dvals == null) return null;
    List<UnitDouble> vals = new ArrayList<UnitDouble>(dvals.size());
    for (Double dval: dvals) {
      // Null list entries stay null and are not turned into a quantity.
      vals.add(dval == null ? null : new UnitDouble(dval.doubleValue(), unit));
    }
    return vals;
  }

  public Integer getInteger(String key, boolean getDef) {
    return (Integer) get(key, getDef);
  }

  public Integer getInteger(String key) {
    return (Integer) get(key);
  }
}
