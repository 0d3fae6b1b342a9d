package eltabex.legacy_2012_1.domain.signals;

/** An output pin associated with a double value.
 * 
 *
 */
public interface IDoubleOutPin extends IOutPin {
    /** Return the unit flags for this output pin
     * @return One of the units defined in UnitTypes
     */
    public int getUnitType();
}
