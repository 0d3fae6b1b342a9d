/*
 * Builds hole fragments. Each generateFrag call turns one axis-aligned cell box into an
 * AlignedHole named after the properties, with their color, selection, visibility and cloned
 * activation event lists. Unlike the block generator, it passes no material or thickening flags.
 * Its cell priority comes from FDSRasterization.getCellPriority rather than from the constructor.
 * canMerge accepts only another hole generator with equal properties.
 */
package eltabex.legacy_2006_2.domain.rasterization;

import java.awt.Color;
import java.util.Collection;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.ActivationEventList;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.IFDSProperties;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.thunderheadeng.rasterization.IFragGenerator;

public class HoleFragGenerator implements IFDSFragGenerator
{
   private final IFDSProperties d_props;

   public HoleFragGenerator(IFDSProperties props)
   {
      d_props = props;
   }

   public FDSObject generateFrag(double minx, double miny, double minz, double maxx, double maxy, double maxz)
   {
      Unit lu = Geometry.GEOM_LENGTH_UNIT;
      Color color = d_props.getColor();
      AlignedHole ah = new AlignedHole(new UnitPoint3D(minx, miny, minz, lu), new UnitPoint3D(maxx, maxy, maxz, lu),
               d_props.getName() + " [Segment]");
      ah.setColor(color);
      ah.setSelected(d_props.isSelected());
      ah.setVisible(d_props.isVisible());

      Collection<ActivationEventList> segmentEvents = ah.getEventsSeparatedByType();
      Collection<ActivationEventList> objEvents = d_props.getEventsSeparatedByType();

      // Each object event list is cloned before being added, so the hole segment holds its own
      // list instances.
      for (ActivationEventList list : objEvents)
      {
         segmentEvents.add((ActivationEventList)list.clone());
      }

      return ah;
   }

   public IFDSProperties getProps()
   {
      return d_props;
   }

   public int getCellPriority()
   {
      // The arguments are constant, so every hole generator reports the same priority regardless
      // of its properties.
      return FDSRasterization.getCellPriority(true, false, false);
   }

   public <T2>boolean canMerge(IFragGenerator<T2> fragGen2)
   {
      if (!(fragGen2 instanceof HoleFragGenerator))
      {
         return false;
      }
      HoleFragGenerator hfg2 = (HoleFragGenerator)fragGen2;
      return getProps().equals(hfg2.getProps());
   }
}
