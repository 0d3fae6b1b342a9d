/*
 * Holds one smoke detector: a label, a 3D location, an activation obscuration and a model type.
 * The type selects either one length for Heskestad or four unitless coefficients for Cleary.
 * toRecord turns the detector into an SMOD input record, converted to the FDS SI system's units,
 * and writes only the parameters of the current type. Each setter stores its value and fires an
 * object-changed event without updating dependents. taskSetLabel instead wraps setLabel in a
 * dependency task. For display the detector reports itself as a white point of size 8.
 */
package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import org.jscience.physics.units.SI;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnIDTask;
import eltabex.legacy_2006_2.domain.dependencies.AChangePyroDepOnTask;
import eltabex.legacy_2006_2.domain.dependencies.IPyroDependedOn;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.thunderheadeng.gui.ADomainObject;
import eltabex.legacy_2006_2.thunderheadeng.gui.IDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2006_2.thunderheadeng.util.Task;

public class SmodRecord
   extends
   ADomainObject<PyroMod>
   implements
   Serializable,
   DisplayablePointObject,
   IPyroDependedOn,
   IFDSRenderable
{
   static final long serialVersionUID = 1L;

   private UnitPoint3D d_pLocation;

   private UnitDouble d_actObscure;
   private String d_label;

   public static final int TYPE_HESKESTAD = 0;
   public static final int TYPE_CLEARY    = 1;

   /**
    * Holds TYPE_HESKESTAD or TYPE_CLEARY. The fields of both models are kept whatever the type, so
    * switching back brings back the earlier values.
    */
   private int d_type;
   // Heskestad fields
   private UnitDouble d_hLength;
   // Cleary fields
   private UnitDouble d_cAlphaC;
   private UnitDouble d_cBetaC;

   private UnitDouble d_cAlphaE;
   private UnitDouble d_cBetaE;

   public SmodRecord(SmodList smList)
   {
      UnitSystem uSys = FdsSISystem.getInstance();
      d_pLocation = new UnitPoint3D(0.0, 0.0, 0.0, uSys.getLengthUnit());
      // The starting label is made unique within the given list, using SMOD as the base name for
      // getUniqueName.
      d_label = APyroDomainManager.getUniqueName(smList, "SMOD");
      d_actObscure = new UnitDouble(1.0, uSys.getObscurationUnit());
      d_type = TYPE_HESKESTAD;
      // The length is built in SI metres, not the system length unit, and toRecord converts it to
      // the system length unit on output.
      d_hLength = new UnitDouble(1.8, SI.METER);
      d_cAlphaC = new UnitDouble(0.8, uSys.getUnitlessUnit());
      d_cBetaC = new UnitDouble(-0.9, uSys.getUnitlessUnit());
      d_cAlphaE = new UnitDouble(2.5, uSys.getUnitlessUnit());
      d_cBetaE = new UnitDouble(-0.7, uSys.getUnitlessUnit());
   }

   /**
    * The label and the unique ID are the same field, d_label.
    */
   public String getLabel()
   {
      return this.getUniqueID();
   }

   public UnitPoint3D getLocation()
   {
      return d_pLocation;
   }

   public Color getColor()
   {
      return Color.white;
   }

   public int getPointSize()
   {
      return 8;
   }

   public String getUniqueID()
   {
      return d_label;
   }

   public String getTypeDescription()
   {
      return "Smoke Detector";
   }

   /**
    * The key is the constant SMOD, so every smoke detector shares one type key.
    */
   public Object getUniqueTypeKey()
   {
      return this.getFDSType();
   }

   /**
    * Load the specified collection with FDSInputRecord objects which represent this record.
    *
    * @param recs A collection of records.
    */
   public void getInputRecords(Collection<FDSInputRecord> recs)
   {
      recs.add(
         toRecord());
   }

   /**
    * Builds a fresh record on each call. XYZ holds three doubles in x, y, z order, each in the
    * system length unit.
    */
   public FDSInputRecord toRecord()
   {
      FDSInputRecord record = new FDSInputRecord();
      record.setType(
         "SMOD");
      UnitSystem us = FdsSISystem.getInstance();
      Vector<Double> location =
         new Vector<Double>(
            3);
      location.add(
         d_pLocation.x(
            us.getLengthUnit()));
      location.add(
         d_pLocation.y(
            us.getLengthUnit()));
      location.add(
         d_pLocation.z(
            us.getLengthUnit()));
      record.setValue(
         "XYZ",
         location);
      // Asserts run only when assertions are enabled. Otherwise an unknown type writes neither
      // model's parameters.
      assert d_type == TYPE_HESKESTAD ||
             d_type == TYPE_CLEARY;
      // Heskestad writes LENGTH alone and Cleary writes the four coefficients.
      // ACTIVATION_OBSCURATION and LABEL follow for either type.
      if (d_type == TYPE_HESKESTAD)
      {
         record.setValue(
            "LENGTH",
            d_hLength.getValue(
               us.getLengthUnit()));
      }
      else if (d_type == TYPE_CLEARY)
      {
         record.setValue(
            "ALPHA_C",
            d_cAlphaC.getValue(
               us.getUnitlessUnit()));
         record.setValue(
            "BETA_C",
            d_cBetaC.getValue(
               us.getUnitlessUnit()));
         record.setValue(
            "ALPHA_E",
            d_cAlphaE.getValue(
               us.getUnitlessUnit()));
         record.setValue(
            "BETA_E",
            d_cBetaE.getValue(
               us.getUnitlessUnit()));
      }
      record.setValue(
         "ACTIVATION_OBSCURATION",
         d_actObscure.getValue(
            us.getObscurationUnit()));
      record.setValue(
         "LABEL",
         d_label);
      return record;
   }

   public String getFDSType()
   {
      return "SMOD";
   }

   /**
    * Updates stay paused while the event fires and, if asked, while dependents are updated. The
    * result is whether the base class fired the event, not how the dependent task fared.
    */
   public boolean fireDomainEvent(IDomainEvent event, boolean updateDependents)
   {
      this.pauseUpdates();
      boolean fired = super.fireDomainEvent(event);
      if (updateDependents)
      {
         new AChangePyroDepOnTask(this,getDomains()).run();
      }
      this.resumeUpdates();
      return fired;
   }

   private void changed()
   {
      // Passes false, so no setter runs the dependent-update task.
      fireDomainEvent(new PyroDomainEvent(this, SmodRecord.class, PyroDomainEvent.OBJECT_CHANGED), false);
   }

   public void setLabel(String newID)
   {
      d_label = newID;
      changed();
   }

   public void setLocation(UnitPoint3D pt)
   {
      d_pLocation = pt;
      changed();
   }

   public void setHLength(UnitDouble len)
   {
      d_hLength = len;
      changed();
   }

   public void setCAlphaC(UnitDouble val)
   {
      d_cAlphaC = val;
      changed();
   }

   public void setCBetaC(UnitDouble val)
   {
      d_cBetaC = val;
      changed();
   }

   public void setCAlphaE(UnitDouble val)
   {
      d_cAlphaE = val;
      changed();
   }

   public void setCBetaE(UnitDouble val)
   {
      d_cBetaE = val;
      changed();
   }

   public void setObscuration(UnitDouble val)
   {
      d_actObscure = val;
      changed();
   }

   public UnitDouble getObscuration()
   {
      return d_actObscure;
   }

   /**
    * The value is stored unchecked, and toRecord later relies on it being one of the two type
    * constants.
    */
   public void setType(int type)
   {
      d_type = type;
      changed();
   }

   public int getType()
   {
      return d_type;
   }

   /**
    * Returns the Heskestad length whatever the current type is.
    */
   public UnitDouble getLength()
   {
      return d_hLength;
   }

   public UnitDouble getCAlphaC()
   {
      return d_cAlphaC;
   }

   public UnitDouble getCBetaC()
   {
      return d_cBetaC;
   }

   public UnitDouble getCAlphaE()
   {
      return d_cAlphaE;
   }

   public UnitDouble getCBetaE()
   {
      return d_cBetaE;
   }

   /**
    * The task's setID sends the new label through setLabel, so the usual changed event fires.
    */
   public Task taskSetLabel(final String label)
   {
      return new AChangePyroDepOnIDTask(this, label, getDomains())
      {

         public void setID(String newID)
         {
            SmodRecord.this.setLabel(newID);
         }
      };
   }

}
