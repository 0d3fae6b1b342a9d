package eltabex.legacy_2012_1.io.fds;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import eltabex.legacy_2012_1.domain.reaction.Reaction;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import eltabex.legacy_2012_1.io.GE1File;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2012_1.util.Util;

import thunderheadeng.io.CopyFile;

/**
 * Writes a EltaBex model out to an FDS file.
 * <p>
 * This class is the abstract base class for renderers of an FDS model.
 */
public abstract class FDSRenderer {
    /** The model containing the objects to be rendered */
    private final PyroMod d_model;
    
    
    /**
     * Class constructor
     * 
     * @param m the model to be rendered
     */
    protected FDSRenderer(PyroMod m) {
        d_model = m;
    }
    
    
    /** Returns the model being rendered. */
    protected PyroMod getModel() {
        return d_model;
    }
    
    
    /**
     * Returns a collection of the objects from the document that
     * should be rendered to the FDS file.
     * 
     * @return a collection of the objects to be rendered
     */
    private Collection<IPyroObject> collectPyroObjects() {
        // The order of these additions is the order the objects are handed to renderObjects, so
        // moving a group changes where its records appear in the output.
        Collection<IPyroObject> objs = new ArrayList<IPyroObject>();
        
        objs.add(d_model.getSimParams());
        objs.addAll(d_model.getObstructions().flatten());
        objs.addAll(d_model.getGridManager().flatten());
        objs.addAll(d_model.getZoneLeakMgr().flatten());
        // Zones and extra species are sorted here, while the other groups keep the order their
        // managers flatten them into.
        objs.addAll(Util.sort(d_model.getZoneMgr()));
        objs.addAll(Util.sort(d_model.getExSpecList()));
        
        Reaction activeReac = d_model.getReactions().getActiveReaction();
        
        // Only the active reaction is rendered, and none at all when the model has no active
        // reaction.
        if (activeReac != null) {
            objs.add(activeReac);
        }
        
        objs.addAll(d_model.getDevices().flatten());
        objs.add(d_model.getBoundaryOutput());
        objs.add(d_model.getPlot3d());
        objs.addAll(d_model.getIsofList().flatten());
        objs.addAll(d_model.getProfList().flatten());
        objs.addAll(d_model.getSlcfList().flatten());
        objs.addAll(d_model.getMsrStatMgr().flatten());
        objs.addAll(d_model.getHvacList().flatten());
        
        // The evacuation groups are collected only when evacuation is enabled on the model;
        // otherwise none of them reach the file, whatever their own enabled state.
        if (d_model.getFdsEvacEnabled()) {
            objs.addAll(d_model.getPersList().flatten());
            objs.addAll(d_model.getExitList().flatten());
            objs.addAll(d_model.getEvacList().flatten());
            objs.addAll(d_model.getEntrList().flatten());
            objs.addAll(d_model.getEvhoList().flatten());
            objs.addAll(d_model.getDoorList().flatten());
            objs.addAll(d_model.getCorrList().flatten());
            objs.addAll(d_model.getEvssList().flatten());
        }
        
        // now remove all objects that aren't enabled
        
        return new FilteredCollection<IPyroObject>(
                objs, IPyroObject.class, new FDSEnabledFilter());
    }
    
    
    /**
     * Renders FDS records for all supplied objects into the record
     * renderer.
     * 
     * @param renderer the renderer to direct the records to
     * @param objs the objects to be rendered
     * @param deps an accounting of all dependencies (i.e., objects
     *   that an object is dependent on or vice-versa)
     */
    public abstract void renderObjects(IFDSRecordRenderer renderer,
                                       Collection<? extends IPyroObject> objs,
                                       DepSnapshot deps);
    
    
    /**
     * Renders FDS records for all objects from the model into an FDS
     * file.
     * 
     * @param file the file to render the model into
     * @param props the properties to use when rendering the model
     * @param pyroObjects the Pyro objects to save to the FDS file
     * @param deps an accounting of all dependencies (i.e., objects
     *   that an object is dependent on or vice-versa)
     * 
     * @throws IOException if the FDS file cannot be written
     */
    protected abstract void renderFileForVersion(File file,
                                                 FDSRenderProps props,
                                                 Collection<? extends IPyroObject> pyroObjects,
                                                 DepSnapshot deps)
        throws IOException;
    
    
    /**
     * Renders FDS records for all objects from the model into the
     * specified FDS file, using the render settings from the
     * specified file settings object.
     * 
     * @param file the file to render the model into
     * @param props the properties to use when rendering the model
     * @throws IOException if the FDS file cannot be written
     */
    public void renderFile(File file, FDSRenderProps props) throws IOException {
        renderFile(file, props, collectPyroObjects());
    }
    
    
    /**
     * Renders FDS records for all objects supplied in the collection
     * <code>pyroObjects</code> into the specified FDS file.
     * 
     * @param file the file to render the model into
     * @param props the properties to use when rendering the model
     * @param pyroObjects the Pyro objects to save to the FDS file
     * 
     * @throws IOException if the FDS file cannot be written
     */
    public void renderFile(File file,
                           FDSRenderProps props,
                           Collection<? extends IPyroObject> pyroObjects) throws IOException
    {
        // The snapshot is taken from exactly the objects being written, so a caller that passes a
        // subset gets dependencies computed for that subset alone.
        DepSnapshot deps = collectDependedOns(pyroObjects);
        renderFileForVersion(file, props, pyroObjects, deps);        
    }
    
    
    /**
     * Renders FDS records for each object in the model into
     * <code>renderer</code>.
     * 
     * @param renderer The record renderer to render the FDS records into.
     */
    public void renderAllObjects(IFDSRecordRenderer renderer) {
        Collection<IPyroObject> allObjs = collectPyroObjects();
        renderObjects(renderer, allObjs);
    }
    
    
    /**
     * Renders FDS records for each object in <code>objs</code> into
     * <code>renderer</code>.
     *
     * @param renderer the record renderer to render the FDS records into
     * @param objs the Pyro objects for which to generate FDS records
     */
    public void renderObjects(IFDSRecordRenderer renderer,
                              Collection<? extends IPyroObject> objs) {
        // Dependencies are recomputed on every call, so a caller that already holds a snapshot can
        // use the three-argument overload instead.
        DepSnapshot deps = collectDependedOns(objs);
        renderObjects(renderer, objs, deps);
    }
    
    
    /**
     * For each item in <code>objs</code>, this method examines the
     * item's dependencies (i.e., objects that an object is dependent on
     * or vice-versa).  These dependencies are mapped into the returned
     * map.
     * 
     * @param objs the objects for which to collect dependencies
     * @return a map of all object dependencies that are known about
     */
    public static DepSnapshot collectDependedOns(Collection<? extends IPyroObject> objs) {
        DepSnapshot dp = new DepSnapshot();
        
        // Every object is snapshotted before any mapping is removed, so the removal below sees the
        // complete set.
        for (IPyroObject obj : objs) {
            dp.takeSnapshot(obj);
        }
        
        // Mappings for the objects being rendered are then dropped, which leaves the dependencies
        // that point outside the rendered collection.
        dp.removeMappings(objs);
        return dp;
    }
    
    
    /**
     * Writes <code>model</code> to a GE1 file with the specified name
     * <code>filename</code>, which is relative to the directory
     * <code>outDir</code>.
     * 
     * @param outDir The directory to contain the GE1 file.
     * @param filename The GE1 file to save to.
     * @param model The model to save to the GE1 file.
     * 
     * @return <code>true</code> if successful
     */
    protected static boolean writeGE1(File outDir,
                                      String filename,
                                      PyroMod model) throws IOException {
        return GE1File.writeFile(
            new File(outDir, filename).getAbsolutePath(),
            model);
    }
    
    
    /**
     * Writes a settings file (INI) for Smokeview.
     * 
     * @param outDir the output directory
     * @param filename the name of the INI file
     * @param writeGE1 whether or not a GE1 file is present
     * 
     * @throws IOException if the INI file cannot be written
     */
    protected static void writeSmokeViewIni(
		File outDir,
		String filename,
		boolean writeGE1) throws IOException {
        // The writer is closed only on the normal path; if a write throws, it stays open.
        PrintWriter iniWriter = new PrintWriter(
            new BufferedWriter(
                new FileWriter(
                    new File(outDir, filename))));
        
        if (writeGE1) {
            // Each preference is written as two lines, the key followed by its value, which is why
            // writeSVINIPref prints them separately.
            writeSVINIPref(iniWriter, "BLOCKLOCATION", 5);
        }
        
        writeSVINIPref(iniWriter, "SHOWNORMALWHENSMOOTH", 1);
        writeSVINIPref(iniWriter, "SHOWALLTEXTURES", 1);
        iniWriter.close();
    }
    
    
    private static void writeSVINIPref(PrintWriter writer, String pref, Object value) {
        writer.println(pref);
        writer.println(value.toString());
    }
    
    
    /**
     * Writes the textures used by the surfaces in <code>objs</code> into <code>outDir</code>.
     */
    protected static void copyTextures(TextureDB texDB, File outDir, Collection<? extends IPyroObject> objs) {
        // A TreeSet removes duplicate texture IDs shared by several surfaces and visits them in
        // sorted order, so each texture is written once.
        Set<String> needed = new TreeSet<String>();
        
        for (IPyroObject obj : objs) {
            if (obj instanceof Surface) {
                TextureInfo ti = ((Surface)obj).getTextureInfo();
                
                if (ti != null) {
                    String texname = ti.getTexID();
                    
                    needed.add(texname);
                }
            }
        }
        
        for (String texname : needed) {
            // This holds only when assertions are enabled; otherwise an unknown name reaches
            // getDefaultInfo and is skipped if that returns null.
            assert texDB.names().contains(texname);
            
            TextureInfo texinfo = texDB.getDefaultInfo(texname);
            
            if (texinfo != null) {
                String texID = texinfo.getTexID();                
                Texture tex = texDB.getTexture(texID);                
                // The output file is named after the default info's texture ID, which may differ
                // from the ID the surface requested.
                File texFile = new File(outDir, texID);
                
                try {
                    texFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A texture whose file cannot be created is skipped, and the remaining
                    // textures are still copied.
                    continue;
                }
                
                tex.getImage().save(texFile.getAbsolutePath());
            }
        }
    }
    
    
    /**
     * Copies <code>src</code> to the location <code>dest</code>.
     */
    protected static void copyFile(File src, File dest) throws IOException {
        CopyFile.copy(src, dest);
    }
    
    
    /**
     * Returns a proper CHID.
     */
    public static String getProperCHID(String requestedCHID, int maxChidLength) {
        if (requestedCHID == null) {
            return null;
        }
        
        String newCHID = requestedCHID.trim();
        
        // first remove the file extension (if any)
        File temp = new File(newCHID);
        newCHID = temp.getName();
        
        int extIndex = newCHID.lastIndexOf('.');
            
        // Only the last dot counts as the extension, so "a.b.fds" becomes "a.b" and then "a_b"
        // after the replacements below.
        if (extIndex >= 0) {
            newCHID = newCHID.substring(0, extIndex);
        }
        
        // now replace invalid chids
        newCHID = newCHID.replace('.', '_');
        newCHID = newCHID.replace(' ', '_');
        
        // Truncation happens after the replacements, so the length limit applies to the final
        // CHID; a negative maxChidLength makes substring throw.
        if (newCHID.length() > maxChidLength) {
            newCHID = newCHID.substring(0, maxChidLength);
        }
        
        return newCHID;
    }
    
    
    /**
     * Returns a proper TITLE.
     */
    public static String getProperTitle(String requestedTitle, int maxTitleLength) {
        if (requestedTitle == null) {
            return null;
        }
        
        // The title is trimmed but not otherwise altered; only its length is limited.
        String newTitle = requestedTitle.trim();
        
        if (newTitle.length() > maxTitleLength) {
            newTitle = newTitle.substring(0, maxTitleLength);
        }
        
        return newTitle;
    }
}
