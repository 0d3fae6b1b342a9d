/*
 * Turns each INIT record into initial-condition regions, particle clouds, or both, depending on
 * which fields the record carries. process builds an InitRegion when density, temperature or
 * species fractions are present, and particle clouds when PART_ID is present; each branch expands
 * its result through applyMult on MULT_ID and registers it with addObjects. For particles, the
 * count, insertion mode and geometry are parsed separately, and a point given DX/DY/DZ offsets
 * becomes a row of single-particle points. Without any geometry, a FillGridsWithPartsTask spreads
 * the particles over every grid instead. Afterwards, periodic clouds get DEVC_ID/CTRL_ID marked
 * for retrieval and custom FDS properties are read onto every produced object.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.PartCloud.ConstDropletCount;
import eltabex.domain.geom.PartCloud.IDropletCount;
import eltabex.domain.geom.PartCloud.IInsertion;
import eltabex.domain.geom.PartCloud.InsertOnce;
import eltabex.domain.geom.PartCloud.InsertPeriodically;
import eltabex.domain.geom.PartCloud.PerCellCount;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.FillGridsWithPartsTask;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class InitParser extends AFDSObjParser {

	/**
	 * Passed to markSingleInputForRetrieval so that periodic particle clouds can be tied to their
	 * DEVC_ID or CTRL_ID input.
	 */
	private final PinConnParser d_pinConns;

	public InitParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns) {
		super(parsingInfo);
		d_pinConns = pinConns;
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("INIT");
	}

	@Override
	public void getUnsupportedFields(String type, Map<String, String> unsupportedFields) {
		unsupportedFields.put("DIAMETER", "UNSUPPORTED");
		unsupportedFields.put("HEIGHT", "UNSUPPORTED");
		unsupportedFields.put("HRRPUV", "UNSUPPORTED");
		unsupportedFields.put("PARTICLE_WEIGHT_FACTOR", "UNSUPPORTED");
		unsupportedFields.put("RADIUS", "UNSUPPORTED");
		unsupportedFields.put("SHAPE", "UNSUPPORTED");
		unsupportedFields.put("UVW", "UNSUPPORTED");
	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		UnitDouble density = rec.getUnitDouble("DENSITY");
		UnitDouble temp = rec.getUnitDouble("TEMPERATURE");
		boolean hasExSpecComps = rec.contains("MASS_FRACTION") || rec.contains("VOLUME_FRACTION");
		String partid = rec.getString("PART_ID");

		List<IPyroObject> addObjs = new ArrayList<>();

		// The two branches are independent, so one record can yield both a region and particle
		// clouds in addObjs.
		if (density != null || temp != null || hasExSpecComps)
			addObjs.addAll(processAsInitRegion(rec));

		if (partid != null)
			addObjs.addAll(processAsPartCloud(rec));

		// Also reached when PART_ID is set but the particle or its count is missing, because
		// processAsPartCloud then returns an empty list.
		if (addObjs.isEmpty()) {
			addWarning(
				rec,
				Intl.intl("Could not extract any data from INIT record."),
				Intl.intl("Adding INIT record to <b>Additional Records</b>.")
			);
			return false;
		}

		// Only clouds with periodic insertion have DEVC_ID or CTRL_ID marked; clouds inserted once
		// are skipped.
		for (PartCloud sink : Hierarchy.flatten(addObjs, PartCloud.class))
			if (sink.getInsertion() instanceof PartCloud.InsertPeriodically) {
				markSingleInputForRetrieval(rec, sink, d_pinConns, "DEVC_ID", "CTRL_ID");
			}

		for (ICustomFDSPropsContainer customFDS : Hierarchy.flatten(addObjs, ICustomFDSPropsContainer.class))
			parseCustomFDSProps(customFDS, rec);

		return true;
	}

	protected Collection<? extends IPyroObject> processAsInitRegion(FDSParseRecord rec)
		throws FDSRecordFormatException {
		UnitDouble density = rec.getUnitDouble("DENSITY");
		UnitDouble temp = rec.getUnitDouble("TEMPERATURE");
		List<String> exSpecNames = rec.getList("SPEC_ID", false);
		String name = rec.getString("ID");
		// The name falls back from ID to the trimmed record comment and then to a fixed label.
		if (name == null || name.isEmpty()) name = rec.getComment().trim();
		if (name == null || name.isEmpty()) name = Intl.intl("Init Region");

		AABoxGeom region = parseXBGeom(rec, "INIT", "XB", false);

		// Without XB the region spans the union of all grid bounds; for example, grids covering x
		// 0..1 and x 1..2 give a region covering x 0..2.
		if (region == null) {
			AABox modelBounds = new AABox();
			for (Grid grid : getParsingInfo().getContainer().getGridManager().flatten())
				modelBounds.add(grid.getBounds());
			region = new AABoxGeom(modelBounds);
		}

		InitRegion init = new InitRegion(name, region);
		init.setDensity(density);
		init.setTemperature(temp);

		// extra specs
		List<UnitDouble> exSpecs = null;
		InitRegion.SpecFractionType type = null;
		if (rec.contains("MASS_FRACTION")) {
			exSpecs = rec.getList("MASS_FRACTION", false);
			type = InitRegion.SpecFractionType.MASS_FRACTION;
		}
		// Checked after MASS_FRACTION, so if both fields are present the volume fractions and
		// VOLUME_FRACTION type win.
		if (rec.contains("VOLUME_FRACTION")) {
			exSpecs = rec.getList("VOLUME_FRACTION", false);
			type = InitRegion.SpecFractionType.VOLUME_FRACTION;
		}

		if (exSpecs != null) {
			Map<ExSpec, UnitDouble> specMF = new LinkedIdentityHashMap<>(exSpecs.size());
			// Fractions pair with SPEC_ID by index; for example, SPEC_ID 'A','B' with fractions
			// 0.1,0 stores only A, because null or zero fractions are skipped. Warnings number
			// species from 1.
			for (int m = 0; m < exSpecs.size(); m++) {
				UnitDouble mf = exSpecs.get(m);
				if (mf == null || mf.getValueNoUnit() == 0) continue;
				ExSpec spec = getContainer().getExSpecList().get(exSpecNames.get(m));
				if (spec == null) {
					String msg = String.format(Intl.intl("Species %d could not be found."), m + 1);
					String action = String.format(Intl.intl("Ignoring species %d."), m + 1);
					addWarning(rec, msg, action);
					continue;
				}
				specMF.put(spec, mf);
			}
			init.setExtraSpecies(specMF, type);
		}

		// The MULT_ID expansion gives a name and the copies; the copies are both registered and
		// returned to process.
		Pair<String, List<InitRegion>> toAdd = applyMult(rec, "MULT_ID", init);
		addObjects(toAdd.v1, toAdd.v2);
		return toAdd.v2;
	}

	protected Collection<? extends IPyroObject> processAsPartCloud(FDSParseRecord rec)
		throws FDSRecordFormatException {
		String partid = rec.getString("PART_ID");
		Particle part = findParticle(rec, partid);
		if (part == null) return Collections.emptyList();

		// Null means neither N_PARTICLES nor N_PARTICLES_PER_CELL has a nonzero value.
		IDropletCount dropCount = parseParticleCount(rec);

		if (dropCount == null) {
			String msg = Intl.intl("No particle count is specified.");
			String action = Intl.intl("Ignoring INIT particles.");
			addWarning(rec, msg, action);
			return Collections.emptyList();
		}

		String name = rec.getString("ID");
		if (name == null || name.isEmpty()) name = rec.getComment().trim();
		// Unlike init regions, the last fallback name is the PART_ID itself.
		if (name == null || name.isEmpty()) name = partid;

		IGeom baseGeom = parseParticleGeom(rec);
		IInsertion insertion = parseInsertion(rec, baseGeom);

		// An empty list here means no XYZ or XB was given, which selects the grid-filling branch
		// below.
		List<Pair<IGeom, IDropletCount>> geoms = parseParticleTransform(rec, baseGeom, dropCount);

		if (!geoms.isEmpty()) {
			List<PartCloud> objs = new ArrayList<>();
			for (Pair<IGeom, IDropletCount> geom : geoms) {
				PartCloud cloud = new PartCloud(name, part, geom.v1);
				// The same insertion instance is set on every cloud produced from this record.
				cloud.setInsertion(insertion);
				cloud.setInitDrops(geom.v2);
				Pair<String, List<PartCloud>> toAdd = applyMult(rec, "MULT_ID", cloud);
				addObjects(toAdd.v1, toAdd.v2);
				objs.addAll(toAdd.v2);
			}
			return objs;
		} else { // no geometry specified
			// With no geometry, the task is run immediately over all grids; its added objects are
			// flagged and returned to process.
			FillGridsWithPartsTask task = new FillGridsWithPartsTask(
				getContainer(),
				name,
				getContainer().getGridManager().flatten(),
				part,
				dropCount,
				insertion,
				false
			);
			task.run();
			flagObjectsAdded(task.getAddedObjects());
			return task.getAddedObjects();
		}
	}

	private IDropletCount parseParticleCount(FDSParseRecord rec) throws FDSRecordFormatException {
		// Both counts nonzero only triggers a warning, because the N_PARTICLES check below runs
		// first and takes precedence.
		if (
			rec.contains("N_PARTICLES") &&
			rec.getInteger("N_PARTICLES", true) != 0 &&
			rec.contains("N_PARTICLES_PER_CELL") &&
			rec.getInteger("N_PARTICLES_PER_CELL", true) != 0
		)
			addWarning(
				rec,
				String.format(Intl.intl("Only %1$s or %2$s should be specified"), "N_PARTICLES", "N_PARTICLES_PER_CELL"),
				String.format(Intl.intl("Ignoring %s"), "N_PARTICLES_PER_CELL")
			);

		if (rec.getInteger("N_PARTICLES", true) != 0) {
			return new ConstDropletCount(rec.getInteger("N_PARTICLES", true));
		}
		// A count of 0 is treated the same as the field being absent.
		if (rec.getInteger("N_PARTICLES_PER_CELL", true) != 0) {
			boolean cellCentered = rec.getBoolean("CELL_CENTERED", true);
			return new PerCellCount(rec.getInteger("N_PARTICLES_PER_CELL", true), cellCentered);
		}
		return null;
	}

	protected Particle findParticle(FDSParseRecord rec, String partid) {
		if (partid == null) {
			addWarning(rec, Intl.intl("Missing PART_ID for INIT particles."), Intl.intl("Ignoring INIT particles."));
			return null;
		}

		Particle part = findObject(Particle.class, partid);
		if (part == null) {
			addWarning(
				rec,
				String.format(Intl.intl("Could not find particle, %s, for INIT particles."), partid),
				Intl.intl("Ignoring INIT particles.")
			);
			return null;
		}
		return part;
	}

	protected IInsertion parseInsertion(FDSParseRecord rec, IGeom geom) {
		if (rec.contains("MASS_PER_VOLUME") && geom instanceof Point)
			addWarning(
				rec,
				String.format(Intl.intl("%s cannot be used when there is no volume."), "MASS_PER_VOLUME"),
				String.format(Intl.intl("Ignoring %s"), "MASS_PER_VOLUME")
			);

		// Without DT_INSERT the MASS_PER_VOLUME lookup is forced, giving a one-time insertion;
		// with DT_INSERT, insertion is periodic unless MASS_PER_VOLUME is given.
		boolean forceGet = !rec.contains("DT_INSERT");
		UnitDouble massPerVol = rec.getUnitDouble("MASS_PER_VOLUME", forceGet);
		if (massPerVol != null) {
			return new InsertOnce(massPerVol);
		}

		UnitDouble dt = rec.getUnitDouble("DT_INSERT");
		// Reached only when DT_INSERT is present, since otherwise the forced lookup above already
		// returned.
		assert dt != null;
		UnitDouble massPerTime = rec.getUnitDouble("MASS_PER_TIME", true);
		return new InsertPeriodically(dt, massPerTime);
	}

	protected IGeom parseParticleGeom(FDSParseRecord rec) throws FDSRecordFormatException {
		// XYZ takes precedence because it is checked first below.
		if (rec.contains("XB") && rec.contains("XYZ"))
			addWarning(
				rec,
				String.format(Intl.intl("Only %1$s or %2$s should be specified."), "XB", "XYZ"),
				String.format(Intl.intl("Ignoring %s."), "XB")
			);

		if (rec.contains("XYZ")) {
			UnitPoint3D loc = parseLoc(rec, "INIT", "XYZ", true);
			// The location is converted to the geometry length unit Geometry.LU.
			return new Point(loc.getPoint3dValue(Geometry.LU));
		}

		if (rec.contains("XB")) return parseXBGeom(rec, rec.getType(), "XB", true);

		return null;
	}

	protected List<Pair<IGeom, IDropletCount>> parseParticleTransform(
		FDSParseRecord rec,
		IGeom geom,
		IDropletCount count
	) throws FDSRecordFormatException {
		if (geom instanceof Point) {
			List<Pair<IGeom, IDropletCount>> geoms = new ArrayList<>();
			Point pgeom = (Point) geom;
			int numDrops = count.getNumDrops(null);

			double dx = rec.getUnitDouble("DX", true).get(Geometry.LU);
			double dy = rec.getUnitDouble("DY", true).get(Geometry.LU);
			double dz = rec.getUnitDouble("DZ", true).get(Geometry.LU);

			// Example: XYZ at the origin, N_PARTICLES 3 and DX 0.5 give points at x 0, 0.5 and
			// 1.0, each with one particle; with one particle or all offsets zero, the point and
			// its count are kept unchanged.
			if (numDrops > 1 && (dx != 0 || dy != 0 || dz != 0)) {
				for (int m = 0; m < numDrops; m++) {
					Point3d newLoc = new Point3d(pgeom.loc.x + dx * m, pgeom.loc.y + dy * m, pgeom.loc.z + dz * m);
					geoms.add(new Pair<>((IGeom) new Point(newLoc), (IDropletCount) new ConstDropletCount(1)));
				}
			} else {
				geoms.add(new Pair<IGeom, IDropletCount>(geom, count));
			}

			return geoms;
		} else if (geom != null) {
			// Offsets make sense only for a point, so for an XB box they are warned about and the
			// box keeps its count.
			if (rec.contains("DX") || rec.contains("DY") || rec.contains("DZ"))
				addWarning(
					rec,
					String.format(
						Intl.intl("%1$s, %2$s, and %3$s may only be specified with %4$s."),
						"DX",
						"DY",
						"DZ",
						"XYZ"
					),
					Intl.intl("Ignoring offset parameters.")
				);
			return Arrays.asList(new Pair<>(geom, count));
		}

		// A null geometry yields an empty list, which tells processAsPartCloud to fill the grids
		// instead.
		return Collections.emptyList();
	}

}
