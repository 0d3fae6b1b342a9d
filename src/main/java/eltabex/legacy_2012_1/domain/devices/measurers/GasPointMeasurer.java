/*
 * Represents a measuring device placed at a free point in space that reports a gas-type quantity.
 * Its drawn and editable geometry is a FreePointGeom built from the stored location and a shared
 * origin point. setGeom turns an edited shape back into a new location, firing a change event
 * through setLocation.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.devices.FreePointGeom;
import eltabex.legacy_2012_1.domain.devices.IFreePointDevice;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.QuantityType;
import eltabex.legacy_2012_1.domain.quantity.QuantityUtil;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;

public class GasPointMeasurer extends AMeasuringDevc implements IFreePointDevice
   {
static final long serialVersionUID = 1L;
   private FreePointLoc d_location;

   public GasPointMeasurer(String name,IQuantity measurement,FreePointLoc loc)
      {
      super(name,measurement);
      d_location = loc;
      }

   /**
    * Equal only to another GasPointMeasurer whose superclass fields and location both match.
    */
   public boolean equals(Object obj)
      { return (obj instanceof GasPointMeasurer && 
                super.equals(obj) && 
                d_location.equals(((GasPointMeasurer)obj).d_location)); }

   public FreePointLoc getLocation()
      { return d_location; }

   public void setLocation(FreePointLoc loc)
      {
      d_location = loc;
      changedEvt();
      }

   static public QuantityType getQuantityType()
      { return QuantityType.GAS; }

   /**
    * Paired with getQuantityType in getQuantityFilter to select which quantities this device
    * accepts.
    */
   static public int getOutputType()
      { return 1; }

   public static IObjectFilter<Quantity> getQuantityFilter()
      { return new QuantityUtil.TypeFilter(getOutputType(),getQuantityType()); }

      // RENDERING CAPABILITIES
   private static final IPrimProps s_primProps = 
      new IPrimProps.Vertex(new Color(0.7f,0.7f,0.0f),10.0);
   /**
    * Origin point shared by every instance, handed to FreePointGeom as the base shape alongside
    * the location.
    */
   private static final IGeom s_baseGeom = 
      new Point(new Point3d(0.0,0.0,0.0));

   public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
      { return new DisplayGeom(getGeom(),s_primProps); }

   public IGeom getGeom()
      { return new FreePointGeom(d_location,s_baseGeom); }

   public void setGeom(IGeom geom,boolean optimizeGeom)
      {
      geom = Geometry.finalize(geom,optimizeGeom);
      // A FreePointGeom supplies a whole new location, while a bare Point only supplies
      // coordinates, which are applied to the current location through setLoc; other shapes leave
      // the location unchanged.
      if(geom instanceof FreePointGeom)
         {
         final FreePointGeom p = (FreePointGeom)geom;
         setLocation(p.loc);
         }
      else if(geom instanceof Point)
         {
         final Point p = (Point)geom;
         setLocation(d_location.setLoc(p.loc));
         }
      }
   }
