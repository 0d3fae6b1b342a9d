package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jscience.physics.units.Unit;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.unitsystem.UnitSystem;

/**
 * Validation rule that warns about user-defined fuels with a molecular weight greater than 100 g/mol.
 */
public class FuelMolecularWeightValidation extends ARunFDSValidation {

    /**
     * This holds the comma-separated names of flagged fuels. It is filled by validateModel and
     * read by getPrompt, so validateModel must run first.
     */
    private String d_fuel = "";
    private double maxMolecularWeight = 100;
    /**
     * This list is never cleared, so a second validateModel call on the same instance keeps
     * earlier results.
     */
    private Collection<IPyroObject> d_tooBigFuels = new ArrayList<IPyroObject>();

    public FuelMolecularWeightValidation(EltaBex app, PyroMod mod) {
        super(app, mod);

    }

    @Override
    public Collection<IPyroObject> validateModel() {
        // This unit is used to read the stored molecular weight in the unit it is compared against
        // maxMolecularWeight in.
        Unit molweight = d_app.getUnitSystem().getUnit(UnitSystem.MOLECULAR_WEIGHT);

        // Only user-defined species are checked. Predefined ones are skipped.
        List<ExSpec> fuels = d_pyroMod.getExSpecList().flatten().stream().filter(spec -> !spec.isPredefined()).collect(Collectors.toList());
        if (fuels.isEmpty()) {
            return Collections.emptyList();
        }

        // There are two ways to enter molecular weight: a chemical formula, or a molecular weight. We must check both.
        for (ExSpec s : fuels) {
            // Check the manually entered molecular weight
            if (s.getMolecularWeight().getValue(molweight) > maxMolecularWeight) {
                addFuelToWarningsList(s);
            }

            // Check the formula. It's possible both the formula and the molecular weight will be wrong
            if (!s.getChemFormula().isEmpty() && getMolecularWeightFromFormula(s.getChemFormula()) > maxMolecularWeight) {
                // Through the contains check in addFuelToWarningsList, a fuel that fails both
                // checks is added only once.
                addFuelToWarningsList((s));
            }
        }
        return d_tooBigFuels;
    }

    @Override
    public Prompt getPrompt(Window owner, int issueSize) {
        String instructions = Intl.intl(
                "One or more high molecular weight fuels that are not in the FDS database\n" +
                "are detected: " + d_fuel + "\n" +
                "Reduce molecular weight or define fuel specific heat.\n\n" +
                "Click OK to abort simulation and return to EltaBex.");

        Prompt p = new Prompt(owner, instructions);
        p.overrideButtonDesc(8, Intl.intl("Ignore"));
        return p;
    }

    @Override
    public String getValidationDescription() {
        return Intl.intl("Fuel Molecular Weight Validation");
    }


    /**
     * Appends the passed-in fuel to list of fuels that will generate warnings.
     * @param fuel
     */
    private void addFuelToWarningsList(ExSpec fuel) {
        // This skips duplicates, so a fuel failing both checks is neither listed nor named twice.
        if (d_tooBigFuels.contains(fuel)) {
            return;
        }
        if (d_fuel.isEmpty()) {
            d_fuel = fuel.getName();
        } else {
            d_fuel = d_fuel.concat(", " + fuel.getName());
        }
        d_tooBigFuels.add(fuel);
    }

    /**
     * Determines the molecular weight of a chemical compound from its chemical formula. Case sensitive.
     * @param formula String denoting the formula
     * @return <code>double</code> the molecular weight
     */
    private static double getMolecularWeightFromFormula(String formula) {
        // This uses the CDK library to parse the formula and sum the atomic masses. Element
        // symbols must use correct case.
        IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(formula, DefaultChemObjectBuilder.getInstance());
        return MolecularFormulaManipulator.getMass(f);
    }
}
