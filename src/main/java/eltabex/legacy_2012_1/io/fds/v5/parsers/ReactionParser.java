package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Set;

import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.domain.reaction.Byproducts;
import eltabex.legacy_2012_1.domain.reaction.FireSuppression;
import eltabex.legacy_2012_1.domain.reaction.Fuel;
import eltabex.legacy_2012_1.domain.reaction.HeatReleaseRate;
import eltabex.legacy_2012_1.domain.reaction.Reaction;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.reaction.Soot;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;

/**
 * Parses REAC records (the mixture fraction reaction of FDS 5) into reactions. The last
 * reaction read becomes the active one.
 */
public class ReactionParser extends AFDS5Parser {

    public ReactionParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("REAC");
    }

    /** The finite rate and multi-step fields, which the reaction keeps as custom props. */
    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
        unsupportedFields.add("BOF");
        unsupportedFields.add("E");
        unsupportedFields.add("FUEL");
        unsupportedFields.add("N_S");
        unsupportedFields.add("NU");
        unsupportedFields.add("OXIDIZER");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        ReactionList reacs = getContainer().getReactions();

        // FDS does not require an ID on REAC
        String id = rec.getString("ID");
        // A missing or blank ID gets a name made unique among the existing reactions, based on the
        // record type.
        if (id == null || id.trim().isEmpty())
            id = Util.getUniqueName(reacs, rec.getType());

        Reaction reac = new Reaction(id);
        String fyi = rec.getString("FYI");
        if (fyi != null)
            reac.setFYI(fyi);

        // The true argument makes every unset field take the default of the spec.
        reac.setFuel(new Fuel(
            rec.getDouble("C", true),
            rec.getDouble("H", true),
            rec.getDouble("O", true),
            rec.getDouble("N", true),
            rec.getDouble("OTHER", true),
            rec.getUnitDouble("MW_OTHER", true),
            rec.getDouble("Y_O2_INFTY", true),
            rec.getDouble("Y_F_INLET", true)));

        reac.setSuppression(new FireSuppression(
            rec.getDouble("X_O2_LL", true),
            rec.getUnitDouble("CRITICAL_FLAME_TEMPERATURE", true)));

        Soot soot = new Soot(
            rec.getDouble("SOOT_H_FRACTION", true),
            rec.getUnitDouble("MAXIMUM_VISIBILITY", true),
            rec.getUnitDouble("MASS_EXTINCTION_COEFFICIENT", true),
            rec.getDouble("VISIBILITY_FACTOR", true));
        // A given HEAT_OF_COMBUSTION sets the energy release; otherwise EPUMO2 does
        boolean ideal = rec.getBoolean("IDEAL", true);
        // Read without a default, unlike the fields around it, so null means the record leaves
        // HEAT_OF_COMBUSTION out.
        UnitDouble hoc = rec.getUnitDouble("HEAT_OF_COMBUSTION");
        Byproducts.Energy energy = (hoc != null)
            ? new Byproducts.FuelEnergy(hoc, ideal)
            : new Byproducts.OxygenEnergy(rec.getUnitDouble("EPUMO2", true), ideal);
        reac.setByproducts(new Byproducts(
            rec.getDouble("CO_YIELD", true),
            rec.getDouble("H2_YIELD", true),
            rec.getDouble("SOOT_YIELD", true),
            soot, energy));

        reac.setHRR(new HeatReleaseRate(
            rec.getBoolean("EDDY_DISSIPATION", true),
            rec.getDouble("C_EDC", true),
            rec.getUnitDouble("HRRPUA_SHEET", true),
            rec.getUnitDouble("HRRPUV_AVERAGE", true)));

        // The custom props keep the unsupported finite rate and multi-step fields.
        reac.setCustomFDSProps(getCustomVals(rec));

        // The check runs on the fully built reaction; any status but VALID returns before it is
        // added or made active.
        int exists = existsStatus(rec, reac, Reaction.class);
        if (exists != VALID)
            return convertToReturn(exists);

        reacs.add(reac);
        flagObjectAdded(reac);
        // Every added reaction becomes active, so the last REAC in the file ends up active.
        reacs.taskSetActiveReaction(reac).run();
        return true;
    }
}
