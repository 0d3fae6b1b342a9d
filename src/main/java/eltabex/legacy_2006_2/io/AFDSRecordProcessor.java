package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.Collection;
import java.util.Vector;

import eltabex.Intl;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.IPyroObject;

/**
 * A partial implementation of the FDSRecordProcessor that various
 * record processors can extend to avoid having to re-implement common
 * functions.
 */
public abstract class AFDSRecordProcessor implements FDSRecordProcessor {

	private FDSParsingInfo d_parsingInfo;
	
	/**
	 * Creates a new FDSRecordProcesser that stores elements of the parsing
	 * information it needs.
	 * 
	 * @param parsingInfo  The parsing information.
	 */
	public AFDSRecordProcessor(FDSParsingInfo parsingInfo)
	{
		d_parsingInfo = parsingInfo;
	}

	/**
	 * Get the pyromod which is being processed into. 
	 * 
	 * @return The pyromod.
	 */
	public PyroMod getContainer()
	{
		return d_parsingInfo.getContainer();
	}
	
	/**
	 * Used to retrieve a collection of resources from pyromods that have already
	 * been loaded or parsed.
	 * 
	 * @return A collection of pyromods to search in when looking for data.
	 */
	public Collection<PyroMod> getSourceContainers()
	{
		return d_parsingInfo.getSourceContainers();
	}
	
	/**
	 * Retrieves the FDSParsingInfo object used by this processor.
	 * This object is used to get information about the mod being processed and to
	 * propagate information back to the UI, such as parsing warnings.
	 * 
	 * @return The parsing information.
	 */
	public FDSParsingInfo getParsingInfo()
	{
		return d_parsingInfo;
	}

	/**
	 * Flags a Pyro object type as "affected" by this processor.
	 * 
	 * @param type The type of object affected by an FDS record.
	 */
	public void flagPyroTypeAffected(Class type)
	{
		d_parsingInfo.getPyroObjectTypesAffected().add(type);
	}

	/**
	 * Elements in FDS Input can use ID's from other namelist
	 * records.  For example the MATL ID.  This method will
	 * return the object associated with the resource ID
	 * 
	 * @param key The unique ID of the resource to be returned.
	 * @param pyroObjectType Object type to be returned, reaction, material, etc.
	 * @return The object associated with the input resource id
	 */
	public <K, V extends IPyroObject> V getResource(K key, Class<V> pyroObjectType)
	{
		return d_parsingInfo.getResource(key, pyroObjectType);
	}

	/**
	 * Check to see if resource exists. Used to check for reaction and
	 * material resources.
	 * 
	 * @param key The unique ID of the resource.
	 * @param pyroObjectType The type of the resource.
	 * @return Whether the resource exists.
	 */
	public <K, V extends IPyroObject> boolean resourceExists(K key, Class<V> pyroObjectType)
	{
		return d_parsingInfo.resourceExists(key, pyroObjectType);
	}

	/**
	 * Make the id of the object unique for resolving ID conflicts.
	 * 
	 * @param object - Object to be made unique
	 * @param pyroObjectType - The type of the object
	 */
	public <K, V extends IPyroObject> void makeUnique(V object, Class<V> pyroObjectType)
	{
		d_parsingInfo.makeUnique(object, pyroObjectType);
	}

	/**
	 * Adds a warning to the parsing information.
	 * 
	 * @param warning  The warning to add.
	 */
	public void addWarning(FDSParseWarning warning)
	{
		d_parsingInfo.addWarning(warning);
	}

	/**
	 * Adds a warning to the parsing information.  This method
	 * automatically creates the FDSParseWarning object.
	 * 
	 * @param rec          The input record that generated the warning.
	 * @param warning      The warning message.
	 * @param actionTaken  String describing the action taken to recover from the warning.
	 */
	public void addWarning(FDSInputRecord rec, String warning, String actionTaken)
	{
		// A null record still produces a warning, with line 0 and empty record text.
		int recLine = 0;
		String recText = "";

		if(rec != null)
		{
			recLine = rec.getDebugInfo().getBeginLineNum();
			recText = rec.getDebugInfo().getOriginalText();
		}

		d_parsingInfo.addWarning(new FDSParseWarning(recLine, warning, 
		                                             actionTaken, recText));
	}

	/**
	 * Clamp a floating point number between 0 and 1.
	 * 
	 * @param rec The record the number came from.
	 * @param val The number to clamp.
	 * @return    The clamped number.
	 */
	private float clamp(FDSInputRecord rec, float val)
	{
		// The warning is added before clamping so it reports the original value. NaN passes both
		// tests and is returned unchanged.
		if(val < 0 || val > 1)
			addWarning(rec, String.format(
						Intl.intl("Color component out of range: %f"), val), 
						Intl.intl("Clamping component to 0-1"));
		
		if(val < 0)
			return 0;
		else if(val > 1)
			return 1;
		else
			return val;
	}
	
	
	/**
	 * Parse a java.awt.Color from an FDS input record.
	 * 
	 * @param rec the record to get the color from.
	 * @return    the color from the record
	 */
	@SuppressWarnings("unchecked")
	protected Color parseColor(FDSInputRecord rec)
	{
		// RGB must hold at least three Double entries in 0-1 form; other element types throw
		// ClassCastException and a shorter list throws an index exception. A missing RGB gives
		// null rather than a default color.
		Vector color = (Vector)rec.getValue("RGB");
		if(color != null)
		{
			float r = clamp(rec, ((Double)color.get(0)).floatValue());
			float g = clamp(rec, ((Double)color.get(1)).floatValue());
			float b = clamp(rec, ((Double)color.get(2)).floatValue());
			
			// The float constructor is used, so components are fractions of 1, not 0-255.
			return new Color(r, g, b);
		}

		return null;
	}
}
