/*
 * Converts DEVC records that carry spatial, temporal or legacy statistics, or POINTS, into grouped
 * measurement statistics. process maps each statistic string to a numeric code, checks the
 * quantity, builds a geometry, then stores the code in a solid or gas map keyed by geometry,
 * quantity and custom props. Each handled record is also added to the parse result's
 * extractedUnsupportedRecs list. done then turns each map entry into one SolidMsrStat or
 * GasMsrStat holding every collected code and adds it to the container. A false return from
 * process sends the record to additional records; true means it was handled or deliberately
 * dropped.
 */
package eltabex.io.fds.v7.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.output.AMsrStat;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.StatisticsUtil;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v7.common.StatisticMap;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class StatisticsParser extends AFDS7Parser
{
	
	/**
	 * Solid-phase groups: each set collects the codes for one geometry, quantity and props
	 * combination, and insertion order fixes the order in which done adds them.
	 */
	private Map<StatHash,Set<Long>> d_solidStatMap = new LinkedHashMap<>();
	/**
	 * Gas-phase groups, kept the same way as the solid map.
	 */
	private Map<StatHash,Set<Long>> d_gasStatMap = new LinkedHashMap<>();
	
	public StatisticsParser(FDS7ParsingInfo parsingInfo)
	{
		super(parsingInfo);
	}
	
	@Override
	public void getRecordTypes(Set<String> types)
	{
		// Only DEVC records reach this parser; flow-measurer devices among them are skipped in
		// process.
		types.add("DEVC");
	}

	@Override
	public void getUnsupportedFields(String type,
		Map<String, String> unsupportedFields)
	{
		// Reuses the device parser's unsupported-field list and additionally flags SURF_ID.
		DeviceParser.getUnsupported(type, unsupportedFields);
		unsupportedFields.put("SURF_ID", "UNSUPPORTED"); //TODO support?
	}
	
	/**
	 * Returns null when SPATIAL_STATISTIC is absent or has no mapping, warning in the second case.
	 * A surface integral over an XB that is not a rectangle is remapped through getVolumeForArea
	 * before lookup.
	 */
	private Long processSpatialStatistic(FDSParseRecord rec)
	{
		String spatialStatistic = (String)rec.get("SPATIAL_STATISTIC", false);
		if (spatialStatistic == null)
			return null;
		if (StatisticMap.getPyroVal_spatial(spatialStatistic) == null)
		{
			addWarning(rec, String.format(Intl.intl("%s statistics are not yet supported."), spatialStatistic),
				Intl.intl("Adding statistic to additional records section."));
			return null;
		}
		if (is2dAs3d(rec))
		{
			spatialStatistic = StatisticMap.getVolumeForArea(spatialStatistic);
		}
		return StatisticMap.getPyroVal_spatial(spatialStatistic);
	}
	
	/**
	 * True only for SURFACE INTEGRAL with an XB whose bounds do not form a rectangle within the
	 * 1e-9 tolerance of toRect. A malformed XB yields false here; parseGeom parses XB again.
	 */
	private boolean is2dAs3d(FDSParseRecord rec)
	{
		if (rec.getString("SPATIAL_STATISTIC", true).equals("SURFACE INTEGRAL") && rec.contains("XB"))
		{
			try
			{
				UnitPoint3D[] bounds = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);
				if (toRect(bounds) != null)
					return false;
				else //bounds not a rectangle
					return true;
			}
			catch (FDSRecordFormatException e) { return false; }
		}
		return false;
	}
	
	/**
	 * COV and CORRCOEF are rejected by name even if a mapping exists. With POINTS greater than 1
	 * the value is first replaced by its line form, so POINTS=10 looks up the line variant, while
	 * POINTS=1 keeps the plain one.
	 */
	private Long processTemporalStatistic(FDSParseRecord rec)
	{
		String temporalStatistic = (String)rec.get("TEMPORAL_STATISTIC", false);
		if (temporalStatistic == null)
			return null;
		if (temporalStatistic.equals("COV") || temporalStatistic.equals("CORRCOEF") ||
			StatisticMap.getPyroVal_temporal(temporalStatistic) == null)
		{
			addWarning(rec, String.format(Intl.intl("%s statistics are not yet supported."), temporalStatistic),
				Intl.intl("Adding statistic to additional records section."));
			return null;
		}
		if (rec.contains("POINTS") && rec.getInteger("POINTS") > 1)
			temporalStatistic = StatisticMap.getLineValForFDSTemporal(temporalStatistic);
		return StatisticMap.getPyroVal_temporal(temporalStatistic);
	}
	
	@Override
	protected boolean process(FDSParseRecord rec)
		throws FDSRecordFormatException
	{
		boolean containsLegacy = rec.contains("STATISTICS");
		boolean containsTemporal = rec.contains("TEMPORAL_STATISTIC");
		boolean containsSpatial = rec.contains("SPATIAL_STATISTIC");
		boolean containsStat = containsLegacy || containsTemporal || containsSpatial;
		boolean containsPoints = rec.contains("POINTS");
		// TIME_HISTORY counts as false when absent.
		boolean isTimeHistory = (Boolean)rec.getOptional("TIME_HISTORY").orElse(false);
		
		// A record already parsed as a flow measurer is accepted without creating any statistic.
		FlowMeasurer flowDevc = getParsingInfo().findObject(FlowMeasurer.class,
			rec.getString("ID"));
		if (flowDevc != null)
			return true;
		
		// POINTS with TIME_HISTORY, or a record with neither statistic nor POINTS, stays a regular
		// instrument; POINTS alone gets the steady-state code.
		Collection<Long> statTypes = new ArrayList<>();
		if (containsPoints && isTimeHistory)
			return true; //treat as regular instrument
		else if (!containsStat && !containsPoints)
			return true; //treat as regular instrument
		else if (!containsStat && containsPoints)
			statTypes.add(33554432L); //steady-state values along the points
		
		
		// Codes are appended temporal, spatial, then legacy; if any one is unmapped the whole
		// record goes to additional records.
		if (containsTemporal)
		{
			Long stat = processTemporalStatistic(rec);
			if (stat == null)
				return false; //unsupported statistic, add result as additional
			
			statTypes.add(stat);
		}

		if (containsSpatial)
		{
			Long stat = processSpatialStatistic(rec);
			if (stat == null)
				return false; //unsupported statistic, add result as additional
			
			statTypes.add(stat);
		}
		
		if (containsLegacy)
		{
			Long stat = processLegacyStatistic(rec);
			if (stat == null)
				return false; //unsupported statistic, add result as additional
			
			statTypes.add(stat);
		}

		if (StatisticsUtil.containsUnsupportedType(statTypes))
		{
			addWarning(rec, Intl.intl("Unsupported statistic type detected."),
				Intl.intl("Adding record to Additional Records."));
			return false;
		}
		
		for (Long stat : statTypes)
		{
			// When temporal and spatial both appear, the temporal code is not built as its own
			// statistic; the spatial one instead carries the TEMPORAL_STATISTIC text in its props
			// via advancedTemporal.
			boolean advancedTemporal = false;
			if (containsTemporal && containsSpatial)
			{
				if (StatisticsUtil.isTemporalStatistic(stat))
					continue;
				else
					advancedTemporal = true;
			}
			
			// A null quantity sends the whole record to additional records, even if earlier codes
			// in the loop were already stored.
			IQuantity msr = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID",
				"DUCT_ID", "NODE_ID", stat,
				Intl.intl("Ignoring statistic."), true,
				false, false);
			
			if (msr == null)
				return false;
			
			//statistics can only be applied to gas and solid phase quantities
			if (!((msr.get().quantityType == QuantityType.GAS
				|| msr.get().quantityType == QuantityType.SOLID)
				&& (msr.get().outputTypes & QuantityOutput.DEVICE_1D) == QuantityOutput.DEVICE_1D))
			{
				addWarning(rec, String.format(Intl.intl("Statitistics can only be measured for solid and gas phase quantities.")),
					Intl.intl("Ignoring statistic."));
				return true; //don't add as additional record
			}
			
			//check that statistic is valid for msr
			if ((msr.get().outputTypes & stat) != stat)
			{
				addWarning(rec, String.format(Intl.intl("Invalid statistic for quantity %s."), rec.getString("QUANTITY")),
					Intl.intl("Ignoring statistic."));
				//just skip these ones
				continue;
			}
			
			// parseGeom has already warned, so the record is accepted without further statistics.
			IGeom geom = parseGeom(rec, msr, stat);
			if (geom == null)
				return true; //error already produced
			
			//add all to map
			if (msr.get().quantityType == QuantityType.SOLID)
				parseSolidStat(rec, msr, stat, geom, advancedTemporal);
			else
				parseGasStat(rec, msr, stat, geom, advancedTemporal);
		}

		return true;
	}
	
	/**
	 * If both XB and XBP are given, XBP wins because it is parsed second. Line and steady-state
	 * codes become a point array between the two corners; the area-integral code needs a
	 * rectangle; temporal codes become a single point; other codes become a volume array when
	 * POINTS is set, otherwise a box or the containing grid. Null is returned after a warning when
	 * required input is missing.
	 */
	private IGeom parseGeom(FDSParseRecord rec, IQuantity msr, long pyroStat)
		throws FDSRecordFormatException
	{
		//load statistics options
		UnitPoint3D loc = null;
		UnitPoint3D[] bounds = null;
		// Midpoint of the bounds, used as the point location for temporal statistics when no XYZ
		// is given.
		UnitPoint3D boundsMid = null; //do our best if we need it...
		Integer numPoints = rec.getInteger("POINTS", false);
		if (rec.contains("XB"))
		{
			bounds = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);
			Point3d mid = Util3D.getMidPoint(bounds[0].getPoint3dValue(Geometry.LU),
				bounds[1].getPoint3dValue(Geometry.LU));
			boundsMid = new UnitPoint3D(mid, Geometry.LU);
		}
		if (rec.contains("XBP"))
		{
			bounds = parseXB(rec, Intl.intl("Gas-phase statistics"), "XBP", true);
			Point3d mid = Util3D.getMidPoint(bounds[0].getPoint3dValue(Geometry.LU),
				bounds[1].getPoint3dValue(Geometry.LU));
			boundsMid = new UnitPoint3D(mid, Geometry.LU);
		}
		if (rec.contains("XYZ"))
		{
			loc = parseLoc(rec, "DEVC", "XYZ", true);
		}
		if (bounds == null && loc == null)
		{
			addWarning(rec, Intl.intl("Statistics must define either an XB, XBP, or XYZ."),
				Intl.intl("Ignoring statistic."));
			return null;
		}
		// Missing DX, DY or DZ become zero in Geometry.LU; delta is read only by the
		// LinearVolumeArrayGeom branch.
		UnitPoint3D delta = new UnitPoint3D(
			rec.contains("DX") ? (UnitDouble)rec.get("DX") : new UnitDouble(0., Geometry.LU),
			rec.contains("DY") ? (UnitDouble)rec.get("DY") : new UnitDouble(0., Geometry.LU),
			rec.contains("DZ") ? (UnitDouble)rec.get("DZ") : new UnitDouble(0., Geometry.LU));
		
		IGeom geom;
		// Line geometries need bounds; an XYZ-only record is ignored with a warning.
		if (pyroStat == 33554432L || 
			StatisticsUtil.isLineStatistic(pyroStat))
		{
			if (bounds == null)
			{
				addWarning(rec, Intl.intl("Statistics with POINTS must define an XB or XBP."),
					Intl.intl("Ignoring statistic."));
				return null;
			}
			geom = new StatGeom.LinearPointArrayGeom(bounds[0].getPoint3dValue(Geometry.LU),
				bounds[1].getPoint3dValue(Geometry.LU), numPoints);
		}
		else if (pyroStat == 4194304L) //area integral
		{
			// toRect gives null for absent bounds as well as for bounds that are not a rectangle,
			// so an XYZ-only record also fails here.
			AARectangle rect = toRect(bounds);
			if (rect == null)
			{
				addWarning(rec, String.format(Intl.intl("%s statistics must specify an area."),
					"AREA INTEGRAL"), Intl.intl("Ignoring statistic."));
				return null;
			}
			geom = rect;
		}
		else if (StatisticsUtil.isTemporalStatistic(pyroStat))
		{
			// Either loc or boundsMid is set here, because the method already returned when both
			// bounds and loc were null.
			geom = parsePointGeom(loc, boundsMid);
		}
		else
		{
			if (numPoints != null)
			{
				if (bounds == null)
				{
					addWarning(rec, Intl.intl("Statistics with POINTS must define an XB or XBP."),
						Intl.intl("Ignoring statistic."));
					return null;
				}
				geom = new StatGeom.LinearVolumeArrayGeom(bounds[0].getPoint3dValue(Geometry.LU),
					bounds[1].getPoint3dValue(Geometry.LU), delta.getPoint3dValue(Geometry.LU),
					numPoints);
			}
			else
			{
				geom = parseVolGeom(rec, bounds, loc);
			}
		}
		return geom;
	}
	
	/**
	 * XYZ takes precedence over the bounds midpoint.
	 */
	private IGeom parsePointGeom(UnitPoint3D pointLoc,
		UnitPoint3D middleBound)
	{
		if (pointLoc != null)
			return new Point(pointLoc.getPoint3dValue(Geometry.LU));
		else
		{
			assert(middleBound != null);
			return new Point(middleBound.getPoint3dValue(Geometry.LU));
		}
	}
	
	/**
	 * With bounds the box itself is used; with only an XYZ, the whole grid containing that point.
	 */
	private IGeom parseVolGeom(FDSParseRecord rec, UnitPoint3D[] bounds,
		UnitPoint3D pointLoc)
	{
		if (bounds != null)
		{
			return new AABoxGeom(toBox(bounds).getValue(Geometry.LU));
		}
		else
		{
			Grid grid = getGridForPoint(pointLoc);
			if (grid == null)
			{
				addWarning(rec, String.format(Intl.intl("Could not find grid for point %s."),
					pointLoc.toString()), Intl.intl("Ignoring statistic."));
				return null;
			}
			return new StatGeom.GridGeom(grid);
		}
	}
	
	/**
	 * The props map is copied before each insertion so the map from getProps is not modified.
	 * Values are wrapped in single quotes, so PROP_ID abc becomes 'abc'. These props take part in
	 * StatHash equality, so records with different PROP_ID values stay separate.
	 */
	private Map<String,String> getCustomProps(FDSParseRecord rec, boolean advancedTemporal)
	{
		CustomFDSProps cprops = getCustomVals(rec);
		Map<String,String> map = cprops.getProps();
		String propId = rec.getString("PROP_ID");
		if (propId != null)
		{
			map = new HashMap<>(map); //need to edit to add prop id
			map.put("PROP_ID", "\'" + propId + "\'");
		}
		
		if (advancedTemporal) //add only required temporal props that FDS doesn't support
		{
			String temporal = rec.getString("TEMPORAL_STATISTIC");
			if (temporal != null)
			{
				map = new HashMap<>(map);
				map.put("TEMPORAL_STATISTIC", "\'" + temporal + "\'");
			}
		}
		
		return map;
	}
	
	/**
	 * Records with equal geometry, quantity and props merge into one entry, and the set drops
	 * duplicate codes. The first record's key stays in the map and later supplies the name.
	 */
	private void parseGasStat(FDSParseRecord rec, IQuantity msr, long pyroStat, IGeom geom,
		boolean advancedTemporal)
		throws FDSRecordFormatException
	{
		StatHash hash = new StatHash(rec, geom, msr, getCustomProps(rec, advancedTemporal));
		getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);
		
		Set<Long> stats = d_gasStatMap.get(hash);
		if (stats == null)
		{
			stats = new HashSet<>();
			d_gasStatMap.put(hash, stats);
		}
		
		stats.add(pyroStat);
	}
	
	/**
	 * Corners within 1e-9 of each other on one axis are treated as a flat rectangle.
	 */
	private AARectangle toRect(UnitPoint3D[] bounds)
	{
		return bounds != null ? AARectangle.construct(bounds[0].getPoint3dValue(Geometry.LU),
			bounds[1].getPoint3dValue(Geometry.LU), 1e-9, false) : null;
	}
	
	private UnitAABox toBox(UnitPoint3D[] bounds)
	{
		return bounds != null ? new UnitAABox(bounds[0], bounds[1]) : null;
	}
	
	/**
	 * Same grouping as parseGasStat, but into the solid map.
	 */
	private void parseSolidStat(FDSParseRecord rec, IQuantity msr, long pyroStat, IGeom geom,
		boolean advancedTemporal)
		throws FDSRecordFormatException
	{
		StatHash hash = new StatHash(rec, geom, msr, getCustomProps(rec, advancedTemporal));
		getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);
		
		Set<Long> stats = d_solidStatMap.get(hash);
		if (stats == null)
		{
			stats = new HashSet<>();
			d_solidStatMap.put(hash, stats);
		}
		
		stats.add(pyroStat);
	}
	
	/**
	 * Scans every grid of every source container; bounds are inclusive, so a point on a shared
	 * face matches the first grid scanned.
	 */
	private Grid getGridForPoint(UnitPoint3D loc)
	{
		Point3d loc3d = loc.getValue(SI.METER);
		for (PyroMod mod : getParsingInfo().getSourceContainers())
		{
			for (Grid grid : mod.getGridManager().flatten())
			{
				Point3d min = grid.getMinPoint().getValue(SI.METER);
				Point3d max = grid.getMaxPoint().getValue(SI.METER);
				
				if (loc3d.x >= min.x && loc3d.x <= max.x &&
					loc3d.y >= min.y && loc3d.y <= max.y &&
					loc3d.z >= min.z && loc3d.z <= max.z)
					return grid;
			}
		}
		
		return null;
	}

	@Override
	protected void done()
		throws FDSRecordFormatException
	{
		// Common finishing step: attach the group's props, register with the container's statistic
		// manager, and flag the object as added.
		BiConsumer<StatHash,AMsrStat> add = (statHash,msrStat) ->{
			msrStat.setCustomFDSProps(CustomFDSProps.get(statHash.customProps));
			getContainer().getMsrStatMgr().add(msrStat);
			flagObjectAdded(msrStat);
		};
		
		// Solid groups are added before gas groups, each in first-seen order.
		for (Map.Entry<StatHash,Set<Long>> entry : d_solidStatMap.entrySet())
		{
			StatHash hash = entry.getKey();
			String name = getName(hash.rec);
			SolidMsrStat stat = new SolidMsrStat(name, hash.msr, hash.geom,
				Collections.EMPTY_LIST, entry.getValue());
			add.accept(hash, stat);
		}
		
		for (Map.Entry<StatHash,Set<Long>> entry : d_gasStatMap.entrySet())
		{
			StatHash hash = entry.getKey();
			String name = getName(hash.rec);
			AMsrStat stat = new GasMsrStat(name, hash.msr, hash.geom, entry.getValue());
			add.accept(hash, stat);
		}
	}
	
	/**
	 * The base name is the record ID with a trailing underscore plus statistic text removed,
	 * taking that text from spatial, then temporal, then legacy, else STEADY STATE when POINTS is
	 * set. For ID T1_MEAN with TEMPORAL_STATISTIC MEAN, "_MEAN" has 5 characters and the ID has 7,
	 * so the base becomes T1. The name is then made unique, with a warning if it changed.
	 */
	private String getName(FDSParseRecord rec)
	{
		String base = rec.getString("ID", false);
		String fdsStat = rec.getString("SPATIAL_STATISTIC", false);
		if (fdsStat == null)
			fdsStat = rec.getString("TEMPORAL_STATISTIC", false);
		if (fdsStat == null)
			fdsStat = rec.getString("STATISTICS", false);
		if (fdsStat == null)
		{
			//must be steady state
			if (rec.contains("POINTS"))
				fdsStat = "STEADY STATE";
			else
				assert(false);
		}

		if (base == null)
		{
			// Without an ID a fresh name is generated and returned directly.
			String name = getNames(IMeasurementStat.class).generateName();
			addWarning(rec, Intl.intl("Statistic has no name."),
				String.format(Intl.intl("Assigning name to \"%s.\""), name));
			return name;
		}
		else if (base.length() > fdsStat.length() + 1 && base.endsWith("_" + fdsStat))
		{
			base = base.substring(0, base.lastIndexOf("_" + fdsStat));
		}

		String name = getNames(IMeasurementStat.class).generateValidName(base);
		if (!name.equals(base))
			addWarning(rec, Intl.intl("Statistic did not have a unique name."),
				String.format(Intl.intl("Changing name from \"%1$s\" to \"%2$s.\""),
				base, name));
		return name;
	}
	
	/**
	 * RMS with POINTS is looked up as LINE RMS; COV or CORRCOEF with POINTS is refused with a
	 * warning; anything else is looked up as given and yields null if unmapped.
	 */
	private Long processLegacyStatistic(FDSParseRecord rec)
	{
		String fdsStat = (String)rec.get("STATISTICS", false);
		boolean pointsDef = rec.contains("POINTS");
		if (fdsStat.equals("RMS") && pointsDef)
		{
			fdsStat = "LINE RMS";
		}
		else if (pointsDef && (fdsStat.equals("COV") || fdsStat.equals("CORRCOEF")))
		{
			addWarning(rec, String.format(Intl.intl("%s statistics are not yet supported."), fdsStat),
				Intl.intl("Adding statistic to additional records section."));
			return null;
		}
		return StatisticMap.getPyroVal_legacy(fdsStat);
	}
	
	/**
	 * Grouping key: equality and hashing use geometry, quantity and props only, so rec merely
	 * names the group.
	 */
	private static class StatHash
	{

		public final FDSParseRecord rec;
		public final IGeom geom;
		public final IQuantity msr;
		public final Map<String,String> customProps;
		
		public StatHash(FDSParseRecord rec, IGeom geom, IQuantity msr,
			Map<String,String> cprops)
		{
			this.rec = rec;
			this.geom = geom;
			this.msr =msr;
			this.customProps = cprops;
		}
		
		@Override
		public int hashCode()
		{
			return geom.hashCode() + msr.hashCode() + customProps.hashCode();
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;
			StatHash hash = (StatHash) obj;
			return geom.equals(hash.geom) && msr.equals(hash.msr) &&
				customProps.equals(hash.customProps);
			
		}
		
	}
}
