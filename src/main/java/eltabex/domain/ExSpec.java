/*
 * Models one species: its kind (predefined, primitive or lumped), molecular weight or chemical
 * formula, initial mass fraction, a map of component species to amounts, custom record properties,
 * and a nested PrimitiveParams group of physical properties. Each setter that changes visible
 * state calls changedEvt. PrimitiveParams forwards its own changes to the owning species through
 * its d_spec back-reference, so that link must be re-pointed after cloning and deserialization.
 * Deserialization runs readObject first, which restores the link, normalizes the composition map
 * and turns time ramps into temperature ramps. It then runs readResolve, which repairs the weight
 * type and swaps static instances for the shared predefined species. The dependency methods expose
 * components as weak links and build undoable tasks that move a component's amount onto its
 * replacement.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class ExSpec extends NamedPyroObject implements Serializable, Cloneable, ICustomFDSPropsContainer,
        IDirectDependent {
    static final long serialVersionUID = 1L;
    
    // ID's
    public static final int TYPE_PREDEFINED = 0;
    /**
     * Type codes stored in d_type; isPredefined, isPrimitive and isLumped group them, and
     * compareTo orders species by these groups.
     */
    public static final int TYPE_PRIMITIVE = 1;
    public static final int TYPE_LUMPED_MASS = 2;
    public static final int TYPE_LUMPED_VOLUME = 3;
    @Deprecated
    public static final int TYPE_REAC_FUEL = 4;
    public static final int TYPE_PREDEFINED_LUMPED = 5;
    
    /**
     * Weight-type codes kept in d_wtType; setMolecularWeight and setChemFormula switch between
     * them automatically, while setWtType sets one directly.
     */
    public static final int WT_NO_WEIGHT_SET = 0;

    public static final int WT_MOL_WEIGHT_SET = 1;

    public static final int WT_FORMULA_SET = 2;
    public static final int ID_NONE = 0;



    /**
     * Builds a three-way profile: a default choice, a constant choice whose initial value is
     * defValSI in SI converted to the given unit, and a custom ramp driven by the single given
     * input.
     */
    private static VariantProfile newVarProf(int unit, DefRampProfile.Input input, double defValSI) {
        return new VariantProfile(new DefaultProfile(Intl.intl("Default")),
                                  new ConstProfile(Intl.intl("Constant"), unit, SIUS.newud(defValSI, unit)),
                                  new DefRampProfile(Intl.intl("Custom"), unit,
                                                     new DefRampProfile.Input[] { input }));
    }

    /**
     * Shared profiles; their getDefault() values seed the matching PrimitiveParams fields in its
     * constructor.
     */
    public static final VariantProfile SPECHEAT_PROFILE = newVarProf(UnitSystem.SPEC_HEAT, DefRampProfile.Input.HEAT, 0.);

    public static final VariantProfile DIFFUSIVITY_PROFILE = newVarProf(UnitSystem.DIFFUSION, 
                                                                        DefRampProfile.Input.HEAT, 0.);

    /**
     * The constant default expression evaluates to 0 in SI, like the other two profiles.
     */
    public static final VariantProfile VISCOSITY_PROFILE = newVarProf(UnitSystem.VISCOSITY, DefRampProfile.Input.HEAT, 0. / 60 / 60);

    /**
     * Lumped-only rule; id holds the localized label for each choice, and deserialized species
     * with no stored rule fall back to AUTO.
     */
    public enum LUMPED_RULE {
        AUTO(Intl.intl("AUTO")), TRUE (Intl.intl("TRUE")), FALSE (Intl.intl("FALSE"));

        public final String id;
        
        private LUMPED_RULE(String s){id=s;}
    };
    
    
    
    public ExSpec(String name, int type) {
        this(name, type, false);
    }
    
    /**
     * isStatic marks a shared predefined instance; readResolve uses this flag to return the
     * registry copy instead of a new object. Defaults are a molecular weight of 29 in the SI
     * molecular weight unit with WT_MOL_WEIGHT_SET, an empty formula, and an empty
     * insertion-ordered composition.
     */
    public ExSpec(String name, int type, boolean isStatic) {
        super(name);

        UnitSystem uSys = SIUS.getInstance();

        d_type = type;
        d_fyi = "";
        d_isStatic = isStatic;
        d_massFrac0 = 0d;
        d_molWt = new UnitDouble(29d, uSys.getMolecularWeightUnit());
        d_formula = "";
        d_wtType = WT_MOL_WEIGHT_SET;
        d_background = false;
        d_composition = new LinkedHashMap<>();
        d_lumpedOnlyRule = LUMPED_RULE.AUTO;
        // PrimitiveParams receives this instance so its setters can raise change events on this
        // species.
        d_primParams = new PrimitiveParams(this);
        d_advancedProps = CustomFDSProps.EMPTY;
    }

    /**
     * Copy constructor behind clone(); the copy is never static, so deserializing it never
     * resolves to a shared predefined species.
     */
    public ExSpec(ExSpec original) {
        d_isStatic = false;

        setName(original.getName());
        setFYI(original.getFYI());
        // The order matters because the setters derive the weight type: setMolecularWeight sets it
        // from the weight's sign, setChemFormula switches it to formula when the formula is
        // non-empty, and the setWtType call after them restores the original's exact type.
        setMassFrac0(original.getMassFrac0());
        setMolecularWeight(original.getMolecularWeight());
        setChemFormula(original.getChemFormula());
        setWtType(original.getWtType());
        // The composition map is copied so edits to the copy do not change the original's
        // components, though the component species themselves are shared.
        setComposition(original.getType(), new LinkedHashMap<>(original.getComposition()));
        setType(original.getType());
        setLumpedComponentOnlyRule(original.getLumpedComponentOnlyRule());
        // setPrimParams clones the group and points it at this copy, so its change events go here
        // rather than to the original.
        setPrimParams(original.getPrimParams());
        setCustomFDSProps(original.getCustomFDSProps());
    }
    
 
    /**
     * Runs after readObject. The weight-type repair comes before the static check so that
     * non-static species returned as this carry the corrected type; for example, a species stored
     * with WT_NO_WEIGHT_SET and formula "CO2" comes back as WT_FORMULA_SET.
     */
    private Object readResolve() throws ObjectStreamException {
        if (getWtType() == WT_NO_WEIGHT_SET && getChemFormula().length() > 0) {
            // A formula without a weight type means the weight comes from the formula
            setWtType(WT_FORMULA_SET);
        }
        
        if (isStaticInstance()) {
            // Static instances resolve to the shared predefined species
            return ExSpecList.getPredefinedSpecies(getName());
        } else {
            // A null rule, which occurs when the stream held no value for this field, becomes AUTO
            // so getLumpedComponentOnlyRule never returns null to callers such as equals.
            if (d_lumpedOnlyRule == null) {
                d_lumpedOnlyRule = LUMPED_RULE.AUTO;
            }
            return this;
        }
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }
   
    public boolean isStaticInstance() {
        return d_isStatic;
    }
    
    /**
     * Runs before readResolve, after the default fields are read.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // changedEvt on the parameter group forwards to d_spec, so the group has to point at this
        // deserialized object.
        d_primParams.d_spec = this;  // Restore the spec reference!
        
        // Make sure the composition is a LinkedHashMap
        if (d_composition == null) {
            d_composition = new LinkedHashMap<>();
        } else if (!(d_composition instanceof LinkedHashMap)) {
            // Rebuilding keeps the stored entries in the map's iteration order while making later
            // inserts keep insertion order.
            d_composition = new LinkedHashMap<>(d_composition);
        }
        
        // A null result means no conversion was needed, so the stored variant is kept unchanged.
        Variant convertedViscosity = convertRampTimeHeat(d_primParams.d_viscosityVar); 
        if (convertedViscosity != null) {
            d_primParams.d_viscosityVar = convertedViscosity;
        }
        
        Variant convertedDiffusivity = convertRampTimeHeat(d_primParams.d_diffusivityVar); 
        if (convertedDiffusivity != null) {
            d_primParams.d_diffusivityVar = convertedDiffusivity;
        }
    }
    
    // Converts a ramp over time into a ramp over temperature; returns null if no conversion is needed
    private static Variant convertRampTimeHeat(Variant var ) {
        // Only ramps whose input unit type is TIME are converted. Each entry's time value in
        // seconds becomes a temperature with the same number in Celsius, and its f value is kept;
        // for example, an entry at 60 s with f = 2 becomes 60 °C with f = 2. Constants, defaults
        // and non-time ramps return null.
        if (var.isRamp()) {
            Ramp ramp = (Ramp) var.val;
            if (ramp.getTUnitType() == UnitSystem.TIME) {
                ArrayList<Ramp.Entry> convertedEntries = new ArrayList<Ramp.Entry>();
                for (Ramp.Entry record: ramp.getRecords()) {
                    convertedEntries.add(new Ramp.Entry(new UnitDouble(record.t.getValue(SI.SECOND), SI.CELSIUS), record.f));
                }
                return Variant.ramp(new Ramp(convertedEntries, RampInputs.HEAT, RampInputs.HEAT, ramp.getFUnitType()));
            }
        }
        return null;
    }
    
    public String getFYI() {
        // A null description, possible after deserialization, reads as empty so equals can compare
        // descriptions without a null check.
        return d_fyi == null ? "" : d_fyi;
    }
    
    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt();
    }
    
    public Object clone() {
        return new ExSpec(this);
    }
    
    /**
     * Compares name, description, molecular weight, exact initial mass fraction, primitive
     * parameters, lumped rule, composition and custom properties. Type, formula, weight type and
     * background flag are not part of the comparison.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ExSpec))
            return false;
        
        ExSpec spec = (ExSpec) obj;
        return getName().equals(spec.getName()) && getFYI().equals(spec.getFYI())
                && getMolecularWeight().equals(spec.getMolecularWeight())
                && getMassFrac0() == spec.getMassFrac0() && getPrimParams().equals(spec.getPrimParams())
                && getLumpedComponentOnlyRule().equals(spec.getLumpedComponentOnlyRule())
                && Util.isObjMapEqual(getComposition(), spec.getComposition())
                && getCustomFDSProps().equals(spec.getCustomFDSProps());
    }
    
    // Composition and Mass Fraction
    
    public int getType() {
        return d_type;
    }

    public void setType(int type) {
        d_type = type;   
        changedEvt();
    }
    
    /**
     * Type and composition change together with a single change event. The map is stored as
     * passed, so the caller hands over ownership of it.
     */
    public void setComposition(
            int type,
            Map<ExSpec, Double> comp) {
        d_type = type;
        d_composition = comp;
        changedEvt();
    }
    
    public Map<ExSpec, Double> getComposition() {
        return d_composition;
    }
    
    public double getMassFrac0() {
        return d_massFrac0;
    }
    
    public void setMassFrac0(double massFrac) {
        d_massFrac0 = massFrac;
        changedEvt();
    }
    
    // Other Properties
    
    public UnitDouble getMolecularWeight() {
        return d_molWt;
    }
    
    /**
     * A positive weight marks it as explicitly set; zero or a negative value marks no weight.
     * Either way this replaces a formula-derived weight type.
     */
    public void setMolecularWeight(UnitDouble molWt) {
        d_molWt = molWt;
        if (molWt.getValueNoUnit() > 0)
            d_wtType = WT_MOL_WEIGHT_SET;
        else
            d_wtType = WT_NO_WEIGHT_SET;
        changedEvt();
    }
    
    public String getChemFormula() {
        return d_formula;
    }
    
    /**
     * A non-empty formula switches the weight type to formula; an empty one leaves the current
     * type untouched, so clearing the formula does not restore a molecular-weight type.
     */
    public void setChemFormula(String formula) {
        d_formula = formula;
        if (formula.length() > 0)
            d_wtType = WT_FORMULA_SET;
        changedEvt();
    }
    
    public int getWtType() {
        return d_wtType;
    }
    
    /** This method has no notification */
    public void setWtType(int type) {
        d_wtType = type;
    }
    
    public LUMPED_RULE getLumpedComponentOnlyRule() {
        return d_lumpedOnlyRule;
    }
    
    public void setLumpedComponentOnlyRule(LUMPED_RULE rule) {
        d_lumpedOnlyRule = rule;
        changedEvt();
    }

    public boolean isBackgroundSpec() {
        return d_background;
    }
    
    public void setIsBackgroundSpec(boolean background) {
        d_background = background;
        changedEvt();
    }
    
    public boolean isAdvancedRecBackgroundSpec() {
        // Counts as background only when the custom SPEC properties hold key BACKGROUND with
        // exactly ".TRUE."; the string comparison is case-sensitive, so ".true." does not match.
        if (d_advancedProps.getProps().containsKey("BACKGROUND") && d_advancedProps.getProps().get("BACKGROUND").equals(".TRUE.")) 
            return true;
        return false;
    }
    
    public void setReactionForFuel(Reaction r) {
        d_fuelReaction = r;
    }
    
    public Reaction getReactionForFuel() {
        return d_fuelReaction;
    }
    
    // ICustomFDSPropsContainer methods
    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
        recTypes.add("SPEC");
    }
    
    @Override
    public CustomFDSProps getCustomFDSProps(String recType) {
        return d_advancedProps;
    }
    
    @Override
    public void setCustomFDSProps(String recType, CustomFDSProps props) {
        d_advancedProps = props;
        changedEvt();
    }
    
    // End ICustomFDSPropsContainer methods
        
    public PrimitiveParams getPrimParams() {
        return d_primParams;
    }

    /**
     * Kept private; the group is cloned and re-pointed at this species rather than shared with its
     * source.
     */
    private void setPrimParams(PrimitiveParams primParams) {
        d_primParams = primParams.clone(this);
        changedEvt();
    }

    // Fields
    private String d_fyi;
    private int d_type;
    private boolean d_isStatic;
    @Deprecated
    private Reaction d_fuelReaction;
    private UnitDouble d_molWt;
    private double d_massFrac0;
    private String d_formula;
    private int d_wtType;
    /**
     * Component species mapped to their amounts. readObject keeps it a LinkedHashMap so iteration
     * follows insertion order; it is also the source of this species' dependencies.
     */
    private Map<ExSpec, Double> d_composition;
    private LUMPED_RULE d_lumpedOnlyRule;
    private boolean d_background;
    private PrimitiveParams d_primParams;
    /**
     * Starts as CustomFDSProps.EMPTY; isAdvancedRecBackgroundSpec reads its BACKGROUND entry.
     */
    private CustomFDSProps d_advancedProps;

    // Primitive parameter group class
    public static class PrimitiveParams implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        
        /**
         * Back-reference to the owner used only by changedEvt; equals and hashCode leave it out,
         * so they do not recurse into the owner.
         */
        private ExSpec d_spec;
        
        private Variant d_diffusivityVar;
        private Variant d_viscosityVar;
        private double d_sigmaLJ;
        private boolean d_sigmaLJSet;
        private double d_epsilonKLJ;
        private boolean d_epsilonKLJSet;
        private String d_radCalSurrogate;
        private boolean d_aerosol;
        private UnitDouble d_densitySolid;
        private UnitDouble d_conductivitySolid;
        private UnitDouble d_meanDiameter;
        private Variant d_specHeat;
        private UnitDouble d_refTemp;
        private boolean d_refTempSet;
        private Variant d_refEnthalpyVar;
        private Variant d_densityLiquidVar;
        private Variant d_specHeatLiquidVar;
        private Variant d_vapTempVar;
        private Variant d_meltTempVar;
        private Variant d_HoVaporizationVar;
        private Variant d_EoFormationVar;
        private Variant d_hvRefTempVar;

        /**
         * The solid density, conductivity, mean diameter and reference temperature start with
         * concrete SI values, while the Variant-based properties start as defaults, so their
         * is*Set methods report false.
         */
        public PrimitiveParams(ExSpec spec) {
            d_spec = spec;
            d_diffusivityVar = DIFFUSIVITY_PROFILE.getDefault();
            d_viscosityVar = VISCOSITY_PROFILE.getDefault();
            d_sigmaLJ = 0d;
            d_sigmaLJSet = false;
            d_epsilonKLJ = 0d;
            d_epsilonKLJSet = false;
            d_radCalSurrogate = "";
            d_aerosol = false;
            d_densitySolid = new UnitDouble(1800, SI.KILOGRAM.divide(SI.METER.pow(3)));
            d_conductivitySolid = new UnitDouble(.26, SI.WATT.divide(SI.METER).divide(SI.KELVIN));
            d_meanDiameter = new UnitDouble(1.0e-6, SI.METER);
            d_specHeat = SPECHEAT_PROFILE.getDefault();
            d_refTemp = new UnitDouble(25, SI.CELSIUS);
            d_refTempSet = false;
            d_refEnthalpyVar = Variant.DEFAULT;
            d_densityLiquidVar = Variant.DEFAULT;
            d_specHeatLiquidVar = SPECHEAT_PROFILE.getDefault();
            d_vapTempVar = Variant.DEFAULT;
            d_meltTempVar = Variant.DEFAULT;
            d_HoVaporizationVar = Variant.DEFAULT;
            d_EoFormationVar = Variant.DEFAULT;
            d_hvRefTempVar = Variant.DEFAULT;
        }
        
        /**
         * The sigma and epsilon values go through compareBoolDoublePair, so an unset value equals
         * a value explicitly set to 0. The other fields are compared through theUtil.equal using
         * the getters.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof PrimitiveParams))
                return false;
            
            PrimitiveParams params = (PrimitiveParams) obj;
            return 
                       theUtil.equal(getDiffusivity(), params.getDiffusivity())
                    && theUtil.equal(getViscosity(), params.getViscosity())
                    && compareBoolDoublePair(isSigmaLJSet(), params.isSigmaLJSet(), getSigmaLJ(), params.getSigmaLJ())
                    && compareBoolDoublePair(isEpsilonKLJSet(), params.isEpsilonKLJSet(), getEpsilonKLJ(), params.getEpsilonKLJ())
                    && theUtil.equal(getRadCalSurrogate(), params.getRadCalSurrogate())
                    && theUtil.equal(isAerosol(), params.isAerosol())
                    && theUtil.equal(getDensitySolid(), params.getDensitySolid())
                    && theUtil.equal(getConductivitySolid(), params.getConductivitySolid())
                    && theUtil.equal(getMeanDiameter(), params.getMeanDiameter())
                    && theUtil.equal(getSpecHeat(), params.getSpecHeat())
                    && theUtil.equal(getRefTemp(), params.getRefTemp())
                    && theUtil.equal(getRefEnthalpy(), params.getRefEnthalpy())
                    && theUtil.equal(getDensityLiquid(), params.getDensityLiquid())
                    && theUtil.equal(getSpecHeatLiquid(), params.getSpecHeatLiquid())
                    && theUtil.equal(getVapTemp(), params.getVapTemp())
                    && theUtil.equal(getMeltTemp(), params.getMeltTemp())
                    && theUtil.equal(getHoVaporization(), params.getHoVaporization())
                    && theUtil.equal(getEoFormation(), params.getEoFormation())
                    && theUtil.equal(getHVRefTemp(), params.getHVRefTemp());
        }
        
        @Override
        public int hashCode() {
            // Combines every field except d_spec with the usual 31-multiplier scheme, starting
            // from 7.
            int hash = 7;
            hash = 31 * hash + theUtil.hashCode(d_diffusivityVar);
            hash = 31 * hash + theUtil.hashCode(d_viscosityVar);
            hash = 31 * hash + theUtil.hashCode(d_sigmaLJ);
            hash = 31 * hash + theUtil.hashCode(d_sigmaLJSet);
            hash = 31 * hash + theUtil.hashCode(d_epsilonKLJ);
            hash = 31 * hash + theUtil.hashCode(d_epsilonKLJSet);
            hash = 31 * hash + theUtil.hashCode(d_radCalSurrogate);
            hash = 31 * hash + theUtil.hashCode(d_aerosol);
            hash = 31 * hash + theUtil.hashCode(d_densitySolid);
            hash = 31 * hash + theUtil.hashCode(d_conductivitySolid);
            hash = 31 * hash + theUtil.hashCode(d_meanDiameter);
            hash = 31 * hash + theUtil.hashCode(d_specHeat);
            hash = 31 * hash + theUtil.hashCode(d_refTemp);
            hash = 31 * hash + theUtil.hashCode(d_refTempSet);
            hash = 31 * hash + theUtil.hashCode(d_refEnthalpyVar);
            hash = 31 * hash + theUtil.hashCode(d_densityLiquidVar);
            hash = 31 * hash + theUtil.hashCode(d_specHeatLiquidVar);
            hash = 31 * hash + theUtil.hashCode(d_vapTempVar);
            hash = 31 * hash + theUtil.hashCode(d_meltTempVar);
            hash = 31 * hash + theUtil.hashCode(d_HoVaporizationVar);
            hash = 31 * hash + theUtil.hashCode(d_EoFormationVar);
            hash = 31 * hash + theUtil.hashCode(d_hvRefTempVar);
            return hash;
        }
        
        // Pairs are equal if both are unset, if both are set with equal values, or if the set value is 0.
        public boolean compareBoolDoublePair(boolean isSet1, boolean isSet2, double d1, double d2) {
            if (isSet1) {
                if (isSet2) {
                    return d1 == d2;
                } else {
                    return d1 == 0;
                }
            } else {
                if (isSet2) {
                    return d2 == 0;
                } else {
                    return true;
                }
            }
        }
        
        /**
         * Shallow copy through Object.clone: Variant and UnitDouble references are shared, and
         * only d_spec is re-pointed to the new owner. The catch branch cannot be reached because
         * the class implements Cloneable.
         */
        public PrimitiveParams clone(ExSpec spec) {
            try {
                PrimitiveParams clone = (PrimitiveParams) super.clone();
                clone.d_spec = spec;
                return clone;
            } catch (CloneNotSupportedException e) {
                assert false;
                return null;
            }
        }
        
        protected void changedEvt() {
            d_spec.changedEvt();
        }
        
        // Primitive methods
        public Variant getDiffusivity() {
            return d_diffusivityVar;
        }

        public void setDiffusivity(Variant v) {
            d_diffusivityVar = v;
            changedEvt();
        }
        
        /**
         * A property counts as set whenever it is not the default variant, so an explicit constant
         * of 0 still counts as set.
         */
        public boolean isDiffusivitySet() {
            return !d_diffusivityVar.isDefault();
        }

        public Variant getViscosity() {
            return d_viscosityVar;
        }

        public void setViscosity(Variant v) {
            d_viscosityVar = v;
            changedEvt();
        }
        
        public boolean isViscositySet() {
            return !d_viscosityVar.isDefault();
        }

        public double getSigmaLJ() {
            return d_sigmaLJ;
        }

        /**
         * The value and its set flag are stored independently; passing state = false keeps the
         * number but makes equals treat it as unset.
         */
        public void setSigmaLJ(double sigmaLJ, boolean state) {
            d_sigmaLJ = sigmaLJ;
            d_sigmaLJSet = state;
            changedEvt();
        }

        public boolean isSigmaLJSet() {
            return d_sigmaLJSet;
        }

        public double getEpsilonKLJ() {
            return d_epsilonKLJ;
        }

        public void setEpsilonKLJ(double epsilonKLJ, boolean state) {
            d_epsilonKLJ = epsilonKLJ;
            d_epsilonKLJSet = state;
            changedEvt();
        }

        public boolean isEpsilonKLJSet() {
            return d_epsilonKLJSet;
        }

        public String getRadCalSurrogate() {
            return d_radCalSurrogate;
        }

        public void setRadCalSurrogate(String radCalSurrogate) {
            d_radCalSurrogate = radCalSurrogate;
            changedEvt();
        }

        public boolean isAerosol() {
            return d_aerosol;
        }

        public void setAerosol(boolean aerosol) {
            d_aerosol = aerosol;
            changedEvt();
        }

        public UnitDouble getDensitySolid() {
            return d_densitySolid;
        }

        public void setDensitySolid(UnitDouble densitySolid) {
            d_densitySolid = densitySolid;
            changedEvt();
        }

        public UnitDouble getConductivitySolid() {
            return d_conductivitySolid;
        }

        public void setConductivitySolid(UnitDouble conductivitySolid) {
            d_conductivitySolid = conductivitySolid;
            changedEvt();
        }

        public UnitDouble getMeanDiameter() {
            return d_meanDiameter;
        }

        public void setMeanDiameter(UnitDouble meanDiameter) {
            d_meanDiameter = meanDiameter;
            changedEvt();
        }

        public Variant getSpecHeat() {
            return d_specHeat;
        }

        public void setSpecHeat(Variant specHeat) {
            d_specHeat = specHeat;
            changedEvt();
        }
        
        public boolean isSpecHeatSet() {
            return !d_specHeat.isDefault();
        }
        
        public UnitDouble getRefTemp() {
            return d_refTemp;
        }

        public void setRefTemp(UnitDouble refTemp, boolean state) {
            d_refTemp = refTemp;
            d_refTempSet = state;
            changedEvt();
        }

        public boolean isRefTempSet() {
            return d_refTempSet;
        }

        public Variant getRefEnthalpy() {
            return d_refEnthalpyVar;
        }

        /**
         * A null argument resets the property to Variant.DEFAULT, making isRefEnthalpySet false;
         * any non-null value is wrapped as a constant variant. The liquid density, vaporization
         * temperature, melting temperature, heat of vaporization, formation energy and HV
         * reference temperature setters below follow the same rule.
         */
        public void setRefEnthalpy(UnitDouble refEnthalpy) {
            if (refEnthalpy != null) {
                d_refEnthalpyVar = Variant.constant(refEnthalpy);
            } else {
                d_refEnthalpyVar = Variant.DEFAULT;
            }
            changedEvt();
        }
        
        public boolean isRefEnthalpySet() {
            return !d_refEnthalpyVar.isDefault();
        }

        public Variant getDensityLiquid() {
            return d_densityLiquidVar;
        }

        public void setDensityLiquid(UnitDouble densityLiquid) {
            if (densityLiquid != null) {
                d_densityLiquidVar = Variant.constant(densityLiquid);
            } else {
                d_densityLiquidVar = Variant.DEFAULT;
            }
            changedEvt();
        }
        
        public boolean isDensityLiquidSet() {
            return !d_densityLiquidVar.isDefault();
        }
        
        public Variant getSpecHeatLiquid() {
            return d_specHeatLiquidVar;
        }
        
        /**
         * Unlike the null-to-default setters, this one takes a full Variant, so ramps and profile
         * defaults can be stored directly.
         */
        public void setSpecHeatLiquid(Variant specHeat) {
            d_specHeatLiquidVar = specHeat;
            changedEvt();
        }
        
        public boolean isSpecHeatLiquidSet() {
            return !d_specHeatLiquidVar.isDefault();
        }

        public Variant getVapTemp() {
            return d_vapTempVar;
        }

        public void setVapTemp(UnitDouble vapTemp) {
            if (vapTemp != null) {
                d_vapTempVar = Variant.constant(vapTemp);
            } else {
                d_vapTempVar = Variant.DEFAULT;
            }
            changedEvt();
        }
        
        public boolean isVapTempSet() {
            return !d_vapTempVar.isDefault();
        }

        public Variant getMeltTemp() {
            return d_meltTempVar;
        }

        public void setMeltingTemp(UnitDouble meltTemp) {
            if (meltTemp != null) {
                d_meltTempVar = Variant.constant(meltTemp);
            } else {
                d_meltTempVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isMeltingTempSet() {
            return !d_meltTempVar.isDefault();
        }

        public Variant getHoVaporization() {
            return d_HoVaporizationVar;
        }
        
        public void setHoVaporization(UnitDouble HoVaporization) {
            if (HoVaporization != null) {
                d_HoVaporizationVar = Variant.constant(HoVaporization);
            } else {
                d_HoVaporizationVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isHoVaporizationSet() {
            return !d_HoVaporizationVar.isDefault();
        }

        public Variant getEoFormation() {
            return d_EoFormationVar;
        }

        public void setEoFormation(UnitDouble eoFormation) {
            if (eoFormation != null) {
                d_EoFormationVar = Variant.constant(eoFormation);
            } else {
                d_EoFormationVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isEoFormationSet() {
            return !d_EoFormationVar.isDefault();
        }

        public Variant getHVRefTemp() {
            return d_hvRefTempVar;
        }

        public void setHVRefTemp(UnitDouble hvRefTemp) {
            if (hvRefTemp != null) {
                d_hvRefTempVar = Variant.constant(hvRefTemp);
            } else {
                d_hvRefTempVar = Variant.DEFAULT;
            }
            changedEvt();
        }

        public boolean isHVRefTempSet() {
            return !d_hvRefTempVar.isDefault();
        }

    }


    /**
     * Sort groups in order: background predefined or primitive species first, then other
     * predefined, then other primitive, then background lumped, then everything else, including
     * non-background TYPE_PREDEFINED_LUMPED. Background means either the flag or the BACKGROUND
     * custom property.
     */
    public int compareTo(ExSpec that) {
        if (isFirstPrimitive() && that.isFirstPrimitive())
            return defaultCompare(this, that);
        else if (isFirstPrimitive())
            return -1;
        else if (that.isFirstPrimitive())
            return 1;
        
        else if (getType() == TYPE_PREDEFINED && that.getType() == TYPE_PREDEFINED)
            return defaultCompare(this, that);
        else if (getType() == TYPE_PREDEFINED)
            return -1;
        else if (that.getType() == TYPE_PREDEFINED)
            return 1;
        
        else if (getType() == TYPE_PRIMITIVE && that.getType() == TYPE_PRIMITIVE)
            return defaultCompare(this, that);
        else if (getType() == TYPE_PRIMITIVE)
            return -1;
        else if (that.getType() == TYPE_PRIMITIVE)
            return 1;
        // Two background lumped specs are ordered between themselves by the default comparison.
        if (isFirstLumped() && that.isFirstLumped())
            return defaultCompare(this, that);
        else if (isFirstLumped())
            return -1;
        else if (that.isFirstLumped())
            return 1;
        
        else
            return defaultCompare(this, that);
    }
    
    /**
     * Ties inside a group are ordered by identity hash codes, so the order holds within one run
     * but can differ between runs.
     */
    private static int defaultCompare (ExSpec o1, ExSpec o2) {
        return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
    }

    public boolean isPredefined() {
        // TYPE_PREDEFINED_LUMPED counts as both predefined here and lumped in isLumped.
        return d_type == TYPE_PREDEFINED || d_type == TYPE_PREDEFINED_LUMPED;
    }
    
    public boolean isReacFuel() {
        return d_type == TYPE_REAC_FUEL;
    }

    public boolean isPrimitive() {
        return d_type == TYPE_PRIMITIVE;
    }

    public boolean isLumped() {
        return d_type == TYPE_LUMPED_MASS || d_type == TYPE_LUMPED_VOLUME || d_type == TYPE_PREDEFINED_LUMPED;
    }
    
    private boolean isFirstPrimitive() {
        return (d_type == TYPE_PREDEFINED || d_type == TYPE_PRIMITIVE) 
                && (isBackgroundSpec() || isAdvancedRecBackgroundSpec());
    }

    private boolean isFirstLumped() {
        return isLumped() && (isBackgroundSpec() || isAdvancedRecBackgroundSpec());
    }
    
    // Dependency
    
    @Override
    public void takeDepSnapshot(DepList deps) {
        // Each component species becomes a weak dependency, so replacing or removing one reaches
        // this species through taskReplaceDep.
        for (ExSpec spec : d_composition.keySet()) {
            deps.add(DLink.WEAK, spec);
        }
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        if (old instanceof ExSpec) {
            // When an ExSpec is replaced, only non-lumped ExSpec candidates pass the predicate;
            // for any other kind of old object the predicate rejects every candidate.
            Util.keepIfNullOr(objs, o -> o instanceof ExSpec && !((ExSpec) o).isLumped());
        } else {
            Util.keepIfNullOr(objs, Predicates.alwaysFalse());
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject oldObj, IPyroObject replacementObj) {
        if (oldObj instanceof ExSpec) {
            return new AReplaceRefTask<ExSpec>(oldObj, replacementObj) {
                // The old component's amount is captured when the task is built. If oldObj is not
                // a key, the unboxing of the map lookup throws.
                private double oldVal = d_composition.get(oldObj);
                // NaN means the replacement's prior amount has not been read yet; it is captured
                // on the first redo only, so later redos do not read back the already summed
                // value.
                private double replacementValOld = Double.NaN;
                
                @Override
                protected void set(ExSpec toAdd) {
                    // Redo: the old component's amount is added to the replacement's. With {A:
                    // 0.3, B: 0.2}, replacing A by B gives {B: 0.5}; if B was absent it counts as
                    // 0, giving {B: 0.3}. A null replacement only removes A.
                    if (toAdd == replacementObj) {
                        if (Double.isNaN(replacementValOld)) {
                            replacementValOld = d_composition.getOrDefault(replacementObj, 0.0);
                        }
                        d_composition.remove(oldObj);
                        if (replacementObj != null) {
                            d_composition.put(toAdd, oldVal + replacementValOld);
                        }
                    } else if (toAdd == oldObj) {
                        // Undo: a prior amount above 0 is restored, otherwise the replacement is
                        // removed, and then the old component is put back with its captured
                        // amount. In the example above this gives {B: 0.2, A: 0.3}.
                        if (replacementValOld > 0) { 
                            d_composition.put((ExSpec) replacementObj, replacementValOld);
                        } else {
                            d_composition.remove(replacementObj);
                        }
                        d_composition.put((ExSpec) oldObj, oldVal);
                    }
                }
            };
        } else {
            return EmptyTask.INSTANCE;
        }
    }
    
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        // Changes in a component species need no update here, so an empty task is returned.
        return EmptyTask.INSTANCE;
    }
    
    @Override
    public String toString() {
        // The type is printed as its raw integer code.
        return String.format ("ExSpec[name=%s, type=%s, isStatic=%s]", getName(), d_type, d_isStatic);
    }
}
