/*
 * Writes one REAC record per Reaction, filled by a simple or a complex scheme depending on the
 * reaction type. The collection render first records every ExSpec in the batch. A simple reaction
 * with no fuel set then gets a generated fuel name that avoids the names of species seen so far
 * and of predefined species. Simple reactions also get optional suppression and by-product fields,
 * while complex ones get a heat of combustion and a sorted stoichiometry list.
 */
package eltabex.io.fds.v6.renderers;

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
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

public class ReactionRenderer extends AFDS6Renderer {
  /**
   * Grows across every collection render call and is never cleared, and it is read only when
   * generating fuel names.
   */
  private final List<ExSpec> d_renderedSpec = new ArrayList<ExSpec>();
  
  public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
    types.add(Reaction.class);
    types.add(ExSpec.class);
  }

  public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
    // Species are gathered before the reactions are rendered, so species in the same batch already
    // count toward name collisions.
    d_renderedSpec.addAll(theUtil.filter(objs, ExSpec.class));
    return super.render(props,theUtil.filter(objs, Reaction.class));
  }

  public boolean render(IFDSRecordRenderer props, IPyroObject o) {
    Reaction obj = (Reaction) o;
    FDSRenderRecord rec = FDS6Const.newRenderRecord("REAC");

    rec.setValue("ID", obj.getName());
    rec.setValue("FYI", obj.getFYI(), false);

    if (obj.getReacType().equals(Reaction.ReacType.SIMPLE))
      renderSimple(rec, obj);
    else if (obj.getReacType().equals(Reaction.ReacType.COMPLEX))
      renderComplex(rec, obj);

    renderCustomFDSProps(rec, obj);

    // Push and pop scope the multi-line setting to this record and restore the previous formatting
    // afterwards.
    props.props().pushProps();
    props.props().setRenderMultiLine(true);
    props.render(rec, o);
    props.props().popProps();

    return true;
  }

  private void renderComplex(FDSRenderRecord rec, Reaction reac) {
    if (reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT)
      rec.setValue("HEAT_OF_COMBUSTION", reac.getHeatOfCombustion().val, false);
    rec.setValue("FUEL", reac.getFuel().getName());
    Map<ExSpec, Double> chem = reac.getComplexStoichiometry();
    List<String> specsToRender = new ArrayList<String>();
    List<Double> nuVals = new ArrayList<Double>();
    // Entries are sorted by coefficient in ascending order and both lists are filled in this one
    // pass, so SPEC_ID_NU and NU stay index-aligned. For example, coefficients 2 and -1 put the -1
    // species first.
    chem.entrySet().stream()
    .sorted((kvPair1, kvPair2) -> kvPair1.getValue().compareTo(kvPair2.getValue()))
    .forEachOrdered(kvPair -> {
      specsToRender.add(kvPair.getKey().getName());
      nuVals.add(kvPair.getValue());
    });
    rec.setValue("SPEC_ID_NU", specsToRender);
    rec.setValue("NU", nuVals);
  }

  private void renderSimple(FDSRenderRecord rec, Reaction reac) {
    renderFuel(rec, reac);
    if (reac.allowSuppression())
      renderSuppression(rec, reac);
    renderByProducts(rec, reac);
  }
  
  private void renderFuel(FDSRenderRecord rec, Reaction reac) {
    if (reac.getFuel() != null)
      rec.setValue("FUEL", reac.getFuel().getName());
    else {
      // The base is the reaction name, an underscore and the localized word for fuel. Every
      // species name and predefined key is registered first so the generator can avoid them.
      String baseName = reac.getName()+"_"+Intl.intl("FUEL");
      NameGenerator nameGen = new NameGenerator("");
      for (ExSpec spec : d_renderedSpec)
        nameGen.registerName(spec.getName());
      nameGen.registerNames(ExSpecList.PREDEFINED.keySet());
      String generatedName = nameGen.generateValidName(baseName);
      nameGen.registerName(generatedName);
      rec.setValue("FUEL",generatedName);
    }
  }

  private void renderFormulaReals(FDSRenderRecord rec, Reaction reac) {
    rec.setValue("C", reac.getC(), false);
    rec.setValue("H", reac.getH(), false);
    rec.setValue("O", reac.getO(), false);
    rec.setValue("N", reac.getN(), false);
  }

  private void renderSuppression(FDSRenderRecord rec, Reaction reac) {
    rec.setValue("CRITICAL_FLAME_TEMPERATURE", reac.getCritFlameTemp(), false);

    if (reac.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT)
      rec.setValue("AUTO_IGNITION_TEMPERATURE", reac.getAutoIgnitionTemp().val, false);
  }

  private void renderByProducts(FDSRenderRecord rec, Reaction reac) {
    rec.setValue("CO_YIELD", reac.getCOYield(), false);
    rec.setValue("SOOT_YIELD", reac.getSootYield(), false);
    rec.setValue("HCN_YIELD", reac.getHCNYield(), false);

    // EPUMO2 takes precedence, and heat of combustion is written only otherwise and only when its
    // variant is constant.
    if (reac.getEnergyType() == Reaction.EnergyRelease.EPUMO2)
      rec.setValue("EPUMO2", reac.getEpumo2(), false);
    else if (reac.getHeatOfCombustion().getType() == Variant.Type.CONSTANT)
      rec.setValue("HEAT_OF_COMBUSTION", reac.getHeatOfCombustion().val, false);

    if (reac.getRadiativeFraction().getType() != Variant.Type.DEFAULT)
      rec.setValue("RADIATIVE_FRACTION", (UnitDouble) reac.getRadiativeFraction().val);

    rec.setValue("IDEAL", reac.isIdeal(), false);
  }
  
  /**
   * Every object other than an ExSpec is marked, whatever the explicit flag.
   */
  public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean explicit) {
    /*
     * ExSpec objects are not marked: their markings would make
     * objects appear to have been rendered twice.
     */
    if (obj instanceof ExSpec)
      return false;
    else
      return true;
  }
}
