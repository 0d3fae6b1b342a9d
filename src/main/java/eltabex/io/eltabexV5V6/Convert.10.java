package eltabex.io.eltabexV5V6;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.ResultsArchive;
import eltabex.domain.Serialized;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.boundcond.mat.Reaction;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.domain.output.GridBoundarySlice;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.io.fds.FDSRenderer;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator;
import eltabex.util.Util;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

public class Convert {

	private WarningReport<Warning> d_warnings;
	private Map<Object, DelayedRef> d_delayLoadMap;
	private final LegacyDictionary_2012_1 d_dictionary;

	private VelocitySign fromLegacyVeloSign(eltabex.legacy_2012_1.domain.quantity.VelocitySign legacy) {
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.ALWAYS_POSITIVE) {
			return eltabex.domain.quantity.VelocitySign.ALWAYS_POSITIVE;
		}
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_U) {
			return eltabex.domain.quantity.VelocitySign.MATCH_U;
		}
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_V) {
			return eltabex.domain.quantity.VelocitySign.MATCH_V;
		}
		if (legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_W) {
			return eltabex.domain.quantity.VelocitySign.MATCH_W;
		}
		return null;
	}

	private Plot3d fromLegacyPl3d(eltabex.legacy_2012_1.domain.output.Plot3d legacy, Plot3d newPlot3d) {
		List<IQuantity> newQuantities = new ArrayList<>();
		for (eltabex.legacy_2012_1.domain.quantity.IQuantity quant : legacy.getQuantities()) {
			IQuantity q = fromLegacyIQuant(quant);
			if (q != null) {
				newQuantities.add(q);
			}
		}
		newPlot3d.setQuantities(newQuantities);
		newPlot3d.setVelocitySign(fromLegacyVeloSign(legacy.getVelocitySign()));
		return newPlot3d;
	}

	private SliceList fromLegacySlcfList(
			eltabex.legacy_2012_1.domain.output.SliceList legacy,
			SliceList newList) {

		// Nested groups are rebuilt recursively into a new group of the same name, so the group
		// tree keeps its shape in the converted list.
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof Composite) {
				eltabex.legacy_2012_1.domain.output.SliceList oldSubComp =
					(eltabex.legacy_2012_1.domain.output.SliceList)legObj;
				SliceList newSubComp = new SliceList(oldSubComp.getName());
				newList.add(fromLegacySlcfList(oldSubComp, newSubComp));
				continue;
			}

			Slice newSlice = null;

			if (legObj instanceof PlanarSlice) {
				PlanarSlice oldSlice = (PlanarSlice)legObj;
				// A quantity that has no counterpart drops the slice; only planar slices report
				// it, the other slice kinds are left out without a warning.
				IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
				if (q == null) {
					// Plane 0, 1 and 2 stand for X, Y and Z; any other value leaves the plane name
					// null in the warning text.
					int axis = oldSlice.getPlane();
					String planeName = null;
					switch (axis) {
                        case 0:
                            planeName = String.format(Intl.intl("X = %s"), oldSlice.getLocation().toString());
                            break;
                        case 1:
                            planeName = String.format(Intl.intl("Y = %s"), oldSlice.getLocation().toString());
                            break;
                        case 2:
                            planeName = String.format(Intl.intl("Z = %s"), oldSlice.getLocation().toString());
                            break;
                        default:
                            break;
                    }
					d_warnings.addWarning(new Warning(
						String.format(
								Intl.intl("Unable to convert quantity %s"),
								oldSlice.getQuantity().getDescription()
						),
						String.format(
								Intl.intl("Slice %s at %s dropped."),
								oldSlice.getQuantity().getDescription(), planeName
						)));
					// Skips the null check below, since there is no slice to add.
					continue;
				}
				else {
					newSlice = new eltabex.domain.output.PlanarSlice(
							oldSlice.getPlane(),
							ConvertUtil.c(oldSlice.getLocation()),
							q,
							oldSlice.includeFlowVector(),
							false,
							q.getDescription()
					);
				}
			}
			else if (legObj instanceof eltabex.legacy_2012_1.domain.output.GridBoundarySlice) {
				GridBoundarySlice oldSlice = (GridBoundarySlice)legObj;
				IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
				if (q != null) {
					newSlice = new eltabex.domain.output.GridBoundarySlice(
							fromLegacyGrid(oldSlice.getGrid()),
							oldSlice.getGridFace(),
							q,
							oldSlice.includeFlowVector(),
							false
					);
				}
			}
			else {
				eltabex.legacy_2012_1.domain.output.Slice oldSlice =
					(eltabex.legacy_2012_1.domain.output.Slice)legObj;
				IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
				if (q != null) {
					newSlice = new Slice(
							q,
							oldSlice.includeFlowVector(),
							false,
							"Slice"
					);
				}
			}

			if (newSlice != null) {
				newList.add(newSlice);
			}
		}
		return newList;
	}

	private ProfList fromLegacyProfList(
			eltabex.legacy_2012_1.domain.output.ProfList legacy,
			ProfList newList) {
		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof Composite) {
				eltabex.legacy_2012_1.domain.output.ProfList oldSubComp =
					(eltabex.legacy_2012_1.domain.output.ProfList)legObj;
				ProfList newSubComp = new ProfList(oldSubComp.getName());
				newList.add(fromLegacyProfList(oldSubComp, newSubComp));
				continue;
			}

			ProfRec convertedprof = fromLegacyProf(
				(eltabex.legacy_2012_1.domain.output.ProfRec)legObj);
			// Only checked with assertions on; otherwise a null profile from an unknown quantity
			// is added to the list as is.
			assert(convertedprof != null);
			newList.add(convertedprof);
		}
		return newList;
	}

	private ProfRec fromLegacyProf(eltabex.legacy_2012_1.domain.output.ProfRec legacy) {
		IQuantity q = fromLegacyIQuant(legacy.getQuantity());
		if (q != null) {
			return new ProfRec(
					legacy.getName(),
					legacy.getIOR(),
					fromLegacyIQuant(legacy.getQuantity()),
					ConvertUtil.c(legacy.getPoint())
			);
		}
		return null;
	}

	private StatisticMgr fromLegacyStatMgr(
			eltabex.legacy_2012_1.domain.output.StatisticMgr legacy,
			StatisticMgr newMgr) {

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof Composite) {
				eltabex.legacy_2012_1.domain.output.StatisticMgr oldSubComp =
					(eltabex.legacy_2012_1.domain.output.StatisticMgr)legObj;
				StatisticMgr newSubComp = new StatisticMgr(oldSubComp.getName());
				newMgr.add(fromLegacyStatMgr(oldSubComp, newSubComp));
				continue;
			}

			IMeasurementStat legStat = (IMeasurementStat)legObj;
			eltabex.domain.output.IMeasurementStat convertedStat = fromLegacyStat(legStat);
			assert(convertedStat != null);
			// Statistics whose quantity does not convert come back null; they are reported and
			// left out rather than added.
			if (convertedStat != null) {
				newMgr.add(convertedStat);
			}
			else {
				addUnableToLoadWarn(legStat.getName(), Intl.intl("statistic"));
			}
		}
		return newMgr;
	}

	private eltabex.domain.output.IMeasurementStat fromLegacyStat(IMeasurementStat legacy) {
		eltabex.domain.output.IMeasurementStat newStat = null;

		if (legacy instanceof eltabex.legacy_2012_1.domain.output.GasMsrStat) {
			eltabex.legacy_2012_1.domain.output.GasMsrStat stat =
				(eltabex.legacy_2012_1.domain.output.GasMsrStat)legacy;
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			// Stats are copied into a new list of Long, so the converted statistic does not share
			// the legacy list.
			List<Long> stats = stat.getStats().stream().
						map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.GasMsrStat(
						stat.getName(),
						q,
						fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
						stats
				);
			}
		}
		else if (legacy instanceof eltabex.legacy_2012_1.domain.output.SolidMsrStat) {
			eltabex.legacy_2012_1.domain.output.SolidMsrStat stat =
				(eltabex.legacy_2012_1.domain.output.SolidMsrStat)legacy;
			List<eltabex.domain.boundcond.surf.Surface> newSurfs = new ArrayList<>();
			for (Surface surf : stat.getSurfaces()) {
				// Surfaces are resolved through the delay-load map, so every legacy surface listed
				// here must already have been registered there; a missing entry makes get() fail
				// on null.
				newSurfs.add(
				(eltabex.domain.boundcond.surf.Surface)d_delayLoadMap.get(surf).get()
				);
			}
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			List<Long> stats = stat.getStats().stream().
					map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.SolidMsrStat(
						stat.getName(),
						q,
						fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
						newSurfs,
						stats
				);
			}
		}
		return newStat;
	}

	private IGeomNode fromLegacyNode(
			eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom lgeom,
			eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator luv) {
		IGeomNode geom = fromLegacyNode(lgeom);
		IElemSource<Point2d> uv = fromLegacyElem(luv);

		// Each UV primitive is taken by index from the converted generator and attached under the
		// "uvset" name, the same name the material textures sample from.
		return geom.applyUVElements("uvset", (i, oe) -> uv.getPrimSource(i)).prune();

	}

	private IGeomNode fromLegacyNode(eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom legacy) {
		if (legacy instanceof StatGeom.GridGeom) {
			StatGeom.GridGeom legStatGeom = (StatGeom.GridGeom)legacy;
			eltabex.domain.output.StatGeom.GridGeom newGeom =
				new eltabex.domain.output.StatGeom.GridGeom(null);
			try {
				// The grid field is not filled here; the constructor gets null and the reflected
				// "grid" field is registered so the converted legacy grid is set on it later by
				// the delay-load pass. A renamed field makes getDeclaredField throw, which is
				// rethrown unchecked.
				registerForDelayLoad(newGeom, eltabex.domain.output.StatGeom.GridGeom.class.getDeclaredField("grid"), legStatGeom.grid);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			return GeomNodeUtil.newNode(newGeom);
		}
		// The dictionary may hold either a bare geometry, which is wrapped in a node, or a node
		// already; anything else gives null.
		Object result = d_dictionary.get(legacy);
		if (result instanceof thunderheadeng.geometry.objs.IGeom) {
			return GeomNodeUtil.newNode((thunderheadeng.geometry.objs.IGeom)result);
		} else if (result instanceof IGeomNode) {
			return (IGeomNode)result;
		}
		return null;
	}

	private IPropsSrc fromLegacyProp(eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc leg) {
		return (IPropsSrc)d_dictionary.get(leg);
	}

	private IElemSource<Point2d> fromLegacyElem(
			eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.ITexCoordGenerator leg) {
		return (IElemSource<Point2d>)d_dictionary.get(leg);
	}

	private Image fromLegacyImage(eltabex.legacy_2012_1.thunderheadeng.image.Image leg) {
		return (Image)d_dictionary.get(leg);
	}

	private RasterizationOptions fromLegacyRaster(
			eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions legacy,
			RasterizationOptions newOpts) {
		// The passed-in options are replaced, not filled; the first argument is always true,
		// whatever the legacy file held.
		newOpts = new RasterizationOptions(
				true,
				legacy.largeBlocks,
				legacy.mergeIdentical,
				legacy.separateDisconnected,
				legacy.ignoreMergeNames,
				legacy.forceThicken,
				legacy.geomGroups,
				legacy.rasterizeAligned
		);
		return newOpts;
	}

	private final MaterialCache d_appearanceCache;

	private MaterialDB fromLegacyMatlDB(TextureDB legacy, MaterialDB newDB) {
		// The legacy texture database is not read; the new database holds exactly the materials
		// the cache gathered while textures were converted, so this must run after all toMaterial
		// calls.
		for (eltabex.domain.appearance.Material mat : d_appearanceCache.getAddedMaterials()) {
			newDB.add(mat);
		}
		return newDB;
	}

	/**
	 * Create a EltaBex Material that replicates a legacy texture info, placed
	 * or recolored with a specified diffusion color.
	 *
	 * @param diffColor		Color which will become the material diffuse color
	 * @param tex			The legacy texture whose image is used.
	 * @param legInfo		The legacy texture info to be replicated.
	 * @return the cached material
	 */
	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor,
			Texture tex,
			TextureInfo legInfo) {

		Image img = fromLegacyImage(tex.getImage());
		return toMaterial(diffColor, img, legInfo);
	}

	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor,
			IImage img,
			TextureInfo legInfo ) {
		// "uvset" must match the UV set name that geometry nodes use in fromLegacyNode, or the
		// texture has no coordinates to sample.
		thunderheadeng.scene3d.geom.Texture diffTex =
			thunderheadeng.scene3d.geom.Texture.repeated(img, "uvset");

		MatAttrs attrs = new MatAttrs(
			IMatAttrs.DIFFUSE_TEXTURE, diffTex
		);
		attrs = attrs.applyColorToDiffuseAndOpacity(diffColor);

		eltabex.domain.appearance.Material result = new eltabex.domain.appearance.Material(
				legInfo.getTexID(), attrs,
				ConvertUtil.c(legInfo.getWidth()),
				ConvertUtil.c(legInfo.getHeight())
		);
		// The cache decides which instance is kept, so callers must use the returned material
		// rather than the one built above.
		return d_appearanceCache.add(result);
	}

	private FDSRun fromLegacyRunConfig(eltabex.legacy_2012_1.domain.FDSRun legacy,
			FDSRun newRun) {
		// A mode other than the three listed returns the caller's own newRun unchanged.
		if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.SINGLE) {
			newRun = new FDSRun(FDSRun.Mode.SINGLE, legacy.fdsFilepath);
		}
		else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.PARALLEL) {
			newRun = new FDSRun(FDSRun.Mode.PARALLEL, legacy.fdsFilepath);
		}
		else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.CLUSTER) {
			newRun = new FDSRun(FDSRun.Mode.CLUSTER, legacy.fdsFilepath);
		}
		return newRun;
	}

	private FDSClusterOptions fromLegacyClusterConfig(eltabex.legacy_2012_1.domain.FDSClusterOptions legacy,
			FDSClusterOptions newOptions) {
		// No legacy cluster options gives null, not an empty options object.
		if (legacy == null) {
			return null;
		}
		newOptions = new FDSClusterOptions(legacy.lastFDSLocation, legacy.hosts);
		return newOptions;
	}

	private ResultsArchive fromLegacyResultArch(eltabex.legacy_2012_1.domain.ResultsArchive legacy,
			ResultsArchive newArchive) {
		for (eltabex.legacy_2012_1.domain.ResultsArchive.Record rec :
				legacy.getAllRecords()) {
			// A record of an unknown archive method is still added, with a null method.
			ResultsArchive.IMethod method = null;
			if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Directory) {
				method = ResultsArchive.DIRECTORY;
			}
			else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Uncompressed) {
				method = ResultsArchive.UNCOMPRESSED;
			}
			else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Compressed) {
				method = ResultsArchive.COMPRESSED;
			}
			newArchive.addArchive(new ResultsArchive.Record(
					rec.name, method, rec.dateCreated));
		}
		return newArchive;
	}

	private void addUnableToLoadWarn(String objName, String objType) {
		d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unable to load %s %s."),
						objType, objName),
						String.format(Intl.intl("%s removed from the model."),
								objName)));
	}

	private void warnOnMixFrac(eltabex.legacy_2012_1.domain.Serialized ser) {
		//skip if Force Mix Fraction flag is not on
		if (!ser.simParams.getMisc().getForceMixFracFlag()) {
			return;
		}

		//Collect the top-level objects of all the groups whose members may
		//contain a dependency on mixture fraction, either in the object
		//itself or in one of its dependencies:
		Collection<eltabex.legacy_2012_1.domain.IPyroObject> objs = new ArrayList<>();
		objs.add(ser.simParams);
		objs.addAll(ser.obstructions.flatten());
		objs.addAll(ser.grids.flatten());
		// Zones and extra species are sorted first so the scan order does not depend on the source
		// collection order.
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.zones));
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.exSpecs));
		eltabex.legacy_2012_1.domain.reaction.Reaction activeReac =
			ser.reactions.getActiveReaction();
		if (activeReac != null) {
			objs.add(activeReac);
		}
		objs.addAll(ser.devices.flatten());
		objs.add(ser.boundaryOutput);
		objs.add(ser.plot3d);
		objs.addAll(ser.isosurfaces.flatten());
		objs.addAll(ser.profs.flatten());
		objs.addAll(ser.slices.flatten());
		objs.addAll(ser.msrStats.flatten());
		objs.addAll(ser.hvacSystem.flatten());

		//Get all dependencies, expand collection to include them:
		eltabex.legacy_2012_1.domain.dependencies.DepSnapshot deps =
				eltabex.legacy_2012_1.io.fds.FDSRenderer.collectDependedOns(objs);
		// Depended-on objects are added to the same list, so a mix-fraction use reached only
		// through a dependency is still found.
		objs.addAll(deps.getAllDependedOn());

		//Scan through objs looking for mixture fraction use:
		boolean mixFracNeeded = false;
		boolean mixFracInvoked = false;
		for (eltabex.legacy_2012_1.domain.IPyroObject obj : objs) {
			if (obj.invokesMixFrac()) {
				mixFracInvoked = true;
			}
			if (obj.isMixFracOnly()) {
				mixFracNeeded = true;
			}
			// Both flags are already decided once true, so the rest of the list cannot change the
			// outcome.
			if (mixFracInvoked && mixFracNeeded) {
				break;	//Short circuit
			}
		}

		//If we found that mixture fraction is used, but no more specific
		//mode in which the model has requested the reaction:
		if (mixFracNeeded && !mixFracInvoked) {
			//Generate a warning, saying that the mixture fraction
			//option was removed:
			d_warnings.addWarning(new Warning(Intl.intl("Writing a generic burner surface to force a reaction is no longer required in EltaBex."),
					Intl.intl("The Force Mixture Fraction Model flag has been removed.")));
		}
	} //void warnOnMixFrac(eltabex.legacy_2012_1.domain.Serialized)

	private void sortManagers (Serialized ser) {
		// The list is copied before reordering, so reorder does not change the collection being
		// iterated.
		List<eltabex.domain.Composite> allGroups = new ArrayList<>(
			eltabex.domain.Hierarchy.<eltabex.domain.Composite>flatten(
				PyroMod.getMembers(ser, true), eltabex.domain.Composite.class
			)
		);
		for (eltabex.domain.Composite group : allGroups) {
			Class type = group.getType();
			// Geometry objects and grids keep their order; only other named member types are
			// sorted, which makes each of those groups list its members in sorted order.
			if (!type.isAssignableFrom(FDSObject.class) &&
					!type.isAssignableFrom(eltabex.domain.Grid.class) &&
					INamed.class.isAssignableFrom(type)) {
				List<IPyroObject> members = Util.sort(group.getMembers());
				group.reorder(members);
			}
		}
	}
}// public class eltabex.io.eltabexV5V6.Convert
