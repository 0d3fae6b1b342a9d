package eltabex.io.fds.v7.parsers;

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
 * An AFDSObjParser is an AFDS7Parser that parses model
 * objects that can have surface properties applied to them.
 */
public abstract class AFDSObjParser extends AFDS7Parser {
    
    /**
     * Counter for generated names; it only advances when neither an ID nor a record comment
     * supplies a name, so numbering has no gaps among generated names.
     */
    private int d_nextObjNum = 1;
    /**
     * Keyed by object name in insertion order. A value is a single IPyroObject until a second
     * object with the same name arrives, then it becomes a List holding all of them.
     */
    private Map<String, Object> d_compositesMap = new LinkedHashMap<String, Object>();

    /**
     * Create a new instance
     * @param parsingInfo the information object, not {@code null}
     */
    public AFDSObjParser(FDS7ParsingInfo parsingInfo) {
        super(parsingInfo);
    }
    
    /**
     * Generate a name for a model object
     * @param    rec                 The parse record that may contain
     *                               a client-supplied name
     * @param    idKey               The keyword used to retrieve the
     *                               client-supplied name from the
     *                               parse record
     * @param    baseName            The name/string to use for a 
     *                               generated object name
     * @return the model object name
     */
    protected String generateName(FDSParseRecord rec,
                                  String idKey,
                                  String baseName) {
        if (idKey != null) {
            // An empty ID is treated like a missing one and falls through to the comment or a
            // generated name.
            String id = rec.getString(idKey);
            if (id != null  &&
                ! id.isEmpty()) {
                return id;
            }
        }
        
        String desc = rec.getComment();
        // With baseName "OBST" and the counter at 3, this gives "OBST #3" (subject to the
        // localized format) and the next generated name uses 4.
        if (desc == null  ||  desc.equals("")) {
            desc = String.format(Intl.intl("%1$s #%2$d"),
                                 baseName,
                                 d_nextObjNum++);
        }
        return desc;
    }
    
    /**
     * Add a list of objects
     * <p>
     * If the list contains more than one object, a composite
     * object will be created to hold the objects.
     * @param name the name to use for the composite object, if needed
     * @param objs the objects to add
     */
    protected void addObjects(String name, List<? extends IPyroObject> objs) {
        // An empty list adds nothing, not even an empty composite.
        if (objs.isEmpty()) {
            return;
        }
        
        // A single object is added directly, so no one-member group is created for it.
        if (objs.size() == 1) {
            addObject(objs.get(0));
        } else {
            ModelComposite group = new ModelComposite(name);
            group.addAll(objs);
            addObject(group);
        }
    }
    
    /**
     * Add an object
     * @param obj the object to add
     */
    protected void addObject(IPyroObject obj) {
        String name = Util.getName(obj);
        // Objects are not placed in the model here; they are collected by name and only attached
        // to the obstructions root in done().
        Object existingEntry = d_compositesMap.get(name);
        if (existingEntry != null) {
            if (existingEntry instanceof List<?>) {
                @SuppressWarnings("unchecked")
                List<IPyroObject> list = (List<IPyroObject>)existingEntry;
                list.add(obj);
            } else {
                // Second object under this name: the stored single object is promoted to a list so
                // both are kept in arrival order.
                List<IPyroObject> list = new ArrayList<IPyroObject>();
                list.add((IPyroObject)existingEntry);
                list.add(obj);
                d_compositesMap.put(name, list);
            }
        } else {
            d_compositesMap.put(name, obj);
        }
    }
    
    @Override
    public void done() throws FDSRecordFormatException {
        // Entries reach the root in the order their names were first seen. Names shared by several
        // objects become one composite named after that shared name.
        ModelComposite root = getContainer().getObstructions();
        for (Map.Entry<String,  Object> entry : d_compositesMap.entrySet()) {
            Object objVal = entry.getValue();
            if (objVal instanceof IPyroObject) {
                IPyroObject obj = (IPyroObject)objVal;
                root.add(obj);
                flagObjectAdded(obj);
                
            } else {
                // addObject only ever stores an IPyroObject or a List, so anything that is not an
                // object must be a list.
                assert objVal instanceof List<?>;
                @SuppressWarnings("unchecked")
                List<IPyroObject> objs = (List<IPyroObject>)objVal;
                ModelComposite comp = new ModelComposite(entry.getKey());
                comp.addAll(objs);
                root.add(comp);
                flagObjectAdded(comp);
            }
        }
    }

    /**
     * Get the model's default material
     * @return the default surface object
     */
    protected DefaultSurface getDefaultMat() {
        return getContainer().getSurfaceMgr().getDefaultSurfaceObj();
    }
    
    /**
     * Retrieve the surface or create an error
     * @param    rec                 The record used to create an
     *                               exception if the surface cannot
     *                               be found or if the surface
     *                               cannot be applied to the object
     *                               specified in the record
     * @param    surfaceName         The surface name to lookup
     * @param    filter              A predicate for determining
     *                               whether the surface can be applied
     *                               to the object represented by the
     *                               record
     * @return the corresponding surface object or the default
     * material
     * @throws FDSRecordFormatException if the surface name is
     * specified and the surface cannot be found or if the surface
     * cannot be applied to the object specified in the record
     */
    protected Surface getSurfaceSafe(FDSParseRecord rec,
                                     String surfaceName,
                                     Predicate<Surface> filter)
                                             throws FDSRecordFormatException {
        // A missing surface name is not an error and falls back to the default material. A name
        // that is given but unknown or unsuitable throws instead.
        if (surfaceName == null) {
            return getDefaultMat();
        }
        Surface mat = findObject(Surface.class, surfaceName);
        if (mat == null) {
            throw new FDSRecordFormatException
                (rec,
                 String.format(Intl.intl("The SURF, %s, does not exist in the model."),
                               surfaceName));
        }
        if ( ! filter.test(mat)) {
            throw new FDSRecordFormatException
                (rec,
                 String.format(Intl.intl("The SURF, %1$s, cannot be applied to the %2$s."),
                               surfaceName,
                               rec.getType()));
        }
        return mat;
    }
    
    /**
     * Parse an EvacProps object
     * @param rec the parse record
     * @param evacKey ignored
     * @param meshIDKey ignored
     * @return the evacuation properties
     * @throws FDSRecordFormatException if the mesh ID is not valid
     */
    protected EvacProps parseEvac(FDSParseRecord rec, String evacKey, String meshIDKey)
            throws FDSRecordFormatException {
        // Encoding: 0 when EVACUATION is absent, 2 when true, 1 when false.
        int options = 0;
        Boolean evacFlag = rec.getBoolean("EVACUATION");
        if (evacFlag == null) {
            options = 0;
        } else if (evacFlag == true) {
            options = 2;
        } else if (evacFlag == false) {
            options = 1;
        }
        
        Grid mesh = null;
        if (rec.contains("MESH_ID")) {
            // The final true argument is passed through to findObject; per the method contract, an
            // invalid mesh ID ends in an exception.
            mesh = findObject(rec, Grid.class, rec.getString("MESH_ID"), true);
        }
        
        // Without a mesh and without an EVACUATION flag, the shared DEFAULT instance is returned
        // rather than a new one.
        return
            (mesh == null  &&  options == 0  ?
             EvacProps.DEFAULT :
             EvacProps.get(options, mesh));
    }
}
