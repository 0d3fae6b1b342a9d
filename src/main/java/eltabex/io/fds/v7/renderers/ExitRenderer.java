/*
 * Writes one EXIT record per exit object by reading its properties by key and copying them into
 * the record. Bounds, location and color pass through the shared renderer helpers, and grid
 * references are written by name.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Exit;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class ExitRenderer extends AFDS7Renderer {
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Exit.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Exit e = (Exit)o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("EXIT");
		
		rec.setValue("ID", e.getName());
		rec.setValue("FYI", e.getProp("FYI"), false);
		// XB holds six values as x1, x2, y1, y2, z1, z2; the even entries make one corner and the
		// odd ones the other.
		UnitDouble[] xb = (UnitDouble[])e.getProp("XB");
		UnitAABox xbBox = new UnitAABox (
				new UnitPoint3D(xb[0], xb[2], xb[4]), 
				new UnitPoint3D(xb[1], xb[3], xb[5]));
		
		// set XB using special renderer method
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());
		
		Boolean countOnly = (Boolean)e.getProp("COUNT_ONLY");
		rec.setValue("COUNT_ONLY", countOnly, false);
		
		// render color
		Color c = (Color)e.getProp("RGB");
		// Color goes through the shared helper, which receives both the RGB and COLOR keys.
		renderColor(rec, true, c, "RGB", "COLOR", null);

		// needs to be an unit double array
		UnitDouble[] xyz = (UnitDouble[])e.getProp("XYZ");
		// XYZ is optional and written only when present.
		if (xyz != null) {
			UnitPoint3D xyzPt = new UnitPoint3D(xyz[0], xyz[1], xyz[2]);
			AFDS7Renderer.renderLoc(rec, "XYZ", xyzPt);
		}

		Integer ior = (Integer)e.getProp("IOR");
		rec.setValue("IOR", ior, false);
		
		// Each grid reference is written as the grid's name, and only when set.
		Grid meshId = (Grid)e.getProp("MESH_ID");
		if (meshId != null)
			rec.setValue("MESH_ID", meshId.getName());
		
		Grid ventFfield = (Grid)e.getProp("VENT_FFIELD");
		if (ventFfield != null)
			rec.setValue("VENT_FFIELD", ventFfield.getName());
		
		Grid flowFieldId = (Grid)e.getProp("FLOW_FIELD_ID");
		if (flowFieldId != null)
			rec.setValue("FLOW_FIELD_ID", flowFieldId.getName());
		
		// Open and close times are written without the extra argument used by the other setValue
		// calls.
		UnitDouble timeOpen = (UnitDouble)e.getProp("TIME_OPEN");
		rec.setValue("TIME_OPEN", timeOpen);
		UnitDouble timeClose = (UnitDouble)e.getProp("TIME_CLOSE");
		rec.setValue("TIME_CLOSE", timeClose);
		
		props.render(rec, o);
		return true;
	}
}
