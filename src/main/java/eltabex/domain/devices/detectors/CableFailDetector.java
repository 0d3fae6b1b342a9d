/*
 * A deprecated point detector that samples temperature and carries a CableInfo record of a cable's
 * mass per length, failure temperature, diameter and jacket thickness. Changes to that record go
 * through setCableInfo, which fires the change event only when the new record differs from the
 * current one, and every instance is drawn with the same blue vertex of size 10.
 */
package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;

@Deprecated
public class CableFailDetector extends APointDetector
{
	static final long serialVersionUID = 1L;
		
	private CableInfo d_cableInfo;
	
	public CableFailDetector(String name, FreePointLoc loc, CableInfo ci)
	{
		super(name, loc);
		d_cableInfo = ci;	
	}

	protected IQuantity getQuantity()
	{
		return Quantity.TEMPERATURE.create();
	}
	
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (!(obj instanceof CableFailDetector)) return false;
		CableFailDetector cm = (CableFailDetector)obj;
		// Equality needs both the inherited comparison and an equal CableInfo; d_cableInfo is
		// dereferenced here, so it must not be null.
		return super.equals(obj) && d_cableInfo.equals(cm.d_cableInfo);
	}

	public CableInfo getCableInfo()
	{
		return d_cableInfo;
	}
	
	public void setCableInfo(CableInfo ci)
	{
		// Skipping an equal record avoids a change event when nothing changed; a null argument
		// throws at this call.
		if (ci.equals(d_cableInfo)) return;
		d_cableInfo = ci;
		changedEvt();
	}

	/**
	 * Shared by every instance, so all cable detectors are drawn alike.
	 */
	private static final IPrimProps s_primProps =
		new IPrimProps.Vertex(Color.BLUE, 10.0);
	protected IPrimProps getPrimProps()
	{
		return s_primProps;
	}

	public static class CableInfo implements Serializable
	{
		static final long serialVersionUID = 1L;

		public final UnitDouble massPerLength;
		public final UnitDouble failureTemp;
		public final UnitDouble diameter;
		public final UnitDouble jacketThickness;
		
		public CableInfo()
		{
			// Defaults: 0.5 kg/m, failure at 400 °C, 20 mm diameter and 2 mm jacket.
			this(new UnitDouble(0.5, SI.KILOGRAM.divide(SI.METER)),
				new UnitDouble(400.0, SI.CELSIUS),
				new UnitDouble(.020, SI.METER),
				new UnitDouble(.002, SI.METER));
		}
		
		public CableInfo(UnitDouble massPerLength,
			UnitDouble failureTemp, UnitDouble diameter,
			UnitDouble jacketThickness)
		{
			this.massPerLength = massPerLength;
			this.failureTemp = failureTemp;
			this.diameter = diameter;
			this.jacketThickness = jacketThickness;
		}
		
		public boolean equals(Object obj)
		{
			if (obj == this) return true;
			if (!(obj instanceof CableInfo)) return false;
			CableInfo ci = (CableInfo)obj;
			// Field-by-field value equality, so all four fields must be non-null.
			return massPerLength.equals(ci.massPerLength) &&
				failureTemp.equals(ci.failureTemp) &&
				diameter.equals(ci.diameter) &&
				jacketThickness.equals(ci.jacketThickness);
		}
	}

}
