/*
 * Builds an FDS6 DOOR record from a Door object; getPyroTypes registers Door as the type this
 * renderer handles. render copies the name and each property into the record in a fixed order,
 * turns the XB array into box corners, and writes linked objects (mesh, flow fields, target node)
 * by their names. The filled record and the source object then go to props, so other renderers can
 * add to the record before it is used.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.evac.Door;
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
public class DoorRenderer extends AFDS6Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Door.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Door obj = (Door) o;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("DOOR");

		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);

		//prop XB
		UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
		// XB holds six values laid out as x1, x2, y1, y2, z1, z2, so the even indices make one
		// corner and the odd indices the other. The property must be present with at least six
		// entries or this line throws.
		UnitAABox xbBox = new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());

		//XYZ
		xb = (UnitDouble[]) obj.getProp("XYZ");
		// XYZ is optional; when it is set it must hold at least three entries.
		if (xb != null)
		{
			UnitPoint3D xyz = new UnitPoint3D(xb[0], xb[1], xb[2]);
			renderLoc(rec, "XYZ", xyz);
		}

		//MESH_ID
		Grid meshId = (Grid) obj.getProp("MESH_ID");
		// Linked objects are written by name, and the key is left out of the record entirely when
		// the link is unset.
		if (meshId != null)
		{
			rec.setValue("MESH_ID", meshId.getName());
		}

		//IOR
		Integer ior = (Integer) obj.getProp("IOR");
		rec.setValue("IOR", ior, false);

		//TO_NODE
		NamedPyroObject toNode = (NamedPyroObject) obj.getProp("TO_NODE");
		if (toNode != null)
		{
			rec.setValue("TO_NODE", toNode.getName());
		}

		//EXIT_SIGN
		Boolean exitSign = (Boolean) obj.getProp("EXIT_SIGN");
		rec.setValue("EXIT_SIGN", exitSign, false);

		//KEEP_XY
		Boolean keepXy = (Boolean) obj.getProp("KEEP_XY");
		rec.setValue("KEEP_XY", keepXy, false);

		//VENT_FFIELD
		Grid ventFfield = (Grid) obj.getProp("VENT_FFIELD");
		if (ventFfield != null)
		{
			rec.setValue("VENT_FFIELD", ventFfield.getName());
		}

		//FLOW_FIELD_ID
		Grid flowFieldId = (Grid) obj.getProp("FLOW_FIELD_ID");
		if (flowFieldId != null)
		{
			rec.setValue("FLOW_FIELD_ID", flowFieldId.getName());
		}

		//RGB
		Color c = (Color) obj.getProp("RGB");
		renderColor(rec, true, c, "RGB", "COLOR", null);

		//time open and close
		UnitDouble timeOpen = (UnitDouble) obj.getProp("TIME_OPEN");
		// TIME_OPEN and TIME_CLOSE go through the two-argument setValue, unlike the optional
		// fields above that pass false.
		rec.setValue("TIME_OPEN", timeOpen);
		UnitDouble timeClose = (UnitDouble) obj.getProp("TIME_CLOSE");
		rec.setValue("TIME_CLOSE", timeClose);

		//allow other renderers to render DOOR
		props.render(rec, o);
		return true;
	}
}
