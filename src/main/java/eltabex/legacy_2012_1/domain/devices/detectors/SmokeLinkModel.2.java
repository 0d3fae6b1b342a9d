package eltabex.legacy_2012_1.domain.devices.detectors;

import java.io.Serializable;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DLink;
import eltabex.legacy_2012_1.domain.dependencies.DepList;
import eltabex.legacy_2012_1.domain.dependencies.IDirectDependent;
import eltabex.legacy_2012_1.domain.devices.IDeviceModel;
import eltabex.legacy_2012_1.domain.tasks.AReplaceRefTask;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.util.Task;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.util.Util;

/**
 * Smoke link parameters: activation obscuration, an optional smoke species and a response spec.
 */
@SuppressWarnings("serial")
public class SmokeLinkModel extends NamedPyroObject implements
        IDeviceModel, IDirectDependent {
    static final long serialVersionUID = 1L;

    public SmokeLinkModel(String name) {
        // The default response is Cleary with its defaults; the smoke species starts null.
        this(name, SIUS.newud(3.28, 31), null, new Cleary());
    }

    public SmokeLinkModel(String name,
            UnitDouble activationObscuration,
            ExSpec smokeSpec,
            ISpec spec) {
        super(name);
        d_actObsc = activationObscuration;
        d_smokeSpecies = smokeSpec;
        d_spec = spec;
    }

    public String getFYI() {
        return d_fyi == null ? "" : d_fyi;
    }

    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ? true : super.equals(obj) && propEquals(obj);
    }

    public boolean propEquals(Object obj) {
        // Compares properties only, never the name or the FYI text. The species may be null; a
        // null obscuration or spec throws.
        if (obj == this) return true;
        if ( !(obj instanceof SmokeLinkModel) )
            return false;
        SmokeLinkModel mod = (SmokeLinkModel) obj;
        return d_actObsc.equals(mod.d_actObsc)
                && theUtil.equal(d_smokeSpecies, mod.d_smokeSpecies)
                && d_spec.equals(mod.d_spec);
    }

    /**
     * Uses the same fields as propEquals, so models equal by properties share a hash.
     */
    public int propHash() {
        return d_actObsc.hashCode() + theUtil.hashCode(d_smokeSpecies)
                + d_spec.hashCode();
    }

//  BEGIN IDirectDependent interface
    public void takeDepSnapshot(DepList deps) {
        // A weak link: the species is optional, and takeDepSnapshot passes null to deps.add when
        // no species is set.
        deps.add(DLink.WEAK, d_smokeSpecies);
    }

    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        // Any ExSpec passed in gets a replacement task, even one other than the current species,
        // so the species is overwritten by whatever replacement arrives.
        if (old instanceof ExSpec)
            return new AReplaceRefTask<ExSpec>(old, replacement) {
                @Override
                protected void set(ExSpec obj) {
                    setSmokeSpecies(obj);
                }
            };
        return null;
    }

    public <T extends IPyroObject> void removeInvalidReplacements(T old,
            Set<T> replacements) {
        // When old is not an ExSpec the candidate set is left untouched.
        if (old instanceof ExSpec)
            Util.removeAllNotOfType(replacements, ExSpec.class);
    }
//  END IDirectDependent interface

    public UnitDouble getActivationObscuration() {
        return d_actObsc;
    }

    public void setActivationObscuration(UnitDouble actObs) {
        d_actObsc = actObs;
        changedEvt();
    }

    public ExSpec getSmokeSpecies() {
        return d_smokeSpecies;
    }

    public void setSmokeSpecies(ExSpec spec) {
        d_smokeSpecies = spec;
        changedEvt();
    }

    public ISpec getSpec() {
        return d_spec;
    }

    public void setSpec(ISpec spec) {
        d_spec = spec;
        changedEvt();
    }

    private String d_fyi;
    private UnitDouble d_actObsc;
    private ExSpec d_smokeSpecies;
    private ISpec d_spec;

    /**
     * Marker type for the response specs; implementations must provide value equals and hashCode,
     * since propEquals and propHash rely on them.
     */
    public static interface ISpec extends Serializable {/*empty*/}

    public static class Heskestad implements ISpec {
        static final long serialVersionUID = 1L;

        public Heskestad() {
            this(new UnitDouble(1.8, SI.METER));
        }

        public Heskestad(UnitDouble length) {
            d_length = length;
        }

        @Override
        public boolean equals(Object obj) {
            if ( !(obj instanceof Heskestad) )
                return false;
            Heskestad spec = (Heskestad) obj;
            return d_length.equals(spec.d_length);
        }

        @Override
        public int hashCode() {
            // Constant offset so that a Heskestad never hashes the same as a bare length value.
            return -2092433667 + d_length.hashCode();
        }

        public final UnitDouble d_length;
    }

    public static class Cleary implements ISpec {
        static final long serialVersionUID = 1L;

        /**
         * Defaults: cAlpha 1.8, cBeta 1, eAlpha 0, eBeta 1.
         */
        public Cleary() {
            this(1.8, 1., 0, 1);
        }

        public Cleary(double cAlpha, double cBeta, double eAlpha, double eBeta) {
            d_cAlpha = cAlpha;
            d_cBeta = cBeta;
            d_eAlpha = eAlpha;
            d_eBeta = eBeta;
        }

        @Override
        public boolean equals(Object obj) {
            if ( !(obj instanceof Cleary) )
                return false;
            Cleary cleary = (Cleary) obj;
            return d_cAlpha == cleary.d_cAlpha && d_cBeta == cleary.d_cBeta
                    && d_eAlpha == cleary.d_eAlpha && d_eBeta == cleary.d_eBeta;
        }

        @Override
        public int hashCode() {
            // Hashes the sum, so specs that merely swap values, such as (1,2,0,0) and (2,1,0,0),
            // collide; that still satisfies the equals contract.
            return theUtil.hashCode(d_cAlpha + d_cBeta + d_eAlpha + d_eBeta);
        }

        public final double d_cAlpha;
        public final double d_cBeta;
        public final double d_eAlpha;
        public final double d_eBeta;
    }

}
