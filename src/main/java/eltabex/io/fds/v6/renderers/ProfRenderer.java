/*
 * Writes one PROF record per ProfRec with its name, location, orientation and quantity. When the
 * quantity refers to a Material that the material renderer has not yet written, render returns
 * false and no record is produced, so a profile never references an unwritten material.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;

public class ProfRenderer extends AFDS6Renderer {
  private final FDS6QuantityMap d_mmap;
  private final MaterialRenderer d_matRenderer;

  public ProfRenderer(FDS6QuantityMap mmap, MaterialRenderer matRenderer) {
    d_mmap = mmap;
    d_matRenderer = matRenderer;
  }

  public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
    types.add(ProfRec.class);
  }

  public boolean render(IFDSRecordRenderer props, IPyroObject o) {
    ProfRec obj = (ProfRec) o;
    FDSRenderRecord rec = FDS6Const.newRenderRecord("PROF");

    IQuantity measure = obj.getQuantity();

    if (measure instanceof ObjectQuantity) {
      Object mobj = ((ObjectQuantity) measure).objects[0];
      // Only the first object of the quantity is checked.
      if (mobj instanceof Material && !d_matRenderer.wasRendered((Material) mobj))
        return false;
    }

    rec.setValue("ID", obj.getName());
    renderLoc(rec, "XYZ", obj.getPoint());
    rec.setValue("IOR", obj.getIOR());

    d_mmap.renderQuantity(rec, "QUANTITY", null, null, null, null, null, measure);
    props.render(rec, o);
    return true;
  }
}
