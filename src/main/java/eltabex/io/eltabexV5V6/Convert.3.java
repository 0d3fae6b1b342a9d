package eltabex.io.eltabexV5V6;

import static eltabex.io.eltabexV5V6.ConvertUtil.c;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.GridList;
import eltabex.domain.SimParams;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.zones.ZoneMgr;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.AFDSObject;
import eltabex.legacy_2012_1.domain.geom.GenericGeomSrc;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.InitRegion;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.Zone;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class Convert
	{	
	    //---- Attributes -----------------------------------------------------------------
	
		//	warnings generated from the conversion
		private WarningReport<Warning>				d_warnings;

		//	map from legacy objects to delayed references of their converted counterparts
		private Map<Object,DelayedRef>				d_delayLoadMap;
	
		//	need to keep track of these until loading is complete
		private Map<InitRegion,eltabex.domain.geom.InitRegion>	d_initRegions;
	
		//	dictionary used to convert legacy values
		private final LegacyDictionary_2012_1		d_dictionary;

		//	all particle clouds indicated as static.
		private final Set<PartCloud>				d_staticPartClouds;

		

	
	    //---- Methods --------------------------------------------------------------------
	
		private void setBGSpec(ExSpecList exSpecList, String specName)
		{
			//	Get ExSpec in list with this name
			eltabex.domain.ExSpec bgSpec = exSpecList.get(specName);
			// A species name not found in the list needs handling only if it is predefined; other
			// unknown names and air leave the list untouched.
			if (bgSpec == null)
			{
				//	What to do depends upon what type of name was set at the background species.
				//	If no background spec set, or are setting the default (predefined as air)
				//	we can just return.
				if (!ExSpecList.isPredefinedSpecies(specName)) return;
				// Air is the default background, so adding it as an explicit species would not
				// change anything.
				if (specName.equals(ExSpecList.Predefined.AIR.getName())) return;
				
				//	If its a predefined species, then we need to create the ExSpec,
				//	and add it to the list.
				exSpecList.add(new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies(specName)));
				//	map it back to 'bgSpec' for further processing
				bgSpec = exSpecList.get(specName);
				
			}
			//	Pull out existing props, and copy them
			CustomFDSProps	bgProps = bgSpec.getCustomFDSProps();
			// The BACKGROUND flag is stored as a custom parameter and merged into the species'
			// existing custom properties rather than replacing them.
			Map<String,String>	newProp = new HashMap<String,String>();
			
			//	Want out of date FDS to simply work, so always render.  This will get translated
			//	into a &-namelist just like any other custom parameters. 
			FDSRecordSpec	specSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("SPEC");
			// Without a running application, default render settings are used, so conversion still
			// works outside the UI.
			FDSRenderProps	renderProps = (EltaBex.getApp() != null) ? 
				EltaBex.getApp().getFDSRenderProps() : new FDSRenderProps();
			addPropIfNotDefault(newProp, renderProps, specSpec, "BACKGROUND", true);
			
			//	put the new Custom FDS props into the Species
			bgSpec.setCustomFDSProps(CustomFDSProps.union(bgProps, CustomFDSProps.get(newProp)));
			
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the BACKGROUND " +
				"parameter in the SPEC namelist."), String.format(Intl.intl("%s moved to %s Advanced Parameters."), 
				"BACKGROUND", specName)));
			
		}
		
		private void fromLegacySPWind(eltabex.legacy_2012_1.domain.SimParams.Environment legacyEnv,
			SimParams.Wind newWind)
			{
			//	There is no defined ENVIRONMENT record.  Instead, there is a bunch of parameters which are
			//	placed hither and thither.  We are not going to do anything about that.  We are simply going
			//	to map those parameters to the Wind fields they look like they should go into.
			eltabex.legacy_2012_1.domain.SimParams.Environment	defEnv = 
				new eltabex.legacy_2012_1.domain.SimParams.Environment();
			newWind.set(SimParams.Wind.GROUND_LEVEL, c(legacyEnv.getGroundLevel()));
			
			//	might have set ambient velocity, which could be attached to the wind.
			//	Only do the import if the AMBIENT velocity is set!
			if (!defEnv.getAmbVel().equals(legacyEnv.getAmbVel()))
				{
				UnitPoint3D	legVel = c(legacyEnv.getAmbVel());
				// The velocity components carry meaning only under the UV initial speed option, so
				// that option is set together with them.
				newWind.set(SimParams.Wind.INITSPEEDOPT, SimParams.Wind.InitSpeedOptions.UV);
				newWind.set(SimParams.Wind.U0, legVel.xu());
				newWind.set(SimParams.Wind.V0, legVel.yu());
				newWind.set(SimParams.Wind.W0, legVel.zu());
				}
			//	if lapse rate is defined, set it.
			if (legacyEnv.getAtmLapseRate() != null)
				{
				newWind.set(SimParams.Wind.LAPSE_RATE, c(legacyEnv.getAtmLapseRate()));
				}
			}
		
		private void fromLegacySPMisc(eltabex.legacy_2012_1.domain.SimParams.Misc legacy,
			SimParams.Misc newMisc, ExSpecList exSpecList)
		{
			//	mutate the background species
			String		    bgSpecName = legacy.getBackgroundSpecies();
			setBGSpec(exSpecList, bgSpecName);
			
			//	set the default surface via delayed loading
			try	{ registerForDelayLoad(newMisc, SimParams.Misc.class.getDeclaredField("d_surfDefault"), 
				legacy.getSurfDefault()); }
			catch (Throwable t)	{ throw new RuntimeException(t); }

			//	other fields can be directly translated
			newMisc.setTextureOrigin(c(legacy.getTextureOrigin()));
			
			//	if CO production prediction is on, let user know the CO calculations are now
			//	being handled by reactions
			if (legacy.predictCOProd())
				{
				d_warnings.addWarning(new Warning(Intl.intl("CO Production now handled by finite " + 
					"element reactions."), Intl.intl("CO Production dropped from MISC record.")));
				}
			
			//	move over the evacuation defaults as well
			for (Map.Entry<String,Object> entry:legacy.getEvacProps().entrySet())
				{
				if (!(entry.getValue() instanceof Surface))
					{
					newMisc.setEvacProp(entry.getKey(), entry.getValue());
					continue;
					}

				//	setting an evac surface property, which must be done via a delayed reference
				String key = entry.getKey();
				Surface	oldSurf = (Surface) entry.getValue();
				DelayedRef	ref = d_delayLoadMap.get(oldSurf);
				// A surface that was never registered cannot be resolved, so that evacuation
				// default is skipped and a warning is recorded instead.
				if (ref == null)
					{
					//	bummer dude
					d_warnings.addWarning(new Warning(Intl.intl("SURF: Problem converting field EVAC_DEFAULT."),
						Intl.intl("Surface INERT set as default.")));
					continue;
					}
				
				//	all is fine, set the evacuation default
				eltabex.domain.boundcond.surf.Surface	newSurf = 
					(eltabex.domain.boundcond.surf.Surface) ref.get();
				newMisc.setEvacProp(key, newSurf);
				}
			}

		
		@SuppressWarnings("unchecked")
		private ModelComposite fromLegacyModelComp(eltabex.legacy_2012_1.domain.geom.ModelComposite legacy, 
			ModelComposite newComp)
			{
			newComp.setName(legacy.getName());
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				//handle case where its actually a sub-composite
				if (legObj instanceof Composite<?,?>)
					{
					eltabex.legacy_2012_1.domain.geom.ModelComposite	oldSubComp = 
						(eltabex.legacy_2012_1.domain.geom.ModelComposite) legObj;
					ModelComposite			newSubComp = new ModelComposite(oldSubComp.getName());
					newComp.add(fromLegacyModelComp(oldSubComp, newSubComp));
					continue;
					}

				//	convert the legacy geometry into one of the new geometry.  If you can,
				//	return it to the caller.
				IModelObj	legGeom     = (IModelObj) legObj;
				eltabex.domain.geom.IModelObj	convertedComp = fromLegacyModelObj(legGeom);
				// Every known legacy geometry type should convert; in builds with assertions off,
				// a null result becomes a warning instead.
				assert convertedComp != null;
				
				//	all is well in the world
				if (convertedComp != null) newComp.add(convertedComp);
				else					   addUnableToLoadWarn(legGeom.getName(), Intl.intl("geometry object"));

				}
				
			return(newComp);
			}
		
		
		@SuppressWarnings("unchecked")
		private eltabex.domain.geom.IModelObj fromLegacyModelObj(eltabex.legacy_2012_1.domain.geom.IModelObj legacy)
			{
			eltabex.domain.geom.IModelObj	newObj = null;
			
			//	move props over
			if (legacy instanceof GenericGeomSrc)
				{
				GenericGeomSrc	geom = (GenericGeomSrc) legacy;
				newObj = new eltabex.domain.geom.GenericGeomSrc(geom.getName(), 
					fromLegacyNode(geom.getGeom(), geom.getTexCoordGen()), 
					fromLegacyProp(geom.getDisplayProps()));
				}
			
			//	move hole props over
			else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.Hole)
				{
				eltabex.legacy_2012_1.domain.geom.Hole		hole = (eltabex.legacy_2012_1.domain.geom.Hole) legacy;
				newObj = new eltabex.domain.geom.Hole(hole.getName(), fromLegacyNode(hole.getGeom()));
				setFDSObjectProps(hole, (FDSObject) newObj);
				}
			
			
			//	move obstruction props over.
			else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.Obstruction)
				{
				List<eltabex.domain.boundcond.surf.Surface>		newSurfs = 
					new ArrayList<eltabex.domain.boundcond.surf.Surface>();
				eltabex.legacy_2012_1.domain.geom.Obstruction	obst = 
					(eltabex.legacy_2012_1.domain.geom.Obstruction) legacy;
				for (eltabex.legacy_2012_1.domain.boundcond.surf.Surface oldSurf:obst.getSurfaces()) 
					newSurfs.add((eltabex.domain.boundcond.surf.Surface) d_delayLoadMap.get(oldSurf).get());
				eltabex.domain.boundcond.surf.Surface[]	newSurfArray = 
					newSurfs.toArray(new eltabex.domain.boundcond.surf.Surface[newSurfs.size()]);
				eltabex.domain.geom.Obstruction	newObst = 
					new eltabex.domain.geom.Obstruction(obst.getName(), fromLegacyNode(obst.getGeom()),
					newSurfArray);
				newObst.setBulkDensity(c(obst.getBulkDensity()));
				
				//	clear all options except SMOOTH (bit 2), and add back in the set non SMOOTH ones
				newObst.setOptions(253, false);
				// Only a legacy obstruction with SMOOTH set produces the warning; the bit itself
				// is dropped either way.
				if ((obst.getSetOptions() & 2) != 0)
					{
					d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Smooth " +
						"surfaces."), 
						String.format(Intl.intl("Smooth option removed from obstruction, %s."), 
						obst.getName())));
					}
				// Legacy options with the SMOOTH bit removed; e.g. a legacy value of 7 sets 5 on
				// the new obstruction.
				newObst.setOptions(obst.getSetOptions() & ~2, true);
				
				//	set new object
				newObj = newObst;
				setFDSObjectProps(obst, (FDSObject) newObj);
				}

			//	move over init props
			else if (legacy instanceof InitRegion)
				{
				InitRegion	init = (InitRegion) legacy;
				// Init regions and particle clouds need an axis-aligned box, so the converted node
				// is flattened and its local geometry is cast; other shapes fail with a
				// ClassCastException.
				newObj = new eltabex.domain.geom.InitRegion(init.getName(), 
					(AABoxGeom) fromLegacyNode(init.getGeom()).flatten().getLocalGeom());
				((eltabex.domain.geom.InitRegion) newObj).setDensity(c(init.getDensity()));
				((eltabex.domain.geom.InitRegion) newObj).setTemperature(c(init.getTemperature()));
				// Init regions are kept in a separate map until loading is complete.
				d_initRegions.put(init, (eltabex.domain.geom.InitRegion) newObj);
				setFDSObjectProps(init, (FDSObject) newObj);
				}

			//	move over particle cloud data
			else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.PartCloud)
				{
				eltabex.legacy_2012_1.domain.geom.PartCloud	cloud = 
					(eltabex.legacy_2012_1.domain.geom.PartCloud) legacy;
				PartCloud		newPC = new PartCloud(cloud.getName(), null, 
					(AABoxGeom) fromLegacyNode(cloud.getGeom()).flatten().getLocalGeom());
				newObj = newPC;
				newPC.setInitDrops(fromLegacyPCDropCount(cloud.getInitDrops()));
				newPC.setInsertion(fromLegacyPCInsert(cloud.getInsertion()));
				// Static clouds are collected here because the new particle cloud type gets no
				// static flag at this point.
				if (cloud.isStatic()) d_staticPartClouds.add((PartCloud) newPC);
				
				//	REALLY hard part -- follow the hard reference
				try	{ registerForDelayLoad(newObj, PartCloud.class.getDeclaredField("d_particle"), 
					cloud.getParticle()); }
				catch (Throwable t)	{ throw new RuntimeException(t); }

				setFDSObjectProps(cloud, (FDSObject) newObj);
				}

			//	vent handling -- again kind of gross
			else if (legacy instanceof Vent)
				{
				//	geometry is easy, vent geometry now inherits directly.
				Vent.VentGeom	vg = ((Vent) legacy).getGeom();
				// The legacy vent geometry is already an axis-aligned rectangle, so its plane and
				// extents are copied as they are.
				AARectangle	geom = new AARectangle(vg.d_plane, vg.d_planeVal, vg.d_minx, vg.d_miny,
					vg.d_maxx, vg.d_maxy, false);
				
				//	fire spread data, if set
				UnitPoint3D	centerPoint = null;
				UnitDouble	spreadRate  = null;
				// Fire spread is optional; without it the new vent receives a null centre point
				// and a null spread rate.
				if (((Vent) legacy).getFireSpread() != null) 
					{
					centerPoint = ((Vent) legacy).getFireSpread().d_source.fromLegacy(d_dictionary);
					spreadRate = ((Vent) legacy).getFireSpread().d_spreadRate.fromLegacy(d_dictionary);
					}
				

				//	create new vent object
				newObj = new eltabex.domain.geom.Vent(legacy.getName(), null, 
					geom, spreadRate, centerPoint);
				
				//	if surface is named, set it by delaying the set
				try	{ registerForDelayLoad(newObj, eltabex.domain.geom.Vent.class.getDeclaredField("d_surf"), 
					((Vent) legacy).getSurface()); }
				catch (Throwable t)	{ throw new RuntimeException(t); }
				

				//	open vent properties, if set
				Vent.OpenProps	props = ((Vent) legacy).getOpenProps();
				if (props != null)
					{
					//	If we have a 'species' record in legacy, its modifying a MASS_FRACTION.
					//	That is no longer supported, so drop it on the floor, and let the user know
					//	that we have dropped it on the floor.
					if (!props.species.isEmpty()) 
						{
						d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Open Vent Species Mixture Fractions."), 
							String.format(Intl.intl("%s dropped from Vent %s."), "MASS_FRACTION", legacy.getName())));
						}
					
					
					//	Supported elements: temperature and pressure.
					((eltabex.domain.geom.Vent) newObj).setOpenProps(
						new eltabex.domain.geom.Vent.OpenProps(c(props.temp), fromLegacyTBV(props.pressure)));
					}
				
				setFDSObjectProps(((Vent) legacy), (FDSObject) newObj);
				}
			
			//	if a connectable object, add it to connections map
			if (legacy instanceof AFDSObject)	addToConnectionsMap(newObj, legacy);
	
			//	Copy visibility to the converted object
			if (newObj != null)
				{
				newObj.setVisible(legacy.isVisible());
				newObj.setEnabled(legacy.isEnabled());
				// Registering the new object lets later delayed references to this legacy object
				// resolve to it.
				makeAvailableForDelayLoad(newObj, legacy);
				}
			
			//	null for unknown object types
			return(newObj);
			}
		
		private PartCloud.IDropletCount fromLegacyPCDropCount(eltabex.legacy_2012_1.domain.geom.PartCloud.IDropletCount count)
			{
			if (count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount)
				{
				return 
					new PartCloud.ConstDropletCount(
					((eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount) count).d_dropCount);
				}
			// Any droplet count that is not constant is assumed to be density based; any other
			// type would fail on the cast.
			assert count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount;
			return 
				new PartCloud.DropDensityCount(c(
				((eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount) count).d_density));
			}

		private PartCloud.IInsertion fromLegacyPCInsert(eltabex.legacy_2012_1.domain.geom.PartCloud.IInsertion insertion)
			{
			if (insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce)
				{
				return new PartCloud.InsertOnce(c(
					((eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce) insertion).massPerVolume));
				}
			// Any insertion that is not one-time is assumed to be periodic; any other type would
			// fail on the cast.
			assert insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically;
			return 
				new PartCloud.InsertPeriodically(c(
				((eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically) insertion).dt), c(
				((eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically) insertion).massPerTime));
			}

		private void setFDSObjectProps(eltabex.legacy_2012_1.domain.geom.FDSObject legacy, FDSObject newObj)
			{
			//	copy color, then copy evacuation meshes
			newObj.setColors(legacy.getColors());
			newObj.setEvac(EvacProps.get(legacy.getEvac().evacuation, 
				(eltabex.domain.Grid) d_delayLoadMap.get(legacy.getEvac().mesh).get()));
			}
		
		
		
		
		
//---- Grid Methods --------------------------------------------------------------------
		
		
		@SuppressWarnings("unchecked")
		private GridList fromLegacyGridList(eltabex.legacy_2012_1.domain.GridList legacy,
			GridList newGridList)
			{
			
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				
				//handle case where its actually a sub-composite
				if (legObj instanceof Composite<?,?>)
					{
					eltabex.legacy_2012_1.domain.GridList	oldSubComp = (eltabex.legacy_2012_1.domain.GridList) legObj;
					GridList	newSubComp = new GridList(oldSubComp.getName());
					newGridList.add(fromLegacyGridList(oldSubComp, newSubComp));
					continue;
					}
					
				//	convert the legacy mesh into a new mesh.  If you can,
				//	return it to the caller.
				Grid	legGrid     = (Grid) legObj;
				eltabex.domain.Grid	convertedGrid = fromLegacyGrid(legGrid);
				assert convertedGrid != null;
				
				//	all is well in the world
				if (convertedGrid != null) newGridList.add(convertedGrid);
				else					   addUnableToLoadWarn(legGrid.getName(), Intl.intl("mesh"));
				
				}
			return(newGridList);
			}
		
		
		public eltabex.domain.Grid fromLegacyGrid(Grid legacy)
			{
			// A null legacy mesh converts to null.
			if (legacy == null) return(null);

			//	create the grid, this is actually straight up simple
			eltabex.domain.Grid	newGrid = 
				new eltabex.domain.Grid(legacy.getName(), c(legacy.getMinPoint()), 
				c(legacy.getMaxPoint()), c(legacy.getXDivisions()), c(legacy.getYDivisions()), 
				c(legacy.getZDivisions()));
			
			//	set appropriate parameters
			newGrid.setFYI(legacy.getFYI());
			if (legacy.getColor() != null)
				{
				// Only the RGB channels are kept and alpha is forced to fully opaque, because mesh
				// transparency is no longer supported.
				newGrid.setColor(new Color(legacy.getColor().getRed(), 
					legacy.getColor().getGreen(), legacy.getColor().getBlue(), 0xff));
				if (legacy.getColor().getAlpha() < 0xff)
					{
					d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports " + 
						"transparency for MESHES."), String.format(Intl.intl("Parameter Alpha dropped from MESH %s"), 
						legacy.getName())));
					}	
				}
			newGrid.setSyncTimeStep(legacy.syncTimeStep());
			
			//	grid from legacy document is visible.
			newGrid.setVisible(true);
			
			//	copy evacuation settings, then register for delayed loading
			newGrid.setEvacuation(legacy.getEvacuation());
			newGrid.setEvacHumans(legacy.getEvacHumans());
			newGrid.setEvacZOffset(c(legacy.getEvacZOffset()));
			// Each mesh is registered as it is converted, so objects that refer to it can later
			// resolve their evacuation mesh.
			makeAvailableForDelayLoad(newGrid, legacy);

			return(newGrid);
			}
		
		
		
		
//---- Zone Methods --------------------------------------------------------------------
		
		@SuppressWarnings("unchecked")
		private ZoneMgr fromLegacyZoneMgr(eltabex.legacy_2012_1.domain.zones.ZoneMgr legacy, 
			ZoneMgr newMgr)
			{
			
			//	outer zone should be available for hooking up to decks.
			makeAvailableForDelayLoad(newMgr.getOuter(), legacy.getOuter());
			
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				
				//handle case where its actually a sub-composite
				if (legObj instanceof Composite<?,?>)
					{
					eltabex.legacy_2012_1.domain.zones.ZoneMgr	oldSubComp = 
						(eltabex.legacy_2012_1.domain.zones.ZoneMgr) legObj;
					ZoneMgr		newSubComp = new ZoneMgr(oldSubComp.getName());
					newMgr.add(fromLegacyZoneMgr(oldSubComp, newSubComp));
					continue;
					}
					
				//	convert the legacy zone into new zone from mgr, if possible.
				eltabex.legacy_2012_1.domain.zones.Zone	oldZone = 
					(eltabex.legacy_2012_1.domain.zones.Zone) legObj;

				//	we skip the OUTER zone, it should already have been created by the
				//	ZoneMgr constructor.  Still want to continue on other zones.
				if (oldZone.isOuter()) continue;
				
				eltabex.domain.zones.Zone convertedZone = fromLegacyZone(oldZone);
				assert convertedZone != null;
				
				//	all is well in the world
				if (convertedZone != null) newMgr.add(convertedZone);
				else                       addUnableToLoadWarn(oldZone.getName(), Intl.intl("zone"));

				}
			return(newMgr);
			}	
		
		
		private eltabex.domain.zones.Zone fromLegacyZone(eltabex.legacy_2012_1.domain.zones.Zone legacy)
			{
			
			//	easy out, base case check
			if (legacy == null) return(null);
			
			//	already converted (e.g. the outer zone), reuse it
			if (d_delayLoadMap.containsKey(legacy)) 
				return((eltabex.domain.zones.Zone) d_delayLoadMap.get(legacy).get());
			
			//	Legacy has a bounding box, which we need to convert into a Point.
			//	We are going to place the point in the middle of the 
			//	bounding box, and call here Zone at this location.
			UnitAABox	zoneBounds = c(legacy.getBox());
			// Both corners are read in the same unit, so the midpoint is computed in one
			// consistent unit.
			Point3d			min = zoneBounds.getMin(Geometry.LU);
			Point3d			max = zoneBounds.getMax(Geometry.LU);
			// The legacy box becomes its centre point; e.g. min (0,0,0) and max (4,2,6) give a
			// zone point at (2,1,3).
			Point			newGeom = new Point(new Point3d((min.x+max.x)/2, (min.y+max.y)/2, 
				(min.z+max.z)/2));
			eltabex.domain.zones.Zone	newZone = new eltabex.domain.zones.Zone(legacy.getName(), newGeom);

			//	what's left to save over?  Color, and visibility?
			newZone.setVisible(legacy.isVisible());
			newZone.setColor(legacy.getColor());
			makeAvailableForDelayLoad(newZone, legacy);
			
			//	return new Zone for use in leakage
			return(newZone);
			}
		
//---- Leaky Leak Leaks Methods --------------------------------------------------------------------
		
		@SuppressWarnings("unchecked")
		private BridgeList fromLegacyBridgeList(LeakMgr legacy, BridgeList newMgr)
			{
			
			for (eltabex.legacy_2012_1.domain.IPyroObject legObj:legacy.getMembers())
				{
				
				//handle case where its actually a sub-composite
				if (legObj instanceof LeakMgr)
					{
					LeakMgr	oldSubComp = (LeakMgr) legObj;
					BridgeList	newSubComp = new BridgeList(oldSubComp.getName());
					newMgr.add(fromLegacyBridgeList(oldSubComp, newSubComp));
					continue;
					}
					
				//	convert the legacy leak into a new leak.
				Leak	legLeak     = (Leak) legObj;
				eltabex.domain.zones.Leak convertedLeak = fromLegacyLeak(legLeak);
				assert convertedLeak != null;
				
				//	all is well in the world
				newMgr.add(convertedLeak);
					
				}
			
			//	sentinel, but better safe than sorry
			assert legacy.flatten().size() == newMgr.flatten().size();
			
			//	we're done here.
			return(newMgr);
			}
		
		private eltabex.domain.zones.Leak fromLegacyLeak(Leak legacy)
			{
			
			//	Create a *new* leak, with a *new* area, and that's it
			eltabex.domain.zones.Leak	newLeak = new eltabex.domain.zones.Leak(null, null, c(legacy.area));

			//	compile the delayed loading refs
			try	{ registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone1"), 
				legacy.zone1); }
			catch (Throwable t)	{ throw new RuntimeException(t); }

			try	{ registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone2"), 
				legacy.zone2); }
			catch (Throwable t)	{ throw new RuntimeException(t); }
			
			
			//	add it to the connections map
			addToConnectionsMap(newLeak, legacy);
			
			return(newLeak);
			}
	}
