package eltabex.legacy_2012_1.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import eltabex.legacy_2012_1.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

/**
 * Used to store an exported species (agent).
 *
 * @see ExSpecList
 */
public class ExSpec extends NamedPyroObject implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;

    /**
     * A nonzero ID marks a built-in mixture-fraction species, which is matched by ID instead of by
     * its fields.
     */
    public static final int ID_NONE = 0;

    public static final int DNS_NONE = 0;
    public static final int DNS_LJ = 1;
    public static final int DNS_ALT = 2;

    private int d_id;
    private String d_fyi;
    private boolean d_isPredefined;
    private double d_massFrac0;
    private UnitDouble d_molWt;
    private boolean d_absorb;
    private int d_dnsType;
    private UnitDouble d_sigma;
    private UnitDouble d_epsilonK;
    private UnitDouble d_visc;
    private UnitDouble d_con;
    private UnitDouble d_diff;
    private UnitDouble d_massExtCoeff; // optional

    public ExSpec(String name, boolean isPredefined)
    {
        this(name, isPredefined, ID_NONE);
    }

    protected ExSpec(String name, boolean isPredefined, int id)
    {
        super(name);
        UnitSystem uSys = SIUS.getInstance();

        d_id = id;
        d_isPredefined = isPredefined;
        d_massFrac0 = 0.;
        d_molWt = new UnitDouble(29., uSys.getMolecularWeightUnit());
        d_absorb = false;
        d_dnsType = DNS_NONE;
        d_sigma = new UnitDouble(0., uSys.getLJSigmaUnit());
        d_epsilonK = new UnitDouble(0., uSys.getLJEpsilonKUnit());
        d_visc = new UnitDouble(0., uSys.getViscosityUnit());
        d_con = new UnitDouble(0., uSys.getConductivityUnit());
        d_diff = new UnitDouble(0., uSys.getDiffusionUnit());
        d_massExtCoeff = null;
    }

    public ExSpec(int id)
    {
        this("", false, id);
    }

    /**
     * Copy constructor; the UnitDouble fields are shared with the original, not copied.
     */
    public ExSpec(ExSpec original)
    {
        setName(original.getName());
        d_id = original.d_id;
        d_fyi = original.d_fyi;
        d_isPredefined = original.d_isPredefined;
        d_massFrac0 = original.d_massFrac0;
        d_molWt = original.d_molWt;
        d_absorb = original.d_absorb;
        d_dnsType = original.d_dnsType;
        d_sigma = original.d_sigma;
        d_epsilonK = original.d_epsilonK;
        d_visc = original.d_visc;
        d_con = original.d_con;
        d_diff = original.d_diff;
        d_massExtCoeff = original.d_massExtCoeff;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: an ID-bearing species hashes by ID only, so all copies with the same ID
        // share a hash.
        return d_id == ID_NONE ? super.hashCode() :
                2330621 + d_id;
    }

    @Override
    public boolean isMixFracOnly()
    {
        return d_id != ID_NONE;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (in instanceof EltaBexObjectInputStream)
        {
            // The version rules below apply only to files read through the program's own stream.
            int version = ((EltaBexObjectInputStream) in).getVersion();
            // older files store a zero coefficient where none was given
            if (version < 28 && d_massExtCoeff != null && d_massExtCoeff.getValueNoUnit() == 0.)
                d_massExtCoeff = null;
            // older files carry no ID
            if (version < 30)
                d_id = ID_NONE;
        }
    }

    private Object readResolve() throws ObjectStreamException
    {
        // Swaps a deserialized built-in species for the shared instance with the same ID, so
        // identity checks still find that single instance.
        if (d_id != ID_NONE)
            for (ExSpec spec : ExSpecList.MIXFRAC_EXSPECS)
                if (spec.d_id == d_id)
                    return spec;
        return this;
    }

    /**
     * get any arbitrary user information about this species.
     */
    public String getFYI()
    {
        return d_fyi == null ? "" : d_fyi;
    }

    /**
     * set any arbitrary user information about this species.
     */
    public void setFYI(String fyi)
    {
        d_fyi = fyi;
        changedEvt();
    }

    /**
     * make a copy of this object.
     *
     * @return a copy of this object.
     */
    @Override
    public Object clone()
    {
        return new ExSpec(this);
    }

    /**
     * test equality of this object and another object.
     *
     * @param obj the object to test for equality with this one
     *
     * @return true if the two objects are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ExSpec))
            return false;

        ExSpec spec = (ExSpec) obj;
        // Species with an ID are equal exactly when the IDs match; the name and numeric fields are
        // ignored.
        if (d_id != ID_NONE)
            return spec.d_id == d_id;
        return getName().equals(spec.getName()) && d_isPredefined == spec.d_isPredefined &&
                d_massFrac0 == spec.d_massFrac0 && d_molWt.equals(spec.d_molWt) &&
                d_absorb == spec.d_absorb && d_dnsType == spec.d_dnsType &&
                d_sigma.equals(spec.d_sigma) && d_epsilonK.equals(spec.d_epsilonK) &&
                d_visc.equals(spec.d_visc) && d_con.equals(spec.d_con) &&
                d_diff.equals(spec.d_diff) && theUtil.equal(d_massExtCoeff, spec.d_massExtCoeff);
    }

    public int getID()
    {
        return d_id;
    }

    /**
     * Returns null for user species and for IDs with no matching mixture-fraction entry.
     */
    public ExSpecList.MixFrac getMFSpec()
    {
        if (d_id == ID_NONE)
            return null;
        for (ExSpecList.MixFrac mf : ExSpecList.MixFrac.values())
            if (mf.spec.getID() == d_id)
                return mf;
        return null;
    }

    @Override
    public String getName()
    {
        // Built-in species always report the entry's fixed name, whatever name is stored.
        ExSpecList.MixFrac spec = getMFSpec();
        return spec == null ? super.getName() : spec.name;
    }

    /**
     * get whether this species is an absorber of IR radiation.
     *
     * @return true if this species is an IR radiation absorber
     */
    public boolean getAbsorb()
    {
        return d_absorb;
    }

    /**
     * set whether this species is an absorber of IR radiation.
     *
     * @param flag if true this species set to be an IR radiation absorber
     */
    public void setAbsorb(boolean flag)
    {
        // Raises a change event only when the value actually changes, unlike the other setters.
        if (d_absorb != flag)
        {
            d_absorb = flag;
            changedEvt();
        }
    }

    /**
     * get the conductivity for this species of a direct numerical simulation.
     *
     * @return the conductivity for this species.
     */
    public UnitDouble getConductivity()
    {
        return d_con;
    }

    /**
     * get the diffusivity for this species of a direct numerical simulation.
     *
     * @return the diffusivity for this species.
     */
    public UnitDouble getDiffusivity()
    {
        return d_diff;
    }

    /**
     * get the epsilon K for this species of a direct numerical simulation.
     *
     * @return the epsilon K for this species.
     */
    public UnitDouble getEpsilonK()
    {
        return d_epsilonK;
    }

    /**
     * get if the mixture fraction for this species is predefined, such as air
     * or nitrogen.
     *
     * @return if the mixture fraction for this species is predefined
     */
    public boolean isPredefined()
    {
        return d_isPredefined;
    }

    /**
     * get the initial mass fraction of this species.
     *
     * @return the initial mass fraction of this species.
     */
    public double getMassFrac0()
    {
        return d_massFrac0;
    }

    /**
     * get the molecular weight of this species.
     *
     * @return the molecular weight of this species.
     */
    public UnitDouble getMolWt()
    {
        return d_molWt;
    }

    /**
     * get the sigma for this species of a direct numerical simulation.
     *
     * @return the sigma for this species.
     */
    public UnitDouble getSigma()
    {
        return d_sigma;
    }

    /**
     * get the viscosity for this species of a direct numerical simulation.
     *
     * @return the viscosity for this species.
     */
    public UnitDouble getViscosity()
    {
        return d_visc;
    }

    /**
     * get the type of direct numerical simulation for this species. Currently
     * either DNS_NONE, DNS_LJ or DNS_ALT
     *
     * @return the type of direct numerical simulation for this species
     */
    public int getDNSType()
    {
        return d_dnsType;
    }

    /**
     * set the initial mass fraction for this species.
     *
     * @param mf0 the initial mass fraction for this species.
     */
    public void setMassFraction0(double mf0)
    {
        d_massFrac0 = mf0;
        changedEvt();
    }

    /**
     * set the species molecular weight.
     *
     * @param molWt the species molecular weight.
     */
    public void setMolWt(UnitDouble molWt)
    {
        d_molWt = molWt;
        changedEvt();
    }

    /**
     * set this species to be involved in no direct numerical simulation.
     */
    public void setDNSNone()
    {
        d_dnsType = DNS_NONE;
        changedEvt();
    }

    /**
     * set this species to be involved in a Lennard-Jones direct numerical
     * simulation.
     *
     * @param sigma the Lennard-Jones sigma for this species.
     * @param epsilonK the Lennard-Jones epsilon K for this species.
     */
    public void setDNSLJ(UnitDouble sigma, UnitDouble epsilonK)
    {
        // Sets only the Lennard-Jones fields; the alternative-model values are kept and come back
        // if the type is switched.
        d_dnsType = DNS_LJ;
        d_sigma = sigma;
        d_epsilonK = epsilonK;
        changedEvt();
    }

    /**
     * set this species to be involved in an alternative direct numerical
     * simulation.
     *
     * @param visc the viscosity for this species.
     * @param con the conductivity for this species.
     * @param diff the diffusivity for this species.
     */
    public void setDNSAlt(UnitDouble visc, UnitDouble con, UnitDouble diff)
    {
        d_dnsType = DNS_ALT;
        d_visc = visc;
        d_con = con;
        d_diff = diff;
        changedEvt();
    }

    /**
     * Get the coefficient used to compute mass extinction constant, m^2/kg.
     *
     * @return the coefficient used to compute mass extinction constant, m^2/kg.
     */
    public UnitDouble getMassExtinctionCoeff()
    {
        return d_massExtCoeff;
    }

    /**
     * Set the coefficient used to compute mass extinction constant, m^2/kg.
     *
     * @param newVal Coefficient used to compute mass extinction constant,
     * m^2/kg.
     */
    public void setMassExtinctionCoeff(UnitDouble newVal)
    {
        d_massExtCoeff = newVal;
        changedEvt();
    }
}
