/*
 * Models a device that measures along a line segment (the beam) and can report up to three values:
 * layer height, upper-layer temperature and lower-layer temperature. Each value is held in a
 * MeasureOutInfo that owns a LayerPin output, an enabled flag and an alarm label. getMsrInfo,
 * getOutputPins, latches and setMeasures all work through these objects. The beam is stored with
 * units and converted to and from a plain LineSeg in Geometry.LU units for drawing and editing.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.devices.ASourceDevice;
import eltabex.legacy_2012_1.domain.devices.IBeamDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.signals.DoubleOutPin;
import eltabex.legacy_2012_1.domain.signals.ILogicOutPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitLineSeg3D;

public class LayerMeasurer extends ASourceDevice implements IBeamDevice,IMeasurer
   {
static final long serialVersionUID = 1L;
   public static final String HEIGHT_ID = Intl.intl("HEIGHT");
   public static final String LOWERTEMP_ID = Intl.intl("LTEMP");
   public static final String UPPERTEMP_ID = Intl.intl("UTEMP");

   private UnitLineSeg3D d_beam;
   private MeasureOutInfo d_height;
   private MeasureOutInfo d_upperTemp;
   private MeasureOutInfo d_lowerTemp;

   /**
    * Defaults to measuring height only, along a 3 m beam from the origin along the z axis.
    */
   public LayerMeasurer(String name)
      {
      this(name,true,false,false,
           new UnitLineSeg3D(0.0,0.0,0.0,0.0,0.0,3.0,SI.METER));
      }

   /**
    * The argument order is height, upper, lower, which differs from the index order used by
    * getQuantity and getMsrInfo.
    */
   public LayerMeasurer(String name,
                        boolean measureHeight,
                        boolean measureUpperTemp,
                        boolean measureLowerTemp,
                        UnitLineSeg3D beam)
      {
      super(name);
      d_beam = beam;
      d_height = new MeasureOutInfo(this,measureHeight,
                                    new LayerPin(this,HEIGHT_ID,Quantity.LAYER_HEIGHT.create()),
                                    Intl.intl("HT_ALARM"));
      d_upperTemp = new MeasureOutInfo(this,measureUpperTemp,
                                       new LayerPin(this,UPPERTEMP_ID,Quantity.UPPER_TEMPERATURE.create()),
                                       Intl.intl("UT_ALARM"));
      d_lowerTemp = new MeasureOutInfo(this,measureLowerTemp,
                                       new LayerPin(this,LOWERTEMP_ID,Quantity.LOWER_TEMPERATURE.create()),
                                       Intl.intl("LT_ALARM"));
      }

   /**
    * Matches the pin by identity against each measurement's alarm pin and answers with that
    * measurement's own latch setting; a pin from any other source gives false.
    */
   public boolean latches(final ILogicOutPin pin)
      {
      if(pin == d_height.getAlarmPin())
         return d_height.latches();
      else if(pin == d_upperTemp.getAlarmPin())
         return d_upperTemp.latches();
      else if(pin == d_lowerTemp.getAlarmPin())
         return d_lowerTemp.latches();
      else
         return false;
      }   
   
   /**
    * Output pin that also records which quantity it carries; its unit type is taken from the
    * quantity at construction.
    */
   public static class LayerPin extends DoubleOutPin
      {
   static final long serialVersionUID = 5796923347439345807L;
      public final IQuantity d_measurement;
      public LayerPin(ISignalSource src,String name,IQuantity msr)
         {
         super(src,name,msr.get().unitType);
         d_measurement = msr;
         }

      public boolean equals(Object obj)
         {
         return (obj instanceof LayerPin &&
                 super.equals(obj) &&
                 d_measurement.equals(((LayerPin)obj).d_measurement));
         }

      /**
       * Mixes the quantity's hash into the superclass hash, consistent with equals also comparing
       * the quantity.
       */
      public int hashCode()
         { return super.hashCode() - 1719520006 + d_measurement.hashCode(); }
      }

   /**
    * super.clone copies field references, so each MeasureOutInfo is cloned with the new device as
    * owner; without this the clone would share, and report through, the original's measurement
    * objects.
    */
   public Object clone()
      {
      LayerMeasurer clone = (LayerMeasurer)super.clone();
      clone.d_height = (MeasureOutInfo)d_height.clone(clone);
      clone.d_upperTemp = (MeasureOutInfo)d_upperTemp.clone(clone);
      clone.d_lowerTemp = (MeasureOutInfo)d_lowerTemp.clone(clone);
      return clone;
      }

   public boolean equals(Object obj)
      {
      if(!(obj instanceof LayerMeasurer))
         return false;
      LayerMeasurer layer = (LayerMeasurer)obj;
      return (super.equals(obj) &&
              d_height.equals(layer.d_height) &&
              d_lowerTemp.equals(layer.d_lowerTemp) &&
              d_upperTemp.equals(layer.d_upperTemp) &&
              d_beam.equals(layer.d_beam));
      }

   public int getNumMeasurements()
      { return 3; }

   /**
    * Index order is 0 height, 1 lower temperature, 2 upper temperature, matching getMsrInfo; a new
    * quantity object is created on every call, and an index outside 0 to 2 gives null.
    */
   public IQuantity getQuantity(int ix)
      {
      switch(ix)
         {
         case 0:
            return Quantity.LAYER_HEIGHT.create();
         case 1:
            return Quantity.LOWER_TEMPERATURE.create();
         case 2:
            return Quantity.UPPER_TEMPERATURE.create();
         default:
            return null;
         }
      }

   public MeasureOutInfo getMsrInfo(int ix)
      {
      switch(ix)
         {
         case 0:
            return d_height;
         case 1:
            return d_lowerTemp;
         case 2:
            return d_upperTemp;
         default:
            return null;
         }
      }

   public MeasureOutInfo getHeightInfo()
      { return d_height; }

   public MeasureOutInfo getLowerTempInfo()
      { return d_lowerTemp; }

   public MeasureOutInfo getUpperTempInfo()
      { return d_upperTemp; }

   /**
    * Each MeasureOutInfo appends its own pins in height, lower, upper order; the capacity of 3 is
    * only an initial size.
    */
   public List<? extends IOutPin> getOutputPins()
      {
      List<IOutPin> pins = new ArrayList<IOutPin>(3);
      d_height.getPins(pins);
      d_lowerTemp.getPins(pins);
      d_upperTemp.getPins(pins);
      return pins;
      }

   /**
    * Takes flags in height, lower, upper order and applies them between pauseUpdates and
    * resumeUpdates.
    */
   public void setMeasures(boolean height,boolean lowerTemp,boolean upperTemp)
      {
      pauseUpdates();
      d_height.setEnabled(height);
      d_lowerTemp.setEnabled(lowerTemp);
      d_upperTemp.setEnabled(upperTemp);
      resumeUpdates();
      }

   public boolean measureHeight()
      { return d_height.isEnabled(); }

   public boolean measureLowerTemp()
      { return d_lowerTemp.isEnabled(); }

   public boolean measureUpperTemp()
      { return d_upperTemp.isEnabled(); }

   public void setBeam(UnitLineSeg3D beam)
      {
      d_beam = beam;
      changedEvt();
      }

   public UnitLineSeg3D getBeam()
      { return d_beam; }

      // RENDERING CAPABILITIES
   private static final IPrimProps s_primProps = 
      new IPrimProps.Edge(new Color(0.7f,0.7f,0.0f),1.0);

   public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
      { return new DisplayGeom(getGeom(),s_primProps); }

   /**
    * Converts both beam ends into Geometry.LU units; setGeom reverses this, so a beam round-trips
    * through a LineSeg in those units.
    */
   public IGeom getGeom()
      { return new LineSeg(d_beam.getP1(Geometry.LU),d_beam.getP2(Geometry.LU)); }

   public void setGeom(IGeom geom,boolean optimizeGeom)
      {
      // Only a LineSeg is accepted after finalizing; any other shape leaves the beam unchanged.
      geom = Geometry.finalize(geom,optimizeGeom);
      if(geom instanceof LineSeg)
         {
         final LineSeg ls = (LineSeg)geom;
         setBeam(new UnitLineSeg3D(ls.p1,ls.p2,Geometry.LU));
         }
      }
   }
