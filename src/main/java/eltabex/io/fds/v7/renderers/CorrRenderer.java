/*
 * Converts evacuation Corr objects into CORR records by reading named properties off the object.
 * Only the properties that are present are written, and the finished record is passed to props.
 * XB1 and XB2 are six-value arrays that become boxes, and XB1 is renamed XB when no XB2 exists.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Corr;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The CorrRenderer class handles rendering Corr eltabex domain objects to FDS CORR records.
 */
public class CorrRenderer extends AFDS7Renderer
{
   /**
    * Creates a CorrRenderer.
    */
   public CorrRenderer()
   {
      super();
   }

   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Corr.class);
   }

   /**
    * Renders the Corr as a CORR record; always returns true.
    */
   public boolean render(IFDSRecordRenderer props, IPyroObject pyroObj)
   {
      Corr obj = (Corr) pyroObj;
      FDSRenderRecord rec = FDS7Const.newRenderRecord("CORR");
      rec.setValue("ID", obj.getName());

      /* Render custom FYI text. */

      rec.setValue("FYI", obj.getProp("FYI"), false);
      // Each getProp result is cast to its expected type, so a property stored with another type
      // throws ClassCastException.
      Integer maxHumansInside = (Integer)obj.getProp("MAX_HUMANS_INSIDE");
      if (maxHumansInside != null)
      {
         rec.setValue("MAX_HUMANS_INSIDE", maxHumansInside);
      }

      /* Render target node. */

      NamedPyroObject toNode = (NamedPyroObject)obj.getProp("TO_NODE");
      if (toNode != null)
         rec.setValue("TO_NODE", toNode.getName(), false);

      /* Render XB/XB1. */

      String key;
      UnitDouble[] xb1 = (UnitDouble[])obj.getProp("XB1");
      if (xb1 != null)
      {
         // The array is read as (x1, x2, y1, y2, z1, z2); one corner uses indices 0, 2 and 4, the
         // other uses 1, 3 and 5.
         UnitAABox xb1Box = new UnitAABox(new UnitPoint3D(xb1[0], xb1[2], xb1[4]),
            new UnitPoint3D(xb1[1], xb1[3], xb1[5]));
         // When only XB1 exists it is written as XB; when XB2 also exists, XB1 keeps its name so
         // both are written.
         key = (obj.getProp("XB2") == null) ? "XB" : "XB1";
         renderXB(rec, key, xb1Box.getMin(), xb1Box.getMax());
      }

      /* Render XB2. */

      UnitDouble[] xb2 = (UnitDouble[])obj.getProp("XB2");
      if (xb2 != null)
      {
         UnitAABox xb2Box = new UnitAABox(new UnitPoint3D(xb2[0], xb2[2], xb2[4]),
            new UnitPoint3D(xb2[1], xb2[3], xb2[5]));
         renderXB(rec, "XB2", xb2Box.getMin(), xb2Box.getMax());
      }

      /* Render FAC_SPEED. */

      Double facSpeed = (Double)obj.getProp("FAC_SPEED");
      if (facSpeed != null)
      {
         rec.setValue("FAC_SPEED", facSpeed, false);
      }

      /* Render effective length. */

      UnitDouble effLength = (UnitDouble)obj.getProp("EFF_LENGTH");
      if (effLength != null)
      {
         rec.setValue("EFF_LENGTH", effLength, false);
      }

      props.render(rec, pyroObj);
      return true;
   }
}
