package eltabex.io.fds.v6.renderers;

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
import eltabex.domain.ExSpecList.Predefined;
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
import eltabex.domain.reaction.Reaction.ReacType;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.util.Lists;

public class ExSpecRenderer extends AFDS6Renderer
{
	private final FDSNameMap d_nameMap;
	
	private final PinConnectionRenderer d_pinConns;
	
	/**
	 * Set by the last Reaction rendered. Both flags stay false until a Reaction has been
	 * processed.
	 */
	private boolean d_simpleReacDefined;
	private boolean d_complexReacDefined;
	private Map<ExSpec, Double> d_stoichiometryMap;
	
	/**
	 * Filled by markDependency and never cleared. The lists assume one renderer instance per
	 * export.
	 */
	private final List<ExSpec> d_requiresExplicit, d_lumpedComponentOnly;
	
	public ExSpecRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
	{
		super();
		
		d_nameMap = nameMap;
		d_pinConns = pinConns;
		
		d_simpleReacDefined = false;
		d_complexReacDefined = false;
		d_stoichiometryMap = new LinkedHashMap<ExSpec, Double>();
		
		d_requiresExplicit = new ArrayList<ExSpec>();
		d_lumpedComponentOnly = new ArrayList<ExSpec>();
	}
	
	@Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		types.add(ExSpec.class);
		types.add(Reaction.class);
	}

	@Override public boolean render(IFDSRecordRenderer props, IPyroObject o)
	{
		// A Reaction writes no record here. It only sets the reaction flags and stoichiometry map
		// used by the species that follow, which is why sortPyroObjects puts reactions first. A
		// later reaction overwrites the state left by an earlier one.
		if (o instanceof Reaction)
		{
			ReacType reactionType = ((Reaction)o).getReacType();
			d_stoichiometryMap = ((Reaction)o).getComplexStoichiometry();
			d_simpleReacDefined = reactionType.equals(ReacType.SIMPLE);
			d_complexReacDefined = reactionType.equals(ReacType.COMPLEX);
			return true;
		}
		
		ExSpec obj = (ExSpec)o;
		// Type 4 species are never written as a SPEC record.
		if (obj.getType() == ExSpec.TYPE_REAC_FUEL)
			return false;
		
		//If should not be rendered, short circuit
		if (!shouldRenderExplicit(obj, d_simpleReacDefined, d_complexReacDefined,
				d_requiresExplicit.contains(obj)))
			return false;
		
		FDSRenderRecord rec = FDS6Const.newRenderRecord("SPEC");
		
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getFYI(), false);
		rec.setValue("MASS_FRACTION_0", obj.getMassFrac0(), false);
		rec.setValue("BACKGROUND", obj.isBackgroundSpec(), false);
		
		// Type 1 is the only type that writes physical properties. Types 2 and 3 write a
		// composition, where type 2 uses mass fractions and type 3 uses volume fractions.
		if (obj.getType() == ExSpec.TYPE_PRIMITIVE)
		{
			if (obj.getWtType() == ExSpec.WT_FORMULA_SET)
				rec.setValue("FORMULA", obj.getChemFormula());
			else if (obj.getWtType() == ExSpec.WT_MOL_WEIGHT_SET)
				rec.setValue("MW", obj.getMolecularWeight(), false);

			// Collects the ramps named by this species so they are written right after it through
			// RampRenderer, each under an ID derived from the species name.
			Map<String, Ramp> ramps = new HashMap<String, Ramp>();
			
			ExSpec.PrimitiveParams primParams = obj.getPrimParams();
			if (primParams.isDiffusivitySet())
			{
				Variant v = primParams.getDiffusivity();
				if (v.isConstant())
				{
					rec.setValue("DIFFUSIVITY", v.val, false);
				}
				else if (v.isRamp())
				{
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_D");
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_D", name, false);
				}	
			}
			
			if (primParams.isViscositySet())
			{
				Variant v = primParams.getViscosity();
				if (v.isConstant())
				{
					rec.setValue("VISCOSITY", v.val, false);
				}
				else if (v.isRamp())
				{
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_MU");
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_MU", name, false);
				}
			}
			
			if (primParams.isSigmaLJSet())
				rec.setValue("SIGMALJ", primParams.getSigmaLJ(), false);
			if (primParams.isEpsilonKLJSet())
				rec.setValue("EPSILONKLJ", primParams.getEpsilonKLJ(), false);
			// An empty surrogate name means none was chosen, and RADCAL_ID is left out.
			if (primParams.getRadCalSurrogate().length() > 0)
				rec.setValue("RADCAL_ID", primParams.getRadCalSurrogate(), false);
			
			if (primParams.isAerosol())
			{
				rec.setValue("AEROSOL", primParams.isAerosol(), false);
				rec.setValue("DENSITY_SOLID", primParams.getDensitySolid(), false);
				rec.setValue("CONDUCTIVITY_SOLID", primParams.getConductivitySolid(), false);
				rec.setValue("MEAN_DIAMETER", primParams.getMeanDiameter(), false);
			}
			
			if (primParams.isSpecHeatSet())
			{
				Variant v = primParams.getSpecHeat();
				if (v.isConstant())
				{
					rec.setValue("SPECIFIC_HEAT", v.val, false);
				}
				else if (v.isRamp())
				{
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_CP");
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_CP", name, false);
				}	
			}
			
			if (primParams.isRefTempSet())
				rec.setValue("REFERENCE_TEMPERATURE", primParams.getRefTemp(), false);
			if (primParams.isRefEnthalpySet())
			{
				assert primParams.getRefEnthalpy().isConstant();
				rec.setValue("REFERENCE_ENTHALPY", primParams.getRefEnthalpy().val, false);
			}
			if (primParams.isDensityLiquidSet())
			{
				assert primParams.getDensityLiquid().isConstant();
				rec.setValue("DENSITY_LIQUID", primParams.getDensityLiquid().val, false);
			}
			if (primParams.isSpecHeatLiquidSet())
			{
				Variant v = primParams.getSpecHeatLiquid();
				if (v.isConstant())
				{
					rec.setValue("SPECIFIC_HEAT_LIQUID", v.val, false);
				}
				else if (v.isRamp())
				{
					String name = RampRenderer.createID(d_nameMap, obj.getName(), "RAMP_CP_L");
					ramps.put(name, (Ramp)v.val);
					rec.setValue("RAMP_CP_L", name, false);
				}	
			}
			
			if (primParams.isVapTempSet())
			{
				assert primParams.getVapTemp().isConstant();
				rec.setValue("VAPORIZATION_TEMPERATURE", primParams.getVapTemp().val, false);
			}
			if (primParams.isMeltingTempSet())
			{
				assert primParams.getMeltTemp().isConstant();
				rec.setValue("MELTING_TEMPERATURE", primParams.getMeltTemp().val, false);
			}
			if (primParams.isHoVaporizationSet())
			{
				assert primParams.getHoVaporization().isConstant();
				rec.setValue("HEAT_OF_VAPORIZATION", primParams.getHoVaporization().val, false);
			}
			if (primParams.isEoFormationSet())
			{
				assert primParams.getEoFormation().isConstant();
				rec.setValue("ENTHALPY_OF_FORMATION", primParams.getEoFormation().val, false);
			}
			if (primParams.isHVRefTempSet())
			{
				assert primParams.getHVRefTemp().isConstant();
				rec.setValue("H_V_REFERENCE_TEMPERATURE", primParams.getHVRefTemp().val, false);
			}
			
			// Runs even when the map is empty. It must run here, after every ramp property has
			// been checked.
			RampRenderer.render(props, ramps, d_pinConns);
		}
		else if (obj.getType() == ExSpec.TYPE_LUMPED_MASS || obj.getType() == ExSpec.TYPE_LUMPED_VOLUME)
		{
			// Both lists are pre-sized and filled by index so SPEC_ID and the fraction list stay
			// aligned entry for entry in the composition's iteration order.
			int size = obj.getComposition().entrySet().size();
			List<String> primSpecs = Lists.filled(size, null);
			List<Double> fractions = Lists.filled(size, null);
			
			int i = 0;
			for (Map.Entry<ExSpec, Double> entr : obj.getComposition().entrySet())
			{
				primSpecs.set(i, entr.getKey().getName());
				fractions.set(i, entr.getValue());
				++i;
			}
				
			rec.setValue("SPEC_ID", primSpecs, false);
			if (obj.getType() == ExSpec.TYPE_LUMPED_MASS)
				rec.setValue("MASS_FRACTION", fractions, false);
			else
				rec.setValue("VOLUME_FRACTION", fractions, false);
		}

		//Explicitly mark lumped component only... conditions depend on 1)
		//regular stoichiometry 2) complex stoichiometry
		boolean lumpedOnly = false;
		// AUTO only applies when some reaction was seen, so with no reaction an AUTO species is
		// written with the flag false. Any rule other than AUTO or TRUE also gives false.
		if (obj.getLumpedComponentOnlyRule().equals(ExSpec.LUMPED_RULE.AUTO))
		{
			if (d_simpleReacDefined || d_complexReacDefined)
				lumpedOnly = isLumpedCompOnly_auto(obj); 
		}
		else if (obj.getLumpedComponentOnlyRule().equals(ExSpec.LUMPED_RULE.TRUE))
			lumpedOnly = true;
		rec.setValue("LUMPED_COMPONENT_ONLY", lumpedOnly, false);
		
		renderCustomFDSProps(rec, obj);
		
		props.render(rec, o);
		
		return true;
	}
	
	/** Applies the FDS rules for the lumped component only flag.
	 */
	private boolean isLumpedCompOnly_auto(ExSpec spec)
	{
		// Types 0 and 1 count as true primitives. Only these can be auto-flagged when another
		// species depends on them.
		boolean isTruePrim = spec.getType() == ExSpec.TYPE_PREDEFINED || spec.getType() == ExSpec.TYPE_PRIMITIVE;
		boolean isLumpedDep = d_lumpedComponentOnly.contains(spec);
		boolean notCustom = spec.getCustomFDSProps().isEmpty(); //Custom FDS props requires explicit
		
		boolean lumpedAirComp = ExSpecList.LUMPED_AIR_COMPS.contains(spec.getName());
		boolean lumpedProdComp = ExSpecList.LUMPED_PRODUCT_COMPS.contains(spec.getName());
		boolean lumpedPredefComp = lumpedAirComp || lumpedProdComp;
		
		boolean isComplexStoichiometrySpec = d_complexReacDefined &&
				d_stoichiometryMap.containsKey(spec);
		
		//If it's got complex stoichiometry, it isn't
		if (isComplexStoichiometrySpec || spec.isBackgroundSpec())
			return false;
		
		//If it's got both lumped component only and it's depended upon by some
		//sort only-defined objects
		if (isLumpedDep && isTruePrim && notCustom)
			return true;
		// The remaining automatic rules apply only to species that no particle, filter, byproduct,
		// injection, init region or smoke detector depends on.
		if (!d_requiresExplicit.contains(spec))
		{
			//General rule is that it's not got any boundary conditions or
			//explicit depdenencies -- further simple reaction or predefined
			//lumped species
			if (!(spec.getMassFrac0() <= 0.0))
				return false;
			
			// Next rules have already determined that there
			// are no current stoichiometry conflicts
			if (d_simpleReacDefined && lumpedPredefComp && notCustom)
			{
				//Lumped air & product species
				return true;
			}
			// A lumped air component with no custom props is flagged even when no simple reaction
			// is defined.
			if (lumpedAirComp && notCustom)
			{
				//Rest of lumped air component (as long as they don't have
				//boundary conditions which we've already eliminated)
				return true;
			}
		}
		
		//Default is false
		return false;
	}

	@Override public boolean markDependency(DepSnapshot deps, IPyroObject obj,
			boolean renderExplicit)
	{
		// A positive ambient mass fraction forces rendering before any dependents are examined.
		if (!(obj instanceof ExSpec))
			// Only deal with species deps
			return false;
		ExSpec specObj = (ExSpec)obj;
		
		// If this has a mass fraction it needs to be rendered regardless of the
		// user rules of forcing necessity (since FDS requires ambient species)
		if (specObj.getMassFrac0() > 0.0)
			return true;
		
		boolean shouldRender = false;
		boolean requiresExplicit = false;
		boolean lumpedCompOnly = false;
		// Returns false as soon as an active simple reaction uses a predefined species, even if an
		// earlier dependent already set shouldRender or requiresExplicit. The order of dependents
		// therefore matters.
		for (Dependency dep : deps.getDependents(obj))
		{
			if (dep.source instanceof Reaction)
			{
				if (((Reaction)dep.source).getReacType().equals(ReacType.SIMPLE)
						&& ExSpecList.equalsPredefinedSpecies(specObj)
						&& ((Reaction)dep.source).isActive())
					//If it's a simple reaction, predefined species, and active
					//let FDS render automatically
					return false;
				
				//Else simply makes sure we're rendering -- must come before species
				shouldRender = true;
			}
			else if (dep.source instanceof Particle ||
					dep.source instanceof HvacFilter ||
					dep.source instanceof ReacByproducts ||
					dep.source instanceof SpecInjList ||
					dep.source instanceof InitRegion ||
					dep.source instanceof SmokeDetector)
			{
				requiresExplicit = true;
				shouldRender = true;
			}
			else if (dep.source instanceof ExSpec)
			{
				//Lumped component only
				lumpedCompOnly = true;
				shouldRender = true;
			}
			else
			{
				//If it gets to this point it's a weird dependency, we'll start
				//rendering and hope that it gets here early enough!
				shouldRender = true;
			}
		}
		
		// Only one list is updated, and requiresExplicit wins. A species needed by both a boundary
		// object and another species goes only into d_requiresExplicit, so isLumpedCompOnly_auto
		// never auto-flags it as a lumped dependency.
		if (requiresExplicit)
			d_requiresExplicit.add(specObj);
		else if (lumpedCompOnly)
			d_lumpedComponentOnly.add(specObj);

		return shouldRender;
	}

	@Override public Collection<IPyroObject> sortPyroObjects(
			Collection<IPyroObject> objs)
	{
		if (objs.isEmpty())
			return objs;
		
		List<IPyroObject> specList = new ArrayList<IPyroObject>(objs);
		
		Collections.sort(specList, (IPyroObject o1, IPyroObject o2) ->
		{
			// Two reactions have no natural order, so identity hash codes give them an arbitrary
			// but consistent order within one run. Reactions must sort before every species so
			// render() has set the reaction flags and stoichiometry before any SPEC is written.
			if (o1 instanceof Reaction && o2 instanceof Reaction)
				return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
			else if (o1 instanceof Reaction && o2 instanceof ExSpec)
				return -1;
			else if (o1 instanceof ExSpec && o2 instanceof Reaction)
				return 1;
			else if (o1 instanceof ExSpec && o2 instanceof ExSpec)
				return ((ExSpec)o1).compareTo((ExSpec)o2);
			return 0;
		});
		return specList;
	}
	
	/**
	 * Decides whether a species needs its own SPEC record or can be left for FDS to supply.
	 * requiredExplicit stops the lumped-air and lumped-predefined cut-outs, but type 5 AIR and
	 * PRODUCTS can still be dropped.
	 */
	public static boolean shouldRenderExplicit(ExSpec spec, boolean simpleReac,
			boolean complexReac, boolean requiredExplicit)
	{
		//User always has the final say
		if (spec.isForceWrite())
			return true;
		
		//Cut out air if lumped and ambient + don't render air with this lazy
		//conditional if we're not sure that we're actually rendering everything
		//required
		if (!requiredExplicit)
		{
			if (!simpleReac && !complexReac
					&& ExSpecList.LUMPED_AIR_COMPS.contains(spec.getName()))
				return false;

			//Cut out lumped species if predefined
			if (simpleReac
					&& (ExSpecList.LUMPED_AIR_COMPS.contains(spec.getName())
							|| ExSpecList.LUMPED_PRODUCT_COMPS.contains(spec.getName()))
					&& ExSpecList.equalsPredefinedSpecies(spec))
				return false;
		}
		//Else we're actually sure that the lumped air species is truly required,
		//we don't have to render the full mecca-lecca Voltron
		
		//2. If it's predefined air or products (note that we've already cut out
		//lumped air)...
		if (spec.getType() == ExSpec.TYPE_PREDEFINED_LUMPED)
		{
			// With a complex reaction, AIR is always written, even when it matches the predefined
			// definition.
			if (spec.getName().equals(Predefined.AIR.getName()) && !complexReac)
			{
				//Make sure it isn't normal air
				if (ExSpecList.equalsPredefinedSpecies(spec))
					return false;
			}
			else if (spec.getName().equals(Predefined.PRODUCTS.getName())
						&& simpleReac && ExSpecList.equalsPredefinedSpecies(spec))
			{
				//If it's the product of a simple reaction and it's predefined
				//let FDS do the work
				return false;
			}
		}
		
		//This is the most common case
		return true;
	}
}
