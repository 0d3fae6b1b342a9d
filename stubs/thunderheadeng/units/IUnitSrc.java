// Stand-in for the maker's thunderheadeng library (not available): IUnitSrc, a source of the
// unit in which a kind of value is currently shown (it may change with the unit system).
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/**
 * Source of the current display unit of one kind of value.
 */
public interface IUnitSrc
{
	/**
	 * @return the unit to use now
	 */
	Unit getUnit();
}
