/*
 * Turns SPEC records into ExSpec species in the container's species list. It also keeps every
 * accepted spec in parse order, so callers can fetch one by index with getSpec. Records with no
 * ID, or with an ID already in the list, are rejected with a warning. A predefined species ID
 * builds its spec from the predefined definition and reads only FYI and MASS_FRACTION_0 from the
 * record. Any other ID also reads MW, the extinction coefficient, the SIGMALJ/EPSILONKLJ pair, the
 * VISCOSITY/CONDUCTIVITY/DIFFUSIVITY group and ABSORBING. Every accepted spec goes through
 * addSpec.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

public class ExSpecParser extends AFDS5Parser {
    private int d_specIx = 0;
    /**
     * Holds accepted specs in acceptance order, so index i is the i-th accepted SPEC record.
     * Rejected records take no slot.
     */
    private final List<ExSpec> d_parsedSpecs = new ArrayList<>
		();
    
	public ExSpecParser(FDS5ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("SPEC");
    }
    
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        
    }
    
    /**
     * Get the ith spec successfully parsed, or null if fewer specs
     * have been parsed.
     */
    public ExSpec getSpec(int i) {
        // Example: after two accepted specs, getSpec(1) returns the second and getSpec(2) returns
        // null.
        if (i >= d_parsedSpecs.size())
            return null;
        return d_parsedSpecs.get(i);
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        if (!rec.contains("ID")) {
            this.addWarning(rec, Intl.intl("Unable to process SPEC record: ID missing"),
                Intl.intl("SPEC Record Ignored"));
            return false;
        }
        
        ExSpecList specs = this.getContainer().getExSpecList();
        
        String id = rec.getString("ID");
        boolean predef = ExSpecList.isPredefinedSpecies(id);
        
        // duplicate ids not allowed
        if (specs.get(id) != null) {
            this.addWarning(rec, Intl.intl("Unable to process SPEC record: Duplicate ID"),
                Intl.intl("SPEC Record Ignored"));
            return false;
        }
        
        ExSpec spec;
        if (predef)
            spec = new ExSpec(ExSpecList.getPredefinedSpecies(id));
        else
            spec = new ExSpec(id, false);
        
        spec.setFYI(rec.getString("FYI", false));
        
        if (rec.contains("MASS_FRACTION_0"))
            spec.setMassFraction0(rec.getDouble("MASS_FRACTION_0"));
        
        // Predefined species stop here, so any MW, DNS or ABSORBING fields on the record are
        // ignored without a warning.
        if (predef) {
            this.addSpec(spec);
            return true;
        }
        
        if (rec.contains("MW"))
            spec.setMolWt(rec.getUnitDouble("MW"));
        // The extinction coefficient is set whether or not the field is present, unlike MW just
        // above.
        UnitDouble mec = rec.getUnitDouble("MASS_EXTINCTION_COEFFICIENT", true);
        spec.setMassExtinctionCoeff(mec);
        
        
        // DNS Parameters
        if ((rec.contains("SIGMALJ") || rec.contains("EPSILONKLJ")) && 
            (!rec.contains("SIGMALJ") || !rec.contains("EPSILONKLJ"))) {
            this.addWarning(rec, Intl.intl("Incorrect specification of Leonard-Jones " +
                    "DNS parameters"), Intl.intl("DNS Parameters Ignored"));
        }
        if (rec.contains("SIGMALJ") && rec.contains("EPSILONKLJ"))
            spec.setDNSLJ(rec.getUnitDouble("SIGMALJ"), rec.getUnitDouble("EPSILONKLJ"));
        // True when at least one of the three is given but not all. For example, VISCOSITY and
        // CONDUCTIVITY without DIFFUSIVITY give a warning and none of the three is set.
        if ((rec.contains("VISCOSITY") || rec.contains("CONDUCTIVITY") || 
            rec.contains("DIFFUSIVITY")) && 
            (!rec.contains("VISCOSITY") || !rec.contains("CONDUCTIVITY") || 
            !rec.contains("DIFFUSIVITY"))) {
            this.addWarning(rec, Intl.intl("Incorrect specification of DNS parameters."), 
                Intl.intl("DNS Parameters Ignored"));
        }
        if (rec.contains("VISCOSITY") && rec.contains("CONDUCTIVITY") && 
            rec.contains("DIFFUSIVITY"))
            spec.setDNSAlt(rec.getUnitDouble("VISCOSITY"), rec.getUnitDouble("CONDUCTIVITY"),
                rec.getUnitDouble("DIFFUSIVITY"));
        
        if (rec.contains("ABSORBING"))
            spec.setAbsorb(rec.getBoolean("ABSORBING"));
        
        this.addSpec(spec);
        
        return true;
    }
    
    /**
     * Adds to the container list, flags the object, and records it for getSpec in one place, so
     * getSpec indices always match what was added.
     */
    private void addSpec(ExSpec spec) {
        ExSpecList specs = this.getContainer().getExSpecList();
        specs.add(spec);
        this.flagObjectAdded(spec);
        d_parsedSpecs.add(spec);
    }
}
