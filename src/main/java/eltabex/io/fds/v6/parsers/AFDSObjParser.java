package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.DefaultSurface;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.ModelComposite;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.util.Util;

/**
 * An abstract class to help with common object-generation tasks across a variety of objects (controls, devices, &c.).
 */
public abstract class AFDSObjParser extends AFDS6Parser {
	/**
	 * Shared counter for generated names, so unnamed objects of every base name draw from one
	 * sequence and numbers never repeat within this parser.
	 */
	private int d_nextObjNum;
	/**
	 * Keyed by object name in insertion order, so done() adds groups in the order records were
	 * first seen. A value is either one IPyroObject or a List of two or more sharing that name.
	 */
	private Map<String, Object> d_compositesMap;

	/**
	 * Constructor
	 *
	 * @param parsingInfo
	 */
	public AFDSObjParser(final FDS6ParsingInfo parsingInfo) {
		super(parsingInfo);

		d_nextObjNum = 1;
		d_compositesMap = new LinkedHashMap<>();
	}

	/**
	 * Generates a name for an object based on the given FDS parse record. This uses the ID string of the record if it
	 * exists. Otherwise, this checks the comment associated with the record. If that's null or an empty string, the
	 * given baseNM along with an ordered index (based on previous calls to this method) is used to generate a name. For
	 * example, generateName(rec, "ID", "OBST") might output "OBST #5" if the record doesn't have an ID or comment but
	 * 4 previous calls to generateName with this method had occurred.
	 *
	 * @param rec      The full open-FDS record
	 * @param idKey    the record key to search for an ID in
	 * @param baseName the human-readable base name of this object
	 * @return a name
	 */
	protected String generateName(final FDSParseRecord rec, final String idKey, final String baseName) {
		// A present but empty ID is treated as absent, so an empty ID falls through to the comment
		// and then to a generated name.
		if (idKey != null) {
			final String id = rec.getString(idKey);
			if ((id != null) && !id.isEmpty())
				return id;
		}

		String desc = rec.getComment();
		if ((desc == null) || desc.equals("")) {
			// The counter only advances when a name is generated, so records with an ID or comment
			// do not consume numbers. For example, two unnamed records after one commented record
			// give "#1" and "#2".
			desc = String.format(Intl.intl("%1$s #%2$d"), baseName, d_nextObjNum++);
		}
		return desc;
	}

	/**
	 * Adds the given objects to the composite if it contains more than one object. Otherwise, just adds the object.
	 *
	 * @param name the parent (unique, if the name is user set)
	 * @param objs the objects
	 */
	protected void addObjects(final String name, final List<? extends IPyroObject> objs) {
		// An empty list adds nothing, not even an empty group.
		if (objs.isEmpty())
			return;

		if (objs.size() == 1)
			addObject(objs.get(0));
		else {
			// Several objects from one record are wrapped in a group under the record's name. That
			// group then goes through addObject, so it can still be merged with other objects of
			// the same name.
			final ModelComposite group = new ModelComposite(name);
			group.addAll(objs);
			addObject(group);
		}
	}

	/**
	 * Adds an object to the map of composites. All objects with the same name are stored under that composite.
	 *
	 * @param obj the object
	 */
	protected void addObject(final IPyroObject obj) {
		final String name = Util.getName(obj);
		final Object existingEntry = d_compositesMap.get(name);
		// The first object under a name is stored bare. A second one upgrades the entry to a list,
		// and later ones append, so one name never holds two map entries.
		if (existingEntry != null) {
			if (existingEntry instanceof List)
				((List<IPyroObject>) existingEntry).add(obj);
			else {
				final List<IPyroObject> list = new ArrayList<>();
				list.add((IPyroObject) existingEntry);
				list.add(obj);
				d_compositesMap.put(name, list);
			}
		} else
			d_compositesMap.put(name, (Object) obj);
	}

	/**
	 * Adds all the objects in the composites map to the obstructions composite
	 */
	@Override
	public void done() throws FDSRecordFormatException {
		final ModelComposite root = getContainer().getObstructions();

		// Runs once after all records are in. A lone object goes straight under the obstructions
		// root; same-named objects get one group named after them.
		for (final Map.Entry<String, Object> entry : d_compositesMap.entrySet()) {
			final Object objVal = entry.getValue();
			if (objVal instanceof IPyroObject) {
				final IPyroObject obj = (IPyroObject) objVal;
				root.add(obj);
				flagObjectAdded(obj);
			} else {
				assert objVal instanceof List;
				final List<IPyroObject> objs = (List<IPyroObject>) objVal;

				final ModelComposite comp = new ModelComposite(entry.getKey());
				comp.addAll(objs);

				root.add(comp);
				flagObjectAdded(comp);
			}
		}
	}

	/**
	 * Gets the default material (SURF); never null
	 *
	 * @return the default material
	 */
	protected DefaultSurface getDefaultMat() {
		return getContainer().getSurfaceMgr().getDefaultSurfaceObj();
	}

	/**
	 * Gets a surface item from the materials manager whose ID matches the given input. If no name is given, this
	 * returns the default surface. If the surface doesn't exist, this throws an exception. If it does and the filter
	 * method returns false, this throws an exception. Otherwise, this returns the surface item.
	 *
	 * @param surfaceName the specified surface name from the record; null for the default surface
	 * @return a surface; never null
	 */
	protected Surface getSurfaceSafe(final FDSParseRecord rec, final String surfaceName, final Predicate<Surface> filter) throws FDSRecordFormatException {
		// A null name selects the default surface without applying the filter.
		if (surfaceName == null)
			return getDefaultMat();

		final Surface mat = findObject(Surface.class, surfaceName);
		if (mat == null)
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("The SURF, %s, does not exist in the model."), surfaceName));

		// The filter rejects surfaces that exist but are not valid for this record type. That case
		// throws a different message than a missing surface.
		if (!filter.test(mat))
			throw new FDSRecordFormatException(rec, String.format(Intl.intl("The SURF, %1$s, cannot be applied to the %2$s."), surfaceName, rec.getType()));

		return mat;
	}

	/**
	 * Gets the evacuation properties of a record from its EVACUATION and MESH_ID fields. If neither field sets
	 * anything, this returns the default evacuation properties.
	 *
	 * @param rec       the parse record
	 * @param evacKey   the evacuation key
	 * @param meshIDKey the mesh ID key
	 * @return evac properties
	 */
	protected EvacProps parseEvac(final FDSParseRecord rec, final String evacKey, final String meshIDKey) throws FDSRecordFormatException {
		// The EVACUATION and MESH_ID keys are read directly, so the evacKey and meshIDKey
		// arguments have no effect here. Options are encoded as 0 for unset, 1 for false and 2 for
		// true.
		final Boolean evacFlag = rec.getBoolean("EVACUATION");
		int options = 0;
		if (evacFlag == null)
			options = 0;
		else if (evacFlag)
			options = 2;
		else if (!evacFlag)
			options = 1;

		Grid mesh = null;
		if (rec.contains("MESH_ID"))
			mesh = findObject(rec, Grid.class, rec.getString("MESH_ID"), true);

		// The shared DEFAULT instance is returned only when neither the flag nor a mesh was given.
		return ((mesh != null) || (options != 0)) ? EvacProps.get(options, mesh) : EvacProps.DEFAULT;
	}
}
