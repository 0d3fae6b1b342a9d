/*
 * Builds an FDS6 ENTR record from an Entr object. render writes the name, the XB box, and the
 * optional flow, count and time limits as stored. The mesh and person type are written by name,
 * followed by the avatar color. The known-door map is flattened into two parallel lists before the
 * record is handed to props for further rendering.
 */
package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * FDS6 renderer class.
 * <p>
 */
public class EntrRenderer extends AFDS6Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Entr.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Entr obj = (Entr) o;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("ENTR");

		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);

		//prop XB
		UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
		// Even XB indices form one corner and odd ones the other; XB must exist with six entries
		// or this throws.
		UnitAABox xbBox = new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());

		//MESH_ID
		Grid meshId = (Grid) obj.getProp("MESH_ID");
		if (meshId != null)
		{
			rec.setValue("MESH_ID", meshId.getName());
		}

		//IOR
		rec.setValue("IOR", obj.getProp("IOR"), false);

		//MAX_FLOW
		rec.setValue("MAX_FLOW", obj.getProp("MAX_FLOW"), false);
		//MAX_HUMANS
		rec.setValue("MAX_HUMANS", obj.getProp("MAX_HUMANS"), false);
		//TIME_START
		rec.setValue("TIME_START", obj.getProp("TIME_START"), false);
		//TIME_STOP
		rec.setValue("TIME_STOP", obj.getProp("TIME_STOP"), false);

		//PERS_ID
		Pers persId = (Pers) obj.getProp("PERS_ID");
		if (persId != null)
		{
			rec.setValue("PERS_ID", persId.getName());
		}

		//AVATAR_RGB
		renderColor(rec, true, (Color) obj.getProp("AVATAR_RGB"), "AVATAR_RGB", "AVATAR_COLOR", null);

		//KNOWN_DOOR_PROBS
		@SuppressWarnings("unchecked")
		Map<NamedPyroObject, Double> knownDoors = (Map<NamedPyroObject, Double>) obj.getProp("KNOWN_DOOR_PROBS");
		// A null or empty map writes neither KNOWN_DOOR_NAMES nor KNOWN_DOOR_PROBS.
		if (knownDoors != null && !knownDoors.isEmpty())
		{
			List<String> doorNames = new ArrayList<String>();
			List<Double> doorProbs = new ArrayList<Double>();

			// Names and probabilities are appended in the same pass, so index i of both lists
			// refers to the same door. For example, a map {A=0.7, B=0.3} yields names [A, B] and
			// probs [0.7, 0.3], ordered by the map's iteration order.
			for (NamedPyroObject door : knownDoors.keySet())
			{
				doorNames.add(door.getName());
				doorProbs.add(knownDoors.get(door));
			}
			rec.setValue("KNOWN_DOOR_NAMES", doorNames);
			rec.setValue("KNOWN_DOOR_PROBS", doorProbs);
		}

		//allow other renderers to render ENTR
		props.render(rec, o);
		return true;
	}
}
