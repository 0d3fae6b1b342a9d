package eltabex.domain.signals;

/**
 * Output pin carrying real values tagged with a unit type.
 */
public interface IDoubleOutPin extends IOutPin {

	/**
	 * UnitUtil type numbers
	 */
	public int getUnitType();

}
