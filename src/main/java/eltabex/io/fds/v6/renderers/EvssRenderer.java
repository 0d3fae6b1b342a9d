/*
 * Builds an FDS6 EVSS record from an Evss object. render writes the name and the XB box, the mesh
 * by name, and the IOR, height and speed-factor properties as stored. The record is then passed to
 * props so other renderers can add to it.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evss;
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
public class EvssRenderer extends AFDS6Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Evss.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Evss obj = (Evss) o;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("EVSS");

		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);

		//prop XB
		UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
		// XB is read as x1, x2, y1, y2, z1, z2, and must exist with six entries or this throws.
		UnitAABox xbBox = new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());

		//IOR
		rec.setValue("IOR", obj.getProp("IOR"), false);

		//MESH_ID
		Grid meshId = (Grid) obj.getProp("MESH_ID");
		if (meshId != null)
		{
			rec.setValue("MESH_ID", meshId.getName());
		}

		//HEIGHT
		rec.setValue("HEIGHT", obj.getProp("HEIGHT"), false);

		//HEIGHT0
		rec.setValue("HEIGHT0", obj.getProp("HEIGHT0"), false);

		//FAC_V0_UP
		rec.setValue("FAC_V0_UP", obj.getProp("FAC_V0_UP"), false);

		//FAC_V0_DOWN
		rec.setValue("FAC_V0_DOWN", obj.getProp("FAC_V0_DOWN"), false);

		//FAC_V0_HORI
		rec.setValue("FAC_V0_HORI", obj.getProp("FAC_V0_HORI"), false);

		//ESC_SPEED
		rec.setValue("ESC_SPEED", obj.getProp("ESC_SPEED"), false);

		//allow other renderers to render EVSS
		props.render(rec, o);
		return true;
	}
}
