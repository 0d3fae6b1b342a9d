package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Smoke detector link: activation obscuration, an optional smoke species, and a response spec
 * (Cleary or Heskestad).
 */
public class SmokeLinkModel extends NamedPyroObject
                            implements IDeviceModel, IDirectDependent
{
    static final long serialVersionUID = 1L;

    public static interface ISpec extends Serializable {}

    private String d_fyi;
    private UnitDouble d_actObsc;
    private ExSpec d_smokeSpecies;
    private ISpec d_spec;
    private CustomFDSProps d_customProps;

    public SmokeLinkModel(String name)
    {
        // The default uses the Cleary spec with its default coefficients and no smoke species.
        this(name, SIUS.newud(3.24, 31), null, new Cleary());
    }

    public SmokeLinkModel(String name, UnitDouble activationObscuration,
                          ExSpec smokeSpec, ISpec spec)
    {
        super(name);

        d_actObsc = activationObscuration;
        d_smokeSpecies = smokeSpec;
        d_spec = spec;
        d_customProps = CustomFDSProps.EMPTY;
    }

    /**
     * Files without custom properties get EMPTY, so the equals and hash code can call methods on
     * it safely.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (d_customProps == null) d_customProps = CustomFDSProps.EMPTY;
    }

    @Override public CustomFDSProps getCustomFDSProps(String recType)
    {
        return d_customProps;
    }

    @Override public void setCustomFDSProps(String recType, CustomFDSProps props)
    {
        d_customProps = props;
        changedEvt();
    }

    public String getFYI() { return d_fyi == null ? "" : d_fyi; }

    public void setFYI(String fyi) { d_fyi = fyi; changedEvt(); }

    @Override public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        else
            return super.equals(obj) && propEquals(obj);
    }

    /**
     * Compares parameters but not the name or FYI. theUtil covers the nullable smoke species, and
     * d_spec must be non-null.
     */
    public boolean propEquals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof SmokeLinkModel))
            return false;

        SmokeLinkModel mod = (SmokeLinkModel)obj;
        return d_actObsc.equals(mod.d_actObsc) &&
               theUtil.equal(d_smokeSpecies, mod.d_smokeSpecies) &&
               d_spec.equals(mod.d_spec) &&
               d_customProps.equals(mod.d_customProps);
    }

    /**
     * Uses the same fields as propEquals. The species may be null here.
     */
    public int propHash()
    {
        return d_actObsc.hashCode() +
               theUtil.hashCode(d_smokeSpecies) +
               d_spec.hashCode() +
               d_customProps.hashCode();
    }

    public void takeDepSnapshot(DepList deps)
    {
        // The weak link records the species reference, which may be null.
        deps.add(DLink.WEAK, d_smokeSpecies);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        // Any ExSpec is treated as the smoke species being replaced, whether or not it is the
        // current one.
        if (old instanceof ExSpec)
        {
            return new AReplaceRefTask<ExSpec>(old, replacement) {
                protected void set(ExSpec obj) { setSmokeSpecies(obj); }
            };
        }
        else
        {
            return null;
        }
    }

    /**
     * Restricts replacement candidates only when the replaced object is a species.
     */
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
    {
        if (old instanceof ExSpec)
            Util.keepIfNullOr(objs, ExSpec.class);
    }

    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        return EmptyTask.INSTANCE;
    }

    public UnitDouble getActivationObscuration() { return d_actObsc; }

    public void setActivationObscuration(UnitDouble actObs)
    {
        d_actObsc = actObs;
        changedEvt();
    }

    public ExSpec getSmokeSpecies()
    {
        return d_smokeSpecies;
    }

    public void setSmokeSpecies(ExSpec spec)
    {
        d_smokeSpecies = spec;
        changedEvt();
    }

    public ISpec getSpec() { return d_spec; }

    public void setSpec(ISpec spec)
    {
        d_spec = spec;
        changedEvt();
    }

    public static class Cleary implements ISpec
    {
        static final long serialVersionUID = 1L;

        /**
         * Coefficients are compared with ==, so 0.0 and -0.0 count as equal here, while any NaN
         * value makes equals false.
         */
        public final double d_cAlpha, d_cBeta, d_eAlpha, d_eBeta;

        /**
         * The default coefficients are cAlpha 1.8, cBeta 1.0, eAlpha 0.0 and eBeta 1.0.
         */
        public Cleary()
        {
            this(1.8, 1.0, 0.0, 1.0);
        }

        public Cleary(double cAlpha, double cBeta, double eAlpha, double eBeta)
        {
            d_cAlpha = cAlpha;
            d_cBeta = cBeta;
            d_eAlpha = eAlpha;
            d_eBeta = eBeta;
        }

        @Override public boolean equals(Object obj)
        {
            if (!(obj instanceof Cleary))
                return false;

            Cleary spec = (Cleary)obj;

            return d_cAlpha == spec.d_cAlpha &&
                   d_cBeta == spec.d_cBeta  &&
                   d_eAlpha == spec.d_eAlpha &&
                   d_eBeta == spec.d_eBeta;
        }

        @Override public int hashCode()
        {
            // Hashes the sum of the coefficients, so permuted values collide. This is still
            // consistent with equals.
            return theUtil.hashCode(d_cAlpha + d_cBeta + d_eAlpha + d_eBeta);
        }
    }

    public static class Heskestad implements ISpec
    {
        static final long serialVersionUID = 1L;

        public final UnitDouble d_length;

        public Heskestad()
        {
            // The default length is 1.8 m, the same value addDefaults passes explicitly.
            this(new UnitDouble(1.8, SI.METER));
        }

        public Heskestad(UnitDouble length)
        {
            d_length = length;
        }

        @Override public boolean equals(Object obj)
        {
            if (!(obj instanceof Heskestad))
                return false;

            Heskestad spec = (Heskestad)obj;
            return d_length.equals(spec.d_length);
        }

        @Override public int hashCode()
        {
            return -2092433667 + d_length.hashCode();
        }
    }
}
