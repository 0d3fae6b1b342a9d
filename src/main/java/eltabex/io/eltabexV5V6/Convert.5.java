package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.variant.Variant;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.FanSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LeakSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Converts legacy (2012.1) EltaBex domain objects into their current versions.
 */
public class Convert {

    private WarningReport<Warning> d_warnings;

    /** Byproduct references that need resolving later, due to SPEC_ID pairing. */
    private Map<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> d_matResMap;

    /** Used to track all ramp inputs that use signals. This allows us to properly add them to all the devices/controllers
     * that require them. */
    private Map<SignalInput, ISignalSource> d_rampSignalInputs;

    private ReacByproducts fromLegacyMatlReac(eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts legacy) {
        if (legacy == null)
            return null;
        ReacByproducts bp = new ReacByproducts();

        // Mark H2O reference using placeholder, for later resolution
        if (legacy.d_nuWater > 0.0)
        {
            // The key pairs the new byproduct with the legacy species object, and the value keeps
            // its name and yield. The actual species reference is resolved after conversion, once
            // the new species exist. Because the key includes bp, each byproduct gets its own
            // entries.
            d_matResMap.put(new Pair(bp, eltabex.legacy_2012_1.domain.ExSpecList.getPredefinedSpecies("WATER VAPOR")),
                    new Pair("WATER VAPOR", legacy.d_nuWater));
        }
        // Mark residue reference using placeholder, for later resolution
        if (legacy.d_nuResidue > 0.0)
        {
            // This is keyed the same way as the water entry, using the legacy residue object. It
            // assumes getResidue() is non-null whenever d_nuResidue > 0; otherwise getName()
            // throws.
            d_matResMap.put(new Pair(bp, legacy.getResidue()), new Pair(legacy.getResidue().getName(), legacy.d_nuResidue));
        }
        if (legacy.d_nuFuel > 0.0)
        {
            // A positive NU_FUEL cannot be carried over without a matching SPEC_ID, so it is
            // dropped and the user is told. Zero or negative values are dropped silently.
            d_warnings.addWarning(new Warning(Intl.intl("MATL: NU_FUEL now requires a paired SPEC_ID. "), Intl.intl("Value removed")));
        }

        if (legacy.d_heat != null)
            bp.d_heat = ConvertUtil.c(legacy.d_heat);

        return bp;
    }

    private eltabex.domain.boundcond.mat.ThermalProps fromLegacyMatlThermal(eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps legacy) {
        return new eltabex.domain.boundcond.mat.ThermalProps(fromLegacyHBV(legacy.d_conductivity), ConvertUtil.c(
                legacy.d_density), fromLegacyHBV(legacy.d_specificHeat), legacy.d_emissivity,
                ConvertUtil.c(legacy.d_absorptionCoeff));
    }

    private IHeatBasedValue fromLegacyHBV(eltabex.legacy_2012_1.domain.IHeatBasedValue legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant)
            return new IHeatBasedValue.Constant(ConvertUtil.c(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant) legacy).value));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom)
            return new IHeatBasedValue.Custom(fromLegacyRamp(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom) legacy).value));
        else
            return null;
    }

    private Ramp fromLegacyRamp(eltabex.legacy_2012_1.domain.ramp.Ramp legacy) {
        IRampInput defInput = fromLegacyRampInput(legacy.getDefaultInput());
        IRampInput input = fromLegacyRampInput(legacy.getInput());
        List<Ramp.Entry> newEntries = new ArrayList<>();
        for (eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry : legacy.getRecords())
            newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), ConvertUtil.c(entry.f)));
        return new Ramp(newEntries, defInput, input, legacy.getFUnitType());
    }

    private IRampInput fromLegacyRampInput(eltabex.legacy_2012_1.domain.ramp.IRampInput legacy) {
        if (legacy instanceof RampInputs.HeatInput)
            return eltabex.domain.ramp.RampInputs.HEAT;
        else if (legacy instanceof RampInputs.PressureInput)
            return eltabex.domain.ramp.RampInputs.PRESSURE;
        else if (legacy instanceof RampInputs.TimeInput)
            return eltabex.domain.ramp.RampInputs.TIME;
        else if (legacy instanceof RampInputs.XPositionInput)
            return eltabex.domain.ramp.RampInputs.XPOS;
        else if (legacy instanceof eltabex.legacy_2012_1.domain.ramp.SignalInput)
            return fromLegacySignalInput((eltabex.legacy_2012_1.domain.ramp.SignalInput) legacy);
        else
            return null;
    }

    private SignalInput fromLegacySignalInput(eltabex.legacy_2012_1.domain.ramp.SignalInput legacy) {
        // This starts with no pin. A clock source replaces it with one bound to the clock's first
        // output pin. Any other source leaves it unbound and records it in d_rampSignalInputs, so
        // the pin can be attached once the devices that provide it exist.
        SignalInput newInp = new SignalInput(null);
        ISignalSource src = legacy.input.getAttachedSource();
        if (src instanceof Clock) {
            // Use the first output pin of the clock
            for (eltabex.domain.signals.IOutPin pin : eltabex.domain.devices.measurers.Clock.INSTANCE.getOutputPins()) {
                newInp = new SignalInput((IDoubleOutPin) pin);
                break;
            }
        } else {
            d_rampSignalInputs.put(newInp, src);
        }
        return newInp;
    }

    /**
     * Legacy surfaces arrive here as a tree. Each legacy Composite member is taken to be a legacy
     * SurfaceManager and is turned into a new nested manager by a recursive call with isRoot
     * false. Every other member is cast to Surface, so any other member type throws
     * ClassCastException.
     */
    private SurfaceManager fromLegacySurfMgr(eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager legacy, SurfaceManager newMgr,
                                             boolean isRoot, TextureDB legTexDB, MaterialManager matMan, MaterialDB appearanceDB)
    {
        // PERIODIC is not carried over
        eltabex.domain.boundcond.surf.Surface periodicSurf = newMgr.get(PredefSurf.PERIODIC.toString());
        if (periodicSurf != null)
            newMgr.remove(periodicSurf);

        // Only the top-level manager holds the predefined surfaces, so only there are they linked
        // to their legacy counterparts.
        if (isRoot) {
            // Link the predefined surfaces to their legacy counterparts
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.INERT), legacy.get(PredefSurf.INERT.name()));
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.OPEN), legacy.get(PredefSurf.OPEN.name()));
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.MIRROR), legacy.get(PredefSurf.MIRROR.name()));
            makeAvailableForDelayLoad(newMgr.get(PredefSurf.HVAC), legacy.get(PredefSurf.HVAC.name()));
            // ADIABATIC is linked only when both sides have it. The other four predefined surfaces
            // are linked without a null check.
            if (newMgr.get("ADIABATIC") != null &&
                    legacy.get("ADIABATIC") != null) {
                makeAvailableForDelayLoad(newMgr.get("ADIABATIC"),
                        legacy.get("ADIABATIC"));
            }
        }

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                // sub surface manager
                eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager oldSubComp = (eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager) legObj;
                SurfaceManager newSubComp = new SurfaceManager(oldSubComp.getName());
                newMgr.add(fromLegacySurfMgr(oldSubComp, newSubComp, false, legTexDB, matMan, appearanceDB));
            } else // Surface
            {
                Surface legSurf = (Surface) legObj;
                // Special case check for ADIABATIC - apply it to all
                if (legSurf.getName().equals("ADIABATIC")) {
                    eltabex.domain.boundcond.surf.Surface adiabatic = newMgr.get(Intl.intl("ADIABATIC"));
                    if (adiabatic == null)// We may have already embedded it into a different name
                        adiabatic = newMgr.get("ADIABATIC");

                    adiabatic.setAppearance(toMaterial(appearanceDB, legTexDB, legSurf));
                    adiabatic.setSurfDesc(fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
                    adiabatic.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
                } else {
                    // Predefined legacy surfaces are skipped here. The new manager already has
                    // them, and at the root they were linked above.
                    if (!legSurf.isPredefined()) {
                        eltabex.domain.boundcond.surf.Surface convertedSurface = fromLegacySurface(appearanceDB, legTexDB, legSurf, matMan);
                        assert convertedSurface != null;
                        if (convertedSurface != null)
                            newMgr.add(convertedSurface);
                        else
                            addUnableToLoadWarn(legSurf.getName(), Intl.intl("surface"));
                    }
                }
            }
        }
        return newMgr;
    }

    private eltabex.domain.boundcond.surf.Surface fromLegacySurface(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf, MaterialManager matMan){
        eltabex.domain.boundcond.surf.Surface surf = new eltabex.domain.boundcond.surf.Surface(legSurf.getName(), legSurf.getColor(), toMaterial(appearanceDB, legTexDB, legSurf), fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
        surf.setFYI(legSurf.getFYI());
        surf.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
        // The new surface is linked to its legacy source so that data not converted here can still
        // be loaded from it later.
        makeAvailableForDelayLoad(surf, legSurf);
        return surf;
    }

    private eltabex.domain.appearance.Material toMaterial(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf) {
        // Surface opacity is carried in the diffuse tint. An opaque colour (alpha 255) gives plain
        // white. Any other alpha keeps that alpha on white; for example, alpha 128 gives
        // (255,255,255,128). The RGB of the surface colour is not used.
        Color diffColor = legSurf.getColor().getAlpha() == 255 ? Color.WHITE : new Color(255, 255, 255, legSurf.getColor().getAlpha());
        TextureInfo legTexInfo = legSurf.getTextureInfo();
        // A surface with no texture info gets no material and no warning.
        if (legTexInfo == null)
            return null;
        Texture legTex = legTexDB.getTexture(legTexInfo.getTexID());
        if (legTex == null) {
            // When the legacy texture DB has no entry, the texture ID is matched against the names
            // of the new appearance materials. The first match with a diffuse texture is used. A
            // match without a diffuse texture falls through to the warning.
            for (eltabex.domain.appearance.Material mat : appearanceDB.flatten()) {
                if (mat.getName().equals(legTexInfo.getTexID())) // try to match with a new texture
                {
                    thunderheadeng.scene3d.geom.Texture tex = mat.getAttributes().getTexture(MatChannel.DIFFUSE);
                    if (tex != null)
                        return toMaterial(diffColor, tex.image, legTexInfo);
                }
            }
            // Reaching here means neither source had the texture. The texture is dropped and a
            // warning is added.
            String msg = String.format(Intl.intl("Could not find texture for SURF, %1$s: %2$s"), legSurf.getName(),
                    legTexInfo.getTexID());
            String action = Intl.intl("Removed texture from SURF.");
            d_warnings.addWarning(new Warning(msg, action));
            return null;
        } else
            return toMaterial(diffColor, legTex, legTexInfo);
    }

    /**
     * This maps each legacy surface description type to its current counterpart. Any type not
     * listed, including null, returns null. The owner is used only for warning text.
     */
    private ISurfDesc fromLegacySurfDesc(eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc legacy, Surface owner, MaterialManager matMan) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc blower = (eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc) legacy;
            return new eltabex.domain.boundcond.surf.BlowerSurfDesc(fromLegacyTempReg(blower.d_tempReg), fromLegacySurfAirflow(blower.d_airFlow, owner),
                    fromLegacySurfPartInj(blower.d_partInj), IGeometry.DEFAULT);
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc burner = (eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc) legacy;
            // The third constructor argument is passed as null, so the new burner starts without
            // that value.
            eltabex.domain.boundcond.surf.BurnerSurfDesc bsd = new eltabex.domain.boundcond.surf.BurnerSurfDesc(fromLegacySurfHeatRelease(burner.d_heatRelease),
                    fromLegacySurfPartInj(burner.d_partInj), null, fromLegacyTempReg(burner.d_temperature), IGeometry.DEFAULT);
            return bsd;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc constantTemp = (eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc) legacy;
            return new eltabex.domain.boundcond.surf.ConstantTempSurfDesc(fromLegacyTempReg(constantTemp.d_tempReg),
                    fromLegacySurfPartInj(constantTemp.d_partInj), IGeometry.DEFAULT);
        } // Note: Special case, port FAN surfs to InFlowSurfDesc
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.FanSurfDesc) {
            FanSurfDesc fan = (FanSurfDesc) legacy;
            // Give a user warning
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports surfaces of type Fan."),
                    String.format(Intl.intl("Surface %s converted to type Exhaust."), owner.getName())));
            // Fan surfaces no longer exist and are converted to exhaust (InFlowSurfDesc) using the
            // fan's airflow. Temperature regulation is reset to the default.
            return new InFlowSurfDesc(fromLegacySurfAirflow(fan.d_airFlow, owner), TempRegulation.newDefault());
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc) {
            eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc inFlow = (eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc) legacy;
            // The legacy inflow has no temperature regulation, so the default is used.
            return new eltabex.domain.boundcond.surf.InFlowSurfDesc(fromLegacySurfAirflow(inFlow.d_airFlow, owner),
                    TempRegulation.newDefault());
        } else if (legacy instanceof LayeredSurfDesc) {
            LayeredSurfDesc layered = (LayeredSurfDesc) legacy;

            // Port over geometry
            // Surface density is not carried over
            if (layered.d_surfDensity != null) {
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Density for Layered Surfaces."),
                        String.format(Intl.intl("Surface Density dropped from Surface %s."), owner.getName())));
            }
            // Only the shape carries over. Every dimension is set to 0 m and the optional parts to
            // null, which is why the warning below is always added. An unrecognised geometry value
            // leaves geom null.
            IGeometry geom = null;
            if (layered.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
                geom = new IGeometry.Cartesian(new UnitDouble(0.0, SI.METER), new UnitDouble(0.0, SI.METER), null);
            } else if (layered.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL)) {
                geom = new IGeometry.Spherical(new UnitDouble(0.0, SI.METER), null);
            } else if (layered.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
                geom = new IGeometry.Cylindrical(new UnitDouble(0.0, SI.METER),
                        null, Variant.constant(new UnitDouble(0.0, SI.METER)));
            }

            // This warning is added for every layered surface, whatever its geometry.
            d_warnings.addWarning(new Warning(
                    String.format(Intl.intl("Unknown geometry data for legacy surface, %s."), owner.getName()),
                    String.format(Intl.intl("Generic geometry dimensions added to surface, %s."), owner.getName())));

            return new eltabex.domain.boundcond.surf.LayeredSurfDesc(geom, fromLegacySurfSlip(layered.d_slip), fromLegacySurfReac(layered.d_iReac),
                    fromLegacySurfComp(layered.d_surfComp, matMan), fromLegacySurfSpecInjList(layered.d_specInj),
                    fromLegacySurfPartInj(layered.d_partInj), layered.d_burnAway,
                    fromLegacySurfZonePath(layered.d_leakPath), TempRegulation.newDefault());

        } else if (legacy instanceof LeakSurfDesc) {
            LeakSurfDesc leak = (LeakSurfDesc) legacy;
            // Porous has no counterpart and is dropped with a warning. Only the zone path is kept.
            if (leak.d_porous) {
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the Surface parameter, Porous"),
                        String.format(Intl.intl("Porous dropped from Surface %s."), owner.getName())));
            }
            return new eltabex.domain.boundcond.surf.LeakSurfDesc(fromLegacySurfZonePath(leak.d_leak));
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Adiabatic)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Adiabatic(fromLegacySurfSlip(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Adiabatic)legacy).slip));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Hvac)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Hvac();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Inert)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Inert();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Mirror)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Mirror();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic.Open)
            return new eltabex.domain.boundcond.surf.SurfDescStatic.Open();
        else
            return null;
    }

    private Fuel.IReaction fromLegacySurfReac(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.IReaction legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.MaterialReac)
            return new Fuel.MaterialReac();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac) {
            eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac reac = (eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac) legacy;
            return new Fuel.ManualReac(
                    fromLegacySurfHeatRelease(reac.d_heatRelease),
                    ConvertUtil.c(reac.d_heatOfVap),
                    fromLegacySurfIgnition(reac.d_ignition));
        } else
            return null;
    }

    private Fuel.ManualReac.IIgnition fromLegacySurfIgnition(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.IIgnition legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.ImmediateIgnite)
            return new Fuel.ManualReac.ImmediateIgnite();
        else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite)
            return new Fuel.ManualReac.TemperatureIgnite(
                    ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite) legacy).d_temperature));
        else
            return null;
    }

    private TempRegulation fromLegacyTempReg(eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation legacy) {
        // Net-heat-flux regulation keeps only the flux value. The ramp is reset to the default,
        // emissivity is fixed at 0.9 and the legacy emissivity is ignored. The fixed-temperature
        // branch keeps the temperature, ramp, heat flux and legacy emissivity. Both branches pass
        // null and false for the last two arguments.
        if (legacy.isNetHeatFluxTR())
            return TempRegulation.newNetHeatFluxTR(ConvertUtil.c(legacy.d_netHeatFlux), TimeFunction.newDefault(),
                    0.9, null, false);
        else
            return TempRegulation.newFixedHeatFluxTR(ConvertUtil.c(legacy.d_temperature),
                    fromLegacyTimeFunc(legacy.d_rampup), ConvertUtil.c(legacy.d_heatFlux),
                    TimeFunction.newDefault(), legacy.d_emissivity, null, false);
    }

    /**
     * TanH, TSquared and Custom carry over with their value converted. Any other type, or null,
     * gives null.
     */
    private TimeFunction fromLegacyTimeFunc(eltabex.legacy_2012_1.domain.TimeFunction legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TanH)
            return new TimeFunction.TanH(ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TanH) legacy).val));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TSquared)
            return new TimeFunction.TSquared(ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TSquared) legacy).val));
        else if (legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.Custom)
            return new TimeFunction.Custom(fromLegacyRamp(((eltabex.legacy_2012_1.domain.TimeFunction.Custom) legacy).val));
        else
            return null;
    }

    private AirFlow fromLegacySurfAirflow(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow legacy, Surface owner) {
        // Ducts are dropped with a warning. Rate and profile are converted.
        if (legacy.d_duct != null) {
            d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Air Ducts."),
                    String.format(Intl.intl("Air Duct dropped from Surface %s."), owner.getName())));
        }
        return new AirFlow(fromLegacySurfAirflowRate(legacy.d_rate), fromLegacySurfAirflowProf(legacy.d_profile));
    }

    private ZonePath fromLegacySurfZonePath(eltabex.legacy_2012_1.domain.boundcond.surf.ZonePath legacy) {
        // A zone path is taken to have at least two zones, and only the first two are used. A
        // shorter array throws ArrayIndexOutOfBoundsException.
        return legacy == null ? null : new ZonePath(fromLegacyZone(legacy.getZones()[0]), fromLegacyZone(legacy
                .getZones()[1]));
    }

}
