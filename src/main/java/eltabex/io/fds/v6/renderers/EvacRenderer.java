/*
 * Builds an FDS6 EVAC record from an Evac object. render writes the name and XB box, the initial
 * person count and angle, the mesh, person type and flow field by name, and the avatar color. It
 * then splits the known-door map into matching name and probability lists. Once every field is
 * set, the record passes to props so other renderers can extend it.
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
import eltabex.domain.evac.Evac;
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
public class EvacRenderer extends AFDS6Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Evac.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Evac obj = (Evac) o;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("EVAC");

		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);

		//prop XB
		UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
		// XB is read as x1, x2, y1, y2, z1, z2; a missing or short array makes this line throw.
		UnitAABox xbBox = new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());

		//MESH_ID
		Grid meshId = (Grid) obj.getProp("MESH_ID");
		if (meshId != null)
		{
			rec.setValue("MESH_ID", meshId.getName());
		}

		//NUMBER_INITIAL_PERSONS
		rec.setValue("NUMBER_INITIAL_PERSONS", obj.getProp("NUMBER_INITIAL_PERSONS"));

		//PERS_ID
		Pers persId = (Pers) obj.getProp("PERS_ID");
		if (persId != null)
		{
			rec.setValue("PERS_ID", persId.getName());
		}

		//ANGLE
		rec.setValue("ANGLE", obj.getProp("ANGLE"));

		//AVATAR_RGB
		renderColor(rec, true, (Color) obj.getProp("AVATAR_RGB"), "AVATAR_RGB", "AVATAR_COLOR", null);

		//FLOW_FIELD_ID
		Grid flowFieldId = (Grid) obj.getProp("FLOW_FIELD_ID");
		if (flowFieldId != null)
		{
			rec.setValue("FLOW_FIELD_ID", flowFieldId.getName());
		}

		//KNOWN_DOOR_PROBS
		@SuppressWarnings("unchecked")
		Map<NamedPyroObject, Double> knownDoors = (Map<NamedPyroObject, Double>) obj.getProp("KNOWN_DOOR_PROBS");
		// Both door keys are skipped when the map is null or empty.
		if (knownDoors != null && !knownDoors.isEmpty())
		{
			List<String> doorNames = new ArrayList<String>();
			List<Double> doorProbs = new ArrayList<Double>();

			// One loop fills both lists so their entries stay paired by index. For example,
			// {D1=0.4, D2=0.6} gives [D1, D2] and [0.4, 0.6], in the map's iteration order.
			for (NamedPyroObject door : knownDoors.keySet())
			{
				doorNames.add(door.getName());
				doorProbs.add(knownDoors.get(door));
			}
			rec.setValue("KNOWN_DOOR_NAMES", doorNames);
			rec.setValue("KNOWN_DOOR_PROBS", doorProbs);
		}

		//allow other renderers to render EVAC
		props.render(rec, o);
		return true;
	}
}
