package eltabex.legacy_2012_1.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Reactions represent properties relevant to a reaction that take place in a
 * FDS simulation. Such properties include
 * {@link Reaction#d_fuel Fuel}, {@link Reaction#d_suppression FireSuppression} and
 * {@link Reaction#d_byproducts Byproducts}.
 */
public class Reaction extends NamedPyroObject implements Serializable {

    /** 
     * Generated serial version
     */
    static final long serialVersionUID = 1L;

    /**
     * FYI (for your information) notes of this reaction
     */
    private String d_fyi;

    private boolean d_active;

    /**
     * Fuel Information
     */
    private Fuel d_fuel = new Fuel();
    /**
     * Fire Suppression Information
     */
    private FireSuppression d_suppression = new FireSuppression();
    /**
     * Byproducts information
     */
    private Byproducts d_byproducts = new Byproducts();
    /**
     * Heat release rate-specific information
     */
    private HeatReleaseRate d_hrr = HeatReleaseRate.newLES();

    /**
     * User-specified components of a reation
     */
    private CustomFDSProps d_customFDSProps = new CustomFDSProps();

    /**
     * Constructs a Reaction object with the user defined name
     * @param name
     *            This is the name assigned to the reaction
     */
    public Reaction(String name) {
	super(name);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	// Files older than stream version 38 have no HeatReleaseRate, so one is built from the LES
	// preset.
	if (EltaBexObjectInputStream.getVersion(in)<38) {
	    assert(d_hrr==null);
	    HeatReleaseRate flame = HeatReleaseRate.newLES();
	    // Older files kept the HRRPUA limit in the fuel; carry over a non-default setting.
	    UnitDouble oldHRRPUA = d_fuel.d_hrrpuaUpperLimit;
	    // 200 in unit code 22 is the DNS preset HRRPUA; any other value read from the fuel is
	    // carried into the new HeatReleaseRate.
	    if (!oldHRRPUA.equals(SIUS.newud(200e0, UnitSystem.HRRPUA)))
		flame = new HeatReleaseRate(flame.eddyDissipation, flame.cEdc, oldHRRPUA, flame.hrrpuvUpperLimit);
	    d_hrr = flame;
	}
	// Missing custom props are replaced by an empty prop set
	if (d_customFDSProps==null)
	    d_customFDSProps = new CustomFDSProps();
    }
    
    @Override
    protected void addToDomain(PyroMod domain, IPyroObject parent) {
	super.addToDomain(domain, parent);

	// The first reaction added to a domain becomes active automatically, including when the only
	// existing reaction is this one.
	if (domain.getReactions().flatten().isEmpty()
	    || (domain.getReactions().flatten().size()==1 && domain.getReactions().flatten().iterator().next()==this))
	    setActive(true);
    }

    /**
     * User-specified custom FDS properties of this reaction. 
     */
    public CustomFDSProps getCustomFDSProps() {
        return d_customFDSProps;
    }

    /**
     * Sets the user-specified custom FDS properties of this reaction.
     * @see #d_customFDSProps
     */
    public void setCustomFDSProps(CustomFDSProps props) {
        d_customFDSProps = props;
        changedEvt();
    }

    /**
     * @return Returns FYI - for your information, or an empty string if unset
     */
    public String getFYI() {
	// Never returns null; an unset note reads as an empty string.
	return d_fyi == null ? "" : d_fyi;
    }

    /**
     * Sets the FYI - for your information, this is a place for the user to make notes
     * @param fyi
     *            Users notes or a message
     */
    public void setFYI(String fyi) {
	this.d_fyi = fyi;
	changedEvt();
    }

    /**
     * Determines whether this Reaction is equal to the passed object
     * @param obj
     *            subject Object that is being compared with this reaction
     * @return True if the reaction is equal to the object and false otherwise
     */
    @Override
    public boolean equals(Object obj) {
	if (!(obj instanceof Reaction))
	    return false;
	final Reaction r = (Reaction) obj;
	// The active flag and the FYI notes are not compared, so reactions that differ only in these
	// are equal.
	return super.equals(obj) && d_fuel.equals(r.d_fuel)
	    && theUtil.equal(d_suppression, r.d_suppression)
	    && d_byproducts.equals(r.d_byproducts)
	    && d_hrr.equals(r.d_hrr)
	    && d_customFDSProps.equals(r.d_customFDSProps);
    }

    /**
     * Makes this Reaction the same as the passed Reaction
     * 
     * @param reac
     *            Subject Reaction that is being imprinted
     */
    public void imprint(Reaction reac) {
	// Values are shared, not copied; this is fine because they are immutable except for the
	// deprecated fuel field. Name, active state and notes are kept.
	d_fuel = reac.d_fuel;
	d_byproducts = reac.d_byproducts;
	d_suppression = reac.d_suppression;
	d_hrr = reac.d_hrr;
	d_customFDSProps = reac.d_customFDSProps;
	changedEvt();
    }

    public boolean isActive() {
        return d_active;
    }

    public void setActive(boolean active) {
        d_active = active;
        // Setting the same value still fires a change event.
        changedEvt();
    }

    /**
     * This aspect contains coefficients and values pertaining to the fuel type.
     * the atoms C<sub>C</sub>, H<sub>H</sub>, O<sub>O</sub>, Y<sub>W</sub> and the molar mass of the "other" component W<sub>W</sub><br>
     @return Returns C<sub>C</sub>, H<sub>H</sub>, O<sub>O</sub>, Y<sub>W</sub>, W<sub>W</sub>, the ambient oxygen mass fraction and the fuel mass fraction.
     */
    public Fuel getFuel() {
	return d_fuel;
    }

    /**
     * Sets coefficients and values pertaining to the fuel type the atoms C<sub>C</sub>, H<sub>H</sub>, O<sub>O</sub>, Y<sub>W</sub> and the molar mass of the "other" component W<sub>W</sub><br>
     * @param fuel
     *            Subject Fuel to be set as the Reactions fuel
     */
    public void setFuel(Fuel fuel) {
	d_fuel = fuel;
	changedEvt();
    }

    /**
     * This aspect contains values pertaining to smoke and gas reaction byproducts
     * @return Returns Byproducts containing the yields of carbon monoxide, hydrogen, soot and energy.
     */
    public Byproducts getByproducts() {
	return d_byproducts;
    }

    /**
     * Sets values pertaining to smoke and gas reaction byproducts
     * @param byproducts
     *            Reaction byproducts
     */
    public void setByproducts(Byproducts byproducts) {
	d_byproducts = byproducts;
	changedEvt();
    }

    /**
     * This aspect contains values pertaining to the suppression of fire
     * @return Returns critical flame temperature and limiting oxygen index
     */
    public FireSuppression getSuppression() {
	return d_suppression;
    }

    /**
     * Sets critical fire-suppression parameters, including LOI and critical temp
     * @param suppression
     *            Fire suppression information
     */
    public void setSuppression(FireSuppression suppression) {
	this.d_suppression = suppression;
	changedEvt();
    }

    public HeatReleaseRate getHRR() {
	return d_hrr;
    }

    public void setHRR(HeatReleaseRate flame) {
	d_hrr = flame;
	changedEvt();
    }

    /**
     * @return True this object invokes the mixing-fraction solver. This is true for all reactions.
     */
    @Override
    public boolean invokesMixFrac() {
	return true;
    }
}
