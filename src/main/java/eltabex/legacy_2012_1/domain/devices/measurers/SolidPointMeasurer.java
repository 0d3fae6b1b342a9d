/*
 * Represents a measuring device fixed to a point attached to a solid, reporting a solid-type
 * quantity. The attached location is kept as given and only converted to a free point when
 * getLocation is called. Geometry is an AttachedPointGeom over a shared origin point, and setGeom
 * maps edited shapes back into a new attached location.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import java.awt.Color;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.domain.devices.AttachedPointGeom;
import eltabex.legacy_2012_1.domain.devices.IAttachedPointDevice;
import eltabex.legacy_2012_1.domain.geom.AttachedPointLoc;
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

public class SolidPointMeasurer extends AMeasuringDevc implements IAttachedPointDevice
   {
   static final long serialVersionUID = 1L;
   private AttachedPointLoc d_loc;

   public SolidPointMeasurer(String name,IQuantity measurment,AttachedPointLoc loc)
      {
      super(name,measurment);
      d_loc = loc;
      }

   /**
    * Equality compares the attached location itself, not its free-point conversion.
    */
   public boolean equals(Object obj)
      { return (obj instanceof SolidPointMeasurer &&
                super.equals(obj) &&
                d_loc.equals(((SolidPointMeasurer)obj).d_loc)); }

   /**
    * Converts on each call through toFreePoint; getAttachedLocation returns the stored object
    * itself.
    */
   public FreePointLoc getLocation()
      { return d_loc.toFreePoint(); }

   public AttachedPointLoc getAttachedLocation()
      { return d_loc; }

   public void setLocation(AttachedPointLoc loc)
      {
      d_loc = loc;
      changedEvt();
      }

   static public QuantityType getQuantityType()
      { return QuantityType.SOLID; }

   /**
    * Same output type code as GasPointMeasurer; only the quantity type differs in the filter.
    */
   static public int getOutputType()
      { return 1; }

   public static IObjectFilter<Quantity> getQuantityFilter()
      { return new QuantityUtil.TypeFilter(getOutputType(),getQuantityType()); }

      // RENDERING CAPABILITIES
   private static final IPrimProps s_primProps = new IPrimProps.Vertex(new Color(0.7f,0.7f,0.0f),10.0);
   private static final IGeom s_baseGeom = new Point(new Point3d(0.0,0.0,0.0));

   public DisplayGeom getDisplayGeom(IDisplayProps drawProps)
      { return new DisplayGeom(getGeom(),s_primProps); }

   public IGeom getGeom()
      { return new AttachedPointGeom(d_loc,s_baseGeom); }

   public void setGeom(IGeom geom,boolean optimizeGeom)
      {
      geom = Geometry.finalize(geom,optimizeGeom);
      // An AttachedPointGeom replaces the whole location, while a bare Point's coordinates are
      // applied to the current attached location through setLoc; other shapes are ignored.
      if(geom instanceof AttachedPointGeom)
         {
         final AttachedPointGeom p = (AttachedPointGeom)geom;
         setLocation(p.loc);
         }
      else if(geom instanceof Point)
         {
         final Point p = (Point)geom;
         setLocation(d_loc.setLoc(p.loc));
         }
      }
   }
