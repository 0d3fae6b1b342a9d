/*
 * Converts pyrolysis-model Surface objects into FDS SURF records, skipping FDS's built-in surface
 * names and the default-surface placeholder. A SimParams passed to render only records the model's
 * default surface, which later surfaces are compared against to write DEFAULT, so that flag needs
 * the SimParams to arrive before the surfaces. For each surface, render writes identity, colour
 * and texture keys, then dispatches on the surface description to a type-specific overload. Those
 * overloads share helpers for geometry, airflow, temperature, particles, species and layers. The
 * helpers add keys to one record and collect generated ramps into a local map, which is written
 * after the SURF record.
 */
package eltabex.io.fds.v7.renderers;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.TimeFunction;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.AirDuct;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v7.FDS7Const;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

public class SurfaceRenderer extends AFDS7Renderer {

    /**
     * Surfaces whose name is one of these are never emitted; render returns false for them instead
     * of building a record.
     */
    static private Set<String> s_fdsPredefNames =
        Sets.fromArrayHS(
            new String[]{"INERT","MIRROR","OPEN","HVAC","PERIODIC","PERIODIC FLOW ONLY"}
        );

    /**
     * Supplies FDS IDs for particles and is passed to ramp ID creation so generated ramp names
     * stay unique.
     */
    private final FDSNameMap                d_nameMap;
    private final ExSpecRenderer            d_specRenderer;
    private final ZoneRenderer              d_zoneRenderer;
    private final PinConnectionRenderer     d_pinConns;
    /**
     * Maps a texture image to the filename to write; images missing from it fall back to their own
     * file's base name.
     */
    private final Map<IImage,String>        d_imgFNMap;
    /**
     * Set only when a SimParams is rendered, and read by renderDefault; stays null until then, so
     * no surface gets DEFAULT before that.
     */
    private Surface                         d_defaultSurface; 

    public SurfaceRenderer(
        FDSNameMap nameMap, final ExSpecRenderer sr, final ZoneRenderer zr, final PinConnectionRenderer pinConns,
        Map<IImage,String> imgFilenames
    ) {
        d_specRenderer    = sr;
        d_nameMap         = nameMap;
        d_zoneRenderer    = zr;
        d_pinConns        = pinConns;
        d_imgFNMap        = imgFilenames;
        d_defaultSurface  = null;
    } 

    @Override public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
        types.add(Surface.class);
        types.add(SimParams.class);
    }

    /**
     * Returns true when the object was handled, either by remembering the default surface or by
     * writing a SURF record plus its ramps, and false for objects this renderer leaves out.
     */
    @Override public boolean render(IFDSRecordRenderer props, IPyroObject o) {

        // Uses exact class equality rather than instanceof, so only SimParams itself takes this
        // branch.
        if(o.getClass().equals(SimParams.class)) {
            SimParams s = (SimParams)o;

            d_defaultSurface = s.getMisc().getSurfDefault();

            return true;
        }

        else if(o.getClass().equals(DefaultSurface.class)) {
            return false;
        }

        Surface obj = (Surface)o;

        if(s_fdsPredefNames.contains(obj.getName())) {
            return false;
        }

        FDSRenderRecord rec = FDS7Const.newRenderRecord("SURF");

        rec.setValue("ID", obj.getName());

        // A blank or whitespace-only FYI produces no FYI key.
        String fyi = obj.getFYI().trim();

        if(fyi.length()>0) {
            rec.setValue("FYI",fyi);
        }

        Color c = obj.getColor();

        renderColor(rec, true, c, "RGB","COLOR","TRANSPARENCY");

        // Writes DEFAULT only if this surface equals the one taken from the last SimParams seen.
        renderDefault(rec,obj);

        //texture map
        Material     texinfo    = obj.getAppearance();

        // A texture is written only when the appearance has a diffuse-channel texture.
        if(texinfo!=null && texinfo.getAttributes().getTexture(MatChannel.DIFFUSE) !=null) {
            Texture      tex     = texinfo.getAttributes().getTexture(MatChannel.DIFFUSE);

            String       imgName = d_imgFNMap.get(tex.image);

            if(imgName==null) {
                // Keeps just the last path element, e.g. an image at /models/tex/brick.png is
                // written as brick.png.
                imgName = new File(tex.image.getFilename()).getName();
            }

            rec.setValue("TEXTURE_MAP", imgName);
            rec.setValue("TEXTURE_WIDTH", texinfo.getWidth(), false);
            rec.setValue("TEXTURE_HEIGHT",texinfo.getHeight(),false);
        }
                
        // Collects every ramp generated while filling this record, keyed by its generated ID, so
        // each can be written once after the record.
        Map<String, Ramp>        ramps = new HashMap<String, Ramp> ();
        
        render(rec, ramps, obj, obj.getSurfDesc());
                
        renderCustomFDSProps(rec, obj);
                
        // Multi-line output is switched on inside a pushed property scope, so popping restores the
        // previous setting for later records.
        props.props().pushProps();
        props.props().setRenderMultiLine(true);
        props.render(rec,o);
        props.props().popProps();

        // Ramps are written only after the SURF record, using the IDs already referenced in it.
        RampRenderer.render(props, ramps, d_pinConns);

        return true;
    }

    /**
     * Picks the overload by the first matching description type; a description matching none of
     * these adds no description keys.
     */
    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, ISurfDesc desc) {

        if(desc instanceof SurfDescStatic.Inert) {
            render(rec,(SurfDescStatic.Inert)desc);
        }

        else if(desc instanceof SurfDescStatic.Adiabatic) {
            render(rec,(SurfDescStatic.Adiabatic)desc);
        }

        else if(desc instanceof BurnerSurfDesc) {
            render(rec,ramps,surf,(BurnerSurfDesc)desc);
        }

        else if(desc instanceof LayeredSurfDesc) {
            render(rec,ramps,surf,(LayeredSurfDesc)desc);
        }

        else if(desc instanceof GeneralSurfDesc) {
            render(rec,ramps,surf,(GeneralSurfDesc)desc);
        }

        else if(desc instanceof ConstantTempSurfDesc) {
            render(rec,ramps,surf,(ConstantTempSurfDesc)desc);
        }

        else if(desc instanceof InFlowSurfDesc) {
            render(rec,ramps,surf,(InFlowSurfDesc)desc);
        }

        else if(desc instanceof BlowerSurfDesc) {
            render(rec,ramps,surf,(BlowerSurfDesc)desc);
        } 

        else if(desc instanceof LeakSurfDesc) {
            render(rec,ramps,surf,(LeakSurfDesc)desc);
        } 

        
    }

    private void render(FDSRenderRecord rec, SurfDescStatic.Inert desc) {
        //noop - default
    }

    private void render(FDSRenderRecord rec, SurfDescStatic.Adiabatic desc) {
        rec.setValue("ADIABATIC", true);
    }

    /**
     * A leak surface writes only its LEAK_PATH zone pair; ramps and surface are unused here.
     */
    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, LeakSurfDesc desc) {
        renderZoneConnection(rec,"LEAK_PATH", desc.d_leak);
    }

    /**
     * Burner surfaces pass true to renderTempRegulation, so its writeDefaultTemp argument is true
     * for the front temperature.
     */
    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, BurnerSurfDesc desc) {
        renderHeatRelease(rec, ramps, surf, desc.d_heatRelease);
        renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_temperature, true);
        renderParticlInj(rec,ramps,surf,desc.d_partInj);
        renderGeometry(rec,desc.d_geometry);
    }

    /**
     * General surfaces pass false for negateVel, so velocities keep their sign and species come
     * from d_specInj instead of the airflow.
     */
    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, GeneralSurfDesc desc) {
        renderAirFlow(rec,ramps,surf,desc.d_airflow,false);
        renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_tempReg, false);
        renderParticlInj(rec,ramps,surf,desc.d_partInj);

        renderSpecInjs(rec,ramps,surf,desc.d_specInj);
        renderGeometry(rec,desc.d_geometry);
        renderHeatRelease(rec, ramps, surf, desc.d_heatRelease);
    }

    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, ConstantTempSurfDesc desc) {
        renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_tempReg,true);
        renderParticlInj(rec,ramps,surf,desc.d_partInj);
        renderGeometry(rec,desc.d_geometry);
    }

    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, InFlowSurfDesc desc) {
        renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_temperature, false);
        renderAirFlow(rec,ramps,surf,desc.d_airFlow,false);
    }

    /**
     * Blowers are the only description that passes negateVel true: a rate of 2 is written as -2,
     * and the airflow's own species injections are also rendered.
     */
    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, BlowerSurfDesc desc) {
        renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_tempReg, false);
        renderAirFlow(rec,ramps,surf,desc.d_airFlow,true);
        renderParticlInj(rec,ramps,surf,desc.d_partInj);
        renderGeometry(rec,desc.d_geometry);
    }

    /**
     * Layered surfaces combine the leak path, thermal conditions, a reaction, burn-away, the
     * material layer stack, particles, species and geometry in one record.
     */
    private void render(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, LayeredSurfDesc desc) {

        renderZoneConnection(rec,"LEAK_PATH", desc.d_leakPath);
        renderTempRegulation(rec, d_nameMap, ramps, surf, desc.d_temperature, false);
        renderReaction(rec,ramps,surf,desc.d_iReac);
        rec.setValue("BURN_AWAY", desc.d_burnAway, false);
        renderSurfComp(rec,ramps,surf,desc.d_surfComp);
        renderParticlInj(rec,ramps,surf,desc.d_partInj);

        renderSpecInjs(rec,ramps,surf,desc.d_specInj);
        renderGeometry(rec,desc.d_geometry);
    }

    /**
     * Relies on Surface.equals; while d_defaultSurface is null this never matches.
     */
    private void renderDefault(FDSRenderRecord rec, Surface surf) { 
        if(surf.equals(d_defaultSurface)) {
            rec.setValue("DEFAULT",true);
        }
    }

    /**
     * Default geometry writes nothing; each other kind writes GEOMETRY plus its own size keys.
     */
    private void renderGeometry(FDSRenderRecord rec, IGeometry geom ) {

        if(geom instanceof IGeometry.Default) {
            return;
        }

        if(geom instanceof IGeometry.Cartesian) {
            IGeometry.Cartesian cart = (IGeometry.Cartesian)geom;
            rec.setValue("GEOMETRY","CARTESIAN");
            rec.setValue("LENGTH", cart.length);
            rec.setValue("WIDTH",  cart.width );

            // Sized from the first layer dimension but only slot 0 is filled, giving a
            // single-layer THICKNESS array; it is written only when a thickness exists.
            FDSArray<UnitDouble> thickness = new FDSArray<UnitDouble>(new int[]{FDS7Const.SURF_LAYER_DIMENSIONS[0]});

            thickness.set(cart.thickness, new int[]{0});

            if(cart.thickness!=null) {
                rec.setValue("THICKNESS", thickness);
            }
        } else if(geom instanceof IGeometry.Cylindrical) {
            IGeometry.Cylindrical cyl = (IGeometry.Cylindrical)geom;

            rec.setValue("GEOMETRY","CYLINDRICAL");

            renderSimpleVariant(rec,"LENGTH",cyl.lengthVar);

            // An inner radius takes precedence; RADIUS is written only when there is no inner
            // radius, and neither key appears if both are null.
            if(cyl.innerRadius!=null) {
                rec.setValue("INNER_RADIUS", cyl.innerRadius);
            } else if(cyl.radius!=null) {
                rec.setValue("RADIUS",cyl.radius);
            }

        } else if(geom instanceof IGeometry.Spherical) {
            IGeometry.Spherical spher = (IGeometry.Spherical)geom;
            rec.setValue("GEOMETRY","SPHERICAL");
            if(spher.innerRadius!=null) {
                rec.setValue("INNER_RADIUS",spher.innerRadius);
            } else if(spher.radius!=null) {
                rec.setValue("RADIUS",spher.radius);
            }
        }

    }

    /**
     * Builds four parallel arrays indexed by injection order, so entry i of
     * MASS_FLUX/MASS_FRACTION, SPEC_ID, RAMP_MF and TAU_MF all describe the same injection.
     */
    private void renderSpecInjs(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, SpecInjList injs) {

        if(injs==null) { return; }

        Collection<SpeciesInjection> injections = injs.getInjections();

        Object[]      values     = new Object[injections.size()];
        UnitDouble[]  taus       = new UnitDouble[injections.size()];
        String[]      specNames  = new String[injections.size()];
        String[]      rampNames  = new String[injections.size()];

        int ix = 0;
        
        // Iterates getInjections() again; the arrays were sized from the first call, so both calls
        // must yield the same injections in the same order.
        for(final SpeciesInjection inj : injs.getInjections()) {
            
            renderSpecInj(inj, ix, surf,ramps,values,taus,specNames,rampNames);

            ix++;
        }

        // Any injection type other than MASS_FLUX is written as MASS_FRACTION.
        String valKey = (injs.injType==SpecInjList.MASS_FLUX ? "MASS_FLUX" : "MASS_FRACTION");

        rec.setValue(valKey,  Arrays.asList(values),false);
        rec.setValue("SPEC_ID",Arrays.asList(specNames),false);
        rec.setValue("RAMP_MF",Arrays.asList(rampNames),false);
        rec.setValue("TAU_MF",Arrays.asList(taus),false);
    }

    /**
     * Fills slot ix of each array; only one of taus[ix] and rampNames[ix] is set, the other stays
     * null. E.g. a tanh injection with tau 5 followed by a custom ramp gives TAU_MF [5, null] and
     * RAMP_MF [null, id].
     */
    private void renderSpecInj(
        SpeciesInjection inj, 
        int ix, 
        Surface surf,
        Map<String,Ramp> ramps,
        Object[]      values,
        UnitDouble[]  taus,
        String[]      specNames,
        String[]      rampNames
    ) {
        values[ix] = inj.val;
        specNames[ix] = inj.species.getName();

        if(inj.func instanceof TimeFunction.TanH) {
            taus[ix] = ((TimeFunction.TanH)inj.func).val;
        } else if(inj.func instanceof TimeFunction.TSquared) {
            // A t-squared function is written as a negative tau, e.g. 100 s becomes -100, which
            // sets it apart from the positive tanh tau.
            UnitDouble time = ((TimeFunction.TSquared)inj.func).val;

            taus[ix] = time.negate();
        } else {
            // Any function that is neither TanH nor TSquared is cast to Custom; its ramp is stored
            // under a generated ID that the record references.
            Ramp r = ((TimeFunction.Custom)inj.func).val;

            String rName = RampRenderer.createID(d_nameMap,surf.getName(),"RAMP_MF");

            ramps.put(rName,r);

            rampNames[ix] = rName;
        }
    }

    /**
     * Nothing is written without an injection and a particle; mass flux and its ramp or tau appear
     * only when the flux is present and nonzero.
     */
    private void renderParticlInj(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, ParticleInjection inj) {

        if(inj==null || inj.getParticle()==null)  { return; }

        rec.setValue("PART_ID",d_nameMap.getName(inj.getParticle()));

        rec.setValue("NPPC", inj.d_numPartsPerCell, false);

        if(inj.getMassFlux()!=null && 0!=(inj.getMassFlux().val.getValueNoUnit())) {
            rec.setValue("PARTICLE_MASS_FLUX",inj.getMassFlux().val, false);

            renderTimeFunc(rec, d_nameMap, ramps,surf.getName(),inj.getMassFlux().func,"RAMP_PART","TAU_PART");
        }

        rec.setValue("DT_INSERT", inj.d_dtInsert, false);
    }

    /**
     * Maps the backing kind to its keyword; an air gap also writes its back temperature and ramp,
     * and an unrecognised backing leaves backingStr null.
     */
    private void renderBacking(
        FDSRenderRecord rec,
        Map<String,Ramp> ramps,
        Surface surf,
        Backing backing
    ) {
        String backingStr = null;

        if(backing instanceof Backing.AirGap) {
            backingStr = "VOID";
            rec.setValue("TMP_BACK",((Backing.AirGap)backing).d_airTemp,false);
            renderTimeFunc(rec, d_nameMap, ramps,surf.getName(),((Backing.AirGap)backing).d_airTempRamp,"RAMP_T_B",null);

        } else if(backing instanceof Backing.Exposed) {
            backingStr = "EXPOSED";

        } else if(backing instanceof Backing.Insulated) {
            backingStr = "INSULATED";

        } 
        rec.setValue("BACKING", backingStr,false);

    }

    /**
     * HRRType selects HRRPUA and any other type MLRPUA; renderTVal writes that value together with
     * RAMP_Q or TAU_Q for its time function.
     */
    private void renderHeatRelease(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, HeatRelease hr) {
        String typeKey = (hr.d_type instanceof HeatRelease.HRRType
            ? "HRRPUA"
            : "MLRPUA"
        ); 

        renderTVal(rec,d_nameMap,ramps,surf.getName(),hr.d_type,typeKey,"RAMP_Q","TAU_Q",true);
        
        rec.setValue("E_COEFFICIENT",hr.d_extingCoeff,false);
    }

    /**
     * Static and given the name map explicitly, so it does not depend on an instance's fields.
     */
    static public void renderTempRegulation(FDSRenderRecord rec, FDSNameMap nameMap, Map<String,Ramp> ramps, Surface surf, TempRegulation tr, boolean writeDefaultTemp) {

        // The log-law model takes precedence; a heat transfer coefficient is written only when
        // logarithmic is off and the coefficient is set.
        if(tr.d_logarithmic) {
            rec.setValue("HEAT_TRANSFER_MODEL", "LOGLAW");
        } else if(tr.d_htCoef!=null) {
            rec.setValue("HEAT_TRANSFER_COEFFICIENT", tr.d_htCoef);
        }

        // Exactly one thermal condition is written, the first predicate that holds in this order;
        // if none holds, no thermal keys are added.
        if(tr.isAdiabaticTR()) {
            rec.setValue("ADIABATIC",true);
        } else if(tr.isNetHeatFluxTR()) {
            rec.setValue("NET_HEAT_FLUX", tr.d_thermalBCs.d_netHeatFlux);

            renderTimeFunc(rec, nameMap, ramps,surf.getName(),tr.d_thermalBCs.d_netFluxRamp,"RAMP_Q", "TAU_Q");

            rec.setValue("EMISSIVITY",tr.d_thermalBCs.d_emissivity,false);
        } else if(tr.isGrossFluxTR()) {
            // Front temperature here is optional; its ramp or tau is written only when a
            // temperature is set, while the convective flux ramp is always passed on.
            rec.setValue("TMP_FRONT",tr.d_thermalBCs.d_temp,writeDefaultTemp);

            if(tr.d_thermalBCs.d_temp!=null) {
                renderTimeFunc(rec, nameMap, ramps,surf.getName(),tr.d_thermalBCs.d_tempRamp, "RAMP_T", "TAU_T");
            }

            rec.setValue("EMISSIVITY",tr.d_thermalBCs.d_emissivity,false);
                
            rec.setValue("CONVECTIVE_HEAT_FLUX", tr.d_thermalBCs.d_convHeatFlux,false);

            renderTimeFunc(rec, nameMap, ramps,surf.getName(),tr.d_thermalBCs.d_convFluxRamp, "RAMP_Q", "TAU_Q");

        } else if(tr.isFixedTempTR()) {
            rec.setValue("TMP_FRONT",tr.d_thermalBCs.d_temp);

            renderTimeFunc(rec, nameMap, ramps, surf.getName(), tr.d_thermalBCs.d_tempRamp, "RAMP_T", "TAU_T");

            rec.setValue("EMISSIVITY",tr.d_thermalBCs.d_emissivity,false);
        } else if(tr.isCalcTempTR()) {
            rec.setValue("EMISSIVITY",tr.d_thermalBCs.d_emissivity,false);
        }
    }

    private void renderAirDuct(FDSRenderRecord rec, AirDuct airDuct) {
        if(airDuct==null) {return;}

        Zone[] zones = airDuct.d_ductPath.getZones();

        if(zones[0]!=null && zones[1]!=null) {

        }
    }

    /**
     * Writes the two zones' indices from the zone renderer as an array, e.g. [0,2], and only when
     * both ends of the path are set.
     */
    private void renderZoneConnection(FDSRenderRecord rec, String key, ZonePath zc) {
        if(zc==null) {return;}

        Zone[] zones = zc.getZones();

        if(zones[0]!=null && zones[1]!=null) {
            Integer[]         ixes      = new Integer[]{d_zoneRenderer.indexOf(zones[0]), d_zoneRenderer.indexOf(zones[1])};

            FDSArray<Integer> fdsixes = new FDSArray<Integer> (ixes);

            rec.setValue(key,fdsixes);       
        }
    }

    /**
     * negateVel flips the sign of the flow value and also triggers rendering of the rate's species
     * injections.
     */
    private void renderAirFlow(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf,  AirFlow airFlow, boolean negateVel) {

        // Only fixed-value rates write a flow value: normal velocity becomes VEL, volume flux
        // VOLUME_FLOW, and any other value rate MASS_FLUX_TOTAL.
        if(airFlow.d_rate instanceof AirFlow.ValRate) {
            String valKey = (airFlow.d_rate instanceof AirFlow.NormalVel
                ? "VEL"
                : (airFlow.d_rate instanceof AirFlow.VolumeFlux
                    ? "VOLUME_FLOW"
                    : "MASS_FLUX_TOTAL"
                )
            );

            AirFlow.ValRate valRate = (AirFlow.ValRate)airFlow.d_rate;

            if(negateVel) {
                rec.setValue(valKey,valRate.val.negate(), true);
            } else {
                rec.setValue(valKey,valRate.val, true);
            }
        }

        // The rate's time function is written for every rate kind, not only value rates.
        renderTimeFunc(rec, d_nameMap, ramps,surf.getName(),airFlow.d_rate.func, "RAMP_V", "TAU_V");

        // VEL_T pairs the two tangential velocity components, U then V.
        FDSArray<UnitDouble> velt = new FDSArray<UnitDouble>(airFlow.d_rate.tanVelU,airFlow.d_rate.tanVelV);

        rec.setValue("VEL_T", velt,false);

        // Only recognised profiles add PROFILE; the atmospheric profile also writes its exponent
        // and origin.
        if(airFlow.d_profile instanceof AirFlow.TopHatProf) {

            rec.setValue("PROFILE", FDS7Const.TOP_HAT, false);

        } else if(airFlow.d_profile instanceof AirFlow.ParabolicProf) {

            rec.setValue("PROFILE", "PARABOLIC", false);

        } else if(airFlow.d_profile instanceof AirFlow.AtmosphericProf) {

            rec.setValue("PROFILE", "ATMOSPHERIC", false);
            AirFlow.AtmosphericProf prof = (AirFlow.AtmosphericProf)airFlow.d_profile;

            rec.setValue("PLE", prof.d_exponent, false);
            rec.setValue("Z0", prof.d_origin, false);

        }

        if(negateVel) {
            renderSpecInjs(rec,ramps,surf,airFlow.d_rate.specInj);
        } 
    }

    /**
     * Material-driven reactions add nothing; any other reaction is cast to ManualReac and writes
     * its heat release, heat of vaporisation and, for temperature ignition, the ignition
     * temperature.
     */
    private void renderReaction(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, Fuel.IReaction reac) {
        if(reac instanceof Fuel.MaterialReac) {
            //noop
            return;
        } else {
            Fuel.ManualReac mreac = (Fuel.ManualReac)reac;

            renderHeatRelease(rec, ramps, surf, mreac.d_heatRelease);
                
            rec.setValue("HEAT_OF_VAPORIZATION",mreac.d_heatOfVap,true); 

            if(mreac.d_ignition instanceof Fuel.ManualReac.TemperatureIgnite) {
                rec.setValue("IGNITION_TEMPERATURE",((Fuel.ManualReac.TemperatureIgnite) mreac.d_ignition).d_temperature,true);
            }
        }
    }

    private void renderSurfComp(FDSRenderRecord rec, Map<String,Ramp> ramps, Surface surf, SurfComposition sc) {
        
        // The inner temperature is either a constant written as TMP_INNER or a ramp stored under a
        // generated RAMP_T_I ID.
        Variant val = sc.d_innerTempVariant;

        if(val.isConstant()) {
            rec.setValue("TMP_INNER",(UnitDouble)val.val,false);
        } else { assert(val.isRamp());
            String rName = RampRenderer.createID(d_nameMap,surf.getName(),"RAMP_T_I");
            ramps.put(rName,(Ramp)val.val);
            rec.setValue("RAMP_T_I",rName, false);
        }

        renderBacking(rec,ramps,surf,sc.d_backing);


        // Material IDs and mass fractions are two-dimensional, indexed [layer, component], while
        // thickness has one entry per layer.
        FDSArray<String>        matIDs        = new FDSArray<String>        (FDS7Const.SURF_LAYER_DIMENSIONS);
        FDSArray<Double >       massFracs     = new FDSArray<Double >       (FDS7Const.SURF_LAYER_DIMENSIONS);
        FDSArray<UnitDouble>    thicknesses   = new FDSArray<UnitDouble>    (new int[]{FDS7Const.SURF_LAYER_DIMENSIONS[0]});
        
        // Reused for every entry: for a first layer with two components the indices go [0,0] then
        // [0,1].
        int[] ix = new int[2];

        for(int layerix = 0; layerix<sc.d_layers.size();layerix++) {
            SurfComposition.SurfLayer layer = sc.d_layers.get(layerix);
            
            thicknesses.set(layer.d_thickness, new int[]{layerix});
            ix[0]=layerix;

            int compix=0;
            for(SurfComposition.SurfLayer.SurfComponent comp : layer.getComponents()) {
                // Component index restarts at 0 for each layer.
                ix[1]=compix++;
                
                massFracs.set(comp.d_massFraction, ix);
                matIDs.set(comp.d_material.getName(), ix);
            }

        }

        rec.setValue("MATL_ID",matIDs);

        rec.setValue("MATL_MASS_FRACTION",massFracs,false);

        rec.setValue("THICKNESS", thicknesses);

        rec.setValue("LAYER_DIVIDE", sc.d_layerDivide,false);
    }
}
