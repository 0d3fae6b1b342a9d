/*
 * Writes one PROF record per ProfRec with its ID, XYZ point, IOR and quantity. If the quantity
 * refers to a Material that the MaterialRenderer has not rendered yet, render returns false and
 * writes nothing, so profiles of materials wait on the material record.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;
import eltabex.io.fds.v7.FDS7QuantityMap;

public class ProfRenderer extends AFDS7Renderer {
	private final FDS7QuantityMap d_mmap;
	private final MaterialRenderer d_matRenderer;
	
	public ProfRenderer(FDS7QuantityMap mmap, MaterialRenderer matRenderer) {
		d_mmap = mmap;
		d_matRenderer = matRenderer;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(ProfRec.class);
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		ProfRec obj = (ProfRec)o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("PROF");
		IQuantity measure = obj.getQuantity();
		if(measure instanceof ObjectQuantity) {
			Object mobj = ((ObjectQuantity)measure).objects[0];
			if(mobj instanceof Material) {
				// wait until the material has been rendered before rendering this
				if(!d_matRenderer.wasRendered((Material)mobj)) {
					return false;
				}
			}
		}	
		
		rec.setValue("ID", obj.getName());
		renderLoc(rec, "XYZ", obj.getPoint());
		rec.setValue("IOR", obj.getIOR());
		// The quantity is written under the QUANTITY key, and the other optional arguments are
		// left null.
		d_mmap.renderQuantity(rec, "QUANTITY", null, null, null, null, null, measure);
		props.render(rec, o);
		return true;
	}
}
