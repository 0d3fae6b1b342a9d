package eltabex.domain.reaction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Class which represents a {@link Reaction} in Eltabex.
 */
public class Reaction extends NamedPyroObject implements Serializable, ICustomFDSPropsContainer, IDirectDependent {
	
	/**
	 * Serialized form version; readObject below fills the fields that older streams can leave
	 * null, so adding a field with a null-safe default does not need this value changed.
	 */
	static final long serialVersionUID = 1;
	
	public static enum EnergyRelease {
		EPUMO2, HEAT_OF_COMBUSTION;
	}
	
	public static enum ReacType {
		SIMPLE(Intl.intl("Simple Chemistry")),
		COMPLEX(Intl.intl("Complex Stoichiometry"));
		
		public final String id;
		
		private ReacType(String id) {
			this.id = id;
		}
	}
	
	/**
	 * Shared profiles for the Variant fields. Constructors and null setters take getDefault() from
	 * these, so each reaction starts on the Default entry rather than on the Constant one.
	 */
	public static final VariantProfile AUTO_IGNIT_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
			new ConstProfile(Intl.intl("Constant"), UnitSystem.TEMP, new UnitDouble(-273d, SI.CELSIUS)));
	
	public static final VariantProfile HEAT_OF_COMB_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
			new ConstProfile(Intl.intl("Constant"), UnitSystem.HEAT_OF_COMBUSTION, null));
			
	public static final VariantProfile HRRPUA_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
			new ConstProfile(Intl.intl("Constant"), UnitSystem.HRRPUA, null));
	
	public static final VariantProfile HRRPUV_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
			new ConstProfile(Intl.intl("Constant"), UnitSystem.HRRPUV, null));
	
	public static final VariantProfile RADIATIVE_FRAC_PROF = new VariantProfile(new DefaultProfile(Intl.intl("Default")),
			new ConstProfile(Intl.intl("Constant"), UnitSystem.UNITLESS, SIUS.newud(.35, UnitSystem.UNITLESS)));
	
	private String d_fyi;
	
	private boolean d_active;
	
	private ReacType d_type;
	
	private ExSpec d_fuel;
	
	@Deprecated
	private double d_H;	
	
	@Deprecated
	private double d_C;	
	
	@Deprecated
	private double d_O;	
	
	@Deprecated
	private double d_N;
	
	private UnitDouble d_ambMassFracO2;
	
	private UnitDouble d_ambMassFracCO2;
	
	private boolean d_suppression;
	
	private Variant d_autoIgnitionTemp;
	
	private UnitDouble d_critFlameTemp;
	
	@Deprecated
	private UnitDouble d_hrrpuaSheet;
	
	@Deprecated
	private UnitDouble d_hrrpuvAvg;
	
	private double d_coYield;
	
	private double d_sootYield;
	
	private EnergyRelease d_energyType;
	
	/** Heat release per unit mass of oxygen consumed **/
	private UnitDouble d_epumo2;
	
	private Variant d_heatOfCombustion;
	
	private boolean d_ideal;
	
	private Variant d_radiativeFraction;
	
	private double d_hcnYield;
	
	@Deprecated
	private double d_sootHFraction;
	
	private Map<ExSpec, Double> d_stoichiometryMap;
	
	private CustomFDSProps d_customFDSProps;
	
	private boolean d_isPredefined;
	
	public Reaction(String name, ReacType type) {
		this(name, false, type);
	}
	
	/**
	 * The Deprecated elemental fields and rates are still set here so that imprint and
	 * serialization carry defined values. Custom props start as the shared EMPTY instance and the
	 * stoichiometry map is insertion-ordered.
	 */
	public Reaction(String name, boolean predefined, ReacType type) {
		super(name);
		d_type = type;
		d_isPredefined = predefined;
		setFuel(null);
		setFuelComp(0, 0, 0, 0);
		setSuppression(true);
		setCritFlameTemp(new UnitDouble(1427d, SI.CELSIUS));
		d_autoIgnitionTemp = AUTO_IGNIT_PROF.getDefault();
		setHrrpuaSheet(new UnitDouble(200d, SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
		setHrrpuvAvg(new UnitDouble(2500d, SI.KILO(SI.WATT).divide(SI.METER.pow(3))));
		setCOYield(0);
		setSootYield(0);
		setHCNYield(0);
		setEpumo2(new UnitDouble(13100d, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
		d_heatOfCombustion = HEAT_OF_COMB_PROF.getDefault(); 
		setEnergyType(EnergyRelease.EPUMO2);
		setIdeal(false);
		setSootHFraction(0.10);
		d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
		d_customFDSProps = CustomFDSProps.EMPTY;
		d_stoichiometryMap = new LinkedHashMap<ExSpec,Double>();
	}
	
	/**
	 * True when the list is empty or holds only this reaction, compared by identity. flatten() is
	 * called up to three times.
	 */
	public boolean isFirst(ReactionList reactions) {
		return reactions.flatten().isEmpty() || (reactions.flatten().size() == 1 && reactions.flatten().iterator().next() == this);
	}
	
	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("REAC"); //$NON-NLS-1$
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}
	
	// FYI
	
	public String getFYI() {
		return d_fyi == null ? "" : d_fyi; //$NON-NLS-1$
	}
	
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}

	/**
	 * Only the parent's equality plus the custom FDS props are compared; chemistry fields such as
	 * yields or fuel do not take part.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Reaction)) {
			return false;
		}
		Reaction r = (Reaction)obj;
		return super.equals(obj) && d_customFDSProps.equals(r.d_customFDSProps);
	}
	
	/**
	 * Copies every setting from reac. Variant values are copied only when reac holds a constant; a
	 * default variant leaves this reaction's current value as it is. Name, predefined and active
	 * state are not copied. The stoichiometry map and custom props are shared by reference, not
	 * duplicated.
	 */
	public void imprint(Reaction reac) {
		setFYI(reac.getFYI());
		setReacType(reac.getReacType());
		
		setCOYield(reac.getCOYield());
		setSootYield(reac.getSootYield());
		setHCNYield(reac.getHCNYield());
		
		setFuelComp(reac.getH(), reac.getC(), reac.getO(), reac.getN());
		if(reac.getAutoIgnitionTemp().isConstant()) {
			setAutoIgnitionTemp((UnitDouble)reac.getAutoIgnitionTemp().val);
		}
		setCritFlameTemp(reac.getCritFlameTemp());	
		
		setEpumo2(reac.getEpumo2());
		setEnergyType(reac.getEnergyType());
		setFuel(reac.getFuel());
		if(reac.getHeatOfCombustion().isConstant()) {
			setHeatOfCombustion((UnitDouble)reac.getHeatOfCombustion().val);
		}
		setHrrpuaSheet(reac.getHrrpuaSheet());
		setHrrpuvAvg(reac.getHrrpuvAvg());
		
		setIdeal(reac.isIdeal());
			
		if(reac.getRadiativeFraction().isConstant()) {
			setRadiativeFraction((UnitDouble)reac.getRadiativeFraction().val);
		}
		setSootHFraction(reac.getSootHFraction());
		setSuppression(reac.allowSuppression());
		setComplexStoichiometry(reac.getComplexStoichiometry());
		setCustomFDSProps(reac.getCustomFDSProps());
		changedEvt();
	}
	
	// active/inactive
	
	/**
	 * Determines if this is the current active reaction.
	 * @return True if active reaction, false otherwise.
	 */
	public boolean isActive() {
		return d_active;
	}
	
	/**
	 * Determines if this reaction should be the current active reaction.
	 * @param active			New active state.
	 */
	public void setActive(boolean active) {
		d_active = active;
		changedEvt();
	}
	
	public boolean isPredefined() {
		return d_isPredefined;
	}
	
	// fuel & fuel composition
	
	/**
	 * Returns the fuel of this {@link Reaction}.
	 * @return Fuel {@link ExSpec} of this Reaction object.
	 */
	public ExSpec getFuel() {
		return d_fuel;
	}
	
	/**
	 * Gets the name of the generic {@link ExSpec} used for a fuel of this this {@link Reaction}.
	 * @return Name of the generic {@link ExSpec}.
	 */
	public String getGenericFuelName() {
		return this.getName() + Intl.intl("_fuel"); //$NON-NLS-1$
	}
	
	/**
	 * Sets the fuel of this {@link Reaction}. 
	 * @param spec Fuel {@link ExSpec}.
	 */
	public void setFuel(ExSpec spec) {
		d_fuel = spec;
	}
	
	/**
	 * Sets all the elemental composition of the {@link Reaction}.
	 * 
	 * @param H Hydrogen percentage.
	 * @param C Carbon percentage.
	 * @param O Oxygen percentage.
	 * @param N Nitrogen percentage.
	 */
	public void setFuelComp(double H, double C, double O, double N) {
		setH(H);
		setC(C);
		setO(O);
		setN(N);
	}
	
	public double getH() {
		return d_H;
	}
	
	public void setH(double h) {
		d_H = h;
	}
	
	public double getC() {
		return d_C;
	}
	
	public void setC(double c) {
		d_C = c;
	}
	
	public double getO() {
		return d_O;
	}
	
	public void setO(double o) {
		d_O = o;
	}
	
	public double getN() {
		return d_N;
	}
	
	public void setN(double n) {
		d_N = n;
	}
	
	// suppression flag
	
	/**
	 * Gets the suppression flag. 
	 * @return Suppression flag
	 */
	public boolean allowSuppression() {
		return d_suppression;
	}
	
	/**
	 * Sets the suppression flag. This flag determines whether a reaction can take suppression effects by other 
	 * reactions or not.
	 * 
	 * @param suppression Suppression flag.
	 */
	public void setSuppression(boolean suppression) {
		d_suppression = suppression;
	}
	
	// Reaction temperatures
	
	public Variant getAutoIgnitionTemp() {
		return d_autoIgnitionTemp;
	}

	/**
	 * Always stores a constant variant; only the constructor assigns the profile default.
	 */
	public void setAutoIgnitionTemp(UnitDouble autoIgnitionTemp) {
		this.d_autoIgnitionTemp = Variant.constant(autoIgnitionTemp);
	}

	public UnitDouble getCritFlameTemp() {
		return d_critFlameTemp;
	}

	public void setCritFlameTemp(UnitDouble critFlameTemp) {
		this.d_critFlameTemp = critFlameTemp;
	}
	
		
	public UnitDouble getHrrpuaSheet() {
		return d_hrrpuaSheet;
	}

	public void setHrrpuaSheet(UnitDouble hrrpuaSheet) {
		this.d_hrrpuaSheet = hrrpuaSheet;
	}
	
	public UnitDouble getHrrpuvAvg() {
		return d_hrrpuvAvg;
	}

	public void setHrrpuvAvg(UnitDouble hrrpuaAvg) {
		this.d_hrrpuvAvg = hrrpuaAvg;
	}
	
	public Variant getRadiativeFraction() {
		return d_radiativeFraction;
	}
	
	/**
	 * Null returns the field to the profile default, so callers can reset through the setter.
	 */
	public void setRadiativeFraction(UnitDouble radFrac) {
		if(radFrac == null) {
			d_radiativeFraction = RADIATIVE_FRAC_PROF.getDefault();
		} else {
			d_radiativeFraction = Variant.constant(radFrac);
		}
	}
	
	// Product yields
	
	public double getCOYield() {
		return d_coYield;
	}

	/**
	 * Sets the yield of carbon monoxide (CO). 
	 * @param coYield CO yield.
	 */
	public void setCOYield(double coYield) {
		this.d_coYield = coYield;
	}

	public double getSootYield() {
		return d_sootYield;
	}

	/**
	 * Sets the yield of soot.
	 * @param sootYield Soot yield.
	 */
	public void setSootYield(double sootYield) {
		this.d_sootYield = sootYield;
	}
	
	public double getHCNYield() {
		return d_hcnYield;
	}

	/**
	 * Sets the yield of hydrogen cyanide (HCN).
	 * @param hcnYield HCN yield.
	 */
	public void setHCNYield(double hcnYield) {
		this.d_hcnYield = hcnYield;
	}
	
	@Deprecated
	public double getSootHFraction() {
		return d_sootHFraction;
	}

	/**
	 * Sets the fraction of hydrogen in the smoke / soot.
	 * @param sootHFraction Fraction of hydrogen in the soot.
	 */
	@Deprecated
	public void setSootHFraction(double sootHFraction) {
		d_sootHFraction = sootHFraction;
	}

	// energy release
	
	public EnergyRelease getEnergyType() {
		return d_energyType;
	}

	public void setEnergyType(EnergyRelease type) {
		d_energyType = type;
	}

	public UnitDouble getEpumo2() {
		return d_epumo2;
	}

	public void setEpumo2(UnitDouble epumo2) {
		d_epumo2 = epumo2;
	}

	public Variant getHeatOfCombustion() {
		return d_heatOfCombustion;
	}

	/**
	 * Null does more than reset the variant: it also switches the energy type to EPUMO2 and
	 * restores the 13100 kJ/kg oxygen value, so a following getEnergyType() reflects the change.
	 */
	public void setHeatOfCombustion(UnitDouble heatOfCombustion) {
		if(heatOfCombustion == null) {
			d_heatOfCombustion = Variant.DEFAULT;
			d_energyType = EnergyRelease.EPUMO2;
			setEpumo2(new UnitDouble(13100d, SI.KILO(SI.JOULE).divide(SI.KILOGRAM)));
		} else {
			d_heatOfCombustion = Variant.constant(heatOfCombustion);
		}
	}
	
	public boolean isIdeal() {
		return d_ideal;
	}

	public void setIdeal(boolean ideal) {
		d_ideal = ideal;
	}

	/**
	 * Gets the {@link ReacType} of this object.
	 * @return The {@link ReacType} of this object.
	 */
	public ReacType getReacType() {
		return d_type;
	}
	
	/**
	 * Sets the {@link ReacType} of this {@link Reaction}.
	 * @param type {@link ReacType}
	 */
	public void setReacType(ReacType type) {
		d_type = type;
	}
	
	/**
	 * Determines if this {@link Reaction} is a simple chemistry reaction.
	 * 
	 * @return True if a simple chemistry reaction, false otherwise.
	 */
	public boolean isSimpleChemReaction() {
		return d_type.equals(ReacType.SIMPLE);
	}
	
	/**
	 * Determines if this {@link Reaction} is a complex chemistry reaction.
	 * 
	 * @return True if a complex chemistry reaction, false otherwise.
	 */
	public boolean isComplexChemReaction() {
		return d_type.equals(ReacType.COMPLEX);
	}
	
	// complex stoichiometry
	
	public Map<ExSpec, Double> getComplexStoichiometry() {
		return d_stoichiometryMap;
	}
	
	/**
	 * Stores the given map as is; later edits to the caller's map show up here, and taskReplaceDep
	 * edits it in place.
	 */
	public void setComplexStoichiometry(Map<ExSpec, Double> chem) {
		d_stoichiometryMap = chem;
		changedEvt();
	}
	
	// dependencies
	
	@Override
	public void takeDepSnapshot(DepList deps) {
		if(getReacType().equals(ReacType.SIMPLE)) {			
			deps.add(DLink.REQUIRED, d_fuel); 
		} else if(getReacType().equals(ReacType.COMPLEX)) {
			for(ExSpec spec : d_stoichiometryMap.keySet()) {
				deps.add(DLink.WEAK, spec);
			}
		}
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		if(old instanceof ExSpec) {
			if(getReacType().equals(ReacType.SIMPLE)) {			
				Util.keepIfNullOr(objs, ExSpec.class);
			} else if(getReacType().equals(ReacType.COMPLEX)) {
				Util.keepIf(objs, o -> {
					return o instanceof ExSpec && !d_stoichiometryMap.containsKey(o); 
				});
			}
		}
    }
	
	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		if(old instanceof ExSpec) {
			return new AReplaceRefTask<ExSpec>(old, replacement) {
				// Both flags are captured when the task is built, so later run and undo passes act
				// on the same roles even after the fuel or map has changed.
				private boolean isFuel = theUtil.equal(getFuel(), old);
				private boolean isChem = getComplexStoichiometry().containsKey(old);
				@Override protected void set(ExSpec obj) {
					ExSpec setSpec = (obj == null) ? ExSpecList.getDefaultFuel(true) : obj;
					
					if(isFuel) {
						setFuel(setSpec);
					}
						
					if(isChem) {
						// Complex Stoichiometry
						// Only replace under certain conditions
						ExSpec replaceKey;
						// When obj equals old this is the undo path, so the entry to move is under
						// the key run used: the replacement, or the default fuel when there is
						// none; otherwise it is under old. A missing key means nothing to move.
						if(theUtil.equal(old, obj)) {
							replaceKey = (replacement == null) ? ExSpecList.getDefaultFuel(true) : (ExSpec)replacement;
						} else {
							replaceKey = (ExSpec)old;
						}

						Double value = getComplexStoichiometry().get(replaceKey);
						if(value == null) return;
						
						getComplexStoichiometry().remove(replaceKey);
						getComplexStoichiometry().put(setSpec, value);
					} 				
				};
			};
		}
		return null;
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		return EmptyTask.INSTANCE;
	}
	
	// Object overrides
	
	@Override
	public String toString() {
		String fuel = d_fuel != null ? d_fuel.getName() : "null";
		return String.format("%s[name=%s,active=%s,predefined=%s,fuel=%s]", this.getClass().getSimpleName(), 
				this.getName(),
				isActive(),
				isPredefined(),
				fuel);
	}
	
	/**
	 * Older streams may lack the type or map; they default to SIMPLE and an empty map so the type
	 * checks and map loops above do not meet null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		if(d_type == null) {
			d_type = ReacType.SIMPLE;
		}
		
		if(d_stoichiometryMap == null) {
			d_stoichiometryMap = new LinkedHashMap<ExSpec,Double>();
		}
	}
	
}
