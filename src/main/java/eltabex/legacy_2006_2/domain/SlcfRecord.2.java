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
 * One planar slice output request, written as a single SLCF input record; the plane name is used
 * directly as the record's key for the slice position.
 */
public class SlcfRecord extends ADomainObject<PyroMod>  implements Serializable, IFDSRenderable, IPyroObject
{
   static final long serialVersionUID = 1L;
   private String d_xyzPlane;
   private UnitDouble d_udXYZValue;
   private String d_gasPhaseQuantity;
   private boolean d_useVector;
   private UnitDouble d_dtsam;
   /**
    * Allowed ranges per field name, keyed by the FDS field label; only DTSAM is listed, so lookups
    * for other fields return null.
    */
   private static final Hashtable<String, ValueRange>
      d_ranges;

   static
   {
      final UnitSystem si = FdsSISystem.getInstance();
      d_ranges =
         new Hashtable<String, ValueRange>(
            2);
      // DTSAM must be at least zero in time units; the false flag is passed through to the range
      // as given.
      SlcfRecord.d_ranges.put(
         "DTSAM",
         UnitDoubleValueRange.createCheckedMin(
            0.0, si.getTimeUnit(),
            false));
   }

   /**
    * Returns null for any field without a registered range.
    */
   public static ValueRange getValueRange(String field)
   {
      return SlcfRecord.d_ranges.get(
         field);
   }

   public SlcfRecord(
         String plane,
         UnitDouble value,
         String quantity,
         boolean useVector,
         UnitDouble dtsam)
   {
      d_xyzPlane = plane;
      d_udXYZValue = value;
      d_gasPhaseQuantity = quantity;
      d_useVector = useVector;
      d_dtsam = dtsam;
   }

   /**
    * The two UnitDouble fields are cloned so edits to the copy do not reach this record; the
    * strings and boolean are shared or copied by value.
    */
   public Object clone()
   {
      SlcfRecord clone;
      clone = (SlcfRecord)
         super.clone();
      clone.d_dtsam = d_dtsam != null ?
         (UnitDouble) d_dtsam.clone() :
         null;
      clone.d_udXYZValue = d_udXYZValue != null ?
         (UnitDouble) d_udXYZValue.clone() :
         null;
      return clone;
   }

   public String getPlane()
   {
      return d_xyzPlane;
   }

   public UnitDouble getValue()
   {
      return d_udXYZValue;
   }

   public String getGasPhaseQuantity()
   {
      return d_gasPhaseQuantity;
   }

   public boolean getUseVector()
   {
      return d_useVector;
   }

   public UnitDouble getDtsam()
   {
      return d_dtsam;
   }

   public String getFDSType()
   {
      return "SLCF";
   }

   /**
    * Plane, value and quantity are always written; VECTOR only when true and DTSAM only when set,
    * so an unset DTSAM leaves the key out.
    */
   public void getInputRecords(Collection<FDSInputRecord> recs)
   {
      FDSInputRecord rec =
         new FDSInputRecord();
      rec.setType(
         "SLCF");
      // NOTE:  Slice in z axis requires Z={zLoc}
      rec.setValue(
         getPlane(),
         getValue().getValue(FdsSISystem.getInstance().getLengthUnit()));
      String quantity = getGasPhaseQuantity();
      rec.setValue(
         "QUANTITY",
         quantity);
      if (getUseVector())
      {
         rec.setValue(
            "VECTOR",
            Boolean.TRUE);
      }
      UnitDouble dtsam = getDtsam();
      if (dtsam != null)
      {
         Unit time = FdsSISystem.getInstance().getTimeUnit();
         rec.setValue(
            "DTSAM",
            dtsam.getValue(
               time));
      }
      recs.add(
         rec);
   }

   public boolean equals(Object obj)
   {
      if (obj == this)
         return true;
      else if (obj instanceof SlcfRecord)
      {
         SlcfRecord rec = (SlcfRecord) obj;
         // Plane, value and quantity are compared without null checks, so a record with any of
         // them null throws here; only DTSAM may be null.
         return rec.d_xyzPlane.equals(
            this.d_xyzPlane) &&
            rec.d_udXYZValue.equals(
               this.d_udXYZValue) &&
            rec.d_gasPhaseQuantity.equals(
               this.d_gasPhaseQuantity) &&
            rec.d_useVector == this.d_useVector &&
            (this.d_dtsam == null ?
            rec.d_dtsam == null :
            this.d_dtsam.equals(
               rec.d_dtsam));
      }
      else
      {
         return false;
      }
   }

   private void readObject(
         ObjectInputStream stream)
         throws
            IOException,
            ClassNotFoundException
   {
      // Use GetField so we can always read this object
      ObjectInputStream.GetField gf =
         stream.readFields();
      d_xyzPlane =
         (String)
         gf.get("d_xyzPlane",
            null);
      d_udXYZValue =
         (UnitDouble)
         gf.get("d_udXYZValue",
            null);
      d_gasPhaseQuantity =
         (String)
         gf.get("d_gasPhaseQuantity",
            null);
      d_useVector = gf.get(
         "d_useVector",
         false);
      d_dtsam =
         (UnitDouble)
         gf.get("d_dtsam",
            null);
      // Streams lacking the UnitDouble field carry a plain double under d_xyzValue, read as
      // meters; if that is absent too the slice sits at 0 m.
      if (d_udXYZValue == null)
      {
         double xyzValue = gf.get(
            "d_xyzValue",
            0.0);
         d_udXYZValue = 
            new UnitDouble(
               xyzValue,
               SI.METER);
      }
      // Version check for d_dtsam
      if (
         (
            !(stream instanceof EltaBexObjectInputStream) ||
            stream instanceof EltaBexObjectInputStream &&
            ((EltaBexObjectInputStream) stream).getVersion() < 13
         ) &&
         d_dtsam != null &&
         !
            this.
               getValueRange(
                  "DTSAM").
               checkValue(
                  d_dtsam))
      {
         d_dtsam = null;
      }
   }
   
   public String getTypeDescription()
   {
      return "Planar Slice";
   }
}
