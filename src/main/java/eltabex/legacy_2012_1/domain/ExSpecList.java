/*
 * Holds a model's extra species as a Composite of ExSpec, alongside two fixed catalogs built once
 * in the static block. The Predefined enum builds one ExSpec per listed gas from a display id, a
 * molar mass in g/mol, a length in angstroms and a temperature in kelvin. PREDEFINED indexes those
 * specs by name so callers can look them up or list the names not yet used in the model. The
 * MixFrac enum builds its specs from integer ids, and they are gathered into MIXFRAC_EXSPECS. add
 * and remove refuse any species whose isMixFracOnly() is true.
 */
package eltabex.legacy_2012_1.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class ExSpecList extends Composite<ExSpec> {

    static final long serialVersionUID = 1L;

    /**
     * Filled in the static block with each MixFrac spec in declaration order, so index m holds the
     * spec built with id m + 1; for example index 0 is FUEL (id 1) and index 8 is OTHER (id 9).
     */
    public static final ExSpec[] MIXFRAC_EXSPECS;

    public static enum Predefined {
        AIR("AIR", 29.0, 3.711, 78.6),
        ARGON("ARGON", 40.0, 3.42, 124.0),
        CARBON_DIOXIDE("CARBON DIOXIDE", 44.0, 3.941, 195.2),
        CARBON_MONOXIDE("CARBON MONOXIDE", 28.0, 3.69, 91.7),
        ETHANOL("ETHANOL", 46.0, 4.53, 362.6),
        ETHYLENE("ETHYLENE", 28.0, 4.163, 224.7),
        HELIUM("HELIUM", 4.0, 2.551, 10.22),
        HYDROGEN("HYDROGEN", 2.0, 2.827, 59.7),
        HYDROGEN_BROMIDE("HYDROGEN BROMIDE", 81.0, 3.353, 449.0),
        HYDROGEN_CHLORIDE("HYDROGEN CHLORIDE", 36.0, 3.339, 344.7),
        HYDROGEN_CYANIDE("HYDROGEN CYANIDE", 26.0, 3.63, 569.1),
        HYDROGEN_FLOURIDE("HYDROGEN FLOURIDE", 20.0, 3.148, 330.0),
        METHANE("METHANE", 16.0, 3.758, 148.6),
        METHANOL("METHANOL", 32.0, 3.626, 481.8),
        N_HEXANE("N-HEXANE", 86.0, 4.524, 199.41),
        N_HEPTANE("N-HEPTANE", 100.0, 4.701, 205.75),
        N_OCTANE("N-OCTANE", 114.0, 4.892, 231.16),
        N_DECANE("N-DECANE", 142.0, 5.233, 226.46),
        NITROGEN("NITROGEN", 28.0, 3.798, 71.4),
        OXYGEN("OXYGEN", 32.0, 3.467, 106.7),
        PROPANE("PROPANE", 44.0, 5.118, 237.1),
        TOLUENE("TOLUENE", 92.0, 5.698, 480.0),
        WATER_VAPOR("WATER VAPOR", 18.0, 2.641, 809.1),
        ;

        /**
         * Each constant owns one ExSpec created from the display id with the flag true. molWt is
         * stored in grams per mole, and sigma and ek are passed to setDNSLJ in angstroms and
         * kelvin.
         */
        private Predefined(String id, double molWt, double sigma, double ek) {
            spec = new ExSpec(id, true);
            spec.setMolWt(new UnitDouble(molWt, SI.GRAM.divide(SI.MOLE)));
            spec.setDNSLJ(new UnitDouble(sigma, NonSI.ANGSTROM),
                new UnitDouble(ek, SI.KELVIN));
        }

        public final ExSpec spec;

        public String getName() {
            return spec.getName();
        }
    }

    public static enum MixFrac {
        FUEL(1, "fuel"),
        OXYGEN(2, "oxygen"),
        NITROGEN(3, "nitrogen"),
        WATER_VAPOR(4, "water vapor"),
        CARBON_DIOXIDE(5, "carbon dioxide"),
        CARBON_MONOXIDE(6, "carbon monoxide"),
        HYDROGEN(7, "hydrogen"),
        SOOT(8, "soot"),
        OTHER(9, "other"),
        ;

        private MixFrac(int id, String name) {
            spec = new ExSpec(id);
            this.name = name;
        }

        public final ExSpec spec;

        public final String name;
    }

    /**
     * Keyed by each spec's getName(). Because it is a LinkedHashMap, iteration follows enum
     * declaration order, starting at AIR.
     */
    public static final Map<String, ExSpec> PREDEFINED;

    static {
        Map<String, ExSpec> predefMap = new LinkedHashMap<String, ExSpec>();
        for (Predefined predef : Predefined.values())
            predefMap.put(predef.spec.getName(), predef.spec);
        PREDEFINED = predefMap;

        MixFrac[] mfs = MixFrac.values();
        ExSpec[] mixFracExSpecs = new ExSpec[mfs.length];
        for (int m = 0; m < mfs.length; ++m)
            mixFracExSpecs[m] = mfs[m].spec;
        MIXFRAC_EXSPECS = mixFracExSpecs;
    }

    public ExSpecList() {
        this(Intl.intl("Extra Species"));
    }

    public ExSpecList(String name) {
        super(name, ExSpec.class);
    }

    /**
     * Starts from every predefined name, drops each one that matches a species name returned by
     * flatten(), and sorts the rest alphabetically. For example, with AIR and WATER VAPOR already
     * in the list, the result starts at ARGON and ends at TOLUENE. A new list is built on each
     * call.
     */
    public List<String> getPredefinedSpeciesNamesFree() {
        List<String> names = new ArrayList<String>(PREDEFINED.keySet());
        // Remove the predefined names corresponding to species already in the model
        for (ExSpec es : this.flatten()) {
            String name = es.getName();
            if (names.contains(name))
                names.remove(name);
        }
        // Sort and return
        Collections.sort(names);
        return names;
    }

    public static boolean isPredefinedSpecies(String id) {
        return PREDEFINED.containsKey(id);
    }

    /**
     * The assert runs only when assertions are enabled; otherwise an unknown id gets null back
     * from the map.
     */
    public static ExSpec getPredefinedSpecies(String id) {
        assert isPredefinedSpecies(id);
        return PREDEFINED.get(id);
    }

    @Override
    public boolean add(IPyroObject obj) {
        // Species whose isMixFracOnly() is true are rejected with false before the composite is
        // touched.
        if (obj instanceof ExSpec && ((ExSpec)obj).isMixFracOnly())
            return false;

        return super.add(obj);
    }

    @Override
    public boolean remove(IPyroObject obj) {
        // Removal is refused the same way, so such species stay out of list edits in both
        // directions.
        if (obj instanceof ExSpec && ((ExSpec)obj).isMixFracOnly())
            return false;

        return super.remove(obj);
    }
}
