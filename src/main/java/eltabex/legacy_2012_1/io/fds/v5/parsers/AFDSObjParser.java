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
 * Base for parsers that build model objects from records; objects are collected by name while
 * parsing and only placed into the obstruction root when done() runs.
 */
public abstract class AFDSObjParser extends AFDS5Parser
{
	//--------------------------------------------------------------------------
    // Fields
	//--------------------------------------------------------------------------
	
	private int d_nextObjNum = 1;
	
	/**
	 * Map of {@link IPyroObject}s to be added to {@link ModelComposite}s in the
	 * obstruction root composite in the model.<br>
	 * Values in the map can be flat lists of objects or individual objects.  If they are
	 * lists, then the list of objects should be rebuilt into a single composite.
	 */
	private Map<String, Object> d_compositesMap = new LinkedHashMap<String,Object>();

    //--------------------------------------------------------------------------
	// Construction
	//--------------------------------------------------------------------------
	
    public AFDSObjParser(FDS5ParsingInfo parsingInfo)
    {
        super(parsingInfo);
    }
    
    //--------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------
	
	/**
	 * Generate a name for an object based on its COMMENT parameter.
	 * @param rec - The record being read.
	 * @param baseName - the base name to use for the name.
	 * @return - The COMMENT parameter if not null or empty, or a default name based on the
	 * passed in baseName and a running count of generated names. 
	 */
	protected String generateName(FDSParseRecord rec, String baseName)
	{
		String desc = rec.getComment();
		if ((desc == null) || (desc.equals("")))
			desc = String.format(Intl.intl("%1$s #%2$d"), baseName, d_nextObjNum++);
		return desc;
	}	
	
	/**
	 * Add a list of objects to a common composite in the model.  If the collection
	 * contains only a single object, then add it directly, save the composite creation.
	 * @param name - the name of the composite to use.
	 * @param objs - the objects to add to the composite.
	 */
	protected void addObjects(String name, List<? extends IPyroObject> objs)
	{
		// An empty list adds nothing, so no empty composite is ever created.
		if (objs.isEmpty()) return;
		// A single object goes in under its own name without a wrapping composite.
		if (objs.size() == 1) addObject(objs.get(0));
		else
		{
			ModelComposite group = new ModelComposite(name);
			group.addAll(objs);
			addObject(group);
		}
	}
	
	/**
	 * Add an object to the parsing list, the root in the Obstruction composite
	 * of the model in the context.
	 *
	 * @param obj - the object to add.
	 */
	protected void addObject(IPyroObject obj)
	{
	    // Objects sharing a name are collected in a list so that they can be
	    // placed in a common named composite.
	    
	    String name = Util.getName(obj);
	    // Entries are keyed by name, so a composite built here by addObjects can later be merged
	    // with other objects of the same name.
	    Object existingEntry = d_compositesMap.get(name);
	    if (existingEntry != null)
	    {
	        // A second object with the same name turns the single entry into a list; later ones
	        // append to it.
	        if (existingEntry instanceof List<?>)
	            ((List)existingEntry).add(obj);
	        else
	        {
	            List<IPyroObject> list = new ArrayList<IPyroObject>();
	            list.add((IPyroObject)existingEntry);
	            list.add(obj);
	            d_compositesMap.put(name, list);
	        }
	    } else
	        d_compositesMap.put(name, obj);
	}
	
	/**
	 * Assemble any objects that were processed in the proper composites
	 * in the model.
	 */
	@Override
	public void done() throws FDSRecordFormatException
	{
	    ModelComposite root = getContainer().getObstructions();
	    // The linked map keeps first-insertion order, so groups reach the model in the order their
	    // names were first seen.
	    for (Map.Entry<String, Object> entry : d_compositesMap.entrySet())
	    {
	        Object objVal = entry.getValue();
	        if (objVal instanceof IPyroObject)
	        {
	            IPyroObject obj = (IPyroObject)objVal;
        	    root.add(obj);
        	    flagObjectAdded(obj);
	        } else
	        {
	            // Values are only ever a single object or a list built by addObject.
	            assert objVal instanceof List<?>;
	            @SuppressWarnings("unchecked")
                List<IPyroObject> objs = (List<IPyroObject>)objVal;
	            
	            // A list becomes one composite named after the shared key, holding every object
	            // added under that name.
	            ModelComposite comp = new ModelComposite(entry.getKey());
	            comp.addAll(objs);
	            root.add(comp);
	            flagObjectAdded(comp);
	        }
	    }
	}
	
	protected Surface getDefaultMat()
	{
		return getContainer().getSimParams().getMisc().getSurfDefault();
	}
	
	/**
	 * Find the surface object for the passed in record implementing the SURF_ID parameter.
	 * If the passed in surfaceName does not exist in the model, or the filter rejects it,
	 * then a FDSRecordFormatException is thrown.
	 * @param rec - The record with the information about the requested surface.
	 * @param surfaceName - the name of the surface to find.
	 * @param filter - the filter that should be applied to the found surface.
	 * @return The surface GUI object.
	 */
	protected Surface getSurfaceSafe(FDSParseRecord rec, String surfaceName, IObjectFilter<Surface> filter) 
																					  throws FDSRecordFormatException
	{
		// A missing SURF_ID falls back to the model's default surface, and the filter is not
		// applied to it.
		if (surfaceName == null)
			return getDefaultMat();
		
		Surface mat = getParsingInfo().findObject(Surface.class, surfaceName);
		if (mat == null)
			throw new FDSRecordFormatException(rec, 
						String.format(Intl.intl("The SURF, %s, does not exist in the model."), surfaceName));
		// The filter is applied only after the surface is found, so an unknown name always gives
		// the "does not exist" error first.
		if (filter.shouldFilter(mat))
			throw new FDSRecordFormatException(rec, 
					String.format(Intl.intl("The SURF, %1$s, cannot be applied to the %2$s."), surfaceName, rec.getType()));
		return mat;
	}
	
	/**
	 * Read the evacuation object parameters from the given record.
	 * @param rec - the record containing the parameters.
	 * @return - the EvacProps instance for the parameters.
	 * @throws FDSRecordFormatException
	 */
	protected EvacProps parseEvac(FDSParseRecord rec, String evacKey, String meshIDKey) throws FDSRecordFormatException
	{
		// Options encode EVACUATION as 0 when absent, 1 when false and 2 when true.
		int options = 0;
		Boolean evacFlag = rec.getBoolean("EVACUATION");
		if (evacFlag == null)
			options = 0;
		else
		if (evacFlag == true)
			options = 2;
		else
		if (evacFlag == false)
			options = 1;
		
		Grid mesh = null;
		if (rec.contains("MESH_ID"))
			mesh = findObject(rec, Grid.class, rec.getString("MESH_ID"), true);
		// With no mesh and no EVACUATION flag the shared default is returned instead of a new
		// instance.
		return (mesh == null) && (options == 0) ? EvacProps.DEFAULT : EvacProps.get(options, mesh);
	}
}
