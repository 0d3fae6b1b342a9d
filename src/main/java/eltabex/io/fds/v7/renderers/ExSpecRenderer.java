/*
 * Writes FDS SPEC records for species, using reaction state and dependency marks to decide which
 * species are written and how. Reaction objects are accepted too, but only to record the reaction
 * type and complex stoichiometry, and they write nothing. The sort puts reactions before species,
 * so when objects are rendered in that order the reaction flags are set before any species is
 * checked. markDependency fills the two lists that shouldRenderExplicit and the
 * LUMPED_COMPONENT_ONLY rule read in render, so those marks only take effect if marking happens
 * before rendering.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.util.Lists;

/** renderer table-entry class for ExSpec
 */
public class ExSpecRenderer extends AFDS7Renderer {
	private final FDSNameMap d_nameMap;
	private final PinConnectionRenderer d_pinConns;
	
	/**
	 * Both flags are overwritten by each Reaction passed to render, so with several reactions the
	 * last one rendered decides them.
	 */
	private boolean d_simpleReacDefined;
	private boolean d_complexReacDefined;
	
	/**
	 * Starts as an empty map so the containsKey check in isLumpedCompOnly_auto works before any
	 * reaction is seen; each rendered Reaction replaces it.
	 */
	private Map<ExSpec, Double> d_stoichiometryMap;
	
	/** list of species that are dependencies of:
	 	1. Particles
	 	2. HVAC filters
	 	3. Species injection lists 
	 	4. Initialization regions
	 	5. Reaction byproducts
	 	6. Smoke detectors
	 */
	private final List<ExSpec> d_requiresExplicit;
	
	/** list of species that are dependencies of other species (lumped components)
	 	and do not require explicit definition
	 */
	private final List<ExSpec> d_lumpedComponentOnly;
	
	/** creates renderer table-entry object for ExSpec */
	public ExSpecRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
	{
		d_nameMap = nameMap;
		d_pinConns = pinConns;
		
		d_simpleReacDefined = false;
		d_complexReacDefined = false;
		
		d_stoichiometryMap = new LinkedHashMap<ExSpec, Double>();
		
		d_requiresExplicit = new ArrayList<ExSpec>();
		d_lumpedComponentOnly = new ArrayList<ExSpec>();
	}
	
	@Override		
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(ExSpec.class);
		// Reaction is registered so render receives reactions and can capture their type before
		// species are handled.
		types.add(Reaction.class);
	}
	
	@Override		
	public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{		
		// A reaction only updates the shared state here and returns true without producing a
		// record.
		if (o instanceof Reaction) {
			Reaction.ReacType reactionType = ((Reaction)o).getReacType();
			d_stoichiometryMap = ((Reaction)o).getComplexStoichiometry();
			
			d_simpleReacDefined = reactionType.equals(Reaction.ReacType.SIMPLE);
			d_complexReacDefined = reactionType.equals(Reaction.ReacType.COMPLEX);
			
			return true;
		}
		
		ExSpec obj = (ExSpec)o;
		
		// Reaction-fuel species never get a SPEC record from this renderer.
		if (obj.getType() == ExSpec.TYPE_REAC_FUEL)
			return false;
		
		if (!shouldRenderExplicit(obj, d_simpleReacDefined, d_complexReacDefined, d_requiresExplicit.contains(obj)))
			return false;
		
		FDSRenderRecord rec = FDS7Const.newRenderRecord("SPEC");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getFYI(), false);
		rec.setValue("MASS_FRACTION_0", obj.getMassFrac0(), false);
		rec.setValue("BACKGROUND", obj.isBackgroundSpec(), false);
		
		// Primitive species write FORMULA or MW depending on the weight type, and neither for any
		// other weight type.
		if (obj.getType() == ExSpec.TYPE_PRIMITIVE) {
			if (obj.getWtType() == ExSpec.WT_FORMULA_SET)
				rec.setValue("FORMULA", obj.getChemFormula());
			else if (obj.getWtType() == ExSpec.WT_MOL_WEIGHT_SET)
				rec.setValue("MW", obj.getMolecularWeight(), false);
			
			// Ramp-valued properties are gathered here under generated IDs and written together by
			// RampRenderer at the end of this branch, before the SPEC record is passed to props.
			Map<String, Ramp> ramps = new HashMap<String, Ramp>();
			
			ExSpec.PrimitiveParams primParams = obj.getPrimParams();
			// Each Variant property writes its value directly when constant, or, when it is a
			// ramp, writes a RAMP ID built from the species name and the ramp key, and keeps the
			// ramp for output.
			if (primParams.isDiffusivitySet()) {
				Variant v = primParams.getDiffusivity();
				if (v.isConstant())
					rec.setValue("DIFFUSIVITY", v.val, false);
				else if (v.isRamp()) {
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_D");
					
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_D", name, false);
				}
			}
			if (primParams.isViscositySet()) {
				Variant v = primParams.getViscosity();
				if (v.isConstant())
					rec.setValue("VISCOSITY", v.val, false);
				else if (v.isRamp()) {
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_MU");
					
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_MU", name, false);
				}
			}
			if (primParams.isSigmaLJSet())
				rec.setValue("SIGMALJ", primParams.getSigmaLJ(), false);
			if (primParams.isEpsilonKLJSet())
				rec.setValue("EPSILONKLJ", primParams.getEpsilonKLJ(), false);
			// An empty surrogate string means none, so RADCAL_ID is left out.
			if (primParams.getRadCalSurrogate().length() > 0)
				rec.setValue("RADCAL_ID", primParams.getRadCalSurrogate(), false);
			// The three solid-particle values are written only together with AEROSOL, never on
			// their own.
			if (primParams.isAerosol()) {
				rec.setValue("AEROSOL", primParams.isAerosol(), false);
				rec.setValue("DENSITY_SOLID", primParams.getDensitySolid(), false);
				rec.setValue("CONDUCTIVITY_SOLID", primParams.getConductivitySolid(), false);
				rec.setValue("MEAN_DIAMETER", primParams.getMeanDiameter(), false);
			}
			if (primParams.isSpecHeatSet()) {
				Variant v = primParams.getSpecHeat();
				if (v.isConstant())
					rec.setValue("SPECIFIC_HEAT", v.val, false);
				else if (v.isRamp()) {
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_CP");
					
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_CP", name, false);
				}
			}
			if (primParams.isRefTempSet())
				rec.setValue("REFERENCE_TEMPERATURE", primParams.getRefTemp(), false);
			if (primParams.isRefEnthalpySet()) {
				// These properties are expected to be constant only; only their val is written,
				// with no ramp path.
				assert(primParams.getRefEnthalpy().isConstant());
				rec.setValue("REFERENCE_ENTHALPY", primParams.getRefEnthalpy().val, false);
			}
			if (primParams.isDensityLiquidSet()) {
				assert(primParams.getDensityLiquid().isConstant());
				rec.setValue("DENSITY_LIQUID", primParams.getDensityLiquid().val, false);
			}
			if (primParams.isSpecHeatLiquidSet()) {
				Variant v = primParams.getSpecHeatLiquid();
				if (v.isConstant())
					rec.setValue("SPECIFIC_HEAT_LIQUID", v.val, false);
				else if (v.isRamp()) {
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_CP_L");
					
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_CP_L", name, false);
				}
			}
			if (primParams.isVapTempSet()) {
				assert(primParams.getVapTemp().isConstant());
				rec.setValue("VAPORIZATION_TEMPERATURE", primParams.getVapTemp().val, false);
			}
			if (primParams.isMeltingTempSet()) {
				assert(primParams.getMeltTemp().isConstant());
				rec.setValue("MELTING_TEMPERATURE", primParams.getMeltTemp().val, false);
			}
			if (primParams.isHoVaporizationSet()) {
				assert(primParams.getHoVaporization().isConstant());
				rec.setValue("HEAT_OF_VAPORIZATION", primParams.getHoVaporization().val, false);
			}
			if (primParams.isEoFormationSet()) {
				assert(primParams.getEoFormation().isConstant());
				rec.setValue("ENTHALPY_OF_FORMATION", primParams.getEoFormation().val, false);
			}
			if (primParams.isHVRefTempSet()) {
				assert(primParams.getHVRefTemp().isConstant());
				rec.setValue("H_V_REFERENCE_TEMPERATURE", primParams.getHVRefTemp().val, false);
			}
			
			RampRenderer.render(props, ramps, d_pinConns);
		} else if (obj.getType() == ExSpec.TYPE_LUMPED_MASS || obj.getType() == ExSpec.TYPE_LUMPED_VOLUME) {
			// Lumped species copy their composition into two parallel lists filled in the same
			// iteration order, so SPEC_ID[i] pairs with fraction[i]; a composition {A: 0.7, B:
			// 0.3} gives SPEC_ID [A, B] and fractions [0.7, 0.3].
			int size = obj.getComposition().entrySet().size();
			
			// The lists are pre-sized with nulls so set(i) can be used while iterating.
			List<String> primSpecs = Lists.filled(size, null);
			List<Double> fractions = Lists.filled(size, null);
			
			int i = 0;
			for (Map.Entry<ExSpec, Double> entry : obj.getComposition().entrySet()) {
				primSpecs.set(i, entry.getKey().getName());
				fractions.set(i, entry.getValue());
				i++;
			}
			
			rec.setValue("SPEC_ID", primSpecs, false);
			if (obj.getType() == ExSpec.TYPE_LUMPED_MASS)
				rec.setValue("MASS_FRACTION", fractions, false);
			else
				rec.setValue("VOLUME_FRACTION", fractions, false);
		}
		
		// determine lumped component only value
		// if explicitly set, then just write premade value
		// otherwise, do NOT write LUMPED_COMPONENT_ONLY if not necessary (as many as possible)
		boolean lumpedOnly = false;
		// AUTO computes the flag only when some reaction was seen; TRUE forces it; any other rule
		// leaves it false.
		if (obj.getLumpedComponentOnlyRule().equals(ExSpec.LUMPED_RULE.AUTO)) {
			
			// only lumpedOnly auto-calc if reaction is defined
			if (d_simpleReacDefined || d_complexReacDefined)
				lumpedOnly = isLumpedCompOnly_auto(obj);
		} else if (obj.getLumpedComponentOnlyRule().equals(ExSpec.LUMPED_RULE.TRUE))
			lumpedOnly = true;
		
		rec.setValue("LUMPED_COMPONENT_ONLY", lumpedOnly, false);
		
		renderCustomFDSProps(rec, obj);
		
		props.render(rec, o);
		return true;
	}
	
	/**
	 * Rules are checked in a fixed order and the first match wins. Example: a primitive species
	 * marked only as a lumped component, with no custom props, not background and not in the
	 * complex stoichiometry returns true even if it has an initial mass fraction, because that
	 * check comes later.
	 */
	private boolean isLumpedCompOnly_auto(ExSpec spec)
	{
		boolean isTruePrim = spec.getType() == ExSpec.TYPE_PREDEFINED || spec.getType() == ExSpec.TYPE_PRIMITIVE;
		boolean isLumpedDep = d_lumpedComponentOnly.contains(spec);
		boolean notCustom = spec.getCustomFDSProps().isEmpty();
		boolean lumpedAirComp = ExSpecList.LUMPED_AIR_COMPS.contains(spec.getName());
		boolean lumpedProdComp = ExSpecList.LUMPED_PRODUCT_COMPS.contains(spec.getName());
		boolean lumpedPredefComp = lumpedAirComp || lumpedProdComp;
		// Species named in an active complex reaction's stoichiometry must stay standalone, so
		// they are excluded first.
		boolean isComplexStoichiometrySpec = d_complexReacDefined && d_stoichiometryMap.containsKey(spec);
		
		if (isComplexStoichiometrySpec || spec.isBackgroundSpec())
			return false;
		
		// isLumpedDep, true primitive type spec, no custom FDS props
		if (isLumpedDep && isTruePrim && notCustom)
			return true;
		
		// explicitly required --> write LUMPED_COMPONENT_ONLY = .FALSE.
		if (d_requiresExplicit.contains(spec))
			return false;
		
		// if this species has an initial mass fraction, we do NOT want to write LUMPED_COMP_ONLY = .T.
		if (spec.getMassFrac0() > 0)
			return false;
		
		// lumped product component, no custom FDS props
		if (d_simpleReacDefined && lumpedPredefComp && notCustom)
			return true;
		
		// predefined air components lumpedOnly case
		if (lumpedAirComp && notCustom)
			return true;
		
		return false;
	}
	
	@Override
	public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
	{
		// Non-species objects, including reactions, are never marked by this method.
		if (!(obj instanceof ExSpec))
			return false;
		
		ExSpec specObj = (ExSpec)obj;
		
		// A positive initial mass fraction always forces output; returning here means the species
		// is added to neither list.
		if (specObj.getMassFrac0() > 0)
			return true;
		
		boolean shouldRender = false;
		boolean requiresExplicit = false;
		boolean lumpedCompOnly = false;
		
		// Each dependency points from a dependent source to this species; the source type decides
		// whether and how it must be written.
		for (Dependency dep : deps.getDependents(obj)) {
			
			// NOTE: dep TO obj, the obj is a dependency of the dep source
			if (dep.source instanceof Reaction) {
				
				// ignore predefined species for an active simple reaction
				if (((Reaction)dep.source).getReacType().equals(Reaction.ReacType.SIMPLE)) {
					// A predefined species used by an active simple reaction ends the whole check
					// with false, even if other dependents would want it written. Simple-reaction
					// dependents never set shouldRender.
					if (ExSpecList.equalsPredefinedSpecies(specObj)) {
						
						if (((Reaction)dep.source).isActive())
							return false;
					}
					continue;
				}
				
				// reactions will already be rendered, but simply need to mark this object as dep
				if (((Reaction)dep.source).isActive())
					shouldRender = true;
			}
			
			// the species reqires explicit definition in these cases
			else if (dep.source instanceof Particle
			   || dep.source instanceof HvacFilter
			   || dep.source instanceof ReacByproducts
			   || dep.source instanceof SpecInjList
			   || dep.source instanceof InitRegion
			   || dep.source instanceof SmokeDetector) {
				// Any of these dependents makes the species both required explicit and rendered.
				requiresExplicit = true;
				shouldRender = true;
			}
			else if (dep.source instanceof ExSpec) {
				
				/* mark lumped component spec -- will later be ignored if dep states 
				 	otherwise
				 */
				lumpedCompOnly = true;
				
				// A species that is a component of another species is rendered and marked
				// lumped-only as a candidate.
				shouldRender = true;
			}
			// and catch all case
			else {
				shouldRender = true;
			}
		}
		
		// Explicit requirement takes precedence, so a species goes into at most one list per call.
		if (requiresExplicit)
			d_requiresExplicit.add(specObj);
		else if (lumpedCompOnly)
			d_lumpedComponentOnly.add(specObj);
		
		return shouldRender;
	}
	
	@Override
	public Collection<IPyroObject> sortPyroObjects(Collection<IPyroObject> objs)
	{
		// Empty input is returned unchanged rather than copied.
		if (objs.isEmpty())
			return objs;
		
		List<IPyroObject> specList = new ArrayList<IPyroObject>(objs);	
		// Reactions sort before species; reactions among themselves are ordered by identity hash,
		// which is arbitrary but stable for the run, and species use their own compareTo.
		Collections.sort(specList, (o1, o2) -> {
            if (o1 instanceof Reaction && o2 instanceof Reaction)
                return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
            if (o1 instanceof Reaction && o2 instanceof ExSpec)
                return -1;	// listed first
            if (o1 instanceof ExSpec && o2 instanceof Reaction)
                return 1;	// listed second
            if (o1 instanceof ExSpec && o2 instanceof ExSpec)
                return ((ExSpec)o1).compareTo((ExSpec)o2);
            // Any other pair of types compares as equal.
            return 0;
        });
		
		return specList;
	}
	
	
	/** determines if the specified spec type/component should be rendered explicitly
	 	based on a set of rules for the species
	 */
	public static boolean shouldRenderExplicit(ExSpec spec, boolean simpleReac, boolean complexReac, boolean requiredExplicit)
	{
		// Force-write overrides every exclusion rule below.
		if (spec.isForceWrite())
			return true;
		
		// Air and product components are suppressed only when nothing requires them explicitly:
		// air components when no reaction exists, and air or product components that match the
		// predefined definition under a simple reaction.
		if (!requiredExplicit) {
			// no reaction and AIR comp 
			if (!simpleReac && !complexReac && ExSpecList.LUMPED_AIR_COMPS.contains(spec.getName()))
				return false;
			
			// simple reaction and default AIR or PRODUCT comp 
			if (simpleReac
				&& (ExSpecList.LUMPED_AIR_COMPS.contains(spec.getName()) 
					|| ExSpecList.LUMPED_PRODUCT_COMPS.contains(spec.getName()))
				&& ExSpecList.equalsPredefinedSpecies(spec))
				return false;
		}
		
		// implied species exclusion
		if (spec.getType() == ExSpec.TYPE_PREDEFINED_LUMPED) {
			
			// skip predefined AIR unless a complex reaction is defined
			if (spec.getName().equals(ExSpecList.Predefined.AIR.getName()) && !complexReac) {
				if (ExSpecList.equalsPredefinedSpecies(spec))
					return false;
			}
			
			else if (spec.getName().equals(ExSpecList.Predefined.PRODUCTS.getName()) && simpleReac) {
				if (ExSpecList.equalsPredefinedSpecies(spec))
					return false;
			}
		}
		
		return true;
	}
}
