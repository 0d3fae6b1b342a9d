package eltabex.legacy_2006_2.io;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IPyroObject;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.thunderheadeng.util.WarningReport;

/**
 * Passed into each {@link FDSRecordProcessor} to allow access to resources and
 * other information.
 */
public class FDSParsingInfo {
	/**
	 * With the default level, parsing fails on the first error instead of continuing.
	 */
	public static final int DBL_FAIL_ON_ERROR = 0;
	public static final int DBL_CONTINUE_ON_ERROR = 1;
	public static final int DEFAULT_DEBUG_LEVEL = DBL_FAIL_ON_ERROR;
	
	private final PyroMod d_rwContainer;
	private final Collection<PyroMod> d_rContainers;
	private Material d_defaultMaterial;
	
	private Set<String> d_parsedFiles = new TreeSet<String>();
	private Stack<String> d_filenameStack = new Stack<String>();
	
	private int d_debugLevel;
	
	private Set<Class> d_pyroObjectTypesAffected
		= new HashSet<Class>(PyroMod.getAllPyroObjectTypes().size());
	
	//this could spare some processing if it's true, but the cost of this
	//option is that something would be possibly marked as unprocessed,
	//even if it actually was processed
	private boolean d_markAsUnprocessedOnlyIfTrulyUnprocessable = false;
	
	/**
	 * Set of String objects.
	 */
	private final Set<String> d_parsingTypes;
	
	private final WarningReport<FDSParseWarning> d_warningReport;
	
	/**
	 * @param writeMod In this container resources and objects will be created
	 * and/or modified.
	 * @param referenceContainers A search will be performed through these
	 * containers, in order, for any properties and materials needed by the parsed
	 * records.  The write container is searched before them.
	 * @param parsingTypes See {@link #d_parsingTypes}.
	 */
	public FDSParsingInfo(Set<String> parsingTypes, PyroMod writeMod,
			Collection<PyroMod> referenceContainers) {
		this(parsingTypes, writeMod, referenceContainers, DEFAULT_DEBUG_LEVEL, 
				false);
	}

	/**
	 * @param writeMod In this container resources and objects will be created
	 * and/or modified.
	 * @param referenceContainers A search will be performed through these
	 * containers, in order, for any properties and materials needed by the parsed
	 * records.  The write container is searched before them.
	 * @param debugLevel See {@link #getDebugLevel()}.  See <br>DBL_...</br> constants
	 * for valid values.
	 * @param markAsUnprocessedOnlyIfTrulyUnprocessable See
	 * {@link #markRecsAsUnprocessedOnlyIfTrulyUnprocessable()}.
	 * @param parsingTypes See {@link #d_parsingTypes}.
	 */
	public FDSParsingInfo(Set<String> parsingTypes, PyroMod writeMod,
			Collection<PyroMod> referenceContainers, int debugLevel,
			boolean markAsUnprocessedOnlyIfTrulyUnprocessable) {
		this(parsingTypes, writeMod, referenceContainers, 
				new WarningReport<FDSParseWarning>(FDSParseWarning.class, 
						FDSParseWarning.getWarningInfoTypes(), 
						FDSParseWarning.getWarningInfoDescriptions(), 
						FDSParseWarning.WARNINGINFO_LINE_NUMBER), 
				debugLevel, markAsUnprocessedOnlyIfTrulyUnprocessable);
	}
	
	/**
	 * @param writeMod In this container resources and objects will be created
	 * and/or modified.
	 * @param referenceContainers A search will be performed through these
	 * containers, in order, for any properties and materials needed by the parsed
	 * records.  The write container is searched before them.
	 * @param warningReport Warnings will be added to this object while parsing.
	 * @param debugLevel See {@link #getDebugLevel()}.  See <br>DBL_...</br> constants
	 * for valid values.
	 * @param markAsUnprocessedOnlyIfTrulyUnprocessable See
	 * {@link #markRecsAsUnprocessedOnlyIfTrulyUnprocessable()}.
	 * @param parsingTypes See {@link #d_parsingTypes}.
	 */
	public FDSParsingInfo(Set<String> parsingTypes, PyroMod writeMod,
			Collection<PyroMod> referenceContainers, 
			WarningReport<FDSParseWarning> warningReport, int debugLevel,
			boolean markAsUnprocessedOnlyIfTrulyUnprocessable) {
		d_parsingTypes = parsingTypes;
		
		d_rwContainer = writeMod;
		
		// The write container goes first, so lookups find objects written during this parse before
		// anything in the reference containers.
		d_rContainers = new Vector<PyroMod>(referenceContainers.size() + 1);
		d_rContainers.add(writeMod);
		for (PyroMod mod : referenceContainers) {
			d_rContainers.add(mod);
		}
		
		d_warningReport = warningReport; 
		
		//if one of the referenced containers has a default material, use
		//it
		for (PyroMod mod : d_rContainers) {
			final Material def = mod.getDefaultMaterial();
			if (def != null) {
				d_defaultMaterial = def;
				break;
			}
		}
		
		// Only checked when assertions are enabled; otherwise construction succeeds with a null
		// default material.
		assert (d_defaultMaterial != null); //bomb on no default
		
		d_debugLevel = debugLevel;
		d_markAsUnprocessedOnlyIfTrulyUnprocessable =
			markAsUnprocessedOnlyIfTrulyUnprocessable;
	}
	
	public Set<String> getParsingTypes() {
		return d_parsingTypes;
	}
	
	public int getDebugLevel() {
		return d_debugLevel;
	}
	
	public boolean markRecsAsUnprocessedOnlyIfTrulyUnprocessable() {
		return d_markAsUnprocessedOnlyIfTrulyUnprocessable;
	}
	
	/**
	 * Sets default material as specified.
	 */
	public void setDefaultMaterial(Material mat) {
		d_defaultMaterial = mat;
	}
	
	/**
	 * Gets the default material set via a previous call to 
	 * {@link #setDefaultMaterial(Material)}, or the first default material
	 * found among the source containers on creation.
	 */
	public Material getDefaultMaterial() {
		return d_defaultMaterial;
	}

	/**
	 * Records that parsing of the specified file has started.  Each file
	 * is only parsed once, so repetitive input is skipped.
	 * 
	 * @return <br>false</br> if the file has already been parsed, in which case
	 * it should NOT be parsed again; otherwise <br>true</br>.
	 * @see #fileParsingFinished()
	 * @see #fileParsingHasStarted(String)
	 */
	public boolean fileParsingStarted(String absoluteFilename) {
		if (d_parsedFiles.contains(absoluteFilename)) {
			return false;
		} else {
			d_parsedFiles.add(absoluteFilename);
			d_filenameStack.push(absoluteFilename);
			
			return true;
		}
	}
	
	/**
	 * Each call to {@link #fileParsingStarted(String)} is expected to be 
	 * matched with a corresponding call to this method.
	 * 
	 * @see #fileParsingStarted(String)
	 * @see #fileParsingHasStarted(String)
	 * @return The absolute filename of the last file which started to 
	 * be parsed, but now has finished, or <br>null</br> if there's no file
	 * currently being parsed.
	 */
	public String fileParsingFinished() {
		// An unmatched extra call returns null instead of throwing on an empty stack.
		return d_filenameStack.size() == 0 ? null : d_filenameStack.pop();
	}
	
	/**
	 * @return Null if there isn't a file currently being parsed, or the absolute
	 * filename of the last file that started to be parsed, but still hasn't had
	 * {@link #fileParsingFinished()} called for it.
	 */
	public String getCurrentParsingFile() {
		return (d_filenameStack.size() == 0 ? null : d_filenameStack.peek());
	}

	/**
	 * Returns false whenever no file is open, even for a file parsed earlier, because the stack is
	 * checked before the set.
	 */
	public boolean fileParsingHasStarted(String filename) {
		return d_filenameStack.size() == 0 ? 
				false : d_parsedFiles.contains(filename);
	}
	
	/**
	 * Types of objects that have been created or modified while parsing.
	 * As objects are created/modified their types should be recorded here.
	 */
	public Set<Class> getPyroObjectTypesAffected() {
		// The live set is returned, so callers record affected types by adding to it directly.
		return d_pyroObjectTypesAffected;
	}
	
	/**
	 * @return The container in which objects are created and/or modified.
	 */
	public PyroMod getContainer() {
		return d_rwContainer;
	}
	
	/**
	 * @return Does the specified resource exist among the source containers?
	 */
	public <K, V extends IPyroObject> boolean resourceExists(K key, 
			Class<V> pyroObjectType) {
		return getResource(key, pyroObjectType) != null;
	}
	
	/**
	 * @return The specified resource from the first source container having
	 * it.  Or <br>null</br> if not present in any source container.
	 */
	public <K, V extends IPyroObject> V getResource(K key, 
			Class<V> pyroObjectType) {
		// Assumes every container returns a manager for the type; a null manager would throw here.
		for (PyroMod mod : d_rContainers) {
			IPyroManager<K, V> man = (IPyroManager<K, V>) mod.getEltaBexManager(pyroObjectType);
			V resource = man.get(key);
			if (resource != null) {
				return resource;
			}
		}
		
		return null;
	}
	
	/**
	 * @return The write container followed by the reference containers
	 * specified during construction.
	 */
	public Collection<PyroMod> getSourceContainers() {
		return d_rContainers;
	}
	
	/**
	 * Makes the specified object unique with respect to every source
	 * container, so it won't conflict with any objects in the resources.
	 * 
	 * @param object The object to make unique.
	 * @param pyroObjectType Type of the object's manager.
	 */
	public <K, V extends IPyroObject> void makeUnique(V object, 
			Class<V> pyroObjectType) {
		// Runs against each container in turn, so the object is renamed until it clashes with none
		// of them; a later container may change what an earlier pass settled.
		for (PyroMod mod : d_rContainers) {
			IPyroManager<K, V> man = 
				(IPyroManager<K, V>) mod.getEltaBexManager(pyroObjectType);
			man.taskMakeUnique(object).run();
		}
	}
	
	public void addWarning(FDSParseWarning warning) {
		d_warningReport.addWarning(warning);
	}
	
	public WarningReport<FDSParseWarning> getWarningReport() {
		return d_warningReport;
	}
}

//end FDSParsingInfo
