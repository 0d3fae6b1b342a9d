package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.thunderheadeng.util.ValueRange;

/**
 *
 * Class encapsulating a <em>SLCF</em> record of a EltaBex 1.x
 * project.
 * <blockquote><pre>
 * &<b>SLCF</b> [PBX,PBY,PBZ,QUANTITY='GAS_PHASE',VECTOR=f,DTSAM] /
 *
 *  where:
 *
 *  <b>PBX,PBY,PBZ</b> [REAL] - Plane at which the simulation should be
 *                              sliced into planes, in the x, y, or z
 *                              directions.
 *
 *  <b>QUANTITY</b>    [CHAR] - Gas phase quantity, e.g.
 *                 'TEMPERATURE' or 'OXYGEN'.
 *
 *  <b>VECTOR</b>      [LOGI] - <code>true</code> if velocity is desired
 *
 *  <b>DTSAM</b>       [REAL] - Sampling time interval (optional)
 *
 * Example:
 *
 *   &SLCF PBX=0.7 QUANTITY='TEMPERATURE' /
 * </pre></blockquote>
 *
 */
public class SlcfRecord
  extends ADomainObject<PyroMod>
  implements Serializable, IFDSRenderable, IPyroObject
{
  static final long serialVersionUID = 1L;

  /**
   * Name of the slice plane (PBX, PBY or PBZ)
   */
  private String d_xyzPlane;

  /**
   * Position of the slice plane
   */
  private UnitDouble d_udXYZValue;

  /**
   * Quantity of interest
   */
  private String d_gasPhaseQuantity;

  /**
   * Vector or scalar?
   */
  private boolean d_useVector;

  /**
   * Sampling time interval (DTSAM), or null if not set.
   */
  private UnitDouble d_dtsam;

  /**
   * Value ranges of <em>SLCF</em> parameters.
   */
  private static final Hashtable<String, ValueRange> d_ranges;
  /**
   * The DTSAM range must exist before readObject runs, because readObject uses it to validate
   * stored values.
   */
  static
  {
    UnitSystem si = FdsSISystem.getInstance();

    d_ranges = new Hashtable<String, ValueRange>(2);
    d_ranges.put("DTSAM",
      UnitDoubleValueRange.createCheckedMin(0.0, si.getTimeUnit(), false));
  }

  public static ValueRange getValueRange(
    String field)
  {
    // Returns null for any field without a registered range; only DTSAM has one.
    return d_ranges.get(field);
  }

  /**
   * Creates a new <em>SLCF</em> record.
   *
   * @param plane         Name of the plane along X, Y, or Z (PBX, PBY or PBZ).
   * @param value         Position of the plane.
   * @param quantity      Quantity of slice in gas phase
   * @param v             True if slice is a vector slice.
   * @param dtsam         Sampling time interval, or null.
   */
  public SlcfRecord(
    String plane,
    UnitDouble value,
    String quantity,
    boolean v,
    UnitDouble dtsam)
  {
    d_xyzPlane = plane;
    d_udXYZValue = value;
    d_gasPhaseQuantity = quantity;
    d_useVector = v;
    d_dtsam = dtsam;
  }

  public Object clone() {
    SlcfRecord clone = (SlcfRecord)super.clone();
    // The UnitDouble fields are cloned so the copy does not share these values with the original.
    clone.d_dtsam = d_dtsam != null ? (UnitDouble)d_dtsam.clone() : null;
    clone.d_udXYZValue = d_udXYZValue != null ? (UnitDouble)d_udXYZValue.clone() : null;
    return clone;
  }

  /**
   * Gets the plane slice along X, Y, or Z.
   */
  public String getPlane() {
    return d_xyzPlane;
  }

  /**
   * Gets the value of the plane which corresponds to the plane slice
   * along X, Y, or Z.
   */
  public UnitDouble getValue() {
    return d_udXYZValue;
  }

  /**
   * Gets the quantity of the slice in the gas phase.
   */
  public String getGasPhaseQuantity() {
    return d_gasPhaseQuantity;
  }

  /**
   * Gets whether or not the slice is a vector slice.
   */
  public boolean getUseVector() {
    return d_useVector;
  }

  /**
   * Gets the sampling time interval, or null if not set.
   */
  public UnitDouble getDtsam() {
    return d_dtsam;
  }

  public String getFDSType()
  {
    return "SLCF";
  }

  public void getInputRecords(Collection<FDSInputRecord> recs)
  {
    FDSInputRecord rec = new FDSInputRecord();

    rec.setType("SLCF");

    // The plane name (PBX, PBY or PBZ) is itself the key; the position is written in FDS SI length
    // units. getValue() must not be null here.
    rec.setValue(
      getPlane(),
      getValue().getValue(FdsSISystem.getInstance().getLengthUnit()));

    String quantity = getGasPhaseQuantity();
    rec.setValue("QUANTITY", quantity);

    // VECTOR is written only when it is true, so a record without it means scalar.
    if (getUseVector()) {
      rec.setValue("VECTOR", Boolean.TRUE);
    }

    UnitDouble dtsam = getDtsam();
    if (dtsam != null) {
      Unit time = FdsSISystem.getInstance().getTimeUnit();
      rec.setValue("DTSAM", dtsam.getValue(time));
    }

    recs.add(rec);
  }

  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    else if (obj instanceof SlcfRecord) {
      SlcfRecord rec = (SlcfRecord)obj;
      return
        rec.d_xyzPlane.equals(d_xyzPlane) &&
        rec.d_udXYZValue.equals(d_udXYZValue) &&
        rec.d_gasPhaseQuantity.equals(d_gasPhaseQuantity) &&
        rec.d_useVector == d_useVector &&
        (d_dtsam == null ? rec.d_dtsam == null : d_dtsam.equals(rec.d_dtsam));
    }
    else {
      return false;
    }
  }

  /**
   * Overridden to give SlcfRecord objects the ability to read older
   * representations of themselves, as well as maintain legacy
   * compatibility.
   */
  private void readObject(
    ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    ObjectInputStream.GetField gf = stream.readFields();
    d_xyzPlane = (String)gf.get("d_xyzPlane", null);
    d_udXYZValue = (UnitDouble)gf.get("d_udXYZValue", null);
    d_gasPhaseQuantity = (String)gf.get("d_gasPhaseQuantity", null);
    d_useVector = gf.get("d_useVector", false);
    d_dtsam = (UnitDouble)gf.get("d_dtsam", null);

    /*
     * Support for early versions of EltaBex.  SlcfRecord used to
     * store xyz value as a double value instead of unit double.
     */
    if (d_udXYZValue == null) {
      // Older streams held the position in d_xyzValue as a plain double, read here as meters and
      // 0.0 if it is missing.
      double xyzValue = gf.get("d_xyzValue", 0.0);
      d_udXYZValue = new UnitDouble(xyzValue, SI.METER);
    }

    /*
     * Records read through a plain stream or from files older than
     * version 13 may carry a DTSAM value outside the valid range.
     */
    if ((!(stream instanceof EltaBexObjectInputStream)) ||
        ((stream instanceof EltaBexObjectInputStream) &&
         ((EltaBexObjectInputStream)stream).getVersion() < 13))
    {
      /*
       * Drop invalid values
       */
      if (d_dtsam != null && !getValueRange("DTSAM").checkValue(d_dtsam)) {
        // An out-of-range DTSAM is dropped rather than rejected, so the record still loads without
        // a sampling interval.
        d_dtsam = null;
      }
    }
  }

  public String getTypeDescription()
  {
    return "Planar Slice";
  }
}
