/*
 * Converts a legacy_2006_2 Material, whose settings are looked up by string key, into a newer
 * surface description plus the new materials it needs. Each public builder handles one kind of
 * surface: charring fuel, thermoplastic, forced heat release rate, non-flammable or heater. Most
 * builders read fields through Convert helpers and make one or more new materials, renaming each
 * against matsNew before adding it. They then wrap the materials in one flat layer inside a
 * SurfComposition and report which old fields the result accounts for through the WarningReport.
 * The only shared state is the MaterialManager passed in, which the material-building methods
 * extend.
 */
package eltabex.io.eltabexV4V5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2012_1.domain.IHeatBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.mat.IPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps;
import eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Fuel;
import eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISlip;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.SpecInjList;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition;
import eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

//---------------------------------------------------------------------------
public class CvtSolid {

  /**
   * Keys of the old material's fields. They are used both to read values and to name fields in the
   * unused-field checks.
   */
  private static final String HEAT_OF_VAPORIZATION  = "HEAT_OF_VAPORIZATION";
  private static final String HEAT_OF_COMBUSTION    = "HEAT_OF_COMBUSTION";
  private static final String BURNING_RATE_MAX      = "BURNING_RATE_MAX";
  private static final String HRRPUA                = "HRRPUA";
  private static final String FUEL_FRACTION         = "FUEL_FRACTION";
  private static final String EMISSIVITY            = "EMISSIVITY";
  private static final String E_COEFFICIENT         = "E_COEFFICIENT";
  private static final String BACKING               = "BACKING";
  private static final String MASS_FLUX_CRITICAL    = "MASS_FLUX_CRITICAL";
  private static final String A                     = "A";
  private static final String E                     = "E";
  private static final String TMPWAL                = "TMPWAL";
  private static final String TAU_Q                 = "TAU_Q";
  private static final String RAMP_Q                = "RAMP_Q";
  private static final String HEAT_FLUX             = "HEAT_FLUX";
  private static final String TMPWAL0               = "TMPWAL0";
  private static final String KS                    = "KS";
  private static final String RAMP_KS               = "RAMP_KS";
  private static final String C_P                   = "C_P";
  private static final String RAMP_C_P              = "RAMP_C_P";
  private static final String DELTA                 = "DELTA";
  private static final String DENSITY               = "DENSITY";
  private static final String SURFACE_DENSITY       = "SURFACE_DENSITY";
  private static final String ALPHA                 = "ALPHA";
  private static final String WALL_POINTS           = "WALL_POINTS";
  private static final String DX_SOLID              = "DX_SOLID";
  private static final String BURN_AWAY             = "BURN_AWAY";
  private static final String TMPIGN                = "TMPIGN";
  private static final String C_DELTA_RHO           = "C_DELTA_RHO";
  private static final String PHASE                 = "PHASE";
  private static final String MOISTURE_FRACTION     = "MOISTURE_FRACTION";
  private static final String POROSITY              = "POROSITY";
  private static final String PARTICLES             = "PARTICLES";
  private static final String PART_ID               = "PART_ID";
  private static final String NPPC                  = "NPPC";

  //-------------------------------------------------------------------------
  private static double getUDVal( String key, UnitDouble ud )
  {
    // Maps the key's legacy unit type to the current one, then reads the number in that type's SI
    // unit, so the result does not depend on the unit ud happens to carry.
    final int type = Convert.fromLegacyUnitType( Material.getUnitType( key ) );
    return ud.getValue( SIUS.unit( type ) );
  }

  //-------------------------------------------------------------------------
  private static SolidReaction.Rate getSolidReacRate(
                    Material matOld, UnitDouble layerThickness, WarningReport rpt )
  {
    // Builds the reaction rate from either the A/E pair or the optional ignition temperature, with
    // the first branch taking priority.
    SolidReaction.Rate rate;

    // Defining either A or E is enough to choose the A/E branch.
    if( matOld.isDefined( A ) || matOld.isDefined( E ) )
    {
      UnitDouble a  = Convert.getUD( matOld, A );
      UnitDouble e  = Convert.getUD( matOld, E );
      double aValue = getUDVal( A, a );
      // The thickness is taken in metres so the division works on SI numbers. For example, A =
      // 1000 with a 0.01 m layer gives 100000. A zero thickness gives an infinite or NaN factor,
      // since this is double division and throws nothing.
      double thickness  = layerThickness.getValue( SI.METER );
      // Scale the pre-exponential factor by the layer thickness
      aValue /= thickness;
      // The scaled number is wrapped again in the SI pre-exponential-factor unit, the same unit
      // getUDVal read it in.
      a = SIUS.newud( aValue, UnitSystem.REAC_PRE_EXP_FACTOR );
      rate = new SolidReaction.Rate( 1, 0, null,
                                     new SolidReaction.Rate.AESpec( a, e ) );
    }
    else
    {
      // Without TMPIGN the exponent slot stays 0 and the temperature slot null. With TMPIGN, the
      // else branch passes 1 and that temperature in the same two slots the A/E branch leaves as 0
      // and null.
      double tempExp = 0;
      UnitDouble tempign = null;

      if( matOld.isDefined( TMPIGN ) )
      {
        tempExp = 1;
        tempign = Convert.getUD( matOld, TMPIGN );
      }

      rate = new SolidReaction.Rate( 1, tempExp, tempign,
                                new SolidReaction.Rate.RefSpec() );
    }

    return rate;
  }

  //-------------------------------------------------------------------------
  public static ISurfDesc getDescCharringFuel(
                                  Material matOld, MaterialManager matsNew,
                                  ParticleInjection partInj,
                                  WarningReport rpt )
  {
    // HEAT_OF_VAPORIZATION is read unconditionally, while HEAT_OF_COMBUSTION below is optional and
    // becomes null when absent.
    final UnitDouble hov = Convert.getUD( matOld, HEAT_OF_VAPORIZATION );

    final UnitDouble hoc;
    if( matOld.isDefined( HEAT_OF_COMBUSTION ) )
      hoc = Convert.getUD( matOld, HEAT_OF_COMBUSTION );
    else
      hoc = null;

    // Thermal properties are always read with true here, whereas the other builders pass their
    // thick argument. The layer thickness from this call also scales the reaction rate below.
    final Convert.ThermalThickness virginTherm = Convert.getThermalProps( matOld, true, rpt );
    final UnitDouble layerThickness = virginTherm.d_thickness;
    final ThermalProps virginThermProps = virginTherm.d_thermalProps;

    final ThermalProps charThermProps;
    charThermProps = Convert.getThermalPropsOfChar( matOld, true, rpt );

    // The char material has no reactions of its own. It must exist before charringReac, which
    // names it as the residue.
    final eltabex.legacy_2012_1.domain.boundcond.mat.Material charMat =
                 new eltabex.legacy_2012_1.domain.boundcond.mat.Material(
                     String.format( Intl.intl("%s_CHAR"), matOld.getName() ),
                     new SolidPyrolysis( null, new ArrayList( 0 ) ),
                     charThermProps );
    // Renaming before adding keeps the new name from clashing with materials already in matsNew.
    // The same order is kept for every material added in this file.
    Util.autoRename( matsNew, charMat );
    matsNew.add( charMat );

    // In the ReacByproducts, the first slot is where getDescThermoplastic passes FUEL_FRACTION,
    // and the third slot pairs with the residue material charMat. Here the reaction splits 0.5 to
    // the first slot and 0.5 to the char residue.
    final SolidReaction charringReac = new SolidReaction(
                  getSolidReacRate( matOld, layerThickness, rpt ),
                  new ReacByproducts( 0.5, 0, 0.5, charMat, hov ) );

    // The virgin material carries the heat of combustion and the single charring reaction, so it
    // links to charMat.
    final eltabex.legacy_2012_1.domain.boundcond.mat.Material virginMat =
                 new eltabex.legacy_2012_1.domain.boundcond.mat.Material(
                     String.format( Intl.intl("%s_VIRGIN"), matOld.getName() ),
                     new SolidPyrolysis( hoc, Arrays.asList( charringReac ) ),
                     virginThermProps );
    Util.autoRename( matsNew, virginMat );
    matsNew.add( virginMat );

    // MOISTURE_FRACTION defaults to 0, and the virgin share is the remainder. For example, 0.2
    // gives 0.8 virgin and 0.2 water. No range check is made, so a value above 1 makes virginFrac
    // negative.
    final double waterFrac = Convert.getD( matOld, MOISTURE_FRACTION, 0 );
    final double virginFrac = 1.0 - waterFrac;

    final List<SurfComposition.SurfLayer.SurfComponent> surfComps =
                                new ArrayList<SurfComposition.SurfLayer.SurfComponent>();

    surfComps.add( new SurfComposition.SurfLayer.SurfComponent( virginFrac, virginMat ) );

    // A zero or negative moisture fraction leaves the layer with only the virgin component.
    if( waterFrac > 0 )
    {
      final String waterName = Intl.intl("Water");

      // Created only to borrow its default absorption coefficient for the water material.
      final ThermalProps defTP = new ThermalProps();

      // The water reaction uses fixed constants in SI units of the named types rather than values
      // from matOld. Its byproducts put 1 in the second slot and name no residue material.
      final SolidReaction waterReac = new SolidReaction(
                 new SolidReaction.Rate( 1, 1,
                                     new UnitDouble( 100, SI.CELSIUS ),
                                     new SolidReaction.Rate.AESpec( SIUS.newud( 1.0E20, UnitSystem.REAC_PRE_EXP_FACTOR ),
                                                                    SIUS.newud( 1.62E5, UnitSystem.ACTIVATION_ENERGY ) ) ),
                 new ReacByproducts( 0, 1, 0, null, SIUS.newud( 2260, UnitSystem.HEAT_OF_REACTION ) ) );

      // Water gets constant conductivity and specific heat, fixed density, 1.0 in the fourth slot
      // and the default absorption coefficient.
      eltabex.legacy_2012_1.domain.boundcond.mat.Material waterMat =
                 new eltabex.legacy_2012_1.domain.boundcond.mat.Material(
                     waterName,
                     new SolidPyrolysis( null, Arrays.asList( waterReac ) ),
                     new ThermalProps(
                         new IHeatBasedValue.Constant( SIUS.newud( 0.6, UnitSystem.CONDUCTIVITY ) ),
                         SIUS.newud( 1000, UnitSystem.DENSITY ),
                         new IHeatBasedValue.Constant( SIUS.newud( 4.19, UnitSystem.SPEC_HEAT ) ),
                         1.0,
                         defTP.d_absorptionCoeff ) );

      // An existing "Water" material is reused only if equals reports it identical, so repeated
      // moist conversions share one entry. A different material already holding that name leads to
      // autoRename giving this one a new name instead.
      final eltabex.legacy_2012_1.domain.boundcond.mat.Material existingWater = matsNew.get( waterName );
      if( existingWater != null && existingWater.equals( waterMat ) )
        waterMat = existingWater;
      else
      {
        Util.autoRename( matsNew, waterMat );
        matsNew.add( waterMat );
      }
      surfComps.add( new SurfComposition.SurfLayer.SurfComponent( waterFrac, waterMat ) );
    }

    // One layer holds both components at the virgin material's thickness, and the fractions sum to
    // 1 when no water is present.
    final SurfComposition.SurfLayer layer =
                    new SurfComposition.SurfLayer( layerThickness, surfComps );

    // The cast throws ClassCastException if BACKING holds a non-String value.
    final String backing = (String)matOld.getValue( BACKING );

    final UnitDouble tmpWal0;
    // TMPWAL0 is optional and passed as null when it is not defined.
    tmpWal0 = matOld.isDefined( TMPWAL0 ) ? Convert.getUD( matOld, TMPWAL0 )
                                          : null;

    final SurfComposition comp =
            new SurfComposition(
                        tmpWal0,
                        TimeFunction.newDefault(),
                        Convert.getBacking( backing ),
                        false,
                        null,
                        Arrays.asList( layer ) );

    // BURN_AWAY defaults to false and SURFACE_DENSITY to null.
    final boolean burnAway = Convert.getB( matOld, BURN_AWAY, false );

    final UnitDouble surfDens =
                          Convert.getUD( matOld, SURFACE_DENSITY, null );

    // The Fuel.MaterialReac takes no arguments, and the reactions are carried by the materials
    // above. getDescForcedHRR instead builds a Fuel.ManualReac from HRRPUA.
    final ISurfDesc desc = new LayeredSurfDesc( LayeredSurfDesc.Geometry.FLAT,
                                                ISlip.DEFAULT,
                                                new Fuel.MaterialReac(),
                                                comp, null,
                                                partInj,
                                                burnAway, null, surfDens );

    // The listed keys are ones this conversion never reads, so setting them in the old material
    // gets reported.
    Convert.checkForUnusedMatFieldsFromUnused( matOld, rpt,
                                    BURNING_RATE_MAX,
                                    MASS_FLUX_CRITICAL,
                                    FUEL_FRACTION,
                                    ALPHA,
                                    WALL_POINTS,
                                    DX_SOLID );

    // A review warning is added every time, even when no other warning arises.
    rpt.addWarning( new Warning( String.format(
                                    Intl.intl("SURF: %s"),
                                    matOld.getName() ),
                                 Intl.intl("Converted from a charring fuel.  Please review.") ) );

    return desc;
  }

  //-------------------------------------------------------------------------
  public static ISurfDesc getDescThermoplastic(
                                    Material matOld, MaterialManager matsNew,
                                    ParticleInjection partInj,
                                    boolean thick, WarningReport rpt )
  {
    final UnitDouble hov = Convert.getUD( matOld, HEAT_OF_VAPORIZATION );

    final UnitDouble hoc;
    if( matOld.isDefined( HEAT_OF_COMBUSTION ) )
      hoc = Convert.getUD( matOld, HEAT_OF_COMBUSTION );
    else
      hoc = null;

    final Convert.ThermalThickness thermalThickness;
    // Unlike getDescCharringFuel, the caller's thick flag is passed through to the
    // thermal-property reader.
    thermalThickness = Convert.getThermalProps( matOld, thick, rpt );

    // FUEL_FRACTION defaults to 0 and fills only the first byproduct slot, with no residue
    // material. For example, 0.8 gives byproducts (0.8, 0, 0).
    final double fuelFrac = Convert.getD( matOld, FUEL_FRACTION, 0 );

    final SolidReaction reac = new SolidReaction(
          getSolidReacRate( matOld, thermalThickness.d_thickness, rpt ),
          new ReacByproducts( fuelFrac, 0, 0, null, hov ) );

    // The name is the old name plus a fixed suffix, not passed through Intl, and autoRename may
    // still change it.
    final eltabex.legacy_2012_1.domain.boundcond.mat.Material virginMat =
                 new eltabex.legacy_2012_1.domain.boundcond.mat.Material( matOld.getName()+"_MATL" /*Hardcoded!*/,
                      new SolidPyrolysis( hoc, Arrays.asList( reac ) ),
                      thermalThickness.d_thermalProps );
    Util.autoRename( matsNew, virginMat );
    matsNew.add( virginMat );

    // A single component with fraction 1 fills the whole layer.
    final SurfComposition.SurfLayer layer =
        new SurfComposition.SurfLayer( thermalThickness.d_thickness,
            Arrays.asList( new SurfComposition.SurfLayer.SurfComponent( 1, virginMat ) ) );

    final String backing = (String)matOld.getValue( BACKING );

    final UnitDouble tmpWal0;
    tmpWal0 = matOld.isDefined( TMPWAL0 ) ? Convert.getUD( matOld, TMPWAL0 )
                                          : null;

    final SurfComposition comp =
            new SurfComposition(
                        tmpWal0,
                        TimeFunction.newDefault(),
                        Convert.getBacking( backing ),
                        false,
                        null,
                        Arrays.asList( layer ) );

    final boolean burnAway = Convert.getB( matOld, BURN_AWAY, false );
    final UnitDouble surfDens = Convert.getUD( matOld, SURFACE_DENSITY, null );

    final ISurfDesc desc = new LayeredSurfDesc( LayeredSurfDesc.Geometry.FLAT,
                                                ISlip.DEFAULT,
                                                new Fuel.MaterialReac(),
                                                comp, null,
                                                partInj,
                                                burnAway, null, surfDens );

    // FUEL_FRACTION is missing from this list because this method reads it.
    Convert.checkForUnusedMatFieldsFromUnused( matOld, rpt,
                                    BURNING_RATE_MAX,
                                    MASS_FLUX_CRITICAL,
                                    ALPHA,
                                    WALL_POINTS,
                                    DX_SOLID );

    return desc;
  }

  //-------------------------------------------------------------------------
  public static ISurfDesc getDescForcedHRR(
                                    Material matOld, MaterialManager matsNew,
                                    ParticleInjection partInj,
                                    boolean thick, WarningReport rpt )
  {
    final String backing = (String)matOld.getValue( BACKING );

    final UnitDouble tmpWal0;
    tmpWal0 = matOld.isDefined( TMPWAL0 ) ? Convert.getUD( matOld, TMPWAL0 )
                                          : null;

    final UnitDouble hoc;
    hoc = matOld.isDefined( HEAT_OF_COMBUSTION ) ? Convert.getUD( matOld, HEAT_OF_COMBUSTION )
                                                 : null;

    // The pyrolysis has no reactions and keeps only the optional heat of combustion. The burning
    // is instead set by the manual reaction below.
    final IPyrolysis pyrolysis =
      new SolidPyrolysis(hoc, new ArrayList( 0 )    );

    // TMPIGN, E_COEFFICIENT and HRRPUA are read without an isDefined check, while
    // HEAT_OF_VAPORIZATION is optional here and becomes null.
    final UnitDouble tmpign = Convert.getUD( matOld, TMPIGN );
    final UnitDouble eCoeff = Convert.getUD( matOld, E_COEFFICIENT );

    final UnitDouble hov =
      matOld.isDefined( HEAT_OF_VAPORIZATION )
        ? Convert.getUD( matOld, HEAT_OF_VAPORIZATION )
        : null;

    final UnitDouble hrrpua = Convert.getUD( matOld, HRRPUA );
    // The time function is built from TAU_Q and RAMP_Q, and it scales the HRRPUA heat release
    // built just below.
    final TimeFunction func = Convert.tfFromMaterial( matOld, TAU_Q, RAMP_Q );

    final HeatRelease.Type heatReleaseType =
      new HeatRelease.HRRType( hrrpua, func );

    // Combines the heat release, the vaporization heat and ignition at TMPIGN into one reaction on
    // the surface rather than in the material.
    final Fuel.IReaction reac =
      new Fuel.ManualReac(
                new HeatRelease( heatReleaseType, eCoeff ),
                hov,
                new Fuel.ManualReac.TemperatureIgnite( tmpign ) );

    final Convert.ThermalThickness thermalThickness;
    thermalThickness = Convert.getThermalProps( matOld, thick, rpt );

    // The material still carries the thermal properties for conduction through the layer, even
    // though its pyrolysis has no reactions.
    eltabex.legacy_2012_1.domain.boundcond.mat.Material mat =
                  new eltabex.legacy_2012_1.domain.boundcond.mat.Material(
                          matOld.getName()+"_MATL" /*Hardcoded!*/,
                          pyrolysis,
                          thermalThickness.d_thermalProps );

    Util.autoRename( matsNew, mat );
    matsNew.add( mat );

    final List<SurfComposition.SurfLayer.SurfComponent> comps =
                      Arrays.asList( new SurfComposition.SurfLayer.SurfComponent( 1, mat ) );

    final List<SurfComposition.SurfLayer> layers =
        Arrays.asList( new SurfComposition.SurfLayer(
                                            thermalThickness.d_thickness,
                                            comps ) );

    final SurfComposition surfComp =
            new SurfComposition(
                        tmpWal0,
                        TimeFunction.newDefault(),
                        Convert.getBacking( backing ),
                        false,
                        null,
                        layers );

    // No species injection is set for this kind of surface.
    final SpecInjList specInj = null;

    final boolean burnAway = Convert.getB( matOld, BURN_AWAY, false );
    final UnitDouble surfDens = Convert.getUD( matOld, SURFACE_DENSITY, null );

    // POROSITY is reported here, and the rate fields BURNING_RATE_MAX and MASS_FLUX_CRITICAL are
    // not listed.
    Convert.checkForUnusedMatFieldsFromUnused( matOld, rpt,
                                    FUEL_FRACTION,
                                    POROSITY,
                                    ALPHA,
                                    WALL_POINTS,
                                    DX_SOLID );

    return new LayeredSurfDesc( LayeredSurfDesc.Geometry.FLAT, ISlip.DEFAULT, reac, surfComp,
                                specInj, partInj, burnAway, null, surfDens );
  }

  //-------------------------------------------------------------------------
  public static ISurfDesc getDescNonFlammable(
                                    Material matOld,
                                    MaterialManager matsNew,
                                    ParticleInjection partInj,
                                    boolean thick, WarningReport rpt )
  {
    final String backing = (String)matOld.getValue( BACKING );

    final UnitDouble tmpWal0;
    tmpWal0 = matOld.isDefined( TMPWAL0 ) ? Convert.getUD( matOld, TMPWAL0 )
                                          : null;

    // With no heat of combustion and no reactions, the material only conducts heat.
    final IPyrolysis pyrolysis =
              new SolidPyrolysis( null,  new ArrayList( 0 ) );

    final Convert.ThermalThickness thermalThickness;
    thermalThickness = Convert.getThermalProps( matOld, thick, rpt );

    final eltabex.legacy_2012_1.domain.boundcond.mat.Material mat =
                  new eltabex.legacy_2012_1.domain.boundcond.mat.Material(
                          matOld.getName()+"_MATL" /*Hardcoded!*/,
                          pyrolysis,
                          thermalThickness.d_thermalProps );

    Util.autoRename( matsNew, mat );
    matsNew.add( mat );

    final List<SurfComposition.SurfLayer.SurfComponent> comps =
                  new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
    comps.add( new SurfComposition.SurfLayer.SurfComponent( 1, mat ) );

    final List<SurfComposition.SurfLayer> layers =
                                            new ArrayList<SurfComposition.SurfLayer>();

    layers.add( new SurfComposition.SurfLayer( thermalThickness.d_thickness, comps ) );

    final SurfComposition surfComp =
            new SurfComposition(
                        tmpWal0,
                        TimeFunction.newDefault(),
                        Convert.getBacking( backing ),
                        false,
                        null,
                        layers );

    // The reaction is the same argument-free Fuel.MaterialReac as for the charring fuel, but it is
    // paired with a material that has no reactions.
    final Fuel.IReaction reac = new Fuel.MaterialReac();
    final SpecInjList specInj = null;

    final boolean burnAway = Convert.getB( matOld, BURN_AWAY, false );
    final UnitDouble surfDens = Convert.getUD( matOld, SURFACE_DENSITY, null );

    // Unlike the thermoplastic and forced-HRR builders, this call lists the keys treated as used.
    // That list includes thermal keys such as KS and DELTA, which are not read directly in this
    // method, and particle keys whose data arrives through partInj.
    Convert.checkForUnusedMatFieldsFromUsed( matOld, rpt,
                                             BACKING,
                                             EMISSIVITY,
                                             PARTICLES,
                                             NPPC,
                                             PART_ID,
                                             PHASE,
                                             TMPWAL0,
                                             KS, RAMP_KS,
                                             C_P, RAMP_C_P,
                                             DELTA,
                                             DENSITY,
                                             C_DELTA_RHO,
                                             BURN_AWAY,
                                             SURFACE_DENSITY );

    return new LayeredSurfDesc( LayeredSurfDesc.Geometry.FLAT, ISlip.DEFAULT, reac, surfComp,
                                specInj, partInj, burnAway, null, surfDens );
  }

  //-------------------------------------------------------------------------
  public static ISurfDesc getDescHeater(
                            Material matOld, ParticleInjection partInj,
                            WarningReport rpt )
  {
    // The heater builds no materials and does not touch a MaterialManager. The surface is
    // described only by its temperature regulation and particle injection.
    final TempRegulation tReg = getTempRegulation( matOld, rpt );

    // The list names exactly the keys getTempRegulation reads, plus the particle and PHASE keys.
    Convert.checkForUnusedMatFieldsFromUsed( matOld, rpt,
                PARTICLES,
                NPPC,
                PART_ID,
                PHASE,
                TMPWAL,
                HEAT_FLUX,
                TAU_Q,
                RAMP_Q,
                EMISSIVITY );

    return new ConstantTempSurfDesc( tReg, partInj );
  }

  //-------------------------------------------------------------------------
  public static TempRegulation getTempRegulation(
                                    Material matOld, WarningReport rpt )
  {
    final UnitDouble temp;
    // TMPWAL is optional and becomes null when it is not defined, while HEAT_FLUX below is read
    // unconditionally.
    temp = matOld.isDefined( TMPWAL ) ? Convert.getUD( matOld, TMPWAL ) : null;

    final UnitDouble heatFlux;
    heatFlux = Convert.getUD( matOld, HEAT_FLUX );

    // TAU_Q and RAMP_Q give the time function that scales the heat flux, the same way they scale
    // HRRPUA in getDescForcedHRR.
    final TimeFunction tf =
           Convert.tfFromMaterial( matOld, TAU_Q, RAMP_Q );

    // EMISSIVITY defaults to 0 when the old material does not define it.
    final double emissivity = Convert.getD( matOld, EMISSIVITY, 0 );
    return TempRegulation.newFixedHeatFluxTR( temp, heatFlux, tf, emissivity );
  }

}
