/*
 * Converts an Evac domain object into an EVAC record for FDS 7 input. getPyroTypes registers Evac.
 * render copies the region's XB box, mesh, initial person count, person type, angle, avatar
 * colour, flow field and known doors into a new record, then passes it to the caller's renderer.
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
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Pers;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class EvacRenderer extends AFDS7Renderer {

	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Evac.class);
	}

	/**
	 * Renders an evac line in an FDS format.
	 */
	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		
		Evac obj = (Evac)o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("EVAC");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);
		
		// Taking xb[0], xb[2], xb[4] as one corner and xb[1], xb[3], xb[5] as the other treats XB
		// as x1, x2, y1, y2, z1, z2. It must hold six entries.
		UnitDouble[] xb = (UnitDouble[])obj.getProp("XB");
		UnitAABox xbBox = new UnitAABox(
				new UnitPoint3D(xb[0], xb[2], xb[4]),
				new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());
		
		Grid meshId = (Grid)obj.getProp("MESH_ID");
		if (meshId != null) {
			rec.setValue("MESH_ID", meshId.getName());
		}
		
		rec.setValue("NUMBER_INITIAL_PERSONS", obj.getProp("NUMBER_INITIAL_PERSONS"));
		
		// The person type is written by its name and left out when unset.
		Pers persId = (Pers)obj.getProp("PERS_ID");
		if (persId != null) {
			rec.setValue("PERS_ID", persId.getName());
		}
		rec.setValue("ANGLE", obj.getProp("ANGLE"));
		
		renderColor(rec, true, (Color)obj.getProp("AVATAR_RGB"), "AVATAR_RGB", "AVATAR_COLOR", null);
		
		Grid flowFieldId = (Grid)obj.getProp("FLOW_FIELD_ID");
		if (flowFieldId != null) {
			rec.setValue("FLOW_FIELD_ID", flowFieldId.getName());
		}
		
		Map<NamedPyroObject, Double> knownDoors = (Map<NamedPyroObject, Double>)obj.getProp("KNOWN_DOOR_PROBS");
		// Names and probabilities are collected in the same loop, so their positions line up. A
		// null or empty map writes neither list.
		if (knownDoors != null && !knownDoors.isEmpty()) {
			List<String> doorNames = new ArrayList<String>();
			List<Double> doorProbs = new ArrayList<Double>();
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
