package eltabex.legacy_2012_1.domain.reaction;

import java.io.Serializable;

import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Fuel represents information about fuel in a
 * {@link Reaction reaction} that includes
 * atoms C<sub>C</sub>, H<sub>C</sub>, O<sub>C</sub>, N<sub>C</sub>, (Y<sub>F</sub>) and molar mass (M<sub>y</sub>).
 */
public class Fuel implements Serializable {

	/** 
	 * Generated serial version
	 */
    static final long serialVersionUID = 1L;

    /**
     * Coefficient of carbon atom
     */
    public final double d_carbon;

    /**
     * Coefficient of hydrogen atom
     */
    public final double d_hydrogen;

    /**
     * Coefficient of oxygen atom
     */
    public final double d_oxygen;

    /**
     * Coefficient of nitrogen atom
     */
    public final double d_nitrogen;

    /**
     * Coefficient of other atoms in the fuel
     */
    public final double d_other;

    /**
     * Molar mass of the &quot;other&quot; component
     */
    public final UnitDouble d_mwOther;

    /**
     * Oxygen mass fraction in the ambient air
     */
    public final double d_ambMassFracO2;

    /**
     * Scales down the amount of fuel
     */
    public final double d_massFracFuel;

    /**
     * Upper limit of the heat release per unit area reached as the fuel burns
     */
    @Deprecated // inlined into HeatReleaseRate
    public UnitDouble d_hrrpuaUpperLimit;

    /**
     * Constructs the Fuel object with user defined data.
     * @param carbon
     *            Coefficient of carbon, defaults to 3
     * @param hydrogen
     *            Coefficient of hydrogen, defaults to 8
     * @param oxygen
     *            Coefficient of Oxygen, defaults to 0
     * @param nitrogen
     *            Coefficient of nitrogen, defaults to 0
     * @param other
     *            Coefficient of other, defaults to 0
     * @param mwOther
     *            Molar mass of to other, defaults to &quot;28g per mole&quot;
     * @param ambMassFracO2
     *            Oxygen mass fraction in the ambient air, defaults to 0.23
     * @param massFracFuel
     *            Scales down the amount of fuel, defaults to 1.0
     */
    public Fuel(double carbon, double hydrogen, double oxygen, double nitrogen,
                double other, UnitDouble mwOther, double ambMassFracO2,
                double massFracFuel) {
        d_carbon = carbon;
        d_hydrogen = hydrogen;
        d_oxygen = oxygen;
        d_nitrogen = nitrogen;
        d_other = other;
        d_mwOther = mwOther;
        d_ambMassFracO2 = ambMassFracO2;
        d_massFracFuel = massFracFuel;
    }

    public Fuel() {
	// Default fuel has 3 carbon and 8 hydrogen, other molar mass 28 in unit code 17, ambient O2
	// mass fraction 0.23 and full fuel fraction.
	this(3, 8, 0, 0, 0, SIUS.newud(28, UnitSystem.MOLECULAR_WEIGHT), 0.23, 1.0);
    }

    /**
     * Return true if and only if the argument is same class and all instance variables are all equal
     */
    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof Fuel)) return false;
	final Fuel f = (Fuel)obj;
	// The deprecated HRRPUA field is left out of the comparison, since that value now lives in
	// HeatReleaseRate.
	return d_carbon==f.d_carbon
	    && d_hydrogen==f.d_hydrogen
	    && d_oxygen==f.d_oxygen
	    && d_nitrogen==f.d_nitrogen
	    && d_other==f.d_other
	    && theUtil.equal(d_mwOther, f.d_mwOther)
	    && d_ambMassFracO2==f.d_ambMassFracO2
	    && d_massFracFuel==f.d_massFracFuel;
    }
}
