/*
 * Converts an Evho domain object into an EVHO record for FDS 7 input. getPyroTypes registers Evho.
 * render writes the ID, FYI and XB box, plus, by name and only when set, the mesh, person type and
 * Evac region it refers to, then passes the record to the caller's renderer.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.Pers;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class EvhoRenderer extends AFDS7Renderer {

	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Evho.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		Evho obj = (Evho)o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("EVHO");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);
		// XB must hold six entries: indices 0, 2, 4 give one corner and 1, 3, 5 the other.
		UnitDouble[] xb = (UnitDouble[])obj.getProp("XB");
		UnitAABox xbBox = new UnitAABox(
				new UnitPoint3D(xb[0], xb[2], xb[4]),
				new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());
		
		Grid meshId = (Grid)obj.getProp("MESH_ID");
		if (meshId != null) {
			rec.setValue("MESH_ID", meshId.getName());
		}
		
		Pers persId = (Pers)obj.getProp("PERS_ID");
		if (persId != null) {
			rec.setValue("PERS_ID", persId.getName());
		}
		
		Evac evacId = (Evac)obj.getProp("EVAC_ID");
		if (evacId != null) {
			rec.setValue("EVAC_ID", evacId.getName());
		}
		
		props.render(rec, o);
		return true;
	}
}
