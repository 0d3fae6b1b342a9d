/*
 * Converts an Entr domain object into an ENTR record for FDS 7 input. getPyroTypes registers the
 * type, and render fills a new record from the object's properties and passes it to the caller's
 * renderer. Referenced objects such as the mesh and person type are written by name. The
 * known-door map is split into two parallel lists.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Pers;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class EntrRenderer extends AFDS7Renderer {

	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Entr.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		
		Entr obj = (Entr)o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("ENTR");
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
		
		rec.setValue("IOR", obj.getProp("IOR"), false);
		rec.setValue("MAX_FLOW", obj.getProp("MAX_FLOW"), false);
		rec.setValue("MAX_HUMANS", obj.getProp("MAX_HUMANS"), false);
		rec.setValue("TIME_START", obj.getProp("TIME_START"), false);
		rec.setValue("TIME_STOP", obj.getProp("TIME_STOP"), false);
		
		Pers persId = (Pers)obj.getProp("PERS_ID");
		if (persId != null) {
			rec.setValue("PERS_ID", persId.getName());
		}
		
		renderColor(rec, true, (Color)obj.getProp("AVATAR_RGB"), "AVATAR_RGB", "AVATAR_COLOR", null);
		
		Map<NamedPyroObject, Double> knownDoors = (Map<NamedPyroObject, Double>)obj.getProp("KNOWN_DOOR_PROBS");
		// A null or empty map sets neither key, so the name and probability lists are written
		// together or not at all.
		if (knownDoors != null && !knownDoors.isEmpty()) {
			List<String> doorNames = new ArrayList<String>();
			List<Double> doorProbs = new ArrayList<Double>();
			// Both lists are filled in one pass over the keys, so entry i of each refers to the
			// same door, in the map's iteration order. For example, {D1=0.7, D2=0.3} could give
			// [D1, D2] and [0.7, 0.3].
			for (NamedPyroObject door : knownDoors.keySet()) {
				doorNames.add(door.getName());
				doorProbs.add(knownDoors.get(door));
			}
			rec.setValue("KNOWN_DOOR_NAMES", doorNames);
			rec.setValue("KNOWN_DOOR_PROBS", doorProbs);
		}
		
		
		props.render(rec, o);
		return true;
	}

}
