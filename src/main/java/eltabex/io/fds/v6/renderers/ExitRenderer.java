/*
 * Turns an evacuation exit into an FDS EXIT record by reading its named properties, casting each
 * to the type it expects, and writing them into the record. The finished record goes to the record
 * renderer together with the exit, and true is returned. XYZ and the three grid references are
 * written only when they are non-null.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Exit;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class ExitRenderer extends AFDS6Renderer
{

	@Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Exit.class);
	}

	@Override public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Exit e = (Exit)o;
		
		FDSRenderRecord rec = FDS6Const.newRenderRecord("EXIT");
		rec.setValue("ID", e.getName());
		rec.setValue("FYI", e.getProp("FYI"), false);
		
		// XB is expected to hold at least six values; entries 0, 2 and 4 form one corner and 1, 3
		// and 5 the other, so the array is read as x, y and z pairs.
		UnitDouble[] xb = (UnitDouble[])e.getProp("XB");
		UnitAABox xbBox = new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]),
				new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());
		
		Boolean countOnly = (Boolean)e.getProp("COUNT_ONLY");
		rec.setValue("COUNT_ONLY", countOnly, false);
		
		Color c = (Color)e.getProp("RGB");
		renderColor(rec, true, c, "RGB", "COLOR", null);
		
		UnitDouble[] xyz = (UnitDouble[])e.getProp("XYZ");
		if (xyz != null)
		{
			UnitPoint3D xyzPt = new UnitPoint3D(xyz[0], xyz[1], xyz[2]);
			AFDS6Renderer.renderLoc(rec, "XYZ", xyzPt);
		}
		
		Integer ior = (Integer)e.getProp("IOR");
		rec.setValue("IOR", ior, false);
		
		// Grid references are written by their names, not by the grid objects.
		Grid meshId = (Grid)e.getProp("MESH_ID");
		if (meshId != null)
			rec.setValue("MESH_ID", meshId.getName());
		
		Grid ventFfield = (Grid)e.getProp("VENT_FFIELD");		
		if (ventFfield != null)
			rec.setValue("VENT_FFIELD", ventFfield.getName());
		
		Grid flowFieldId = (Grid)e.getProp("FLOW_FIELD_ID");		
		if (flowFieldId != null)
			rec.setValue("FLOW_FIELD_ID", flowFieldId.getName());
		
		UnitDouble timeOpen = (UnitDouble)e.getProp("TIME_OPEN");
		rec.setValue("TIME_OPEN", timeOpen);
		UnitDouble timeClose = (UnitDouble)e.getProp("TIME_CLOSE");
		rec.setValue("TIME_CLOSE", timeClose);
		
		props.render(rec, o);
		
		return true;
	}

}
