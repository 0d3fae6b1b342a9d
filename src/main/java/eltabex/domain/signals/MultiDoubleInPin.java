package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/**
 * A multi-connect pin that allows numerous <code>IDoubleOutPin</code>s to be
 * wired up. Its unit handling methods do nothing.
 */
public class MultiDoubleInPin
	extends AMultiInPin
	implements IDoubleInPin
{

	static final long serialVersionUID = 1L;
	
	public MultiDoubleInPin(ISignalSink s, int maxConnect)
	{
		super(s, maxConnect);
	}
	
	public boolean isCompatible(IOutPin pin2)
	{
		// Accepts only double-valued outputs; all other pin kinds are refused by canConnect.
		return pin2 instanceof IDoubleOutPin;
	}
	
	/**
	 * {@inheritDoc}.
	 */
	public int hashCode()
	{
		return super.hashCode() + 76588484;
	}
	
	public void changeInputUnits(UnitSystem us)
	{
	}
	
	public void updateInputUnit(Unit newUnit)
	{
	}
}
