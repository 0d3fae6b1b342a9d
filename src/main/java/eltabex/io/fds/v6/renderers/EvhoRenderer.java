/*
 * Builds an FDS6 EVHO record from an Evho object. render writes the name and the XB box, then
 * three links by name: the mesh, the person type and the EVAC object. Each link is written only
 * when it is set, and the record is then handed to props for further rendering.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Evho;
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
public class EvhoRenderer extends AFDS6Renderer
{
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Evho.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Evho obj = (Evho) o;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("EVHO");

		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getProp("FYI"), false);

		//prop XB
		UnitDouble[] xb = (UnitDouble[]) obj.getProp("XB");
		// Even XB indices give one corner and odd indices the other, so XB must be set with six
		// entries.
		UnitAABox xbBox = new UnitAABox(new UnitPoint3D(xb[0], xb[2], xb[4]), new UnitPoint3D(xb[1], xb[3], xb[5]));
		renderXB(rec, "XB", xbBox.getMin(), xbBox.getMax());

		//MESH_ID
		Grid meshId = (Grid) obj.getProp("MESH_ID");
		if (meshId != null)
		{
			rec.setValue("MESH_ID", meshId.getName());
		}

		//PERS_ID
		Pers persId = (Pers) obj.getProp("PERS_ID");
		if (persId != null)
		{
			rec.setValue("PERS_ID", persId.getName());
		}

		//EVAC_ID
		Evac evacId = (Evac) obj.getProp("EVAC_ID");
		if (evacId != null)
		{
			rec.setValue("EVAC_ID", evacId.getName());
		}

		//allow other renderers to render EVHO
		props.render(rec, o);
		return true;
	}
}
