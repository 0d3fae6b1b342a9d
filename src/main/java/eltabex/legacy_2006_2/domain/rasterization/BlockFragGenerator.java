/*
 * Builds solid block fragments for a rasterized object. Each generateFrag call turns one
 * axis-aligned cell box into an AlignedBlock that takes its name, color, material, display flags
 * and activation events from the shared properties. The rasterizer can combine neighbouring
 * fragments through canMerge only when both come from block generators with equal properties. The
 * cell priority is fixed when the generator is constructed.
 */
package eltabex.legacy_2006_2.domain.rasterization;

import java.awt.Color;
import java.util.Collection;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.ActivationEventList;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.IFDSProperties;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.IFragGenerator;

public class BlockFragGenerator implements IFDSFragGenerator
{
   private final IFDSProperties d_props;
   private final int d_cellPriority;

   public BlockFragGenerator(IFDSProperties props, int cellPriority)
   {
      d_props = props;
      d_cellPriority = cellPriority;
   }

   public FDSObject generateFrag(double minx, double miny, double minz, double maxx, double maxy, double maxz)
   {
      Unit lu = Geometry.GEOM_LENGTH_UNIT;
      Color color = d_props.getColor();
      AlignedBlock ab = new AlignedBlock(new UnitPoint3D(minx, miny, minz, lu), new UnitPoint3D(maxx, maxy, maxz, lu),
               d_props.getName() + " [Segment]", color, d_props.getMaterial());
      ab.setSelected(d_props.isSelected());
      ab.setVisible(d_props.isVisible());
      ab.setPermitsHole(d_props.permitsHoles());
      ab.setIsThickened(d_props.isThickened());
      ab.setIsSawtoothed(d_props.isSawtoothed());

      // Events are added to the collection the new block returns. Each list added is a clone, so
      // no segment holds the object's own list instance.
      Collection<ActivationEventList> segmentEvents = ab.getEventsSeparatedByType();
      Collection<ActivationEventList> objEvents = d_props.getEventsSeparatedByType();

      for (ActivationEventList list : objEvents)
      {
         segmentEvents.add((ActivationEventList)list.clone());
      }

      return ab;
   }

   public IFDSProperties getProps()
   {
      return d_props;
   }

   public int getCellPriority()
   {
      return d_cellPriority;
   }

   public <T2>boolean canMerge(IFragGenerator<T2> fragGen2)
   {
      if (!(fragGen2 instanceof BlockFragGenerator))
      {
         return false;
      }
      BlockFragGenerator bfg2 = (BlockFragGenerator)fragGen2;
      // Only the properties are compared. Two block generators with equal properties merge even if
      // they were built with different cell priorities.
      return getProps().equals(bfg2.getProps());
   }
}
