/*
 * Converts a legacy model snapshot into the newer domain model by filling a freshly defaulted
 * Serialized in a fixed order: simulation settings, textures, grids, floors, particles, reactions,
 * devices, outputs, surfaces, geometry, particle clouds and finally controls. Old heat detectors
 * are mapped to their new counterparts in an identity map so that geometry events can later be
 * wired to the new detectors. Each object's timed and detector events become a small signal
 * network whose final output pin is collected in d_ctrlMap, and createControls turns each distinct
 * pin into one ControlBridge once all geometry has been converted. Link, spray and particle models
 * are deduplicated through property-based hash lookups, parsed sprinkler files are cached per
 * make, and dropped or defaulted data is reported as Warning entries while some unit mismatches
 * are printed to standard error.
 */
package eltabex.io.eltabexV4V5;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2006_2.DirectionVector;
import eltabex.legacy_2006_2.UnitBox3D;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.domain.Activatable;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.BufferModelImage;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.FileModelImage;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatActivationEvent;
import eltabex.legacy_2006_2.domain.HeatActivationEventList;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.MaterialProfile;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.Ramp;
import eltabex.legacy_2006_2.domain.RampRecord;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.TimeActivationEvent;
import eltabex.legacy_2006_2.domain.TimeActivationEventList;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.ExSpecList;
import eltabex.legacy_2012_1.domain.FloorManager;
import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.GridList;
import eltabex.legacy_2012_1.domain.IHeatBasedValue;
import eltabex.legacy_2012_1.domain.INamed;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.SimParams;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.Backing;
import eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease;
import eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.Util;
import eltabex.legacy_2012_1.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.AABoxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.devices.measurers.FlowMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple;
import eltabex.legacy_2012_1.domain.devices.sprayers.DryPipe;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.PartCloud;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.output.Isosurface;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.particle.ConstColoring;
import eltabex.legacy_2012_1.domain.particle.DropletColoring;
import eltabex.legacy_2012_1.domain.particle.FuelPartDesc;
import eltabex.legacy_2012_1.domain.particle.FuelPyrolysis;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IColoring;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Output;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.particle.Pyrolysis;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.ThermalProps;
import eltabex.legacy_2012_1.domain.particle.TracerPartDesc;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.StaticQuantity;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.domain.reaction.Byproducts;
import eltabex.legacy_2012_1.domain.reaction.FireSuppression;
import eltabex.legacy_2012_1.domain.reaction.Fuel;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.reaction.Soot;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.tasks.FillGridsWithPartsTask;
import eltabex.legacy_2012_1.domain.texture.ModelImage;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.io.fds.SPKReader;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AABoxGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.ExtrudedPoly;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.NGon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Quad;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Triangle;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.WallGeom;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.image.ImageManager;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitAABox;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint2D;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.IHasher;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;
import eltabex.legacy_2012_1.thunderheadeng.util.Sets;
import eltabex.legacy_2012_1.thunderheadeng.util.theHashMap;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;
import eltabex.legacy_2012_1.unitsystem.SIUS;
import eltabex.legacy_2012_1.unitsystem.UnitSystem;

import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Converts legacy 2006 model data into the 2012 domain model.
 */
public class Convert
{
	/**
	 * Report that receives the instance conversions' warnings; the static helpers that need one
	 * take a report argument instead.
	 */
	private WarningReport<Warning> d_warnings;
	/**
	 * Final output pin of each object's event network mapped to the input pins it drives.
	 * convertEvents fills it and createControls turns each key into one bridge. The linked map
	 * keeps insertion order, so bridges are created in the order objects were converted.
	 */
	private Map<IOutPin,List<IInPin>> d_ctrlMap = new LinkedHashMap<IOutPin,List<IInPin>>();
	/**
	 * Directory searched for "<make>.spk" sprinkler files. It may be null or may not exist, in
	 * which case every sprinkler falls back to default spray and link models with a warning.
	 */
	private final File d_dbDir;

	public Convert(File dbDir, WarningReport<Warning> warnings)
	{
		d_dbDir = dbDir;
		d_warnings = warnings;
	}

	/**
	 * Order matters here: particles must exist before sprinklers, outputs and surfaces look them
	 * up by id; devices and hdMap must exist before geometry events are wired to heat detectors;
	 * obstructions must exist before particle clouds are filled; and controls can only be created
	 * once every object's events have been collected.
	 */
	public Serialized fromLegacy(Serialized ser,
		eltabex.legacy_2006_2.Serialized old)
	{
		// Defaults come first so that predefined surfaces such as INERT and OPEN exist; findSurf,
		// the obstruction converters and the open-vent test all look them up by name.
		ser.initDefaults();

		fromLegacy(ser.simParams, old.d_headRecord);

		fromLegacy(ser.textures, old.d_textures);

		fromLegacy(ser.grids, old.d_grids, old.d_synchronized);

		fromLegacy(ser.floors, old.d_floors);

		fromLegacy(ser.particles, old.d_partList, old.d_partDtpar);

		// This second pass sets radiation settings on the same RadiationTransport object that the
		// reaction step then receives, so the radiative loss fraction written by the reaction step
		// is applied after these values.
		fromLegacy(ser.simParams, old);

		fromLegacy(ser.reactions, old.d_reactions, old.d_reaction,
			ser.simParams.getRadiTransport());

		// Maps old heat detectors to new ones, used when converting events to controls.
		Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap =
			new IdentityHashMap<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector>();
		// Null when the legacy pipe delay is not positive; otherwise the dry pipe is already in
		// the device manager and is attached to every converted sprinkler.
		DryPipe dryPipe = fromLegacy(ser.devices, old.d_pipeRecord);
		fromLegacy(ser.devices, ser.smokeLinkModels, old.d_smodList);
		fromLegacy(ser.devices, ser, old.d_thcpList);
		// Fills hdMap with each old detector and its new counterpart; convertEvents depends on
		// this when geometry is converted below.
		fromLegacy(ser.devices, hdMap, ser.heatLinkModels, old.d_heatDetectors);
		fromLegacy(ser.devices, ser.particles, ser.sprkLinkModels, ser.sprayModels, dryPipe, old.d_sprkList);

		fromLegacy(ser.boundaryOutput, ser, old.d_bndfList);
		fromLegacy(ser.plot3d, ser, old.d_pl3dRecord);
		fromLegacy(ser.isosurfaces, ser, old.d_isofList);
		fromLegacy(ser.slices, ser, old.d_slcfList);

		// The legacy unprocessed records are handed over as the same reference, not converted.
		ser.unprocessedRecords = old.d_unprocessedRecords;

		// Surfaces are converted after particles because particle injection resolves particle ids
		// and may add a tracer particle to ser.particles.
		fromLegacy(ser.surfmgr, ser.matmgr, ser.particles, old.d_materials);
		ModelComposite root = fromLegacy(old.d_walls,
			ser.devices, hdMap, old.d_materials, ser.surfmgr);
		ser.obstructions = root;

		// Runs after the obstruction tree is assigned because the fill task receives that tree
		// along with the flattened grids.
		extractParticleClouds(ser.particles, old.d_partList, root, ser.grids);

		// Must run last: d_ctrlMap is only complete after every geometry object has passed through
		// convertEvents.
		createControls(ser.controls);

		return ser;
	}

	/**
	 * A known, compatible unit is kept as is, so an old 5 ft length stays 5 ft. An incompatible
	 * unit keeps the bare number but relabels it with the SI unit of the requested type, and a
	 * missing unit is treated the same way; both cases print to standard error. Null input gives
	 * null.
	 */
	public static UnitDouble fromLegacy(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble udOld, int unitType)
	{
		if (udOld == null) return null;

		Unit unit = SIUS.unit(unitType);
		if (udOld.getUnit() != null)
		{
			if (unit.isCompatible(udOld.getUnit()))
			{
				return new UnitDouble(udOld.getValueNoUnit(), udOld.getUnit());
			}
			else
			{
				System.err.println("Trying to convert to an incompatible unit:" +
					udOld.getUnit() + "->" + unit);
				return new UnitDouble(udOld.getValueNoUnit(), unit);
			}
		}
		else
		{
			System.err.println("Assuming unit of " + unit);
			return new UnitDouble(udOld.getValueNoUnit(), unit);
		}
	}

	/**
	 * Converts element by element with the same unit type; a null array gives null and null
	 * elements stay null.
	 */
	public static UnitDouble[] fromLegacy(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble[] udOlds, int unitType)
	{
		if (udOlds == null) return null;

		UnitDouble vals[] = new UnitDouble[udOlds.length];
		for (int m = 0; m < vals.length; ++m)
			vals[m] = fromLegacy(udOlds[m], unitType);

		return vals;
	}

	private static UnitPoint3D[] fromLegacy(eltabex.legacy_2006_2.UnitPoint3D[] ptsOld, int unitType)
	{
		if (ptsOld == null) return null;

		UnitPoint3D[] ptsNew = new UnitPoint3D[ptsOld.length];
		for (int i = 0; i < ptsNew.length; ++i)
			ptsNew[i] = fromLegacy(ptsOld[i], unitType);
		return ptsNew;
	}

	/**
	 * Coordinates are read in the point's own unit and only the label may change: an incompatible
	 * or missing unit is replaced by the SI unit of the requested type, without any message,
	 * unlike the scalar and 2D versions.
	 */
	private static UnitPoint3D fromLegacy(eltabex.legacy_2006_2.UnitPoint3D ptOld, int unitType)
	{
		if (ptOld == null) return null;

		Unit u = SIUS.unit(unitType);
		Unit toUse = ptOld.getUnit();
		if (toUse == null || !toUse.isCompatible(u))
		{
			toUse = u;
		}
		Point3d ptRaw = ptOld.getPoint3dValue(ptOld.getUnit());
		return new UnitPoint3D(ptRaw, toUse);
	}

	/**
	 * Only the x component's unit is checked and used for the whole point; a missing or
	 * incompatible unit prints a message and relabels the raw coordinates with the SI unit of the
	 * type.
	 */
	private static UnitPoint2D fromLegacy(eltabex.legacy_2006_2.UnitPoint2D ptOld, int unitType)
	{
		if (ptOld == null) return null;

		Unit u = SIUS.unit(unitType);
		Unit toUse = ptOld.x.getUnit();
		if (toUse == null || !toUse.isCompatible(u))
		{
			System.err.println("Trying to convert to an incompatible unit:" +
				toUse + "->" + u);
			toUse = u;
		}
		Point2d ptRaw = ptOld.getP2dValue(ptOld.x.getUnit());
		return new UnitPoint2D(ptRaw, toUse);
	}

	/**
	 * Bounds and per-axis divisions are all converted as lengths; the grid name is carried over
	 * unchanged.
	 */
	public static eltabex.legacy_2012_1.domain.Grid fromLegacy(eltabex.legacy_2006_2.domain.Grid gridOld)
	{
		if (gridOld == null) return null;

		UnitPoint3D minPoint = fromLegacy(gridOld.getMinPoint(), UnitSystem.LENGTH);
		UnitPoint3D maxPoint = fromLegacy(gridOld.getMaxPoint(), UnitSystem.LENGTH);

		return new Grid(gridOld.getName(),
			minPoint, maxPoint,
			fromLegacy(gridOld.getXDivisions(), UnitSystem.LENGTH),
			fromLegacy(gridOld.getYDivisions(), UnitSystem.LENGTH),
			fromLegacy(gridOld.getZDivisions(), UnitSystem.LENGTH));
	}

	/**
	 * Existing grids are cleared so that only the legacy ones remain, and every converted grid
	 * gets the single legacy synchronized-time-step flag.
	 */
	private GridList fromLegacy(GridList grids,
		Vector<eltabex.legacy_2006_2.domain.Grid> oldGrids,
		boolean sync)
	{
		grids.clear();
		for (eltabex.legacy_2006_2.domain.Grid gOld : oldGrids)
		{
			Grid gNew = fromLegacy(gOld);
			gNew.setSyncTimeStep(sync);
			grids.add(gNew);
		}
		return grids;
	}

	/**
	 * First tries to build the image from the legacy pixel buffer and its channel offsets; when
	 * that yields null it falls back to loading the image by id.
	 */
	private Image fromLegacy(String id, eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered.Image imgOld)
	{
		Image img = Image.load(id, imgOld.d_bytes, imgOld.d_width, imgOld.d_height, imgOld.d_pitch,
			imgOld.d_redOffset, imgOld.d_greenOffset, imgOld.d_blueOffset);
		if (img == null)
		{
			img = Image.loadUncached(id);
		}
		return img;
	}

	/**
	 * Buffer-backed images are rebuilt from their stored pixels; every other legacy image is
	 * treated as file-backed and taken from the image manager, then loaded by id if that returns
	 * null. Anchor, A-B distance and z location must be present, since their values are read in
	 * meters to build the transform.
	 */
	private ModelImage fromLegacy(eltabex.legacy_2006_2.domain.ModelImage imgOld)
	{
		if (imgOld == null) return null;

		Image baseImage;

		if (imgOld instanceof BufferModelImage)
		{
			BufferModelImage bimgOld = (BufferModelImage)imgOld;
			baseImage = fromLegacy(bimgOld.getID(), bimgOld.getBaseImage());
		}
		else
		{
			FileModelImage fimgOld = (FileModelImage)imgOld;
			baseImage = ImageManager.getImage(fimgOld.getID());
			if (baseImage == null)
			{
				baseImage = Image.loadUncached(fimgOld.getID());
			}
		}

		UnitPoint2D anchorModel = fromLegacy(imgOld.getAnchorModel(), UnitSystem.LENGTH);
		UnitDouble distab = fromLegacy(imgOld.getDistABModel(), UnitSystem.LENGTH);
		UnitDouble zloc = fromLegacy(imgOld.getZLocationModel(), UnitSystem.LENGTH);

		BGImageXform xform = new BGImageXform(
			imgOld.getAnchorImage(),
			new Point3d(
				anchorModel.x.getValue(SI.METER),
				anchorModel.y.getValue(SI.METER),
				zloc.getValue(SI.METER)),
			imgOld.getAImage(),
			imgOld.getBImage(),
			distab.getValue(SI.METER),
			Double.NaN);

		return new ModelImage(baseImage, xform, imgOld.getOpacity());
	}

	/**
	 * Each legacy floor becomes a floor whose elevation is the lower of bottom and top and whose
	 * wall height is their absolute difference, so bottom 3 m and top 0 m give elevation 0 m and
	 * height 3 m. The third constructor argument is always zero meters.
	 */
	private FloorManager fromLegacy(FloorManager floors,
		Map<String,Floor> floorsOld)
	{
		floors.clear();
		for (String fName : floorsOld.keySet())
		{
			Floor flrOld = floorsOld.get(fName);
			UnitDouble bottom = fromLegacy(flrOld.getBottom(), UnitSystem.LENGTH);
			UnitDouble top = fromLegacy(flrOld.getTop(), UnitSystem.LENGTH);
			UnitDouble elevation = (bottom.compareTo(top) <= 0) ? bottom : top;
			UnitDouble wallHeight = top.sub(bottom).abs();
			eltabex.legacy_2012_1.domain.Floor f = new eltabex.legacy_2012_1.domain.Floor(
				flrOld.getName(),
				elevation,
				new UnitDouble(0.0, SI.METER),
				wallHeight,
				fromLegacy(flrOld.getBgImage()));
			floors.add(f);
		}
		return floors;
	}

	/**
	 * Textures are added by name on top of what the database already holds; a name that already
	 * exists is overwritten, and its default info becomes null when the legacy texture had none.
	 */
	private TextureDB fromLegacy(TextureDB dbTex, eltabex.legacy_2006_2.TextureDB old)
	{
		for (String texName : old.names())
		{
			Texture tex = old.getTexture(texName);
			TextureInfo texinfo = old.getDefaultInfo(texName);

			eltabex.legacy_2012_1.domain.texture.Texture newTex = fromLegacy(tex);

			eltabex.legacy_2012_1.domain.texture.TextureInfo newti = null;
			if (texinfo != null)
			{
				newti = new eltabex.legacy_2012_1.domain.texture.TextureInfo(texinfo.getTexID());
				newti.setWidth(fromLegacy(texinfo.getWidth(), UnitSystem.LENGTH));
				newti.setHeight(fromLegacy(texinfo.getHeight(), UnitSystem.LENGTH));
			}
			dbTex.setTexture(texName, newTex);
			dbTex.setDefaultInfo(texName, newti);
		}
		return dbTex;
	}

	/**
	 * The legacy image is re-encoded as JPEG in memory and loaded under its image id. If no writer
	 * accepts it, loading returns null, or anything throws, the texture is instead built from an
	 * image loaded by id.
	 */
	private static eltabex.legacy_2012_1.domain.texture.Texture fromLegacy(Texture tex)
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			if (javax.imageio.ImageIO.write(tex.getImage(), "jpg", os))
			{
				Image newImg = Image.load(tex.getImageID(), os.toByteArray());
				if (newImg != null)
				{
					return new eltabex.legacy_2012_1.domain.texture.Texture(tex.getImageID(), newImg);
				}
			}
		}
		catch (Exception e)
		{
		}
		return new eltabex.legacy_2012_1.domain.texture.Texture(
			tex.getImageID(), Image.loadUncached(tex.getImageID()));
	}

	/**
	 * Converts the legacy value when present and otherwise returns the supplied new-model default
	 * unchanged.
	 */
	private static UnitDouble nonNull(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble val,
		UnitDouble defVal, int unitType)
	{
		return (val != null) ? fromLegacy(val, unitType) : defVal;
	}

	/**
	 * A new map is built on each call. "none" maps explicitly to null, and any unlisted quantity
	 * also yields null from get, so both leave a particle uncolored.
	 */
	private static final Map<String,IColoring> getParticleColoringMap()
	{
		Map<String,IColoring> s_partColoringMap = new HashMap<String,IColoring>();

		s_partColoringMap.put("none", null);
		s_partColoringMap.put("VELOCITY", new DropletColoring(DropletColoring.VELOCITY));
		s_partColoringMap.put("TEMPERATURE", new DropletColoring(DropletColoring.TEMPERATURE));
		s_partColoringMap.put("DIAMETER", new DropletColoring(DropletColoring.DIAMETER));
		s_partColoringMap.put("RED", new ConstColoring(Color.RED));
		s_partColoringMap.put("BLUE", new ConstColoring(Color.BLUE));
		s_partColoringMap.put("BLACK", new ConstColoring(Color.BLACK));
		s_partColoringMap.put("YELLOW", new ConstColoring(Color.YELLOW));
		s_partColoringMap.put("GREEN", new ConstColoring(Color.GREEN));
		s_partColoringMap.put("MAGENTA", new ConstColoring(Color.MAGENTA));
		s_partColoringMap.put("WHITE", new ConstColoring(Color.WHITE));
		s_partColoringMap.put("CYAN", new ConstColoring(Color.CYAN));

		return s_partColoringMap;
	}

	/**
	 * Builds one particle description from a legacy record. Massless records become tracers;
	 * otherwise the fuel flag is checked before the water flag, so a record marked as both becomes
	 * a fuel particle, and one with neither becomes generic. Missing values fall back to the
	 * defaults of freshly constructed Output, SizeDistribution, ThermalProps and Pyrolysis
	 * objects.
	 */
	private IParticleDesc extractParticleDesc(PartRecord partOld, eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble dtPar, Map<String,IColoring> coloringMap)
	{
		IParticleDesc desc;

		// A sample value of -1 means unset, so a massless record with -1 samples every 1 and a
		// massive one every 10; any other value is used directly.
		int defSampleFreq = partOld.getMassless() ? 1 : 10;
		int sampleFreq = (partOld.getSample() == -1) ? defSampleFreq :
			partOld.getSample();
		Output defOutput = new Output();

		// The insertion interval comes from the global legacy dtPar, not from the record, so all
		// particles converted in one run share it.
		Output output = new Output(
			nonNull(partOld.getAge(), defOutput.d_age, UnitSystem.TIME),
			(dtPar != null) ? fromLegacy(dtPar, UnitSystem.TIME) : defOutput.d_dtInsert,
			sampleFreq);

		if (partOld.getMassless())
		{
			desc = new TracerPartDesc(null, output);
		}
		else
		{
			SizeDistribution defSize = new SizeDistribution();
			SizeDistribution size = new SizeDistribution(
				nonNull(partOld.getDiameter(), defSize.d_medianDiameter, UnitSystem.LENGTH),
				new SizeDistribution.RosinRammler(partOld.getGamma()));

			ThermalProps deftp = new ThermalProps();
			// When the record's flag says to use the default initial temperature, the ThermalProps
			// default is used and the record's own temperature is ignored.
			UnitDouble initTemp = !partOld.getInitTempFDS() ?
				fromLegacy(partOld.getInitTemp(), UnitSystem.TEMP) : deftp.d_initTemp;
			ThermalProps tp = new ThermalProps(
				nonNull(partOld.getDensity(), deftp.d_density, UnitSystem.DENSITY),
				nonNull(partOld.getSpecificHeat(), deftp.d_specificHeat,
					UnitSystem.SPEC_HEAT),
				initTemp);

			IColoring coloring = coloringMap.get(partOld.getQuantity());

			int dropsPerSec = partOld.getDropSec();

			Pyrolysis defpy = new Pyrolysis();
			UnitDouble meltingTemp = nonNull(partOld.getMeltTemp(), defpy.d_meltingTemp, UnitSystem.TEMP);
			UnitDouble vapTemp = nonNull(partOld.getVapTemp(), defpy.d_vapTemp, UnitSystem.TEMP);
			UnitDouble heatOfVap = nonNull(partOld.getHeatVap(), defpy.d_heatOfVap, UnitSystem.HEAT_OF_VAPORIZATION);
			if (partOld.getFuel())
			{
				FuelPyrolysis deffp = new FuelPyrolysis();
				FuelPyrolysis fp = new FuelPyrolysis(
					meltingTemp,
					vapTemp,
					heatOfVap,
					nonNull(partOld.getHeatCombust(), deffp.d_heatOfCombustion, UnitSystem.HEAT_OF_COMBUSTION));

				desc = new FuelPartDesc(tp, fp, size, output, coloring, dropsPerSec);
			}
			else
			{
				// Water and generic particles get identical pyrolysis settings built through
				// evapOn; only the description class differs.
				if (partOld.getWater())
				{
					Pyrolysis wp = Pyrolysis.evapOn(
						meltingTemp,
						vapTemp,
						heatOfVap,
						null);
					desc = new WaterPartDesc(tp, wp, size, output, coloring, dropsPerSec);
				}
				else
				{
					Pyrolysis py = Pyrolysis.evapOn(
							meltingTemp,
							vapTemp,
							heatOfVap,
							null);
					desc = new GenericPartDesc(tp, py, size, output, coloring, dropsPerSec);
				}
			}
		}
		return desc;
	}

	/**
	 * One Particle per legacy record, keyed by the record's id, which extractParticleClouds and
	 * sprinkler conversion later use to find it. The coloring map is built once and shared by all
	 * records.
	 */
	private ParticleList fromLegacy(ParticleList partsNew, PartList partsOld,
		eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble dtPar)
	{
		Map<String,IColoring> coloringMap = getParticleColoringMap();

		// Create a particle object for each old record.
		for(PartRecord partOld : partsOld)
		{
			Particle partNew = new Particle(partOld.getID(),
				extractParticleDesc(partOld, dtPar, coloringMap));
			partsNew.add(partNew);
		}

		return partsNew;
	}

	/**
	 * Only records whose initial-droplet flag is set produce a cloud. The particle is looked up by
	 * the id created in the particle step, the mass density defaults to 1.0 in density units, and
	 * each task runs immediately on this thread before the next record is examined.
	 */
	private void extractParticleClouds(ParticleList partsNew, PartList partsOld, ModelComposite obstructions, GridList grids)
	{
		for(PartRecord partOld : partsOld)
		{
			if (partOld.getInitDropFDS())
			{
				int initDrops = partOld.getInitDrop();
				Particle partNew = partsNew.get(partOld.getID());

				UnitDouble massDensity = nonNull(partOld.getMassVol(), SIUS.newud(1.0, UnitSystem.DENSITY), UnitSystem.DENSITY);

				boolean isStatic = partOld.getStatic();

				// Confine these clouds to the space of the grids.
				FillGridsWithPartsTask task = new FillGridsWithPartsTask(
					null,
					obstructions,
					null,
					grids.flatten(),
					partNew,
					new PartCloud.ConstDropletCount(initDrops),
					new PartCloud.InsertOnce(massDensity),
					isStatic,
					false);
				task.run();
			}
		}
	}

	/**
	 * Null in gives null out; otherwise the texture id is kept and width and height are converted
	 * as lengths.
	 */
	private eltabex.legacy_2012_1.domain.texture.TextureInfo fromLegacy(TextureInfo tiOld)
	{
		if (tiOld == null) return null;

		return new eltabex.legacy_2012_1.domain.texture.TextureInfo(
			tiOld.getTexID(),
			fromLegacy(tiOld.getWidth(), UnitSystem.LENGTH),
			fromLegacy(tiOld.getHeight(), UnitSystem.LENGTH));
	}

	public static UnitDouble getUD(Material matOld, String key)
	{
		return getUD(matOld, key, null);
	}

	/**
	 * Looks the value up through getMatVal, so a missing value falls back to the Material class
	 * default before defVal is used. The legacy unit type of the key is translated by
	 * fromLegacyUnitType before the value is converted.
	 */
	public static UnitDouble getUD(Material matOld, String key, UnitDouble defVal)
	{
		eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble val = getMatVal(matOld, key, (eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)null);
		if (val != null)
		{
			int unitType = fromLegacyUnitType(Material.getUnitType(key));
			return fromLegacy(val, unitType);
		}
		return defVal;
	}

	/**
	 * These typed getters share getMatVal's fallback chain; because its cast is unchecked, a
	 * stored value of a different type fails with ClassCastException only when it is unboxed here.
	 */
	public static double getD(Material matOld, String key, double defVal) { return getMatVal(matOld, key, defVal).doubleValue(); }
	public static boolean getB(Material matOld, String key, boolean defVal) { return getMatVal(matOld, key, defVal).booleanValue(); }
	public static int getI(Material matOld, String key, int defVal) { return getMatVal(matOld, key, defVal).intValue(); }
	public static String getS(Material matOld, String key, String defVal) { return getMatVal(matOld, key, defVal); }

	/**
	 * Lookup order is the material's own value, then the Material class default for the key, then
	 * the caller's default.
	 */
	public static <T extends Object> T getMatVal(Material matOld, String key, T defVal)
	{
		T val;
		val = (T)matOld.getValue(key);
		if (val != null) return val;
		val = (T)Material.getDefaultValue(key);
		if (val != null) return val;
		return defVal;
	}

	/**
	 * Unlike the scalar getters there is no default fallback: an absent key gives null. Each
	 * element is converted with the key's translated unit type.
	 */
	public static Vector<UnitDouble> getVUD(Material matOld, String key)
	{
		Vector<eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble> vOld = (Vector<eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble>)matOld.getValue(key);
		if (vOld == null) return null;

		Vector<UnitDouble> vNew = new Vector<UnitDouble>();
		int unitType = fromLegacyUnitType(Material.getUnitType(key));
		for (int i = 0; i < vOld.size(); ++i)
		{
			vNew.add(fromLegacy(vOld.get(i), unitType));
		}
		return vNew;
	}

	/**
	 * A defined ramp key wins and becomes a heat-based ramp; otherwise the constant key is read
	 * through getUD, which may return null when neither the material nor the defaults supply a
	 * value.
	 */
	public static IHeatBasedValue hbvFromMaterial(Material matOld, String constKey, String rampKey)
	{
		if (matOld.isDefined(rampKey))
		{
			Ramp rampQ = (Ramp)matOld.getValue(rampKey);

			List<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry> entries = new ArrayList<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry>();
			// The f unit is overwritten on every record, so the ramp takes the unit of its last
			// record, and an empty ramp keeps unit type 0.
			int fUnit = 0;
			for (RampRecord rr : rampQ.getRecords())
			{
				fUnit = fromLegacyUnitType(rr.getFUnit());
				entries.add(new eltabex.legacy_2012_1.domain.ramp.Ramp.Entry(
					fromLegacy(rr.getT(), RampInputs.HEAT.getUnitType()),
					fromLegacy(rr.getF(), fUnit)));
			}
			eltabex.legacy_2012_1.domain.ramp.Ramp r = new eltabex.legacy_2012_1.domain.ramp.Ramp(
				entries, RampInputs.HEAT, fUnit);

			return new IHeatBasedValue.Custom(r);
		}
		UnitDouble udConst = getUD(matOld, constKey);
		return new IHeatBasedValue.Constant(udConst);
	}

	/**
	 * A defined constant key takes priority over the ramp. Its sign selects the shape: zero or
	 * positive gives TanH with that value, while a negative value such as -300 s gives TSquared
	 * with 300 s. A missing or empty ramp leaves the default time function.
	 */
	public static TimeFunction tfFromMaterial(Material matOld,
		String constKey, String rampKey)
	{
		Ramp rampQ = (Ramp)matOld.getValue(rampKey);

		if (matOld.isDefined(constKey))
		{
			UnitDouble udTanQ = getUD(matOld, constKey);
			if (udTanQ.getValueNoUnit() >= 0)
				return new TimeFunction.TanH(udTanQ);
			else
				return new TimeFunction.TSquared(udTanQ.negate());
		}
		else if (rampQ != null && !rampQ.getRecords().isEmpty())
		{
			List<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry> entries = new ArrayList<eltabex.legacy_2012_1.domain.ramp.Ramp.Entry>();
			int fUnit = 0;
			// As with the heat ramp, the unit of the last record's f value becomes the unit of the
			// whole ramp.
			for (RampRecord rr : rampQ.getRecords())
			{
				fUnit = fromLegacyUnitType(rr.getFUnit());
				entries.add(new eltabex.legacy_2012_1.domain.ramp.Ramp.Entry(
					fromLegacy(rr.getT(), RampInputs.TIME.getUnitType()),
					fromLegacy(rr.getF(), fUnit)));
			}
			eltabex.legacy_2012_1.domain.ramp.Ramp r = new eltabex.legacy_2012_1.domain.ramp.Ramp(
				entries, RampInputs.TIME, fUnit);
			return new TimeFunction.Custom(r);
		}
		else return TimeFunction.newDefault();
	}

	/**
	 * Maps code 1 to HEAT and 2 to TIME; any other code fails the assertion when assertions are
	 * enabled and otherwise falls back to TIME.
	 */
	private static IRampInput toRampInput(int unitType)
	{
		switch (unitType)
		{
			case 1: return RampInputs.HEAT;
			case 2: return RampInputs.TIME;
			default: assert false; return RampInputs.TIME;
		}
	}

	/**
	 * Returns null when the material names no particle and the PARTICLES flag is off. With the
	 * flag on, a massless particle under the tracer name is ensured and used, and PART_ID is
	 * expected to be empty. The named particle must exist in the list, since its output settings
	 * are read directly.
	 */
	public static ParticleInjection getPartInj(Material matOld, ParticleList parts)
	{
		final String PARTICLES = "PARTICLES";
		final String PART_ID = "PART_ID";
		final String NPPC = "NPPC";

		String partID = (String)matOld.getValue(PART_ID);
		boolean particles = getB(matOld, PARTICLES, false);

		if (particles)
		{
			Particle tracer = parts.get(ParticleList.TRACER);
			// A new tracer is added when none exists under that name or when the existing one has
			// mass, so that injection through the flag always refers to a massless particle.
			if (tracer == null || !tracer.isMassless())
			{
				Particle p = new Particle(ParticleList.TRACER,
					new TracerPartDesc(Color.BLACK, new Output(1)));
				parts.add(p);
			}
			assert partID == null;
			partID = ParticleList.TRACER;
		}

		if (partID != null)
		{
			Particle p = parts.get(partID);
			Output pOut = p.getDescription().getOutput();

			// NPPC defaults to 1. Massless particles get no mass flux, and the insertion interval
			// is copied from the particle's own output settings.
			int nppc = getI(matOld, NPPC, 1);
			ParticleInjection defPartInj = new ParticleInjection();

			TimeBasedValue<UnitDouble> massFlux = (p.isMassless()) ? null :
				defPartInj.getMassFlux();

			return new ParticleInjection(
				p,
				nppc,
				massFlux,
				pOut.d_dtInsert);
		}
		return null;
	}

	/**
	 * Removes the key from the set only when it is present and the material's value equals the
	 * Material class default.
	 */
	public static void removeIfDefault(Material matOld, Set<String> set, String key)
	{
		if (set.contains(key))
		{
			Object val = matOld.getValue(key);
			Object def = Material.getDefaultValue(key);
			if (theUtil.equal(val, def))
			{
				set.remove(key);
			}
		}
	}

	/**
	 * Builds a burner description from the heat release rate per area, its time function and the E
	 * coefficient, plus temperature regulation from CvtSolid and optional particle injection. Any
	 * other set key that differs from its default is then reported as dropped.
	 */
	public ISurfDesc cvtMatBurnerFire(Material matOld, MaterialManager matsNew,
		ParticleList parts, WarningReport rpt)
	{
		final String HRRPUA = "HRRPUA";
		final String E_COEFFICIENT = "E_COEFFICIENT";
		final String TAU_Q = "TAU_Q";
		final String RAMP_Q = "RAMP_Q";
		final String TMPWAL= "TMPWAL";
		final String HEAT_FLUX = "HEAT_FLUX";
		final String EMISSIVITY = "EMISSIVITY";

		TimeFunction fTime = tfFromMaterial(matOld, TAU_Q, RAMP_Q);
		UnitDouble udHRR = getUD(matOld, HRRPUA);
		UnitDouble udECOEF = getUD(matOld, E_COEFFICIENT);

		HeatRelease.HRRType type = new HeatRelease.HRRType(udHRR, fTime);
		HeatRelease hrr = new HeatRelease(type, udECOEF);

		TempRegulation tr = CvtSolid.getTempRegulation(matOld, rpt);

		ParticleInjection partInj = getPartInj(matOld, parts);

		checkForUnusedMatFieldsFromUsed(
			matOld,
			rpt,
			HRRPUA,
			E_COEFFICIENT,
			TAU_Q,
			RAMP_Q,
			"PARTICLES",
			"PART_ID",
			"NPPC",
			"PHASE",
			TMPWAL,
			HEAT_FLUX,
			TAU_Q,
			RAMP_Q,
			EMISSIVITY);

		return new BurnerSurfDesc(tr, hrr, partInj);
	}

	/**
	 * Keeps only the listed fields whose value is set and differs from the default, then reports
	 * those as dropped.
	 */
	public static void checkForUnusedMatFieldsFromUnused(
		Material matOld, WarningReport rpt, String ... unusedFields)
	{
		Set<String> unusedSet = Sets.fromArrayHS(unusedFields);

		for (Iterator<String> setit = unusedSet.iterator(); setit.hasNext();)
		{
			String field = setit.next();
			Object val = matOld.getValue(field);
			if (val != null && !theUtil.equal(val, Material.getDefaultValue(field)))
			{
				continue;
			}
			setit.remove();
		}

		checkUnusedMatFields(matOld, rpt, unusedSet);
	}

	/**
	 * Starts from every key the material uses, removes the ones the caller consumed and those
	 * still at their default, and reports the rest. The TreeSet makes the reported list
	 * alphabetical.
	 */
	public static void checkForUnusedMatFieldsFromUsed(
		Material matOld, WarningReport rpt, String ... usedFields)
	{
		Set<String> unusedSet = new TreeSet<String>(matOld.getUsedKeysC());

		for (String usedField : usedFields)
		{
			unusedSet.remove(usedField);
		}

		for (Iterator<String> setit = unusedSet.iterator(); setit.hasNext();)
		{
			String field = setit.next();
			Object val = matOld.getValue(field);
			if (theUtil.equal(val, Material.getDefaultValue(field)))
			{
				setit.remove();
			}
		}

		checkUnusedMatFields(matOld, rpt, unusedSet);
	}

	/**
	 * Nothing is reported for an empty set, which also keeps the substring safe. The joined keys
	 * end with a comma that is cut off, so {A, B} becomes "A,B".
	 */
	private static void checkUnusedMatFields(Material matOld, WarningReport rpt, Set<String> unusedFields)
	{
		if (!unusedFields.isEmpty())
		{
			StringBuffer sb = new StringBuffer();
			for (String k : unusedFields)
				sb.append(k + ",");
			String str = sb.substring(0, sb.length() - 1);
			rpt.addWarning(new Warning(matOld.getFDSType() + ":" + matOld.getName(),
				Intl.intl("Dropped Record(s): ") + str));
		}
	}

	/**
	 * Matching is case-insensitive; null or any other string yields an air-gap backing.
	 */
	public static Backing getBacking(String strBacking)
	{
		if (strBacking != null && strBacking.equalsIgnoreCase("INSULATED"))
		{
			return new Backing.Insulated();
		}
		else if (strBacking != null && strBacking.equalsIgnoreCase("EXPOSED"))
		{
			return new Backing.Exposed();
		}
		return new Backing.AirGap();
	}

	/**
	 * Pairs converted thermal properties with a layer thickness, since thickness may be derived
	 * together with them.
	 */
	public static class ThermalThickness
	{
		public final eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps d_thermalProps;
		public final UnitDouble d_thickness;

		public ThermalThickness(eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps tp, UnitDouble thick)
		{
			d_thermalProps = tp;
			d_thickness = thick;
		}
	}

	/**
	 * A ramp yields the f value of its last record, or zero in the ramp's f unit when it is empty;
	 * a constant yields its value. Any other implementation fails the cast.
	 */
	private static UnitDouble getSteadyStateVal(IHeatBasedValue val)
	{
		if (val instanceof IHeatBasedValue.Custom)
		{
			eltabex.legacy_2012_1.domain.ramp.Ramp r = ((IHeatBasedValue.Custom)val).value;
			if (r.getRecords().isEmpty())
			{
				return SIUS.newud(0, r.getFUnitType());
			}
			else
			{
				return r.getRecords().get(r.getRecords().size() - 1).f;
			}
		}
		else
		{
			return ((IHeatBasedValue.Constant)val).value;
		}
	}

	private static int getMatUnitType(String key)
	{
		return fromLegacyUnitType(Material.getUnitType(key));
	}

	/**
	 * Uses the standard conductivity, specific heat and density keys, and passes a null emissivity
	 * so the material's own EMISSIVITY is read.
	 */
	public static ThermalThickness getThermalProps(
		Material matOld, boolean thick, WarningReport rpt)
	{
		final String KS = "KS";
		final String RAMP_KS = "RAMP_KS";

		final String C_P = "C_P";
		final String RAMP_C_P = "RAMP_C_P";

		final String DENSITY = "DENSITY";
		return getThermalProps(matOld, thick, KS, RAMP_KS, C_P, RAMP_C_P, DENSITY, null, rpt);
	}

	/**
	 * Same derivation with the char keys and a fixed emissivity of 1; only the properties are
	 * returned and the thickness is discarded.
	 */
	public static eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps getThermalPropsOfChar(
		Material matOld, boolean thick, WarningReport rpt)
	{
		final String KS_CHAR = "KS_CHAR";
		final String RAMP_KS_CHAR = "RAMP_KS_CHAR";

		final String C_P_CHAR = "C_P_CHAR";
		final String RAMP_C_P_CHAR = "RAMP_C_P_CHAR";

		final String CHAR_DENSITY = "CHAR_DENSITY";
		return getThermalProps(matOld, thick,
			KS_CHAR,
			RAMP_KS_CHAR,
			C_P_CHAR,
			RAMP_C_P_CHAR,
			CHAR_DENSITY,
			// Char emissivity of 1.
			1.0,
			rpt).d_thermalProps;
	}

	/**
	 * Reads conductivity, specific heat, density and thickness only where the material defines
	 * them explicitly, so that missing ones can be recognized. If all four are defined they are
	 * used directly. Otherwise, when C_DELTA_RHO is defined, enough missing values are defaulted
	 * that one can be derived from the product; without it, each missing value falls back to
	 * material defaults.
	 */
	public static ThermalThickness getThermalProps(
		Material matOld, boolean thick,
		String condKey, String condRampKey,
		String spHeatKey, String spHeatRampKey,
		String densityKey, Double emissivity, WarningReport rpt)
	{
		final String DELTA = "DELTA";
		final String EMISSIVITY = "EMISSIVITY";

		final String C_DELTA_RHO = "C_DELTA_RHO";

		eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps defTp =
			new eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps();

		// Thermally thick materials default to the DELTA value, possibly the class default; thin
		// ones default to 1 mm.
		UnitDouble defThickness = thick ? getUD(matOld, DELTA) : new UnitDouble(.001, SI.METER);
		if (emissivity == null)
		{
			// Emissivity comes from the material, then the class default, and 0.0 only if neither
			// has a value.
			emissivity = getD(matOld, EMISSIVITY, 0.0);
		}

		UnitDouble density = null;
		IHeatBasedValue conductivity = null;
		IHeatBasedValue spHeat = null;
		UnitDouble thickness = null;

		// isDefined is used rather than getUD so that class defaults are not filled in yet; the
		// C_DELTA_RHO branch needs to know which values are really missing.
		if (matOld.isDefined(condKey) || matOld.isDefined(condRampKey))
		{
			conductivity = hbvFromMaterial(matOld, condKey, condRampKey);
		}
		if (matOld.isDefined(spHeatKey) || matOld.isDefined(spHeatRampKey))
		{
			spHeat = hbvFromMaterial(matOld, spHeatKey, spHeatRampKey);
		}
		if (matOld.isDefined(densityKey))
		{
			density = getUD(matOld, densityKey);
		}
		if (matOld.isDefined(DELTA))
		{
			thickness = getUD(matOld, DELTA);
		}

		if (conductivity != null && spHeat != null && density != null && thickness != null)
		{
			// We got them all.
			return new ThermalThickness(
				new eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps(conductivity, density, spHeat,
					emissivity,
					defTp.d_absorptionCoeff),
				thickness);
		}
		if (matOld.isDefined(C_DELTA_RHO))
		{
			// Conductivity cannot be derived from the product, so it is defaulted; the warning is
			// only issued for thin materials.
			if (conductivity == null)
			{
				conductivity = defTp.d_conductivity;
				if (!thick)
					rpt.addWarning(new Warning(
						String.format(Intl.intl("MATL: %s_MATL"), matOld.getName()),
						String.format(Intl.intl("Conductivity set to default of %s."),
							conductivity.toString())));
			}

			UnitDouble cDeltaRho = getUD(matOld, C_DELTA_RHO);

			boolean useDefDelta = false;
			boolean useDefCP = false;
			// Reduces the missing values to at most one. Missing thickness, density and specific
			// heat default thickness and specific heat; thickness with either of the other two
			// defaults thickness; density with specific heat defaults specific heat. A single
			// missing value is left to be derived.
			if (thickness == null && density == null && spHeat == null)
			{
				useDefDelta = true; useDefCP = true;
			}
			else if (thickness == null && density == null)
			{
				useDefDelta = true;
			}
			else if (thickness == null && spHeat == null)
			{
				useDefDelta = true;
			}
			else if (density == null && spHeat == null)
			{
				useDefCP = true;
			}

			if (useDefDelta)
			{
				thickness = defThickness;
				rpt.addWarning(new Warning(
					String.format(Intl.intl("SURF: %s"), matOld.getName()),
					String.format(Intl.intl("Thickness set to default of %s."),
						defThickness.toString())));
			}
			if (useDefCP)
			{
				spHeat = defTp.d_specificHeat;
				rpt.addWarning(new Warning(
					String.format(Intl.intl("MATL: %s_MATL"), matOld.getName()),
					String.format(Intl.intl("Specific heat set to default of %s."),
						spHeat.toString())));
			}

			// All three factors are read in the units of their material keys so that the product
			// is divided consistently.
			Unit cDeltaRhoUnit = SIUS.unit(getMatUnitType(C_DELTA_RHO));
			double cDeltaRhoV = cDeltaRho.getValue(cDeltaRhoUnit);

			Unit cpUnit = SIUS.unit(getMatUnitType(spHeatKey));
			Unit deltaUnit = SIUS.unit(getMatUnitType(DELTA));
			Unit rhoUnit = SIUS.unit(getMatUnitType(densityKey));

			// Density is the product divided by specific heat and thickness: a product of 20 with
			// specific heat 1 and thickness 0.02 gives 1000. A specific heat ramp contributes its
			// last value.
			if (density == null)
			{
				double cp = getSteadyStateVal(spHeat).getValue(cpUnit);
				double delta = thickness.getValue(deltaUnit);
				double rho = cDeltaRhoV / cp / delta;
				density = new UnitDouble(rho, rhoUnit);
			}
			else if (thickness == null)
			{
				// Thickness is the product divided by specific heat and density, read the same
				// way.
				double cp = getSteadyStateVal(spHeat).getValue(cpUnit);
				double rho = density.getValue(rhoUnit);
				double delta = cDeltaRhoV / cp / rho;
				thickness = new UnitDouble(delta, deltaUnit);
			}
			else if (spHeat == null)
			{
				double rho = density.getValue(rhoUnit);
				double delta = thickness.getValue(deltaUnit);
				double cp = cDeltaRhoV / delta / rho;
				spHeat = new IHeatBasedValue.Constant(new UnitDouble(cp, cpUnit));
			}
		}
		else
		{
			// Must resort to defaults for any of them needed.
			if (density == null) density = getUD(matOld, densityKey);
			// These fall back through getUD and hbvFromMaterial, so a key the material lacks takes
			// the Material class default, and thickness takes the default chosen above.
			if (conductivity == null) conductivity = hbvFromMaterial(matOld, condKey, condRampKey);
			if (spHeat == null) spHeat = hbvFromMaterial(matOld, spHeatKey, spHeatRampKey);
			if (thickness == null) thickness = defThickness;
		}

		return new ThermalThickness(
			new eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps(conductivity, density, spHeat,
				emissivity,
				defTp.d_absorptionCoeff),
			thickness);
	}

	/**
	 * Instance field built at construction; it maps the profile names under "Surface Type" to the
	 * PP_ codes below.
	 */
	private Map<String,Integer> PP_LOOKUP = getPPLookup();

	/**
	 * Surface profile codes used only by getSurfDesc; PP_UNKNOWN marks a missing or unrecognized
	 * profile name.
	 */
	private final static int PP_INERT = 0;
	private final static int PP_ADIABATIC = 1;
	private final static int PP_BURNER = 2;
	private final static int PP_FANWIND = 3;
	private final static int PP_FLAM_SOLID = 4;
	private final static int PP_FLAM_SOLID_CONST = 5;
	private final static int PP_NON_FLAM_SOLID = 6;
	private final static int PP_LIQ_FUEL = 7;
	private final static int PP_CHAR_FUEL = 8;
	private final static int PP_LIQ_THERMOPLASTIC = 9;
	private final static int PP_CHAR_THERMOPLASTIC = 10;
	private final static int PP_UNKNOWN = -1;

	private Map<String,Integer> getPPLookup()
	{
		Map<String,Integer> map = new HashMap<String,Integer>();
		map.put("Inert", PP_INERT);
		map.put("Adiabatic", PP_ADIABATIC);
		map.put("Burner Fire", PP_BURNER);
		map.put("Fan/Wind", PP_FANWIND);
		map.put("Flammable Solid", PP_FLAM_SOLID);
		map.put("Flammable Solid (Constant HRR)", PP_FLAM_SOLID_CONST);
		map.put("Non-Flammable Solid", PP_NON_FLAM_SOLID);
		map.put("Liquid Fuel", PP_LIQ_FUEL);
		map.put("Charring Fuel", PP_CHAR_FUEL);
		map.put("Liquid Thermoplastic", PP_LIQ_THERMOPLASTIC);
		map.put("Charring Thermoplastic", PP_CHAR_THERMOPLASTIC);
		return map;
	}

	// Sometimes, it's null.
	private int getPP(Material matOld)
	{
		// A missing path or a profile name that is not in the lookup both give PP_UNKNOWN, which
		// getSurfDesc routes to the boundary-condition branch.
		MaterialProfile.ProfilePath path =
			matOld.getProfilePath().getListPaths().get("Surface Type");
		if (path != null)
		{
			Integer iPP = PP_LOOKUP.get(path.getProfileName());
			if (iPP != null) return iPP;
		}
		return PP_UNKNOWN;
	}

	/**
	 * Built from the BC_ constants declared further down; being compile-time constants, their
	 * values are already available when this field is initialized.
	 */
	private Map<String,Integer> d_bcMap = getBCMap();

	/**
	 * Action codes passed to getCanBeTriggeredByAnyHeatDetector and compared with each legacy
	 * event's action.
	 */
	private final static int ACTIVATE = 0;
	private final static int DEACTIVATE = 1;

	private static Map<String,Integer> getBCMap()
	{
		Map<String,Integer> map = new HashMap<String,Integer>();
		map.put("Thermally Thick", BC_THERM_THICK);
		map.put("Thermally Thin", BC_THERM_THIN);
		map.put("Fixed Temperature", BC_FIXED_TEMP);
		map.put("Fixed Heat Flux", BC_FIXED_FLUX);
		return map;
	}

	private final static int BC_FIXED_TEMP = 0;
	private final static int BC_FIXED_FLUX = 1;
	private final static int BC_THERM_THICK = 2;
	private final static int BC_THERM_THIN = 3;
	private final static int BC_UNDEFINED = -1;

	/**
	 * Follows Surface Type, then the Boundary Conditions group, then the Boundary Type list; a
	 * missing step or an unknown name yields BC_UNDEFINED.
	 */
	private int getBC(Material matOld)
	{
		String btName = null;
		MaterialProfile.ProfilePath path =
			matOld.getProfilePath().getListPaths().get("Surface Type");
		if (path != null)
		{
			path = path.getGroupPaths().get("Boundary Conditions");
			if (path != null)
			{
				path = path.getListPaths().get("Boundary Type");
				if (path != null)
				{
					btName = path.getProfileName();
				}
			}
		}

		if (btName == null) return BC_UNDEFINED;

		Integer val = d_bcMap.get(btName);
		if (val == null) return BC_UNDEFINED;
		return val.intValue();
	}

	/**
	 * A predefined material name with an existing surface keeps that surface's description.
	 * Otherwise the profile code picks a converter, and codes that are not handled directly are
	 * refined by the boundary type.
	 */
	private ISurfDesc getSurfDesc(SurfaceManager surfsNew, MaterialManager matsNew,
		ParticleList partsNew, Material matOld)
	{
		String name = matOld.getName();
		if (Material.isPredefinedMaterial(name) && surfsNew.get(name) != null)
		{
			// Predefined materials reuse the existing surface's description unchanged (ADIABATIC
			// has no predefined surface here and is classified below).
			return surfsNew.get(name).getSurfDesc();
		}
		else
		{
			int pp = getPP(matOld);
			if (pp == PP_INERT)
			{
				return new SurfDescStatic.Inert();
			}
			else if (pp == PP_ADIABATIC)
			{
				return new SurfDescStatic.Adiabatic();
			}
			else if (pp == PP_BURNER)
			{
				return cvtMatBurnerFire(matOld, matsNew, partsNew, d_warnings);
			}
			else if (pp == PP_FANWIND)
			{
				return CvtFanWind.cvtFanWind(matOld, matsNew, partsNew, d_warnings);
			}
			else if (pp == PP_CHAR_FUEL)
			{
				ParticleInjection partInj = getPartInj(matOld, partsNew);
				return CvtSolid.getDescCharringFuel(matOld, matsNew, partInj, d_warnings);
			}
			else if (pp == PP_LIQ_FUEL || pp == PP_LIQ_THERMOPLASTIC)
			{
				ParticleInjection partInj = getPartInj(matOld, partsNew);
				return CvtLiquid.getDescLiqFuel(matOld, matsNew, partInj, d_warnings);
			}
			else
			{
				// Constant-HRR solids with a fixed temperature or flux are treated as burners;
				// other fixed temperature or flux materials become heaters through the same
				// CvtSolid call.
				int bc = getBC(matOld);

				if (pp == PP_FLAM_SOLID_CONST && (bc == BC_FIXED_TEMP || bc == BC_FIXED_FLUX))
				{
					return cvtMatBurnerFire(matOld, matsNew, partsNew, d_warnings);
				}

				ParticleInjection partInj = getPartInj(matOld, partsNew);

				if (bc == BC_FIXED_TEMP)
					return CvtSolid.getDescHeater(matOld, partInj, d_warnings);
				else if (bc == BC_FIXED_FLUX)
					return CvtSolid.getDescHeater(matOld, partInj, d_warnings);
				else
				{
					// Only the thermally thick boundary type counts as thick; thin and undefined
					// types are converted as thin.
					boolean thick = bc == BC_THERM_THICK;

					if (pp == PP_FLAM_SOLID_CONST)
						return CvtSolid.getDescForcedHRR(matOld, matsNew, partInj, thick, d_warnings);
					else if (pp == PP_NON_FLAM_SOLID)
						return CvtSolid.getDescNonFlammable(matOld, matsNew, partInj, thick, d_warnings);
					else if (pp == PP_FLAM_SOLID || pp == PP_CHAR_THERMOPLASTIC)
					{
						return CvtSolid.getDescThermoplastic(matOld, matsNew, partInj, thick, d_warnings);
					}
					// Reached for unknown profiles, adiabatic-like codes that fall through, or any
					// other code not handled above; these become inert with a warning.
					d_warnings.addWarning(new Warning(
						Intl.intl("Unable to convert SURF: I wasn't able to classify that material."),
						String.format(Intl.intl("Converted to Inert: %s"), matOld.getName())));
					return new SurfDescStatic.Inert();
				}
			}
		}
	}

	/**
	 * Name and color come straight from the material; texture info and the description are
	 * converted.
	 */
	private Surface fromLegacy(SurfaceManager surfsNew, MaterialManager matsNew,
		ParticleList partsNew, Material matOld)
	{
		if (matOld == null) return null;

		return new Surface(
			matOld.getName(),
			matOld.getColor(),
			fromLegacy(matOld.getTextureInfo()),
			getSurfDesc(surfsNew, matsNew, partsNew, matOld));
	}

	private SurfaceManager fromLegacy(SurfaceManager surfsNew,
		MaterialManager matsNew, ParticleList partsNew,
		MaterialList matsOld)
	{
		for (Material matOld : matsOld)
		{
			// The surface is built before the duplicate check, so warnings and any tracer particle
			// added by its description happen even when the surface is then skipped.
			Surface surf = fromLegacy(surfsNew, matsNew, partsNew, matOld);
			// Ignore any duplicate surface names, so existing surfaces such as
			// the predefined ones are not replaced.
			if (surfsNew.get(surf.getName()) == null)
			{
				surfsNew.add(surf);
			}
		}
		return surfsNew;
	}

	/**
	 * Dispatches on the runtime type; the first matching test wins. An unrecognized type fails the
	 * assertion when assertions are enabled and otherwise returns null, which the composite
	 * converter skips.
	 */
	private IPyroObject fromLegacy(FDSObject old, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		if (old instanceof FDSComposite)
		{
			return fromLegacy((FDSComposite)old, devices, hdMap, matsOld, surfs);
		}
		else if (old instanceof FDSConvexPoly)
		{
			return fromLegacy((FDSConvexPoly)old, devices, hdMap, matsOld, surfs);
		}
		else if (old instanceof Slab)
		{
			return fromLegacy((Slab)old, devices, hdMap, matsOld, surfs);
		}
		else if (old instanceof Vent)
		{
			return fromLegacy((Vent)old, devices, hdMap, matsOld, surfs);
		}
		else if (old instanceof AlignedBlock)
		{
			return fromLegacy((AlignedBlock)old, devices, hdMap, matsOld, surfs);
		}
		else if (old instanceof AlignedHole)
		{
			return fromLegacy((AlignedHole)old, devices, hdMap, matsOld, surfs);
		}
		else if (old instanceof Hole)
		{
			return fromLegacy((Hole)old, devices, hdMap, matsOld, surfs);
		}
		else if (old instanceof Wall)
		{
			return fromLegacy((Wall)old, devices, hdMap, matsOld, surfs);
		}
		assert false;
		return null;
	}

	/**
	 * Resolves the surface for one face material. A null material gives INERT. A name match is
	 * used directly; failing that, a renamed clone is compared with each legacy material, so a
	 * material equal in everything but name maps to that material's surface; failing that, INERT.
	 * Non-name matches and filtered results are recorded so setSurfs can warn.
	 */
	private Surface findSurf(MaterialList matsOld, SurfaceManager surfs,
		Material mat, IObjectFilter<Surface> surfFilter, Map<Material,Surface> badSurfReplacements)
	{
		if (mat == null) return surfs.get(PredefSurf.INERT.name());

		// Check to see if this material is known to be incompatible and just return
		// the replacement
		Surface replSurf = badSurfReplacements.get(mat);
		// The map is created per object in setSurfs, so a cached replacement was produced under
		// the same filter and can be returned without re-checking it.
		if (replSurf != null) return replSurf;

		Surface s = surfs.get(mat.getName());
		if (s == null)
		{
			Material tempMat = (Material)mat.clone();
			for (Material oldMat : matsOld)
			{
				tempMat.taskSetName(oldMat.getName());
				if (oldMat.equals(tempMat))
				{
					s = surfs.get(oldMat.getName());
					break;
				}
			}
			// We cannot find the surface.
			if (s == null) s = surfs.get(PredefSurf.INERT.name());
			badSurfReplacements.put(mat, s);
		}
		if (surfFilter.shouldFilter(s))
		{
			s = surfs.get(PredefSurf.INERT.name());
			badSurfReplacements.put(mat, s);
		}
		assert s != null;
		return s;
	}

	/**
	 * Only obstructions and vents receive surfaces. One surface is resolved per face and collapsed
	 * to a single entry when all faces agree; vents take the first. A warning follows for each
	 * material that needed a replacement, in the order they were first seen.
	 */
	private void setSurfs(FDSObject objOld, eltabex.legacy_2012_1.domain.geom.FDSObject objNew, MaterialList matsOld, SurfaceManager surfs, IObjectFilter<Surface> surfFilter)
	{
		if (!(objNew instanceof IObstruction) && !(objNew instanceof eltabex.legacy_2012_1.domain.geom.Vent)) return;

		Surface[] newSurfs = new Surface[objOld.getNumFaces()];
		// Keyed by identity, so two distinct but equal Material objects each get their own entry
		// and warning.
		Map<Material,Surface> badSurfs = new LinkedIdentityHashMap<Material,Surface>();
		for (int i = 0; i < objOld.getNumFaces(); ++i)
		{
			Material mat = objOld.getMaterial(i);
			Surface s = findSurf(matsOld, surfs, mat, surfFilter, badSurfs);
			newSurfs[i] = s;
		}
		if (newSurfs.length > 1 && GeomUtil.isUniform(newSurfs))
		{
			newSurfs = new Surface[]{newSurfs[0]};
		}
		if (objNew instanceof IObstruction)
		{
			((IObstruction)objNew).setSurfaces(newSurfs);
		}
		else if (objNew instanceof eltabex.legacy_2012_1.domain.geom.Vent)
		{
			((eltabex.legacy_2012_1.domain.geom.Vent)objNew).setSurface(newSurfs[0]);
		}

		for (Map.Entry<Material,Surface> entry : badSurfs.entrySet())
		{
			d_warnings.addWarning(new Warning(
				String.format(Intl.intl("%1$s cannot use the surface, %2$s."),
					objNew.getName(), entry.getKey().getName()),
				String.format(Intl.intl("Using the surface, %s, instead."),
					entry.getValue().getName())));
		}
	}

	/**
	 * Reduces an object's timed and heat detector events to one signal on inPin. Times become a
	 * timer or clock-driven control; detectors are combined, latched or inverted; both parts are
	 * ORed together. The resulting output pin is recorded in d_ctrlMap, or dropped with a warning
	 * when events are not allowed, and inPin is disconnected again.
	 */
	private void convertEvents(String objName, boolean eventsAllowed, Activatable act, IInPin inPin,
		DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap)
	{
		boolean anyHDAct = act.getCanBeTriggeredByAnyHeatDetector(ACTIVATE);
		boolean anyHDDeact = act.getCanBeTriggeredByAnyHeatDetector(DEACTIVATE);

		// Event type 0 holds the timed events, type 1 the heat detector events.
		TimeActivationEventList tlist = (TimeActivationEventList)act.getEventsOfType(0);
		HeatActivationEventList hlist = (HeatActivationEventList)act.getEventsOfType(1);

		if (!(tlist != null && !tlist.getAllEvents().isEmpty()) &&
			!(hlist != null && !hlist.getAllEvents().isEmpty()) &&
			!anyHDAct && !anyHDDeact)
		{
			// No timed or heat events.
			return;
		}

		OrOp or = new OrOp();
		if (tlist != null && !tlist.getAllEvents().isEmpty())
		{
			// The first event's time is always kept and later times only where the action changes,
			// and the sorted set removes duplicates. Events activate at 10, activate at 20,
			// deactivate at 30 and activate at 40 give {10, 30, 40}. The initial state is true
			// only when the first event deactivates.
			SortedSet<UnitDouble> actTimes = new TreeSet<UnitDouble>();

			Iterator<Object> objit = tlist.getAllEvents().iterator();
			TimeActivationEvent prevEvt = (TimeActivationEvent)objit.next();
			boolean initState = (prevEvt.getAction() == DEACTIVATE);

			actTimes.add(fromLegacy((eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)prevEvt.getCriteria(), UnitSystem.TIME));
			while (objit.hasNext())
			{
				TimeActivationEvent evt = (TimeActivationEvent)objit.next();
				if (prevEvt.getAction() != evt.getAction())
				{
					actTimes.add(fromLegacy((eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)evt.getCriteria(), UnitSystem.TIME));
				}
				prevEvt = evt;
			}
			// A single time gives a Timer; several times give a custom control that reads the
			// global clock.
			if (actTimes.size() == 1)
			{
				Timer timer = new Timer(actTimes.first(), initState);
				or.getInputPin().connect((IOutPin)timer.getOutputPins().get(0));
			}
			else if (actTimes.size() > 1)
			{
				CustomCtrl ctrl = new CustomCtrl(initState, actTimes);
				ctrl.getInputPin().connect((IOutPin)Clock.INSTANCE.getOutputPins().get(0));
				or.getInputPin().connect((IOutPin)ctrl.getOutputPins().get(0));
			}
		}

		Collection<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> heatDetectors =
			devices.flatten(eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector.class);
		Set<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> activateHDs =
			new LinkedIdentityHashSet<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector>();
		Set<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> deactivateHDs =
			new LinkedIdentityHashSet<eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector>();

		// The "any heat detector" flags add every converted detector at once; explicit events
		// below add to the same identity sets without duplication.
		if (anyHDAct) activateHDs.addAll(heatDetectors);
		if (anyHDDeact) deactivateHDs.addAll(heatDetectors);

		if (hlist != null && !hlist.getAllEvents().isEmpty())
		{
			for (Object o : hlist.getAllEvents())
			{
				HeatActivationEvent evt = (HeatActivationEvent)o;
				HeatDetector hd = (HeatDetector)evt.getCriteria();
				int action = evt.getAction();
				eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector heatDet = hdMap.get(hd);
				if (action == ACTIVATE)
				{
					activateHDs.add(heatDet);
				}
				else if (action == DEACTIVATE)
				{
					deactivateHDs.add(heatDet);
				}
			}
		}

		boolean invert = false;
		boolean latch = false;

		if (!activateHDs.isEmpty() || !deactivateHDs.isEmpty())
		{
			OrOp newOrOp = new OrOp();

			// Activating detectors alone are ORed and latched; deactivating detectors alone are
			// ORed, latched and then inverted.
			if (deactivateHDs.isEmpty())
			{
				// Only activating detectors: latch their combined signal.
				latch = true;
				invert = false;
				for (eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector devc : activateHDs)
				{
					newOrOp.getInputPin().connect((IOutPin)devc.getOutputPins().get(0));
				}
			}
			else if (activateHDs.isEmpty())
			{
				// Only deactivating detectors: latch and invert their combined signal.
				latch = true;
				invert = true;
				for (eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector devc : deactivateHDs)
				{
					newOrOp.getInputPin().connect((IOutPin)devc.getOutputPins().get(0));
				}
			}
			else
			{
				latch = false;
				invert = false;
				// Mixed: convert each detector's event separately.
				for (eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector devc : heatDetectors)
				{
					// In the mixed case each detector is converted on its own by convertHDEvent,
					// and only those referenced by at least one set are included.
					boolean activate = activateHDs.contains(devc);
					boolean deactivate = deactivateHDs.contains(devc);
					if (!activate && !deactivate) continue;
					IOutPin outPin = convertHDEvent(devc, activate, deactivate);
					newOrOp.getInputPin().connect(outPin);
				}
			}

			IOutPin result = (IOutPin)newOrOp.getOutputPins().get(0);

			// The latch is applied before the inversion, so a deactivating detector keeps the
			// object off once it has triggered.
			if (latch)
			{
				LatchCtrl lc = new LatchCtrl();

				lc.getInputPin().connect(result);
				result = (IOutPin)lc.getOutputPins().get(0);
			}
			if (invert)
			{
				NotOp no = new NotOp();
				no.getInputPin().connect(result);
				result = (IOutPin)no.getOutputPins().get(0);
			}

			or.getInputPin().connect(result);
		}

		// After the OR is connected, Util.deleteNoops reduces the network behind inPin; if nothing
		// remains connected, no control is recorded.
		inPin.connect((IOutPin)or.getOutputPins().get(0));
		Util.deleteNoops(inPin);
		if (!inPin.getConnections().isEmpty())
		{
			if (eventsAllowed)
			{
				// Objects whose networks end in the same output pin share one list and therefore
				// one bridge.
				IOutPin finalOut = (IOutPin)inPin.getConnections().iterator().next();
				List<IInPin> connections = d_ctrlMap.get(finalOut);
				if (connections == null)
				{
					connections = new ArrayList<IInPin>();
					d_ctrlMap.put(finalOut, connections);
				}
				connections.add(inPin);
			}
			else
			{
				d_warnings.addWarning(new Warning(
					Intl.intl("OPEN vents may not be created or removed."),
					String.format(Intl.intl("Ignoring events specified for \"%s.\""),
						objName)));
			}

			// The state is either going to be hooked up to a ControlBridge
			// or discarded.
			inPin.disconnectAll();
		}
	}

	/**
	 * Activation only gives the latched detector signal; deactivation only gives the latched
	 * signal inverted; both give the raw detector signal with neither latch nor inversion. Callers
	 * never pass neither.
	 */
	private IOutPin convertHDEvent(eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector hd,
		boolean activate, boolean deactivate)
	{
		boolean latch = !activate || !deactivate;
		boolean initState = deactivate && !activate;

		IOutPin outPin = (IOutPin)hd.getOutputPins().get(0);

		if (latch)
		{
			LatchCtrl ctrl = new LatchCtrl();

			ctrl.getInputPin().connect(outPin);
			outPin = (IOutPin)ctrl.getOutputPins().get(0);
		}

		if (initState)
		{
			NotOp not = new NotOp();

			not.getInputPin().connect(outPin);
			outPin = (IOutPin)not.getOutputPins().get(0);
		}
		return outPin;
	}

	/**
	 * Each bridge is named from "CTRL" through autoRename against the control manager, reads the
	 * recorded final output pin, and drives every input pin listed for it.
	 */
	private void createControls(ControlMgr controls)
	{
		// Create a ControlBridge for each unique external connected input.
		for (Map.Entry<IOutPin,List<IInPin>> entry : d_ctrlMap.entrySet())
		{
			ControlBridge bridge = new ControlBridge(Intl.intl("CTRL"));
			eltabex.legacy_2012_1.domain.managers.Util.autoRename(controls, bridge);

			bridge.getInputPin().connect(entry.getKey());
			IOutPin bout = (IOutPin)bridge.getOutputPins().get(0);

			for (IInPin inPin : entry.getValue())
			{
				inPin.connect(bout);
			}

			controls.add(bridge);
		}
	}

	/**
	 * Copies name, colors and visibility, then resolves surfaces before converting events, because
	 * the open-vent check reads the surface just assigned.
	 */
	private void setFDSProps(FDSObject objOld, eltabex.legacy_2012_1.domain.geom.FDSObject objNew, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs, IObjectFilter<Surface> surfFilter)
	{
		objNew.setName(objOld.getName());
		objNew.setColors(objOld.getColor());
		objNew.setVisible(objOld.isVisible());
		setSurfs(objOld, objNew, matsOld, surfs, surfFilter);

		// A vent whose surface is the predefined OPEN surface may not have events; its events are
		// dropped with a warning in convertEvents.
		boolean isOpenVent =
			objNew instanceof eltabex.legacy_2012_1.domain.geom.Vent
				&& ((eltabex.legacy_2012_1.domain.geom.Vent)objNew).getSurface().equals(surfs.get(PredefSurf.OPEN.name()));
		boolean eventsAllowed = !isOpenVent;

		convertEvents(objNew.getName(), eventsAllowed, objOld, objNew.getInputPin(), devices, hdMap);
	}

	/**
	 * Converts children recursively in order, keeping the group name and skipping children that
	 * convert to null.
	 */
	private ModelComposite fromLegacy(FDSComposite objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		ModelComposite group = new ModelComposite(objOld.getName());
		for (int i = 0; i < objOld.size(); ++i)
		{
			IPyroObject objNew = fromLegacy(objOld.get(i), devices, hdMap, matsOld, surfs);
			if (objNew != null)
				group.add(objNew);
		}
		return group;
	}

	/**
	 * Points are converted to the geometry length unit; three points give a Triangle, four a Quad
	 * and any other count an NGon. The INERT surface is only a placeholder until setFDSProps
	 * assigns the real ones.
	 */
	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(FDSConvexPoly objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		Surface surf0 = surfs.get(PredefSurf.INERT.name());

		UnitPoint3D[] oldPoints = fromLegacy(objOld.getPoints(), UnitSystem.LENGTH);
		Point3d[] newPoints = new Point3d[oldPoints.length];
		for (int m = 0; m < oldPoints.length; ++m)
		{
			newPoints[m] = oldPoints[m].getPoint3dValue(Geometry.LU);
		}

		IGeom geom;
		if (newPoints.length == 3)
		{
			geom = new Triangle(newPoints[0], newPoints[1], newPoints[2]);
		}
		else if (newPoints.length == 4)
		{
			geom = new Quad(newPoints[0], newPoints[1], newPoints[2], newPoints[3]);
		}
		else
		{
			geom = new NGon(newPoints);
		}

		eltabex.legacy_2012_1.domain.geom.FDSObject poly =
			new Obstruction(objOld.getName(), geom, new Surface[]{surf0});

		setFDSProps(objOld, poly, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter());

		return poly;
	}

	/**
	 * A triangle is extruded along its normal scaled by the negative thickness, so a thickness of
	 * 0.2 with normal (0, 0, 1) gives an extrusion of (0, 0, -0.2); a degenerate triangle uses (0,
	 * 0, 1). The option flags follow the block and wall converters, with sawtooth inverted.
	 */
	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Slab objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		Surface surf0 = surfs.get(PredefSurf.INERT.name());

		UnitPoint3D[] oldPoints = fromLegacy(objOld.getPoints(), UnitSystem.LENGTH);
		Point3d[] newPoints = new Point3d[oldPoints.length];
		for (int m = 0; m < oldPoints.length; ++m)
		{
			newPoints[m] = oldPoints[m].getPoint3dValue(Geometry.LU);
		}

		// We expect triangles for slabs.
		assert newPoints.length == 3;

		javax.vecmath.Vector3d extrusion = Util3D.simplePolygonNormal(java.util.Arrays.asList(newPoints));
		if (extrusion == null) extrusion = new javax.vecmath.Vector3d(0, 0, 1);

		// Extrude opposite to the polygon normal.
		extrusion.scale(-fromLegacy(objOld.getThickness(), UnitSystem.LENGTH).getValue(Geometry.LU));

		ExtrudedPoly geom = new ExtrudedPoly(
			new Triangle(newPoints[0], newPoints[1], newPoints[2]), extrusion);

		eltabex.legacy_2012_1.domain.geom.FDSObject s = new Obstruction(objOld.getName(), geom, new Surface[]{surf0});

		((Obstruction)s).setOptions(2, !objOld.isSawtoothed());
		((Obstruction)s).setOptions(1, objOld.isThickened());
		((Obstruction)s).setOptions(4, objOld.permitsHole());

		setFDSProps(objOld, s, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter());

		return s;
	}

	/**
	 * The min and max points define an axis-aligned rectangle. The legacy normal is optional; when
	 * present it is converted and normalized, otherwise the vent gets a null normal.
	 */
	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Vent objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		Surface surf0 = surfs.get(PredefSurf.INERT.name());

		UnitPoint3D min = fromLegacy(objOld.getMinPoint(), UnitSystem.LENGTH);
		UnitPoint3D max = fromLegacy(objOld.getMaxPoint(), UnitSystem.LENGTH);

		// Now the vent is an AARectangle.
		AARectangle geom = AARectangle.construct(min.getPoint3dValue(Geometry.LU),
			max.getPoint3dValue(Geometry.LU));

		eltabex.legacy_2012_1.domain.geom.Vent v = new eltabex.legacy_2012_1.domain.geom.Vent(objOld.getName(), surf0, geom);

		Vector3d normal = null;
		UnitPoint3D normalU = fromLegacy(objOld.getNormal(), UnitSystem.LENGTH);
		if (normalU != null)
		{
			normal = normalU.getVector3dValue(SI.METER);
			normal.normalize();
		}

		v.setNormal(normal);

		setFDSProps(objOld, v, devices, hdMap, matsOld, surfs, eltabex.legacy_2012_1.domain.geom.Vent.getSurfaceFilter());

		return v;
	}

	/**
	 * Builds an axis-aligned box from the legacy min and max points in the geometry length unit.
	 */
	private static AABoxGeom constructGeom(eltabex.legacy_2006_2.UnitPoint3D oldMin, eltabex.legacy_2006_2.UnitPoint3D oldMax)
	{
		UnitPoint3D min = fromLegacy(oldMin, UnitSystem.LENGTH);
		UnitPoint3D max = fromLegacy(oldMax, UnitSystem.LENGTH);

		return new AABoxGeom(min.getPoint3dValue(Geometry.LU),
				max.getPoint3dValue(Geometry.LU),
				0);
	}

	/**
	 * The block's legacy sawtooth, thicken and hole-permission settings become the obstruction's
	 * option flags, with sawtooth inverted.
	 */
	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(AlignedBlock objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		Surface surf0 = surfs.get(PredefSurf.INERT.name());

		AABoxGeom geom = constructGeom(objOld.getMinPoint(), objOld.getMaxPoint());

		Obstruction ab = new Obstruction(objOld.getName(), geom, new Surface[]{surf0});
		ab.setOptions(2, !objOld.isSawtoothed());
		ab.setOptions(1, objOld.isThickened());
		ab.setOptions(4, objOld.permitsHole());

		setFDSProps(objOld, ab, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter());

		return ab;
	}

	/**
	 * Rejects every surface; when setSurfs looks up faces for a hole, findSurf therefore resolves
	 * each non-null material to INERT and records a replacement warning.
	 */
	private final IObjectFilter<Surface> ACCEPT_NONE_FILTER = new IObjectFilter<Surface>()
		{
			public boolean shouldFilter(Surface o)
			{
				return true;
			}
		};

	/**
	 * Keys read from the legacy radiation record when simulation parameters are converted.
	 */
	private static final String ANGLE_INCREMENT = "ANGLE_INCREMENT";
	private static final String RADTMP = "RADTMP";
	private static final String KAPPA0 = "KAPPA0";
	private static final String CH4_BANDS = "CH4_BANDS";
	private static final String WIDE_BAND_MODEL = "WIDE_BAND_MODEL";
	private static final String NMIEANG = "NMIEANG";
	private static final String NUMBER_RADIATION_ANGLES = "NUMBER_RADIATION_ANGLES";
	private static final String PATH = "PATH";
	private static final String TIME_STEP_INCREMENT = "TIME_STEP_INCREMENT";

	/**
	 * Holes carry no surfaces of their own, so they are converted with the filter that rejects
	 * every surface.
	 */
	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(AlignedHole objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		AABoxGeom geom = constructGeom(objOld.getMinPoint(), objOld.getMaxPoint());

		eltabex.legacy_2012_1.domain.geom.Hole ah = new eltabex.legacy_2012_1.domain.geom.Hole(objOld.getName(), geom);

		setFDSProps(objOld, ah, devices, hdMap, matsOld, surfs, ACCEPT_NONE_FILTER);

		return ah;
	}

	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Hole objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		WallGeom geom = constructGeom(objOld);

		eltabex.legacy_2012_1.domain.geom.Hole h = new eltabex.legacy_2012_1.domain.geom.Hole(objOld.getName(), geom);

		setFDSProps(objOld, h, devices, hdMap, matsOld, surfs, ACCEPT_NONE_FILTER);

		return h;
	}

	/**
	 * The wall's base line lies at the bottom height. A negative thickness aligns the wall to the
	 * right and a positive one to the left, with the magnitude as width, so -0.3 gives a
	 * right-aligned wall 0.3 thick; the height is top minus bottom.
	 */
	private static WallGeom constructGeom(AUnalignedFDSObject objOld)
	{
		Unit lu = Geometry.LU;

		Point2d a = fromLegacy(objOld.getStartPoint(), UnitSystem.LENGTH).getP2dValue(lu);
		Point2d b = fromLegacy(objOld.getEndPoint(), UnitSystem.LENGTH).getP2dValue(lu);

		double bottom = fromLegacy(objOld.getBottom(), UnitSystem.LENGTH).getValue(lu);
		double top = fromLegacy(objOld.getTop(), UnitSystem.LENGTH).getValue(lu);

		double thickness = fromLegacy(objOld.getThickness(), UnitSystem.LENGTH).getValue(lu);

		LineSeg ls = new LineSeg(
			new Point3d(a.x, a.y, bottom),
			new Point3d(b.x, b.y, bottom));

		WallGeom.Alignment alignment = (thickness < 0) ?
			WallGeom.Alignment.RIGHT : WallGeom.Alignment.LEFT;

		return new WallGeom(ls, alignment, Math.abs(thickness), top - bottom);
	}

	/**
	 * Like the block converter, the wall's legacy flags become option flags with sawtooth
	 * inverted.
	 */
	private eltabex.legacy_2012_1.domain.geom.FDSObject fromLegacy(Wall objOld, DeviceManager devices, Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap, MaterialList matsOld, SurfaceManager surfs)
	{
		Surface surf0 = surfs.get(PredefSurf.INERT.name());

		WallGeom geom = constructGeom(objOld);

		Obstruction w = new Obstruction(objOld.getName(), geom, new Surface[]{surf0});

		w.setOptions(2, !objOld.isSawtoothed());
		w.setOptions(1, objOld.isThickened());
		w.setOptions(4, objOld.permitsHole());

		setFDSProps(objOld, w, devices, hdMap, matsOld, surfs, Obstruction.getSurfaceFilter());

		return w;
	}

	/**
	 * Maps global legacy settings onto the calculation, environment, output, particle, radiation
	 * and time sections. Optional values are only written when present, so absent ones keep the
	 * defaults. Settings with no counterpart are reported as dropped only when they differ from
	 * the legacy defaults.
	 */
	private SimParams fromLegacy(SimParams simParams, eltabex.legacy_2006_2.Serialized old)
	{
		// Simulation type 0 turns DNS off; any other value turns it on.
		if (old.d_simulationType == 0)
			simParams.getCalculations().setCalcDNS(false);
		else
			simParams.getCalculations().setCalcDNS(true);

		simParams.getCalculations().setCalcIsothermal(old.d_isothermal);

		if (old.d_baroclinic == 0) // 0: No baroclinic vorticity correction
			simParams.getCalculations().setCorrectBaroclinicTorque(false);
		else
			simParams.getCalculations().setCorrectBaroclinicTorque(true);

		simParams.getCalculations().setCsmag(old.d_smag);

		// Only a true value is written; false leaves the new default in place.
		if (old.d_useGasPhaseFireSuppression != false)
			simParams.getCalculations().setGPFlameExtinction(old.d_useGasPhaseFireSuppression);

		simParams.getCalculations().setPrandtlNum(old.d_prandtl);
		simParams.getCalculations().setSchmidtNum(old.d_schmidt);

		if (old.d_ambientPressure != null)
			simParams.getEnvironment().setAmbPressure(fromLegacy(old.d_ambientPressure, UnitSystem.PRESSURE));
		if (old.d_ambientTemp != null)
			simParams.getEnvironment().setAmbTemp(fromLegacy(old.d_ambientTemp, UnitSystem.TEMP));
		if (old.d_initVel != null)
			simParams.getEnvironment().setAmbVel(fromLegacy(old.d_initVel, UnitSystem.VELOCITY));
		if (old.d_atmTempLapse != null)
			simParams.getEnvironment().setAtmLapseRate(fromLegacy(old.d_atmTempLapse, UnitSystem.ATM_GRAD));
		if (old.d_gvec != null)
			simParams.getEnvironment().setGravityAccel(fromLegacy(old.d_gvec, UnitSystem.ACCEL));

		// The first boundary record's sampling interval becomes the single interval for all
		// boundary files; isosurface and slice intervals are taken the same way.
		BNDFList bndfList = old.d_bndfList;
		if (!bndfList.isEmpty())
		{
			BNDFRecord bndfRecord = bndfList.iterator().next();
			simParams.getFileOutput().setDtBoundaryFile(fromLegacy(bndfRecord.getDTSam(), UnitSystem.TIME));
		}
		IsofList isofList = old.d_isofList;
		if (!isofList.isEmpty())
		{
			IsofRecord isofRecord = isofList.iterator().next();
			simParams.getFileOutput().setDtIsofFiles(fromLegacy(isofRecord.getDtsam(), UnitSystem.TIME));
		}
		if (old.d_partDtsam != null)
		{
			simParams.getFileOutput().setDtParticleFiles(fromLegacy(old.d_partDtsam, UnitSystem.TIME));
		}
		if (old.d_pl3dRecord.getDTSam() != null)
		{
			simParams.getFileOutput().setDtPlot3dFile(fromLegacy(old.d_pl3dRecord.getDTSam(), UnitSystem.TIME));
		}
		if (old.d_dtcore != null)
		{
			simParams.getFileOutput().setDtRestartFile(fromLegacy(old.d_dtcore, UnitSystem.TIME));
		}
		SlcfList slcfList = old.d_slcfList;
		if (!slcfList.isEmpty())
		{
			SlcfRecord slcfRecord = slcfList.iterator().next();
			simParams.getFileOutput().setDtSliceFiles(fromLegacy(slcfRecord.getDtsam(), UnitSystem.TIME));
		}
		simParams.getFileOutput().setNumOutputFrames(old.d_numFrames);
		simParams.getFileOutput().setVisualize3dSmoke(!old.d_smokeOff);

		simParams.getParticles().setMaxParticlesPerMesh(old.d_partMaxDrop);
		simParams.getParticles().setPourousFloor(!old.d_notPorousFloor);

		simParams.getRadiTransport().setAngleIncrement(old.d_radi.getInt(ANGLE_INCREMENT));
		if (old.d_radi.getUD(RADTMP) != null)
			simParams.getRadiTransport().setAssumedRadSourceTemp(fromLegacy(old.d_radi.getUD(RADTMP), UnitSystem.TEMP));
		if (old.d_radi.getUD(KAPPA0) != null)
			simParams.getRadiTransport().setConstAbsorptionCoef(fromLegacy(old.d_radi.getUD(KAPPA0), UnitSystem.ABSORPTION_COEFFICIENT));
		simParams.getRadiTransport().setIncludeExtraFuelBands(old.d_radi.getBool(CH4_BANDS));
		simParams.getRadiTransport().setNonGrayGasAssumption(old.d_radi.getBool(WIDE_BAND_MODEL));
		simParams.getRadiTransport().setNumPolarAngles(old.d_radi.getInt(NMIEANG));
		simParams.getRadiTransport().setNumSolidAngles(old.d_radi.getInt(NUMBER_RADIATION_ANGLES));
		// A zero path length is treated as unset and leaves the default.
		UnitDouble udPath = fromLegacy(old.d_radi.getUD(PATH), UnitSystem.LENGTH);
		if (udPath != null && udPath.getValueNoUnit() != 0)
			simParams.getRadiTransport().setRadCalcPathLen(udPath);
		simParams.getRadiTransport().setRadiationOn(!old.d_radSolverOff);
		simParams.getRadiTransport().setTimeStepInc(old.d_radi.getInt(TIME_STEP_INCREMENT));

		if (old.d_simulationEndTime != null)
			simParams.getTime().setStopTime(fromLegacy(old.d_simulationEndTime, UnitSystem.TIME));
		if (old.d_initialTimeStep != null)
			simParams.getTime().setInitTimeStep(fromLegacy(old.d_initialTimeStep, UnitSystem.TIME));

		// Incompressible flow is reported whenever it is set; the other settings are reported only
		// when they differ from their legacy defaults.
		if (old.d_incompressible)
			d_warnings.addWarning(new Warning("INCOMPRESSIBLE not supported in FDS5", "Dropped"));
		if (old.d_outsideTemp != null
			&& !old.d_outsideTemp.equals(FDSInputRecord.DEF_OUTSIDE_TEMP))
			d_warnings.addWarning(new Warning("TMP0 (outside temp) not supported in FDS5", "Dropped"));
		if (old.d_charVel != null
			&& !old.d_charVel.equals(FDSInputRecord.DEF_CHARACTERISTIC_VELOCITY))
			d_warnings.addWarning(new Warning("Characteristic velocity not converted", "Dropped"));
		if (old.d_gaugeTemp != null
			&& !old.d_gaugeTemp.equals(FDSInputRecord.DEF_GAUGE_TEMPERATURE))
			d_warnings.addWarning(new Warning("Default gauge temperature not converted", "Dropped"));
		if (old.d_sprkDtspar != null
			&& !old.d_sprkDtspar.equals(FDSInputRecord.DEF_DTSPAR))
			d_warnings.addWarning(new Warning("DTSPAR not supported in FDS5", "Dropped"));
		if (old.d_partNpps != null && !old.d_partNpps.equals(FDSInputRecord.DEF_NPPS))
			d_warnings.addWarning(new Warning("NPPS not supported in FDS5", "Dropped"));

		return simParams;
	}

	private ObjectQuantity getSpecMsr(ExSpecList.MixFrac specid, Quantity quant)
	{
		return quant.create(specid.spec);
	}

	private static StaticQuantity newQuant(Quantity quant)
	{
		return quant.create();
	}

	private static ObjectQuantity newQuant(IPyroObject obj, Quantity quant)
	{
		return quant.create(obj);
	}

	/**
	 * Maps legacy gas-phase quantity names to quantity instances created once per converter and
	 * shared by every device and output that uses them. Keys are case-sensitive, so "WATER VAPOR"
	 * gives a mass fraction while "water vapor" gives a volume fraction.
	 */
	private final Map<String,IQuantity> d_gasPhaseMap = getGasPhaseMap();

	private Map<String,IQuantity> getGasPhaseMap()
	{
		Map<String,IQuantity> gasPhaseMap = new HashMap<String,IQuantity>();
		gasPhaseMap.put("DENSITY", newQuant(Quantity.DENSITY));
		gasPhaseMap.put("TEMPERATURE", newQuant(Quantity.TEMPERATURE));
		gasPhaseMap.put("THERMOCOUPLE", newQuant(Quantity.THERMOCOUPLE));
		gasPhaseMap.put("U-VELOCITY", newQuant(Quantity.U_VELOCITY));
		gasPhaseMap.put("V-VELOCITY", newQuant(Quantity.V_VELOCITY));
		gasPhaseMap.put("W-VELOCITY", newQuant(Quantity.W_VELOCITY));
		gasPhaseMap.put("VELOCITY", newQuant(Quantity.VELOCITY));
		gasPhaseMap.put("PRESSURE", newQuant(Quantity.PRESSURE));
		gasPhaseMap.put("H", newQuant(Quantity.H));
		gasPhaseMap.put("HRRPUV", newQuant(Quantity.HRRPUV));
		gasPhaseMap.put("MIXTURE_FRACTION", newQuant(Quantity.MIXTURE_FRACTION));
		gasPhaseMap.put("DYNAMIC_VISCOSITY", newQuant(Quantity.VISCOSITY));
		gasPhaseMap.put("DIVERGENCE", newQuant(Quantity.DIVERGENCE));
		gasPhaseMap.put("WATER VAPOR", getSpecMsr(ExSpecList.MixFrac.WATER_VAPOR, Quantity.SPEC_MASS_FRACTION));
		gasPhaseMap.put("ABSORPTION_COEFFICIENT", newQuant(Quantity.ABSORPTION_COEFFICIENT));
		gasPhaseMap.put("oxygen", getSpecMsr(ExSpecList.MixFrac.OXYGEN, Quantity.SPEC_VOLUME_FRACTION));
		gasPhaseMap.put("oxygen mass friction", getSpecMsr(ExSpecList.MixFrac.OXYGEN, Quantity.SPEC_MASS_FRACTION));
		gasPhaseMap.put("fuel", getSpecMsr(ExSpecList.MixFrac.FUEL, Quantity.SPEC_VOLUME_FRACTION));
		gasPhaseMap.put("nitrogen", getSpecMsr(ExSpecList.MixFrac.NITROGEN, Quantity.SPEC_VOLUME_FRACTION));
		gasPhaseMap.put("water vapor", getSpecMsr(ExSpecList.MixFrac.WATER_VAPOR, Quantity.SPEC_VOLUME_FRACTION));
		gasPhaseMap.put("carbon dioxide", getSpecMsr(ExSpecList.MixFrac.CARBON_DIOXIDE, Quantity.SPEC_VOLUME_FRACTION));
		gasPhaseMap.put("carbon monoxide", getSpecMsr(ExSpecList.MixFrac.CARBON_MONOXIDE, Quantity.SPEC_VOLUME_FRACTION));
		gasPhaseMap.put("soot volume fraction", getSpecMsr(ExSpecList.MixFrac.SOOT, Quantity.SPEC_VOLUME_FRACTION));
		gasPhaseMap.put("soot density", getSpecMsr(ExSpecList.MixFrac.SOOT, Quantity.SPEC_DENSITY));
		gasPhaseMap.put("extinction coefficient", newQuant(Quantity.EXTINCTION_COEFFICIENT));
		gasPhaseMap.put("visibility", newQuant(Quantity.VISIBILITY));
		return gasPhaseMap;
	}

	/**
	 * Flow and heat release quantities used by flow and HRR devices.
	 */
	private final Map<String,IQuantity> d_intQuanMap = getIntegratedQuantities();

	private Map<String,IQuantity> getIntegratedQuantities()
	{
		Map<String,IQuantity> intQuanMap = new HashMap<String,IQuantity>();
		intQuanMap.put("VOLUME FLOW", newQuant(Quantity.VOLUME_FLOW));
		intQuanMap.put("MASS FLOW", newQuant(Quantity.MASS_FLOW));
		intQuanMap.put("HEAT FLOW", newQuant(Quantity.HEAT_FLOW));
		intQuanMap.put("HRR", newQuant(Quantity.HRR));
		return intQuanMap;
	}

	/**
	 * A fixed-map hit returns a single quantity. Droplet flux names expand to one quantity per
	 * particle with mass and WMPUV to one per water particle, so two water particles give two
	 * measurements. An empty result is reported and returned.
	 */
	private List<IQuantity> getGasPhaseMsrs(String name, Serialized ser, String forDesc)
	{
		IQuantity msr = d_gasPhaseMap.get(name);
		if (msr != null) return Arrays.asList(msr);

		List<IQuantity> msrs = new ArrayList<IQuantity>();
		if (name.equals("DROPLET_FLUX_X"))
		{
			for (Particle part : ser.particles.flatten())
			{
				if (!part.isMassless())
				{
					msrs.add(newQuant(part, Quantity.PART_MASS_FLUX_X));
				}
			}
		}
		else if (name.equals("DROPLET_FLUX_Y"))
		{
			for (Particle part : ser.particles.flatten())
			{
				if (!part.isMassless())
				{
					msrs.add(newQuant(part, Quantity.PART_MASS_FLUX_Y));
				}
			}
		}
		else if (name.equals("DROPLET_FLUX_Z"))
		{
			for (Particle part : ser.particles.flatten())
			{
				if (!part.isMassless())
				{
					msrs.add(newQuant(part, Quantity.PART_MASS_FLUX_Z));
				}
			}
		}
		else if (name.equals("WMPUV"))
		{
			for (Particle part : ser.particles.flatten())
			{
				if (part.isWater())
				{
					msrs.add(newQuant(part, Quantity.PART_MPUV));
				}
			}
		}
		if (msrs.isEmpty())
		{
			d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unsupported %1$s Quantity: %2$s"), forDesc, name),
				String.format(Intl.intl("%s quantity dropped."), forDesc)));
		}
		return msrs;
	}

	/**
	 * Each record becomes one or more devices by quantity: thermocouples, flow measurers across
	 * the record's box, HRR box measurers, or gas point measurers. Devices are collected first and
	 * added afterwards, each passed through autoRename against the manager before it is added.
	 */
	private DeviceManager fromLegacy(DeviceManager mgr, Serialized ser, ThcpList old)
	{
		List<IDevice> devcs = new ArrayList<IDevice>(old.size());
		for (ThcpRecord rec : old)
		{
			String name = rec.getLabel();
			FreePointLoc loc = new FreePointLoc(fromLegacy(rec.getLocation(), UnitSystem.LENGTH));

			String gasQuant = rec.getGasPhaseQuantity();
			if (gasQuant.equals("THERMOCOUPLE"))
			{
				devcs.add(new Thermocouple(name, loc));
			}
			else if (gasQuant.equalsIgnoreCase("VOLUME FLOW") ||
					gasQuant.equalsIgnoreCase("MASS FLOW") ||
					gasQuant.equalsIgnoreCase("HEAT FLOW"))
			{
				// The flow branch matches case-insensitively, but this map lookup uses the
				// record's exact spelling.
				IQuantity quant = d_intQuanMap.get(gasQuant);
				FlowMeasurer fm =
					new FlowMeasurer(rec.getLabel(), quant, box2AARect(rec.d_xb), FlowMeasurer.FLOWDIR_BOTH);
				devcs.add(fm);
			}
			else if (gasQuant.equalsIgnoreCase("HRR"))
			{
				UnitBox3D oldBox = rec.d_xb;
				UnitPoint3D ptMin = new UnitPoint3D(fromLegacy(oldBox.minX, UnitSystem.LENGTH),
					fromLegacy(oldBox.minY, UnitSystem.LENGTH),
					fromLegacy(oldBox.minZ, UnitSystem.LENGTH));
				UnitPoint3D ptMax = new UnitPoint3D(fromLegacy(oldBox.maxX, UnitSystem.LENGTH),
					fromLegacy(oldBox.maxY, UnitSystem.LENGTH),
					fromLegacy(oldBox.maxZ, UnitSystem.LENGTH));
				UnitAABox uBox = new UnitAABox(ptMin, ptMax);
				AABoxMeasurer hrrMeasure = new AABoxMeasurer(rec.getLabel(),
					newQuant(Quantity.HRR), uBox);
				devcs.add(hrrMeasure);
			}
			else
			{
				List<IQuantity> msrs = getGasPhaseMsrs(gasQuant, ser, Intl.intl("Thermocouple"));

				// When a quantity expands to several measurements, each device is given the same
				// id made of the label and quantity name.
				if (msrs.size() > 1)
				{
					for (IQuantity msr : msrs)
					{
						String id = name + "_" + gasQuant;
						devcs.add(new GasPointMeasurer(id, msr, loc));
					}
				}
				else if (!msrs.isEmpty())
				{
					devcs.add(new GasPointMeasurer(name, msrs.iterator().next(), loc));
				}
			}
		}
		for (IDevice devc : devcs)
		{
			eltabex.legacy_2012_1.domain.managers.Util.autoRename(mgr, devc);
			mgr.add(devc);
		}
		return mgr;
	}

	/**
	 * Converts the six legacy bounds as lengths and builds an axis-aligned rectangle in the
	 * geometry length unit.
	 */
	private AARectangle box2AARect(UnitBox3D oldBox)
	{
		UnitPoint3D ptMin = new UnitPoint3D(fromLegacy(oldBox.minX, UnitSystem.LENGTH),
			fromLegacy(oldBox.minY, UnitSystem.LENGTH),
			fromLegacy(oldBox.minZ, UnitSystem.LENGTH));
		UnitPoint3D ptMax = new UnitPoint3D(fromLegacy(oldBox.maxX, UnitSystem.LENGTH),
			fromLegacy(oldBox.maxY, UnitSystem.LENGTH),
			fromLegacy(oldBox.maxZ, UnitSystem.LENGTH));

		return AARectangle.construct(ptMin.getPoint3dValue(Geometry.LU), ptMax.getPoint3dValue(Geometry.LU));
	}

	/**
	 * Seeds a map keyed by the hasher's property comparison with every model already in the
	 * manager, each mapped to itself, so that a newly built model with the same properties finds
	 * the existing one.
	 */
	private static <T extends IPyroObject> Map<T,T> newModelLookup(
		IHasher<T> hasher, Composite<? extends T> mgr)
	{
		Map<T,T> modelLookup = new theHashMap<T,T>(hasher);
		for (T model : mgr.flatten())
		{
			modelLookup.put(model, model);
		}
		return modelLookup;
	}

	/**
	 * Finds a model in the manager equal to the key, or adds the key to the
	 * manager under a unique name.
	 *
	 * @param key the model to look up
	 * @param lookupMap this map should point from a model to itself.
	 * @param modelMgr the manager holding the models
	 * @return the model to use
	 */
	private static <T extends INamed> T lookupModel(T key,
		Map<T,T> lookupMap,
		Composite<T> modelMgr)
	{
		// If the manager has an equal model under the same name, use it.
		T existingFromMgr = modelMgr.get(key.getName());
		if (existingFromMgr != null && key.equals(existingFromMgr)) return existingFromMgr;

		// Otherwise, use an equal model that was already looked up.
		T existingMod = lookupMap.get(key);
		if (existingMod != null) return existingMod;

		// Add it to the manager.
		eltabex.legacy_2012_1.domain.managers.Util.autoRename(modelMgr, key);
		modelMgr.add(key);

		// Make sure we can find it next time around.
		lookupMap.put(key, key);

		return key;
	}

	// Hashers that compare models by their properties.
	private static class HeatLinkHasher implements IHasher<HeatLinkModel>
	{
		private static final long serialVersionUID = -7409016088485187926L;

		/**
		 * Equality and hashing both use property comparison; hash falls back to hashCode for
		 * objects of other types. The other hashers below follow the same pattern.
		 */
		public boolean equal(HeatLinkModel o1, Object o2) { return o1.propEquals(o2); }

		public int hash(Object o)
		{
			return (o instanceof HeatLinkModel) ?
				((HeatLinkModel)o).propHash() : o.hashCode();
		}
	}

	private static class SmokeLinkHasher implements IHasher<SmokeLinkModel>
	{
		private static final long serialVersionUID = -4675213479638304632L;

		public boolean equal(SmokeLinkModel o1, Object o2) { return o1.propEquals(o2); }

		public int hash(Object o)
		{
			return (o instanceof SmokeLinkModel) ?
				((SmokeLinkModel)o).propHash() : o.hashCode();
		}
	}

	private static class SprkLinkHasher implements IHasher<SprinklerLinkModel>
	{
		private static final long serialVersionUID = -8885859096348427403L;

		public boolean equal(SprinklerLinkModel o1, Object o2) { return o1.propEquals(o2); }

		public int hash(Object o)
		{
			return (o instanceof SprinklerLinkModel) ?
				((SprinklerLinkModel)o).propHash() : o.hashCode();
		}
	}

	private static class SprayModelHasher implements IHasher<SprayModel>
	{
		private static final long serialVersionUID = 1464529085164440650L;

		public boolean equal(SprayModel o1, Object o2) { return o1.propEquals(o2); }

		public int hash(Object o)
		{
			return (o instanceof SprayModel) ?
				((SprayModel)o).propHash() : o.hashCode();
		}
	}

	private static class ParticleHasher implements IHasher<Particle>
	{
		private static final long serialVersionUID = -9116519426979874883L;

		public boolean equal(Particle o1, Object o2) { return o1.propEquals(o2); }

		public int hash(Object o)
		{
			return (o instanceof Particle) ?
				((Particle)o).propHash() : o.hashCode();
		}
	}

	/**
	 * Builds a Cleary or Heskestad link model per record, named after the detector, deduplicates
	 * it against existing models and creates a smoke detector that shares the resulting model.
	 * Other record types fail the assertion when assertions are enabled.
	 */
	private DeviceManager fromLegacy(DeviceManager mgr, SmokeLinkModelMgr modelMgr, SmodList smods)
	{
		Map<SmokeLinkModel,SmokeLinkModel> modelLookup = newModelLookup(new SmokeLinkHasher(), modelMgr);

		for(SmodRecord smod : smods)
		{
			int type = smod.getType();
			String name = smod.getUniqueID();

			UnitDouble actObscuration = fromLegacy(smod.getObscuration(), UnitSystem.OBSCURATION);
			FreePointLoc ptLoc = new FreePointLoc(fromLegacy(smod.getLocation(), UnitSystem.LENGTH));

			SmokeLinkModel.ISpec spec = null;

			if (SmodRecord.TYPE_CLEARY == type)
			{
				double cAlpha = fromLegacy(smod.getCAlphaC(), UnitSystem.UNITLESS).getValueNoUnit();
				double cBeta  = fromLegacy(smod.getCBetaC(),  UnitSystem.UNITLESS).getValueNoUnit();
				double eAlpha = fromLegacy(smod.getCAlphaE(), UnitSystem.UNITLESS).getValueNoUnit();
				double eBeta  = fromLegacy(smod.getCBetaE(),  UnitSystem.UNITLESS).getValueNoUnit();

				spec = new SmokeLinkModel.Cleary(cAlpha, cBeta, eAlpha, eBeta);
			}
			else if (SmodRecord.TYPE_HESKESTAD == type)
			{
				UnitDouble len = fromLegacy(smod.getLength(), UnitSystem.LENGTH);
				spec = new SmokeLinkModel.Heskestad(len);
			}
			assert spec != null;

			String modName = String.format(Intl.intl("%s Model"), name);
			SmokeLinkModel mod = new SmokeLinkModel(modName, actObscuration, null, spec);
			mod = lookupModel(mod, modelLookup, modelMgr);

			mgr.add(new SmokeDetector(name, mod, ptLoc));
		}

		return mgr;
	}

	/**
	 * Each detector gets a link model named after it with its RTI and activation temperature,
	 * deduplicated by properties, and the old-to-new pair is stored in hdMap for event conversion.
	 */
	private DeviceManager fromLegacy(DeviceManager mgr,
		Map<HeatDetector, eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector> hdMap,
		HeatLinkModelMgr linkModMgr, HeatDetectorList hds)
	{
		Map<HeatLinkModel,HeatLinkModel> modMap = newModelLookup(new HeatLinkHasher(), linkModMgr);

		for(HeatDetector hd : hds)
		{
			String name = hd.getUniqueID();

			UnitDouble rti = fromLegacy(hd.getRTI(), UnitSystem.RTI);
			UnitDouble tActivate = fromLegacy(hd.getActivationTemp(), UnitSystem.TEMP);
			HeatLinkModel lnk = new HeatLinkModel(name, rti, tActivate);

			// If it's in the manager or if it equals something in the manager, use it.
			lnk = lookupModel(lnk, modMap, linkModMgr);

			FreePointLoc ptLoc = new FreePointLoc(fromLegacy(hd.getLocation(), UnitSystem.LENGTH));
			eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector hdNew = new eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector(name, lnk, ptLoc);
			mgr.add(hdNew);

			// Save the mapping
			hdMap.put(hd, hdNew);
		}
		return mgr;
	}

	/**
	 * A non-zero pipe pressure is reported and ignored. The delay must be present; a positive
	 * delay yields a dry pipe added to the device manager, otherwise null.
	 */
	private DryPipe fromLegacy(DeviceManager mgr, PipeRecord pipe)
	{
		UnitDouble pipePress = fromLegacy(pipe.getPressure(), UnitSystem.PRESSURE);
		if (pipePress != null && pipePress.getValueNoUnit() != 0)
		{
			d_warnings.addWarning(new Warning(
				"PIPE: Unable to convert pipe pressure (" + pipePress.toString() + ")",
				"Pipe pressure data ignored."));
		}

		UnitDouble delay = fromLegacy(pipe.getDelay(), UnitSystem.TIME);

		if (delay.getValueNoUnit() > 0)
		{
			DryPipe dryPipe = new DryPipe(Intl.intl("DRYPIPE"), delay);

			// Make dry pipe.
			mgr.add(dryPipe);
			return dryPipe;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Parsed sprinkler files by make name, so each make's file is parsed once per converter and
	 * later sprinklers of that make reuse the same spray and link model objects.
	 */
	private Map<String,SPKReader.SPKResult> d_sprkParses = new HashMap<String,SPKReader.SPKResult>();

	/**
	 * Each sprinkler takes its spray and link models from its make file, cached per make, or from
	 * generated defaults when the file is missing or fails to parse. Particle, spray and link
	 * models are then deduplicated by properties, and the dry pipe, if any, is attached.
	 */
	private DeviceManager fromLegacy(DeviceManager mgr,
		ParticleList parts,
		SprinklerLinkModelMgr sprkLinkModels,
		SprayModelMgr sprayModels,
		DryPipe dryPipe, SprkList sprks)
	{
		Map<SprinklerLinkModel,SprinklerLinkModel> linkModLookup = newModelLookup(new SprkLinkHasher(), sprkLinkModels);
		Map<SprayModel,SprayModel> sprayModLookup = newModelLookup(new SprayModelHasher(), sprayModels);
		Map<Particle,Particle> partLookup = newModelLookup(new ParticleHasher(), parts);

		for(SprkRecord sprk : sprks)
		{
			String name = sprk.getLabel();

			String make = sprk.getMake();

			String partID = sprk.getPartID();
			Particle particle = (partID == null) ? null : parts.get(partID);
			// A massless particle cannot be sprayed, so it is dropped with a warning and the make
			// file's particle is used.
			if (particle != null && particle.isMassless())
			{
				d_warnings.addWarning(new Warning(
					String.format(Intl.intl("Sprinkler particle, %s, is massless."), partID),
					Intl.intl("Using particle specified in sprinkler make file.")));
				particle = null;
			}

			UnitPoint3D loc = fromLegacy(sprk.getXYZ(), UnitSystem.LENGTH);
			DirectionVector dv = sprk.getOrientation();
			Vector3d orientation = new Vector3d(dv.x, dv.y, dv.z);

			UnitDouble rot = fromLegacy(sprk.getRotation(), UnitSystem.ANGLE);
			FreePointLoc ptLoc = new FreePointLoc(loc, orientation, rot);

			SprayModel sprayDesc = null;
			SprinklerLinkModel linkDesc = null;

			File makeFile = null;
			if (d_dbDir != null && d_dbDir.exists())
			{
				makeFile = new File(d_dbDir, make + ".spk");
			}

			if (makeFile != null && makeFile.exists())
			{
				SPKReader.SPKResult result = d_sprkParses.get(make);
				if (result != null)
				{
					sprayDesc = result.d_sprayModel;
					linkDesc = result.d_linkModel;
				}
				else
				{
					SPKReader spkReader = new SPKReader();
					try
					{
						result = spkReader.parse(makeFile.getAbsolutePath(), 0);
						sprayDesc = result.d_sprayModel;
						linkDesc = result.d_linkModel;
						sprayDesc.setName(make);
						// The record's particle replaces the file's particle only here, when the
						// make is parsed for the first time.
						if (particle != null)
							sprayDesc.setParticle(particle);

						d_sprkParses.put(make, result);
					}
					catch (Exception e)
					{
						d_warnings.addWarning(new Warning(
							String.format(Intl.intl("Error in sprinkler file, %1$s:  \n%2$s"),
								makeFile.getAbsolutePath(), e.getMessage()),
							Intl.intl("Using default sprinkler properties.")));
					}
				}
			}
			else
			{
				String makeName = (makeFile != null) ?
					makeFile.getAbsolutePath() : (make + ".spk");
				d_warnings.addWarning(new Warning(
					String.format(Intl.intl("Could not find sprinkler file, %s."),
						makeName),
					Intl.intl("Using default sprinkler properties.")));

			}
			// For the generated models the particle is the record's, then the first water
			// particle, then a new water particle; lookupModel below adds that new particle to the
			// list if no equal one exists.
			if (sprayDesc == null || linkDesc == null)
			{
				// If we failed to make a spray model, then use a dummy.
				if (particle == null)
				{
					for (Particle part : parts.flatten())
					{
						if (part.isWater())
						{
							particle = part;
							break;
						}
					}
					if (particle == null)
						particle = new Particle(Intl.intl("Water"), new WaterPartDesc());
				}
				sprayDesc = new SprayModel(String.format(Intl.intl("%s_SPRAY"), name), particle);
				linkDesc = new SprinklerLinkModel(String.format(Intl.intl("%s_LINK"), name));
			}
			// The spray particle is resolved first so that the spray model is compared with its
			// final particle; spray and link models are then deduplicated.
			Particle sprayPart = sprayDesc.getParticle();
			sprayPart = lookupModel(sprayPart, partLookup, parts);
			sprayDesc.setParticle(sprayPart);
			sprayDesc = lookupModel(sprayDesc, sprayModLookup, sprayModels);
			linkDesc = lookupModel(linkDesc, linkModLookup, sprkLinkModels);

			Sprinkler s = new Sprinkler(name, sprayDesc,
				new Sprinkler.TraditionalModel(linkDesc), ptLoc);
			if (dryPipe != null) s.setDryPipe(dryPipe);

			mgr.add(s);
		}
		return mgr;
	}

	/**
	 * Only the job title is taken from the head record, and only when it is set.
	 */
	private SimParams fromLegacy(SimParams sParams, HeadRecord head)
	{
		if (head.getTitle() != null)
		{
			sParams.setJobTitle(head.getTitle());
		}
		return sParams;
	}

	public static int fromLegacyUnitType(int oldType)
	{
		// These are just different than they were in the old file format.
		if (oldType == 14) { return 50; }
		else if (oldType == 16) { return 52; }
		// Codes other than the two remapped ones pass through unchanged.
		return oldType;
	}

	/**
	 * Lookup order is the reaction's own value, then the reaction default for the key, then the
	 * caller's default. Value info must exist for a key whose value is set, since its unit type is
	 * read.
	 */
	private static UnitDouble getUnitDouble(Reaction reacOld, String key, UnitDouble defaultVal)
	{
		eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble val =
			(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)reacOld.getValue(key);
		Reaction.ValueInfo vi = Reaction.getValueInfo(key);

		if (val != null)
		{
			return fromLegacy(val, fromLegacyUnitType(vi.d_unitType));
		}
		else if (vi != null && vi.d_defaultValue != null)
		{
			return fromLegacy(vi.d_defaultValue, fromLegacyUnitType(vi.d_unitType));
		}
		return defaultVal;
	}

	/**
	 * A plain Double is returned directly and a unit value is read as unitless; otherwise the
	 * reaction default and then the caller's default apply.
	 */
	private static double getDouble(Reaction reacOld, String key, double defaultVal)
	{
		Object val = reacOld.getValue(key);
		if (val instanceof Double) return ((Double)val).doubleValue();

		if (val != null)
		{
			return fromLegacy(
				(eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble)val,
				UnitSystem.UNITLESS).getValueNoUnit();
		}

		Reaction.ValueInfo vi = Reaction.getValueInfo(key);
		if (vi != null && vi.d_defaultValue != null)
		{
			return vi.d_defaultValue.getValueNoUnit();
		}
		return defaultVal;
	}

	/**
	 * Reactions are appended to the list, the named default reaction becomes the active one (null
	 * when no name is given), and that reaction's radiative fraction, defaulting to 0, is written
	 * to the radiation settings.
	 */
	private ReactionList fromLegacy(ReactionList mgr,
		eltabex.legacy_2006_2.domain.ReactionList reacs,
		String defReac,
		SimParams.RadiationTransport radiation)
	{
		for (Reaction reacOld : reacs)
		{
			eltabex.legacy_2012_1.domain.reaction.Reaction reacNew = new eltabex.legacy_2012_1.domain.reaction.Reaction(reacOld.getName());

			FireSuppression suppression = convertReacSupp(reacOld);
			Fuel fuel = convertReacFuel(reacOld);
			Byproducts byproducts = convertReacByp(reacOld, fuel);

			reacNew.setFuel(fuel);
			reacNew.setSuppression(suppression);
			reacNew.setByproducts(byproducts);

			mgr.add(reacNew);
		}

		eltabex.legacy_2012_1.domain.reaction.Reaction defReaction = (defReac != null) ?
			mgr.get(defReac) : null;
		mgr.taskSetActiveReaction(defReaction).run();

		if (defReaction != null)
		{
			double radLossFrac = getDouble(reacs.get(defReac), "RADIATIVE_FRACTION", 0.0);
			radiation.setRadiativeLossFraction(radLossFrac);
		}
		return mgr;
	}

	private FireSuppression convertReacSupp(Reaction reacOld)
	{
		FireSuppression defSupp = new FireSuppression();

		double oxIx = getDouble(reacOld, "X_O2_LL", defSupp.d_limitingOxygenIndex);
		UnitDouble flameTemp = getUnitDouble(reacOld, "CRITICAL_FLAME_TEMPERATURE", defSupp.d_criticalFlameTemp);

		return new FireSuppression(oxIx, flameTemp);
	}

	/**
	 * Rebuilds the fuel formula from the stoichiometry: H is 2 NU_H2O, C is NU_CO2, O is 2 (C -
	 * NU_O2 + H/4) and N is 2 FUEL_N2. With NU_H2O 3, NU_CO2 2 and NU_O2 3.5 this gives H 6, C 2,
	 * O 0 and a weight of 30. MW_FUEL must resolve, and a difference above 0.1 g/mol is reported.
	 */
	private Fuel convertReacFuel(Reaction reacOld)
	{
		double nuH2O = getDouble(reacOld, "NU_H2O", 0.0);
		double nuO2 = getDouble(reacOld, "NU_O2", 0.0);
		double nuCO2 = getDouble(reacOld, "NU_CO2", 0.0);

		double H = 2 * nuH2O;
		double C = nuCO2;
		double O = 2 * (C - nuO2 + H/4.0);

		double N2 = getDouble(reacOld, "FUEL_N2", 0.0);
		double N = N2 * 2;
		double ambO2 = getDouble(reacOld, "Y_O2_INFTY", 0.0);
		double fuelMassFrac = getDouble(reacOld, "Y_F_INLET", 0.0);

		double mwFuel = getUnitDouble(reacOld, "MW_FUEL", null).getValue(SI.GRAM.divide(SI.MOLE));

		double mwC = 12.00;
		double mwO = 16.00;
		double mwN = 14.00;
		double mwH = 1.0;

		double calcMwFuel = H * mwH + C * mwC + O * mwO + N * mwN;
		if (Math.abs(calcMwFuel - mwFuel) > .1)
		{
			d_warnings.addWarning(new Warning(
				String.format(Intl.intl("REAC:%1$s"), reacOld.getName()),
				String.format(Intl.intl("Converted stoichiometry does not add to molecular weight of %1$g."), mwFuel)));
		}

		return new Fuel(C, H, O, N, 0.0, null, ambO2, fuelMassFrac);
	}

	/**
	 * An explicit CO yield is used when defined. Otherwise it is computed from carbon count, fuel
	 * weight, fuel coefficient and soot yield: with C 2, weight 30, NU_FUEL 1 and soot yield 0.01
	 * it is 24/30 × 0.0014 + 0.37 × 0.01 = 0.00482. Soot settings are created only for a positive
	 * soot yield, and the hydrogen yield keeps its default.
	 */
	private Byproducts convertReacByp(Reaction reacOld, Fuel fuel)
	{
		double ySoot = getDouble(reacOld, "SOOT_YIELD", 0.0);

		double yCO;

		if (reacOld.isDefined("CO_YIELD"))
		{
			yCO = getDouble(reacOld, "CO_YIELD", 0.0);
		}
		else
		{
			double mwC = 12.00;
			double mwFuel = getUnitDouble(reacOld, "MW_FUEL", null).getValue(SI.GRAM.divide(SI.MOLE));
			double nuFuel = getDouble(reacOld, "NU_FUEL", 0.0);

			double C = fuel.d_carbon;
			yCO = 12 * C / (mwFuel * nuFuel) * .0014 + .37 * ySoot;
		}

		Soot defSoot = new Soot();

		Soot soot = null;
		if (ySoot > 0)
		{
			UnitDouble massExtCoeff = getUnitDouble(reacOld, "MASS_EXTINCTION_COEFFICIENT", defSoot.d_massExtCoeff);
			double visFactor = getDouble(reacOld, "VISIBILITY_FACTOR", defSoot.d_visFactor);
			UnitDouble maxVis = getUnitDouble(reacOld, "MAXIMUM_VISIBILITY", defSoot.d_maxVisibility);
			soot = new Soot(defSoot.d_hydrogenFrac, maxVis, massExtCoeff, visFactor);
		}

		Byproducts.OxygenEnergy defOxEnergy = new Byproducts.OxygenEnergy();
		UnitDouble energy = getUnitDouble(reacOld, "EPUMO2", defOxEnergy.d_epumo2);

		Byproducts defByp = new Byproducts();
		return new Byproducts(yCO, defByp.d_h2Yield, ySoot, soot, new Byproducts.OxygenEnergy(energy, true));
	}

	/**
	 * Maps legacy solid-phase quantity names to quantity instances shared by all boundary outputs.
	 */
	private final Map<String,IQuantity> d_solidPhaseMap = getSolidPhaseMap();

	private Map<String,IQuantity> getSolidPhaseMap()
	{
		Map<String,IQuantity> solidPhaseMap = new HashMap<String,IQuantity>();

		solidPhaseMap.put(SolidPhaseQuantitiesList.RADIATIVE_FLUX.getName(),
			newQuant(Quantity.RADIATIVE_FLUX));
		solidPhaseMap.put(SolidPhaseQuantitiesList.CONVECTIVE_FLUX.getName(),
			newQuant(Quantity.CONVECTIVE_FLUX));
		solidPhaseMap.put(SolidPhaseQuantitiesList.HEAT_FLUX.getName(),
			newQuant(Quantity.HEAT_FLUX));
		solidPhaseMap.put(SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.getName(),
			newQuant(Quantity.GAUGE_HEAT_FLUX));
		solidPhaseMap.put(SolidPhaseQuantitiesList.INCIDENT_HEAT_FLUX.getName(),
			newQuant(Quantity.INCIDENT_HEAT_FLUX));
		solidPhaseMap.put(SolidPhaseQuantitiesList.WALL_TEMPERATURE.getName(),
			newQuant(Quantity.WALL_TEMPERATURE));
		solidPhaseMap.put(SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.getName(),
			newQuant(Quantity.INSIDE_WALL_TEMPERATURE));
		solidPhaseMap.put(SolidPhaseQuantitiesList.BURNING_RATE.getName(),
			newQuant(Quantity.BURNING_RATE));
		solidPhaseMap.put(SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.getName(),
			newQuant(Quantity.PRESSURE_COEFFICIENT));

		return solidPhaseMap;
	}

	/**
	 * A fixed-map hit returns a single quantity; the two water quantities expand to one per water
	 * particle, and an empty result is reported.
	 */
	private List<IQuantity> getSolidPhaseMsrs(String name, Serialized ser, String forDesc)
	{
		IQuantity msr = d_solidPhaseMap.get(name);
		if (msr != null) return Arrays.asList(msr);

		List<IQuantity> msrs = new ArrayList<IQuantity>();
		if (name.equals(SolidPhaseQuantitiesList.WMPUA.getName()))
		{
			for (Particle part : ser.particles.flatten())
			{
				if (part.isWater())
				{
					msrs.add(newQuant(part, Quantity.PART_MPUA));
				}
			}
		}
		else if (name.equals(SolidPhaseQuantitiesList.WCPUA.getName()))
		{
			for (Particle part : ser.particles.flatten())
			{
				if (part.isWater())
				{
					msrs.add(newQuant(part, Quantity.PART_CPUA));
				}
			}
		}

		if (msrs.isEmpty())
		{
			d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unsupported %1$s Quantity: %2$s"), forDesc, name),
				String.format(Intl.intl("%s quantity dropped."), forDesc)));
		}

		return msrs;
	}

	/**
	 * All records' quantities are collected into one list, and the list replaces the output's
	 * quantities only when something converted, so otherwise the defaults remain.
	 */
	private Boundaries fromLegacy(Boundaries boundaryOutput, Serialized ser,
		BNDFList bndfList)
	{
		List<IQuantity> measurements = new ArrayList<IQuantity>();
		for (BNDFRecord rec : bndfList)
		{
			String bndQuant = rec.getQuantity();

			measurements.addAll(getSolidPhaseMsrs(bndQuant, ser, Intl.intl("Boundary")));
		}

		if (!measurements.isEmpty())
		{
			boundaryOutput.setQuantities(measurements);
		}
		return boundaryOutput;
	}

	/**
	 * Only the first measurement of each legacy quantity is kept; when one expands to several, a
	 * warning names the object whose measurement was kept.
	 */
	private Plot3d fromLegacy(Plot3d plot3d, Serialized ser, PL3DRecord old)
	{
		String quantities[] = old.getQuantities();
		List<IQuantity> measurements = new ArrayList<IQuantity>();
		for (int i = 0; i < quantities.length; ++i)
		{
			List<IQuantity> msrs = getGasPhaseMsrs(quantities[i], ser, Intl.intl("Plot3D"));
			if (!msrs.isEmpty())
			{
				IQuantity m = msrs.iterator().next();
				measurements.add(m);
				if (msrs.size() > 1)
				{
					ObjectQuantity om = (ObjectQuantity)m;
					IPyroObject src = om.objects[0];
					d_warnings.addWarning(new Warning(
						String.format(Intl.intl("Cannot add all new Plot3D quantities for the old quantity, %s, due to limited Plot3D size."), quantities[i]),
						String.format(Intl.intl("Only adding quantity for object, \"%s.\""), eltabex.legacy_2012_1.util.Util.getName(src))));
				}
			}
		}
		plot3d.setQuantities(measurements);

		return plot3d;
	}

	/**
	 * The thresholds are converted in the unit type of the first measurement's quantity, and every
	 * measurement of an expanded quantity gets its own isosurface with the same thresholds;
	 * unsupported quantities are skipped.
	 */
	private IsosurfaceMgr fromLegacy(IsosurfaceMgr mgr, Serialized ser, IsofList old)
	{
		List<Isosurface> newIsofs = new ArrayList<Isosurface>();

		for(IsofRecord rec : old)
		{
			String gasQuant = rec.getGasPhaseQuantity();
			List<eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble> values = rec.getValues();

			List<IQuantity> msrs = getGasPhaseMsrs(gasQuant, ser, Intl.intl("Isosurface"));
			if (msrs.isEmpty()) continue;
			int unitType = msrs.iterator().next().get().unitType;

			List<UnitDouble> vals = new ArrayList<UnitDouble>();
			for (eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble ud : values)
			{
				vals.add(fromLegacy(ud, unitType));
			}

			for (IQuantity msr : msrs)
			{
				newIsofs.add(new Isosurface(msr, vals));
			}
		}
		mgr.addAll(newIsofs);
		return mgr;
	}

	private SliceList fromLegacy(SliceList slcList, Serialized ser, SlcfList old)
	{
		List<PlanarSlice> newSlcs = new ArrayList<PlanarSlice>();

		for(SlcfRecord rec : old)
		{
			String gasQuant = rec.getGasPhaseQuantity();

			String xyzPlane = rec.getPlane();
			eltabex.legacy_2006_2.thunderheadeng.units.UnitDouble value = rec.getValue();
			boolean useVec = rec.getUseVector();

			// PBY selects plane 1 and PBZ plane 2; any other plane string, including an x plane,
			// gives 0.
			int plane = 0;
			if (xyzPlane.compareTo("PBY") == 0)
			{
				plane = 1;
			}
			else if (xyzPlane.compareTo("PBZ") == 0)
			{
				plane = 2;
			}

			UnitDouble location = fromLegacy(value, UnitSystem.LENGTH);

			List<IQuantity> msrs = getGasPhaseMsrs(gasQuant, ser, Intl.intl("Slice"));

			// Each measurement of an expanded quantity gets its own slice at the same plane and
			// location.
			for (IQuantity msr : msrs)
			{
				newSlcs.add(new PlanarSlice(plane, location, msr, useVec));
			}
		}
		slcList.addAll(newSlcs);
		return slcList;
	}

}
