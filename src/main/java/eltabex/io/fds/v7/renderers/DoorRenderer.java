/*
 * Converts a Door domain object into a DOOR record for FDS 7 input. getPyroTypes registers Door as
 * the handled type, and render copies the door's properties into a new record and hands it to the
 * caller's record renderer. Properties that hold other objects, such as meshes, flow-field grids
 * and the target node, are written by name, and only when they are set.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Door;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class DoorRenderer extends AFDS7Renderer {

	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		// Adding Door to the caller's set is what sends Door objects to render below.
		types.add(Door.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		Door obj = (Door)o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("DOOR");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);
		// XB is read as x1, x2, y1, y2, z1, z2: indices 0, 2, 4 form one corner and 1, 3, 5 the
		// other. It must be present with at least six entries, or this throws.
		UnitDouble[] xb = (UnitDouble[])obj.getProp("XB");
		UnitAABox xbBox = new UnitAABox(
				new UnitPoint3D(xb[0], xb[2], xb[4]),
				new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());
		UnitDouble[] xyz = (UnitDouble[])obj.getProp("XYZ");
		// XYZ is optional. When it is present, only its first three entries are used.
		if (xyz != null) {
			UnitPoint3D xyzPt = new UnitPoint3D(xyz[0], xyz[1], xyz[2]);
			renderLoc(rec, "XYZ", xyzPt);
		}
		
		Grid meshId = (Grid)obj.getProp("MESH_ID");
		if (meshId != null) {
			rec.setValue("MESH_ID", meshId.getName());
		}
		Integer ior = (Integer)obj.getProp("IOR");
		rec.setValue("IOR", ior, false);
		
		NamedPyroObject toNode = (NamedPyroObject)obj.getProp("TO_NODE");
		if (toNode != null) {
			rec.setValue("TO_NODE", toNode.getName());
		}
		
		Boolean exitSign = (Boolean)obj.getProp("EXIT_SIGN");
		rec.setValue("EXIT_SIGN", exitSign, false);
		Boolean keepXy = (Boolean)obj.getProp("KEEP_XY");
		rec.setValue("KEEP_XY", keepXy, false);
		
		Grid ventFfield = (Grid)obj.getProp("VENT_FFIELD");
		if (ventFfield != null) {
			rec.setValue("VENT_FFIELD", ventFfield.getName());
		}
		
		Grid flowFieldId = (Grid)obj.getProp("FLOW_FIELD_ID");
		if (flowFieldId != null) {
			rec.setValue("FLOW_FIELD_ID", flowFieldId.getName());
		}
		
		Color c = (Color)obj.getProp("RGB");
		renderColor(rec, true, c, "RGB", "COLOR", null);
		
		UnitDouble timeOpen = (UnitDouble)obj.getProp("TIME_OPEN");
		rec.setValue("TIME_OPEN", timeOpen);
		UnitDouble timeClose = (UnitDouble)obj.getProp("TIME_CLOSE");
		rec.setValue("TIME_CLOSE", timeClose);
		
		// The finished record goes to the supplied renderer, and every path that reaches this
		// point returns true.
		props.render(rec, o);
		return true;
	}
}
