/*
 * Turns FDS DEVC records that carry a statistic (TEMPORAL_STATISTIC, SPATIAL_STATISTIC, legacy
 * STATISTICS, or bare POINTS) into gas and solid measurement statistics. process maps each
 * statistic name to a numeric flag through StatisticMap, checks the flag against the quantity's
 * output bits, builds a geometry, and files the flag under a StatHash key in one of two ordered
 * maps. Records with equal geometry, quantity and custom properties merge their flags into one
 * set. done, run after every record is processed, builds one SolidMsrStat or GasMsrStat per key
 * and adds it to the container.
 */
package eltabex.io.fds.v6.parsers;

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
import eltabex.io.fds.v6.common.StatisticMap;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class StatisticsParser extends AFDS6Parser {

	/**
	 * Each key's set is the union of flags from every record with an equal StatHash. LinkedHashMap
	 * keeps first-insertion order, so done creates statistics in record order.
	 */
	private Map<StatHash, Set<Long>> d_solidStatMap = new LinkedHashMap<StatHash, Set<Long>>();
	private Map<StatHash, Set<Long>> d_gasStatMap = new LinkedHashMap<StatHash, Set<Long>>();


	public StatisticsParser(FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("DEVC");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		// SURF_ID is flagged as unsupported on top of the fields DeviceParser reports.
		DeviceParser.getUnsupported(type, unsupportedFields);
		unsupportedFields.put("SURF_ID", "UNSUPPORTED");
	}

	/**
	 * Returns the flag for SPATIAL_STATISTIC, or null when the field is absent or has no mapping.
	 * An unmapped name gets a warning, and the null makes process return false.
	 */
	private Long processSpatialStatistic(FDSParseRecord rec)  {
		String spatialStatistic = (String)rec.get("SPATIAL_STATISTIC",false);

		if (spatialStatistic == null)
			return null;

		if (StatisticMap.getPyroVal_spatial(spatialStatistic) == null) {
			addWarning(rec,
				String.format(Intl.intl("%s statistics are not yet supported."),
					spatialStatistic),
				Intl.intl("Adding statistic to additional records section."));
			return null;
		}

		// The area name is swapped for its volume counterpart before the final lookup.
		if (is2dAs3d(rec)) {
			spatialStatistic = StatisticMap.getVolumeForArea(spatialStatistic);
		}

		return StatisticMap.getPyroVal_spatial(spatialStatistic);
	}


	/**
	 * True only for a SURFACE INTEGRAL given with XB whose bounds do not form a rectangle within
	 * toRect's 1e-9 tolerance, such as XB spanning all three axes. An XB parse error yields false,
	 * leaving it an area statistic. SPATIAL_STATISTIC is read as required, which holds because the
	 * only caller has already found it non-null.
	 */
	private boolean is2dAs3d(FDSParseRecord rec) {

		if (rec.getString("SPATIAL_STATISTIC", true).equals("SURFACE INTEGRAL") &&
				rec.contains("XB"))
		{
			try {
				//A 'SURFACE INTEGRAL' given with XB is treated as volumetric
				//unless the bounds form a rectangle
				UnitPoint3D[] bounds = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);

				AARectangle r = toRect(bounds);
				if (r != null)
					return false;
				else
					return true;
			} catch (FDSRecordFormatException e) {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * COV and CORRCOEF are rejected by name even if StatisticMap has a value for them. With POINTS
	 * greater than 1, the name is swapped for its line variant before lookup.
	 */
	private Long processTemporalStatistic(FDSParseRecord rec) {
		String temporalStatistic = (String)rec.get("TEMPORAL_STATISTIC",false);

		if (temporalStatistic == null)
			return null;

		if (temporalStatistic.equals("COV") ||
				temporalStatistic.equals("CORRCOEF") ||
				StatisticMap.getPyroVal_temporal(temporalStatistic) == null) {
			addWarning(rec,
				String.format(Intl.intl("%s statistics are not yet supported."),
					temporalStatistic),
				Intl.intl("Adding statistic to additional records section."));
			return null;
		}

		// getInteger runs only when POINTS is present, because of the short-circuit.
		if (rec.contains("POINTS") &&
				rec.getInteger("POINTS") > 1)
		{
			temporalStatistic = StatisticMap.getLineValForFDSTemporal(temporalStatistic);	
		}

		return StatisticMap.getPyroVal_temporal(temporalStatistic);
	}

	/**
	 * Returns false only when a statistic cannot be translated or is unsupported, the cases whose
	 * warnings say it goes to the additional records section. Every other path returns true,
	 * including plain devices, flow measurers and statistics ignored with a warning.
	 */
	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {

		IQuantity msr;
		Long pyroStat;

		boolean containsLegacy  = rec.contains("STATISTICS");
		boolean containsTemporal  = rec.contains("TEMPORAL_STATISTIC");
		boolean containsSpatial  = rec.contains("SPATIAL_STATISTIC");
		boolean containsStat = containsLegacy || containsTemporal || containsSpatial;
		boolean containsPoints = rec.contains("POINTS");
		boolean isTimeHistory = (Boolean)rec.getOptional("TIME_HISTORY").orElse(false);

		// This runs before statistic detection, so a DEVC whose ID matches an existing flow
		// measurer is skipped entirely.
		FlowMeasurer flowDevc = getParsingInfo().findObject(FlowMeasurer.class, rec.getString("ID"));
		if (flowDevc != null) {
			//already handled as a flow measurer
			return true;
		}

		Collection<Long> statTypes = new ArrayList<Long>();

		// POINTS together with TIME_HISTORY true is left out of statistic handling.
		if (containsPoints && isTimeHistory) {
			return true;
		}

		//====================================================================||
		// Check if this is a common statistic
		//====================================================================||
		if (!containsStat && !containsPoints) {
			//not a statistic - must be regular measurement device. Process normally
			return true;
		}
		else if (!containsStat && containsPoints){
			//default "STEADY STATE" statistic
			statTypes.add(33554432L);
		}

		// Each statistic field adds at most one flag. The default flag is added only when none of
		// them is present. Any failed translation abandons the whole record.
		if (containsTemporal) {
			pyroStat = processTemporalStatistic(rec);
			if (pyroStat == null)
				return false;
			statTypes.add(pyroStat);
		}


		if (containsSpatial) {
			pyroStat = processSpatialStatistic(rec);
			if (pyroStat == null)
				return false;
			statTypes.add(pyroStat);
		}

		if (containsLegacy) {
			pyroStat = processLegacyStatistic(rec);
			if (pyroStat == null)
				return false;
			statTypes.add(pyroStat);
		}

		// Checked over all collected flags together, so one unsupported flag rejects the whole
		// record.
		if (StatisticsUtil.containsUnsupportedType(statTypes)) {
			addWarning(rec, Intl.intl("Unsupported statistic type detected."), Intl.intl("Adding record to Additional Records."));
			return false;
		}

		// Each surviving flag becomes its own entry in a stat map.
		for (Long stat : statTypes) {

			boolean advancedTemporal = false;
			// With both temporal and spatial fields, any flag StatisticsUtil classes as temporal
			// is skipped. The rest are marked advancedTemporal, so the TEMPORAL_STATISTIC text
			// travels as a custom property instead.
			if (containsTemporal && containsSpatial) {
				if (StatisticsUtil.isTemporalStatistic(stat))
					continue;
				else
					advancedTemporal = true;
			}

			//====================================================================||
			// Get the quantity
			//====================================================================||
			msr = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID",
					stat, Intl.intl("Ignoring statistic."), true, false, false);
			// A null quantity means parseQuantity could not resolve it, and the record returns
			// false.
			if (msr == null)
				return false;

			// The quantity must be gas or solid and must carry the DEVICE_1D output bit. On
			// failure the method returns rather than continuing, so any later flags are dropped
			// too.
			if (!(msr.get().quantityType == QuantityType.GAS || msr.get().quantityType == QuantityType.SOLID) ||
					!((msr.get().outputTypes & QuantityOutput.DEVICE_1D) == QuantityOutput.DEVICE_1D))
			{
				addWarning(rec,
					String.format(Intl.intl("Statitistics can only be measured for solid and gas phase quantities.")),
					Intl.intl("Ignoring statistic."));
				return true;
			}

			// Every bit of the flag must be set in outputTypes. If the flag is 4194304 and
			// outputTypes lacks that bit, the masked value is 0, not 4194304, and only this flag
			// is skipped.
			if ((msr.get().outputTypes & stat) != (stat)) {
				addWarning(rec,
					String.format(Intl.intl("Invalid statistic for quantity %s."),
						rec.getString("QUANTITY")),
					Intl.intl("Ignoring statistic."));
				continue;
			}

			// A null geometry has already been warned about; the record ends here and later flags
			// are dropped.
			IGeom geom = parseGeom(rec, msr, stat);
			if (geom == null)
				return true;

			if (msr.get().quantityType == QuantityType.SOLID)
				parseSolidStat(rec, msr, stat, geom, advancedTemporal);
			else
				parseGasStat(rec, msr, stat, geom, advancedTemporal);
		}

		return true;
	}

	/**
	 * Chooses the geometry by flag. The default and line flags give a point array between the
	 * bounds. 4194304 gives a rectangle. Temporal flags give a single point. Other flags with
	 * POINTS give a volume array spaced by DX/DY/DZ. Anything else gives a box or a whole grid.
	 */
	private IGeom parseGeom(
			FDSParseRecord rec,
			IQuantity msr,
			long pyroStat) throws FDSRecordFormatException
	{
		UnitPoint3D loc = null;
		UnitPoint3D[] bounds = null;
		UnitPoint3D boundsMid = null;
		// Null when POINTS is absent.
		Integer numPoints = rec.getInteger("POINTS",false);

		if (rec.contains("XB")) {
			bounds = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);
			Point3d mid = Util3D.getMidPoint(bounds[0].getPoint3dValue(Geometry.LU), bounds[1].getPoint3dValue(Geometry.LU));
			boundsMid = new UnitPoint3D(mid, Geometry.LU);
		}

		// Parsed after XB, so XBP wins when both are given.
		if (rec.contains("XBP")) {
			bounds = parseXBP(rec, Intl.intl("Gas-phase statistics"), "XBP", true);
			Point3d mid = Util3D.getMidPoint(bounds[0].getPoint3dValue(Geometry.LU), bounds[1].getPoint3dValue(Geometry.LU));
			boundsMid = new UnitPoint3D(mid, Geometry.LU);
		}

		if (rec.contains("XYZ")) {
			loc = parseLoc(rec, "DEVC", "XYZ", true);
		}

		// Past this check, bounds or loc is non-null, which the point and grid cases rely on.
		if (bounds == null && loc == null) {
			addWarning(rec,
				Intl.intl("Statistics must define either an XB, XBP, or XYZ."),
				Intl.intl("Ignoring statistic."));
			return null;
		}

		// Missing DX/DY/DZ default to 0 in Geometry.LU. Only LinearVolumeArrayGeom uses this
		// delta.
		UnitPoint3D delta = new UnitPoint3D(
			rec.contains("DX") ? (UnitDouble)rec.get("DX") : new UnitDouble(0.0, Geometry.LU),
			rec.contains("DY") ? (UnitDouble)rec.get("DY") : new UnitDouble(0.0, Geometry.LU),
			rec.contains("DZ") ? (UnitDouble)rec.get("DZ") : new UnitDouble(0.0, Geometry.LU));

		IGeom geom;
		// Line statistics need bounds and a point count. An XYZ-only record is ignored with a
		// warning.
		if (pyroStat == 33554432L ||
			StatisticsUtil.isLineStatistic(pyroStat)) {
			if (bounds == null) {
				addWarning(rec,
					Intl.intl("Statistics with POINTS must define an XB or XBP."),
					Intl.intl("Ignoring statistic."));
				return null;
			}
			geom =  new StatGeom.LinearPointArrayGeom(
				bounds[0].getPoint3dValue(Geometry.LU),
				bounds[1].getPoint3dValue(Geometry.LU),
				numPoints);
		}
		else if (pyroStat == 4194304L) {
			// Null when there are no bounds or they do not collapse to a rectangle.
			AARectangle rect = toRect(bounds);
			if (rect == null) {
				addWarning(rec,
					String.format(Intl.intl("%s statistics must specify an area."),
						"AREA INTEGRAL"),
					Intl.intl("Ignoring statistic."));
				return null;
			}
			geom = rect;
		}
		else if (StatisticsUtil.isTemporalStatistic(pyroStat)) {
			geom = parsePointGeom(loc, boundsMid);

		} else if (numPoints != null) {
			if (bounds == null) {
				addWarning(rec,
					Intl.intl("Statistics with POINTS must define an XB or XBP."),
					Intl.intl("Ignoring statistic."));
				return null;
			}
			geom = new StatGeom.LinearVolumeArrayGeom(
				bounds[0].getPoint3dValue(Geometry.LU),
				bounds[1].getPoint3dValue(Geometry.LU),
				delta.getPoint3dValue(Geometry.LU),
				numPoints);
		}
		else {
			geom = parseVolGeom(rec, bounds, loc);
		}
		return geom;
	}


	/**
	 * XYZ takes precedence over the bounds midpoint. For XB 0,2,0,4,0,6 with no XYZ, the point is
	 * (1,2,3).
	 */
	private IGeom parsePointGeom(UnitPoint3D pointLoc, UnitPoint3D middleBound) {

		if (pointLoc != null)
			return new Point(pointLoc.getPoint3dValue(Geometry.LU));

		assert middleBound != null;
		return new Point(middleBound.getPoint3dValue(Geometry.LU));
	}


	/**
	 * Bounds give an axis-aligned box. Otherwise pointLoc is non-null because of parseGeom's
	 * earlier check, and the statistic covers the whole grid containing it.
	 */
	private IGeom parseVolGeom(
			FDSParseRecord rec,
			UnitPoint3D[] bounds,
			UnitPoint3D pointLoc)
	{
		if (bounds != null) {
			return new AABoxGeom(toBox(bounds).getValue(Geometry.LU));
		}
		else { //point static case
			Grid grid = getGridForPoint(pointLoc);
			if (grid == null) {
				addWarning(rec,
					String.format(Intl.intl("Could not find grid for point %s."), pointLoc.toString()),
					Intl.intl("Ignoring statistic."));
				return null;
			}
			return new StatGeom.GridGeom(grid);
		}
	}


	/**
	 * The resulting map is part of StatHash equality. Records that differ only in PROP_ID or a
	 * carried TEMPORAL_STATISTIC therefore stay separate statistics. Values are wrapped in single
	 * quotes.
	 */
	private Map<String, String> getCustomProps(FDSParseRecord rec, boolean advancedTemporal) {
		CustomFDSProps cprops = getCustomVals(rec);
		Map<String, String> map = cprops.getProps();

		String propId = rec.getString("PROP_ID");
		if (propId != null)
		{
			map = new HashMap<String, String>(map); //copy before modifying
			map.put("PROP_ID", "'"+propId+"'");
		}

		if (advancedTemporal) {
			String temporal = rec.getString("TEMPORAL_STATISTIC");
			if (temporal != null) {
				map = new HashMap<String, String>(map); //copy before modifying
				map.put("TEMPORAL_STATISTIC", "'"+temporal+"'");
			}
		}

		return map;
	}


	/**
	 * The map key keeps the record that first produced it, and that record later supplies the
	 * statistic's name. Later equal keys only add flags to the existing set.
	 */
	private void parseGasStat(
			FDSParseRecord rec,
			IQuantity msr,
			long pyroStat,
			IGeom geom,
			boolean advancedTemporal) throws FDSRecordFormatException
	{
		StatHash hash = new StatHash(rec, geom, msr, getCustomProps(rec, advancedTemporal));
		getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);

		Set<Long> stats = d_gasStatMap.get(hash);
		if (stats == null) {
			stats = new HashSet<Long>();
			d_gasStatMap.put(hash, stats);
		}
		stats.add(pyroStat);
	}

	/**
	 * Callers treat null as "no bounds, or bounds that are not a rectangle".
	 */
	private AARectangle toRect(UnitPoint3D[] bounds) {
		return (bounds != null) ? AARectangle.construct(
				bounds[0].getPoint3dValue(Geometry.LU),
				bounds[1].getPoint3dValue(Geometry.LU),
				1e-9, false)
			: null;
	}

	/**
	 * Null only for null bounds. parseVolGeom calls it only with bounds present.
	 */
	private UnitAABox toBox(UnitPoint3D[] bounds) {
		return (bounds != null) ?
			new UnitAABox(bounds[0], bounds[1]) :
			null;
	}

	/**
	 * Same as parseGasStat but fills the solid map.
	 */
	private void parseSolidStat(
			FDSParseRecord rec,
			IQuantity msr,
			long pyroStat,
			IGeom  geom,
			boolean advancedTemporal) throws FDSRecordFormatException
	{
		StatHash hash = new StatHash(rec, geom, msr, getCustomProps(rec, advancedTemporal));
		getParsingInfo().getParseResult().extractedUnsupportedRecs.add(rec);

		Set<Long> stats = d_solidStatMap.get(hash);
		if (stats == null) {
			stats = new HashSet<Long>();
			d_solidStatMap.put(hash, stats);
		}
		stats.add(pyroStat);
	}


	/**
	 * Returns the first grid, over all source containers, whose min/max box contains the point,
	 * compared in meters. The bounds are inclusive, so a point on a shared face goes to whichever
	 * grid comes first.
	 */
	private Grid getGridForPoint(UnitPoint3D loc) {

		Point3d loc3d = loc.getValue(SI.METER);
		Point3d min, max;

		for (PyroMod mod : getParsingInfo().getSourceContainers()) {
			for (Grid grid : mod.getGridManager().flatten()) {
				min = grid.getMinPoint().getValue(SI.METER);
				max = grid.getMaxPoint().getValue(SI.METER);
				if (loc3d.x >= min.x && loc3d.x <= max.x &&
					loc3d.y >= min.y && loc3d.y <= max.y &&
					loc3d.z >= min.z && loc3d.z <= max.z)
				{
					return grid;
				}
			}
		}
		return null;
	}


	/**
	 * Depends on the maps filled by earlier process calls. Solid statistics are added before gas
	 * ones, each in key-insertion order.
	 */
	@Override
	protected void done() throws FDSRecordFormatException {

		// Shared by both loops. It converts the key's custom property map, adds the statistic to
		// the container's manager, and flags it as added.
		BiConsumer<StatHash, AMsrStat> add = (hash, stat) -> {
			//save custom FDS properties
			stat.setCustomFDSProps(CustomFDSProps.get(hash.customProps));
			getContainer().getMsrStatMgr().add(stat);
			flagObjectAdded(stat);
		};

		for (Map.Entry<StatHash, Set<Long>> entry : d_solidStatMap.entrySet()) {
			StatHash hash = entry.getKey();
			String name = getName(hash.rec);
			SolidMsrStat stat = new SolidMsrStat(name,
				hash.msr,
				hash.geom,
				Collections.EMPTY_LIST,
				entry.getValue());

			add.accept(hash, stat);
		}

		for (Map.Entry<StatHash, Set<Long>> entry : d_gasStatMap.entrySet()) {
			StatHash hash = entry.getKey();
			String name = getName(hash.rec);
			AMsrStat stat = new GasMsrStat(name,
				hash.msr,
				hash.geom,
				entry.getValue());

			add.accept(hash, stat);
		}
	}

	/**
	 * Picks the statistic label in the order SPATIAL, TEMPORAL, legacy STATISTICS, then "STEADY
	 * STATE" for bare POINTS. A missing ID gets a generated name and a warning. Otherwise a
	 * trailing "_label" is stripped, so ID "T_MAX" with TEMPORAL_STATISTIC "MAX" becomes "T". The
	 * length test keeps an ID that is exactly "_MAX". A name changed to make it unique is
	 * reported.
	 */
	private String getName(FDSParseRecord rec) {
		String base = rec.getString("ID", false);
		String fdsStat = rec.getString("SPATIAL_STATISTIC", false);

		if (fdsStat == null)
			fdsStat = rec.getString("TEMPORAL_STATISTIC", false);

		if (fdsStat == null)
			fdsStat = rec.getString("STATISTICS", false);

		if (fdsStat == null) {
			//steady state statistic with POINTS and no STATISTICS field
			if (rec.contains("POINTS"))
				fdsStat = "STEADY STATE";
			else
				assert(false);
		}

		//no ID specified, generate one
		if (base == null) {
			String name = getNames(IMeasurementStat.class).generateName();
			addWarning(rec,
				Intl.intl("Statistic has no name."),
				String.format(Intl.intl("Assigning name to \"%s.\""),name));
			return name;
		}

		//strip a trailing "_<statistic>" suffix from the name
		if (base.length() > fdsStat.length() + 1 && base.endsWith("_"+fdsStat))
			base = base.substring(0, base.lastIndexOf("_"+fdsStat));

		String name = getNames(IMeasurementStat.class).generateValidName(base);
		if (!name.equals(base)) {
			addWarning(rec,
				Intl.intl("Statistic did not have a unique name."),
				String.format(Intl.intl("Changing name from \"%1$s\" to \"%2$s.\""),base, name));
		}
		return name;
	}

	/**
	 * Only called when STATISTICS is present, so fdsStat is non-null. RMS with POINTS becomes LINE
	 * RMS. COV and CORRCOEF with POINTS are rejected with a warning. An unmapped name returns null
	 * with no warning here.
	 */
	private Long processLegacyStatistic(FDSParseRecord rec) {
		String fdsStat = (String)rec.get("STATISTICS",false);

		boolean pointsDef = rec.contains("POINTS");

		if (fdsStat.equals("RMS") && pointsDef) {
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
	 * Equality and hash cover geometry, quantity and custom properties, but not rec. Keys from
	 * different records merge when those three match.
	 */
	private static class StatHash {

		public final FDSParseRecord rec;
		public final IGeom geom;
		public final IQuantity msr;
		public final Map<String, String> customProps;

		public StatHash(FDSParseRecord rec, IGeom geom, IQuantity msr, Map<String, String> cprops) {
			this.rec = rec;
			this.geom = geom;
			this.msr = msr;
			this.customProps = cprops;
		}

		@Override
		public int hashCode() {
			return geom.hashCode() + msr.hashCode() + customProps.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			StatHash hash = (StatHash)obj;
			return geom.equals(hash.geom) &&
				msr.equals(hash.msr) &&
				customProps.equals(hash.customProps);
		}
	}
}
