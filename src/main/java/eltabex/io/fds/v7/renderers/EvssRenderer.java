/*
 * Converts an Evss domain object into an EVSS record for FDS 7 input. getPyroTypes registers Evss.
 * render writes the ID, FYI, XB box, IOR, mesh name and the height and speed-factor properties,
 * then passes the record to the caller's renderer.
 */
package eltabex.io.fds.v7.renderers;

import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evss;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class EvssRenderer extends AFDS7Renderer {

	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Evss.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		Evss obj = (Evss)o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("EVSS");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);
		// As in the other evac renderers, XB is read as two corners from indices 0, 2, 4 and 1, 3,
		// 5, and must hold six entries.
		UnitDouble[] xb = (UnitDouble[])obj.getProp("XB");
		UnitAABox xbBox = new UnitAABox(
				new UnitPoint3D(xb[0], xb[2], xb[4]),
				new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());
		
		rec.setValue("IOR", obj.getProp("IOR"), false);
		
		Grid meshId = (Grid)obj.getProp("MESH_ID");
		if (meshId != null) {
			rec.setValue("MESH_ID", meshId.getName());
		}
		
		rec.setValue("HEIGHT", obj.getProp("HEIGHT"), false);
		rec.setValue("HEIGHT0", obj.getProp("HEIGHT0"), false);

		rec.setValue("FAC_V0_UP", obj.getProp("FAC_V0_UP"), false);
		rec.setValue("FAC_V0_DOWN", obj.getProp("FAC_V0_DOWN"), false);
		rec.setValue("FAC_V0_HORI", obj.getProp("FAC_V0_HORI"), false);
		rec.setValue("ESC_SPEED", obj.getProp("ESC_SPEED"), false);
		
		
		// Once the record is handed on, render returns true.
		props.render(rec, o);
		return true;
	}

}
