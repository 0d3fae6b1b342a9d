package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

/**
 * Renders each Reaction as a REAC record; ExSpec objects are only collected as context and produce
 * no record here.
 */
public class ReactionRenderer extends AFDS7Renderer {
	private final List<ExSpec> d_renderedSpec = new ArrayList<>();

	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Reaction.class);
		types.add(ExSpec.class);
	}

	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		// Save ExSpec objects for reference.
		d_renderedSpec.addAll(theUtil.filter(objs, ExSpec.class));

		// Render out the REAC records.
		return super.render(props, theUtil.filter(objs, Reaction.class));
	}

	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {
		Reaction obj = (Reaction) o;
		FDSRenderRecord rec = FDS7Const.newRenderRecord("REAC");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getFYI(), false);
		if ( obj.getReacType().equals(Reaction.ReacType.SIMPLE) ) {
			renderSimple(rec, obj);
		} else if ( obj.getReacType().equals(Reaction.ReacType.COMPLEX) ) {
			renderComplex(rec, obj); 
		}
		
		this.renderCustomFDSProps(rec, obj);
		
		// Multi-line output is turned on only for this record; push/pop restores the previous
		// setting for later records.
		props.props().pushProps();
		props.props().setRenderMultiLine(true);
		props.render(rec, o);
		props.props().popProps();
		return true;
	}
	
	private void renderComplex(FDSRenderRecord rec, Reaction reac) {
		// Only a constant heat of combustion is rendered.
		if ( reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT ) {
			rec.setValue("HEAT_OF_COMBUSTION", reac.getHeatOfCombustion().val, false);
		}
		
		rec.setValue("FUEL", reac.getFuel().getName());
		
		// Now, render out the complex chemistry.
		final Map<ExSpec, Double> chem = reac.getComplexStoichiometry();
		final List<String> specsToRender = new ArrayList<>();
		final List<Double> nuVals = new ArrayList<>();
		
		// Entries are ordered by ascending coefficient, so negative NU values (consumed species)
		// come before positive ones (products), and SPEC_ID_NU and NU stay index-aligned.
		chem.entrySet().stream()
			.sorted((kvPair1, kvPair2) -> kvPair1.getValue().compareTo(kvPair2.getValue()))
			.forEachOrdered((kvPair) -> {
				specsToRender.add(kvPair.getKey().getName());
				nuVals.add(kvPair.getValue());
			});
		
		rec.setValue("SPEC_ID_NU", specsToRender);
		rec.setValue("NU", nuVals);
	}
	
	private void renderSimple(FDSRenderRecord rec, Reaction reac) {
		renderFuel(rec, reac);
		
		// Suppression
		if ( reac.allowSuppression() ) { renderSuppression(rec, reac); }
		
		// By-Products and Energetics
		renderByProducts(rec, reac);
	}
	
	private void renderFuel(FDSRenderRecord rec, Reaction reac) {
		// Has the user provided a spec... or is a generic fuel acceptable for
		// use?
		if ( reac.getFuel() != null ) {
			rec.setValue("FUEL", reac.getFuel().getName());
		} else {
			String baseName = reac.getName() + "_" + Intl.intl("FUEL");
			NameGenerator nameGen = new NameGenerator("");
			
			// Make sure this name doesn't conflict with anything already
			// rendered.
			for ( ExSpec spec : d_renderedSpec ) {
				nameGen.registerName(spec.getName());
			}
			
			// Predefined species names are reserved as well, so a generated name never shadows one
			// of them.
			nameGen.registerNames(ExSpecList.PREDEFINED.keySet());
			
			final String generatedName = nameGen.generateValidName(baseName);
			nameGen.registerName(generatedName);
			
			rec.setValue("FUEL", generatedName);
		}
		
		
		// Before we can render the chemical formula, we have to check if
		// we can render it as strings or are stuck with real numbers.
		int iC = (int) reac.getC();
		int iH = (int) reac.getH();
		int iO = (int) reac.getO();
		int iN = (int) reac.getN();
		
		if ( iC != reac.getC() || iH != reac.getH() || iO != reac.getO() ||
				iN != reac.getN() ) {
			// We have a non-integer formula and can't use formula strings.  Go
			// with this mess of real numbers instead.
			renderFormulaReals(rec, reac);
		} else {
			renderFormulaString(rec, iC, iH, iO, iN);
		}
	}

	private void renderFormulaString(FDSRenderRecord rec, int iC, int iH, int iO, int iN) {
		String formula = "";
		
		if ( iC > 0 ) {
			String cFormula = String.format("C%d", iC);
			formula = formula.length() > 0 ? formula.concat(cFormula) : cFormula;
		}
		
		if ( iH > 0 ) {
			String hFormula = String.format("H%d", iH);
			formula = formula.length() > 0 ? formula.concat(hFormula) : hFormula;
		}
		
		if ( iO > 0 ) {
			String oFormula = String.format("O%d", iO);
			formula = formula.length() > 0 ? formula.concat(oFormula) : oFormula;
		}
		
		if ( iN > 0 ) {
			String nFormula = String.format("N%d", iN);
			formula = formula.length() > 0 ? formula.concat(nFormula) : nFormula;
		}
		
		// If every count is zero or negative, no FORMULA is written at all.
		if ( !formula.isEmpty() ) {
			rec.setValue("FORMULA", formula);
		}
	}

	private void renderFormulaReals(FDSRenderRecord rec, Reaction reac) {
		// Extremely simple!  Just render out the fuel stoichiometric values as
		// they appear now.
		rec.setValue("C", reac.getC(), false);
		rec.setValue("H", reac.getH(), false);
		rec.setValue("O", reac.getO(), false);
		rec.setValue("N", reac.getN(), false);
	}
	
	private void renderSuppression(FDSRenderRecord rec, Reaction reac) {
		// Critical flame temperature
		rec.setValue("CRITICAL_FLAME_TEMPERATURE", reac.getCritFlameTemp(), false);
		
		// Auto-ignition temperature
		if ( reac.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT ) {
			rec.setValue("AUTO_IGNITION_TEMPERATURE", reac.getAutoIgnitionTemp().val, false);
		}
	}
	
	private void renderByProducts(FDSRenderRecord rec, Reaction reac) {
		// By-Products Yield
		rec.setValue("CO_YIELD", reac.getCOYield(), false);
		rec.setValue("SOOT_YIELD", reac.getSootYield(), false);
		rec.setValue("HCN_YIELD", reac.getHCNYield(), false);
		
		// Energy/Combustion
		if ( reac.getEnergyType() == Reaction.EnergyRelease.EPUMO2 ) {
			rec.setValue("EPUMO2", reac.getEpumo2(), false);
		} else if ( reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT ) {
			rec.setValue("HEAT_OF_COMBUSTION", reac.getHeatOfCombustion().val, false);
		}
		
		// Radiative
		if ( reac.getRadiativeFraction().getType() != Variant.Type.DEFAULT ) {
			rec.setValue("RADIATIVE_FRACTION", (UnitDouble)reac.getRadiativeFraction().val);
		}
		
		// Ideal
		rec.setValue("IDEAL", reac.isIdeal(), false);
	}

	@Override
	public boolean markDependency(DepSnapshot deps, final IPyroObject obj, final boolean renderExplicit) {
		// ExSpec objects are not marked as dependencies; everything else is.
		if ( obj instanceof ExSpec ) {
			return false;
		}
		return true;
	}
}
