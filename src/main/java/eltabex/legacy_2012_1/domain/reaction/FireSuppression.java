package eltabex.legacy_2012_1.domain.reaction;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * FireSuppression represents properties of a reaction relevant to fire
 * suppression calculations such as
 * {@link #d_criticalFlameTemp} and
 * {@link #d_limitingOxygenIndex}
 */
public class FireSuppression implements Serializable {

    /**
     * Serial Version
     */
    static final long serialVersionUID = 1L;
    /**
     * Critical Flame Temperature, defaults to 1427 degrees Celsius.
     */
    public final UnitDouble d_criticalFlameTemp;
    /**
     * Limiting Oxygen Index, defaults to 0.15.
     */
    public final double d_limitingOxygenIndex;

    /**
     * Constructs FireSuppression with default values
     */
    public FireSuppression() {
	// Defaults: limiting oxygen index 0.15 and critical flame temperature 1427 degrees Celsius.
	this(0.15, new UnitDouble(1427, SI.CELSIUS));
    }

    /**
     * Constructs FireSuppression with user defined values
     * 
     * @param limitingOxygenIndex
     *            defaults to 0.15
     * @param criticalFlameTemp
     *            defaults to 1427 degrees Celsius
     */
    public FireSuppression(double limitingOxygenIndex,
			   UnitDouble criticalFlameTemp) {
	d_limitingOxygenIndex = limitingOxygenIndex;
	d_criticalFlameTemp = criticalFlameTemp;
    }

    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof FireSuppression))
	    return false;
	final FireSuppression s = (FireSuppression) obj;
	// The temperature may be null; the index is compared exactly as a double.
	return d_limitingOxygenIndex == s.d_limitingOxygenIndex
	    && theUtil.equal(d_criticalFlameTemp, s.d_criticalFlameTemp);
    }
}
