package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.EvacProps;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.io.fds.FDSParseRecord;
import eltabex.legacy_2012_1.io.fds.FDSRecordFormatException;
import eltabex.legacy_2012_1.thunderheadeng.util.IObjectFilter;
import eltabex.legacy_2012_1.util.Util;

/**
 * Abstract parser for objects. Provides utility functions for processing.
 * 
 */
public abstract class AFDSObjParser extends AFDS5Parser
{
	///////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////	
	/**
	 * The next object number to be used when generating a name.
	 */
	private int d_nextObjNum = 1;
	
	/**
	 * Map of object composites, which be added to the model during
	 * {@code done()}.
	 */
	private Map<String, Object> d_compositesMap = new LinkedHashMap<>();	
	
	///////////////////////////////////////////////////////////////////
	// Init
	///////////////////////////////////////////////////////////////////	
	/**
	 * Constructor.
	 * @param parsingInfo
	 */
	public AFDSObjParser(FDS5ParsingInfo parsingInfo) {
		super(parsingInfo);
	}	

	///////////////////////////////////////////////////////////////////
	// Implemented Methods
	///////////////////////////////////////////////////////////////////
	/*
	 * Returns the record's comment, or a numbered name built from the
	 * base name if the record has no comment.
	 */	
	protected String generateName(FDSParseRecord rec, String baseName) 
	{
		// The object counter advances only when a name is generated, so records with comments do
		// not use up numbers; the first generated name has number 1.
		String desc = rec.getComment();
		if (desc == null || desc.equals(""))
			desc = String.format(Intl.intl("%1$s #%2$d"), baseName, d_nextObjNum++);
		return desc;
	}
	
	/*
	 * See {@code AFDS5Parser}.
	 */
	@Override
	public void done() throws FDSRecordFormatException 
	{
		ModelComposite root = getContainer().getObstructions();
		
		// LinkedHashMap iteration keeps objects in the order their names were first added; a name
		// seen once is added directly, a repeated name becomes one composite holding every object
		// with that name.
		for (Map.Entry<String, Object> entry : d_compositesMap.entrySet())
		{
			Object objVal = entry.getValue();
			if (objVal instanceof IPyroObject){
				IPyroObject obj = (IPyroObject) objVal;
				root.add(obj);
				flagObjectAdded(obj);
			} else {
				// addObject only ever stores an IPyroObject or a List, so any entry that is not an
				// object is the list built for a repeated name.
				assert objVal instanceof List;
				List<IPyroObject> objs = (List<IPyroObject>) objVal;
				ModelComposite comp = new ModelComposite(entry.getKey());
				comp.addAll(objs);
				root.add(comp);	
				flagObjectAdded(comp);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// Other Methods
	///////////////////////////////////////////////////////////////////	
	/**
	 * Adds a list of objects with a given name to the model. If there
	 * is more than one object in the list, it is placed in a {@code Composite}
	 * object. 
	 * 
	 * @param name Name of the objects.
	 * @param objs List of objects.
	 */
	protected void addObjects(String name, List<? extends IPyroObject> objs)
	{
		// An empty list adds nothing, not even an empty composite.
		if (objs.isEmpty()) return;
		
		// A single object is added without a wrapping group; several objects are grouped under the
		// given name, and that group can still be merged with others of the same name by
		// addObject.
		if (objs.size() == 1){
			addObject( objs.get(0));
			
		} else {
			ModelComposite group = new ModelComposite(name);
			group.addAll(objs);
			addObject(group);
		}
	}	
		
	/**
	 * Adds an object to the model. If an object with that name has already 
	 * been added, the object is added to the list that will be placed into a
	 * composite named after the object. Otherwise, the object is simply added
	 * directly to the model.
	 * 
	 * @param obj The object to add to the model.
	 */	
	protected void addObject(IPyroObject obj)
	{
		String name = Util.getName(obj);
		Object existingEntry = d_compositesMap.get(name);				
		// The first object with a name is stored bare; the second turns the entry into a list
		// holding both, and later ones are appended, so a name maps to a list only when it has at
		// least two objects.
		if (existingEntry != null)
		{
			if (existingEntry instanceof List){
				((List<IPyroObject>) existingEntry).add(obj);
				
			} else {
				List<IPyroObject> list = new ArrayList<>();
				list.add((IPyroObject) existingEntry);
				list.add(obj);
				d_compositesMap.put( name, list);
			}
			
		} else
			d_compositesMap.put( name, obj);
	}	
	
	/**
	 * Returns the default material for the model.
	 * @return The default material.
	 */
	protected Surface getDefaultMat()
	{
		return getContainer().getSimParams().getMisc().getSurfDefault();
	}
	
	/**
	 * Returns the {@code Surface} object with the given name, or the default
	 * surface if the name is null.
	 * 
	 * @param rec  Record containing the material.
	 * @param surfaceName  Name of the material. The default
	 * 		is used if null.
	 * @param filter Material validator. A FDSRecordFormatException with
	 * 		a nice message is thrown if the material is filtered out. 
	 * @return The material requested.
	 * @throws FDSRecordFormatException 
	 */
	protected Surface getSurfaceSafe(FDSParseRecord rec, 
		String surfaceName, IObjectFilter<Surface> filter) throws FDSRecordFormatException
	{
		// A null name means no surface was given and selects the model default, which bypasses the
		// filter.
		if (surfaceName == null)
			return getDefaultMat();
		
		Surface mat = getParsingInfo().findObject(Surface.class, surfaceName);
		if (mat == null)
			throw( new FDSRecordFormatException( rec, 
				String.format(Intl.intl("The SURF, %s, does not exist in the model."), surfaceName)));		

		// The filter returns true for surfaces that must be rejected for this record type.
		if (filter.shouldFilter(mat))
			throw( new FDSRecordFormatException( rec, 
				String.format(Intl.intl("The SURF, %1$s, cannot be applied to the %2$s."), 
					surfaceName, rec.getType())));
		
		return mat;
	}		
	
	/**
	 * Parses and returns an {@code EvacProps} object containing the data on a 
	 * record.
	 * 
	 * @param rec	 Record to parse from.
	 * @param evacKey Key of the evacuation mode.
	 * @param meshIDKey Key of the mesh id indicating which mesh to place the evacuation
	 * 		vents on.
	 * @return An {@code EvacProps} object containing the evacuation parameters.
	 * @throws FDSRecordFormatException
	 */
	protected EvacProps parseEvac(FDSParseRecord rec, String evacKey, String meshIDKey) throws FDSRecordFormatException
	{
		// Evacuation mode: 0 when EVACUATION is absent, 1 when false, 2 when true.
		int options = 0;
		Boolean evacFlag = rec.getBoolean( "EVACUATION");
		if (evacFlag == null)
			options = 0;
		
		else if (evacFlag)
			options = 2;
		
		else if (!evacFlag)
			options = 1;

		Grid mesh = null;
		
		// The mesh lookup runs only when MESH_ID is present.
		if (rec.contains("MESH_ID"))
			mesh = findObject(rec, Grid.class, rec.getString("MESH_ID"), true);
		
		// Without a mesh and without an EVACUATION flag the shared default is returned instead of
		// a new properties object.
		return (mesh == null && options == 0 ? EvacProps.DEFAULT : EvacProps.get( options, mesh));
	}	
}
