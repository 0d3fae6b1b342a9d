/*
 * Writes each Isosurface as an FDS ISOF record. The quantity map supplies QUANTITY and SPEC_ID,
 * the contour levels become plain numbers in the SI unit for the quantity's unit type, and
 * velocity quantities also get a VELO_INDEX derived from the velocity sign.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Isosurface;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.FDS6QuantityMap;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class IsofRenderer extends AFDS6Renderer
{
	private final FDS6QuantityMap d_quantityMap;

	public IsofRenderer(FDS6QuantityMap mmap)
	{
		d_quantityMap = mmap;
	}

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(Isosurface.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		Isosurface obj = (Isosurface)o;

		List<UnitDouble> contours = obj.getContours();
		// Contours are converted to this SI unit so that VALUE holds unitless numbers.
		Unit siunit = SIUS.unit(obj.getQuantity().get().unitType);

		FDSRenderRecord rec = FDS6Const.newRenderRecord("ISOF");
		d_quantityMap.renderQuantity(rec, "QUANTITY", null, "SPEC_ID", null, null, null, obj.getQuantity());
		List<Double> values = new ArrayList<>(contours.size());
		for (UnitDouble contour : contours)
			values.add(Double.valueOf(contour.getValue(siunit)));
		rec.setValue("VALUE", values);
		// VELO_INDEX is written only for the velocity quantity.
		if (obj.getQuantity().get().equals(Quantity.VELOCITY)) {
			Integer veloIndex = renderVelocitySign(obj.getVelocitySign());
			rec.setValue("VELO_INDEX", veloIndex, false);
		}
		props.render(rec, o);

		return true;
	}
}
