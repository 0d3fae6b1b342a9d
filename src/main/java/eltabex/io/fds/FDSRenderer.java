/*
 * Writes a model's simulation objects to an input file and its companion files. collectPyroObjects
 * gathers the model's objects in a fixed order and filters them with FDSEnabledFilter. prepareObjs
 * may then split obstructions around holes and takes a dependency snapshot of the final list.
 * Subclasses turn that prepared list into output through the two abstract methods. The static
 * helpers write the geometry, INI, views, floors and image files and build CHID names. prepareObjs
 * sets the link flag on the renderer's props, and splitObstructions reads it later in the same
 * call, so that step has to come first.
 */
package eltabex.io.fds;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.domain.AWriteablePyroObject;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.LogicOps.AndOp;
import eltabex.domain.controls.LogicOps.NotOp;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.view.ViewList;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.io.GE1File;
import eltabex.io.PyroGeomFile;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.RTree;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.io.FileSystem;
import thunderheadeng.io.streamsrc.IStreamSrc;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public abstract class FDSRenderer {
    /**
     * Holds the object list to render together with the snapshot taken over exactly that list, so
     * both still agree after obstruction splitting has added or removed objects.
     */
    public static class Prep {
        public final Collection<? extends IPyroObject> objs;
        public final DepSnapshot deps;

        public Prep(Collection<? extends IPyroObject> objs, DepSnapshot deps) {
            super();
            this.objs = objs;
            this.deps = deps;
        }
    }

    // call context:
    public static enum RENDER_ORIGIN {
        DEFAULT,
        RUN_FDS,
        RUN_FDS_CLOUD,
        RUN_FDS_CLUSTER,
        RUN_FDS_MPI
    }

    private final PyroMod                 d_model;
    /**
     * Set from props.clone() in the constructor, so setLinkPyroGeom in prepareObjs acts on the
     * renderer's own props object and not on the one passed in.
     */
    private final FDSRenderProps          d_props;
    /**
     * Stored and exposed to subclasses through getRenderOrigin; no method here branches on it.
     */
    private final RENDER_ORIGIN           d_callOrigin;

    /**
     * Uses a linked identity set, which keeps insertion order and adds an object only once even
     * when two lists reach it. Simulation parameters come first, then geometry, grids, bridges and
     * the other lists. Evacuation lists are added only when that feature is enabled, and
     * force-write objects come last.
     */
    public Collection<IPyroObject> collectPyroObjects() {
        Collection<IPyroObject> objs = new LinkedIdentityHashSet<IPyroObject>();
        objs.add(d_model.getSimParams());
        objs.addAll(d_model.getObstructions().flatten());
        objs.addAll(d_model.getGridManager().flatten());
        objs.addAll(d_model.getBridges().flatten());
        // Zones and initial fractions pass through Util.sort before they are added, while the
        // other lists keep their flatten order.
        objs.addAll(Util.sort(d_model.getZoneMgr()));
        objs.addAll(Util.sort(d_model.getExSpecList().getInitialFractions()));
        // The background species is optional, and the null check keeps null out of the set, as the
        // assert below requires.
        if (d_model.getExSpecList().getBackgroundSpecies() != null) objs.add(d_model
                .getExSpecList().getBackgroundSpecies());
        objs.addAll(d_model.getReactions().getActiveReactions());
        // Only HvacLeak entries of the HVAC list are taken here; other HVAC objects enter through
        // collectForceToWriteObjs when they are flagged.
        objs.addAll(d_model.getHvacList().flatten(HvacLeak.class));
        objs.addAll(d_model.getDevices().flatten());
        objs.add(d_model.getBoundaryOutput());
        objs.add(d_model.getPlot3d());
        objs.add(d_model.getHvacNodeOutput());
        objs.add(d_model.getHvacDuctOutput());
        objs.addAll(d_model.getIsofList().flatten());
        objs.addAll(d_model.getProfList().flatten());
        objs.addAll(d_model.getSlcfList().flatten());
        objs.addAll(d_model.getSlcf3dList().flatten());
        objs.addAll(d_model.getMsrStatMgr().flatten());
        objs.addAll(d_model.getViews().flatten());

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
        // Because the set is keyed by identity, a force-write object that was already added keeps
        // its earlier position.
        objs.addAll(collectForceToWriteObjs());
        assert !objs.contains(null);
        return theUtil.filter(objs, new FDSEnabledFilter());
    }

    /**
     * A hole counts as animated when getCtrlBridge finds a ControlBridge on its input that is
     * itself fed by a connection.
     */
    private final static Predicate<IHole> s_animatedHoles = h -> getCtrlBridge(h) != null;
    
    /**
     * From ten libraries (species, reactions, surfaces, materials, particles, link models, spray
     * models, HVAC), picks the AWriteablePyroObject entries with isForceWrite set. The list may
     * hold duplicates; the caller's identity set drops them.
     */
    private Collection<IPyroObject> collectForceToWriteObjs(){
        Collection<IPyroObject> objs = new ArrayList<IPyroObject>();
        Predicate<IPyroObject> p = o-> 
            o instanceof AWriteablePyroObject && 
                ((AWriteablePyroObject)o).isForceWrite();
        objs.addAll(d_model.getExSpecList().flatten(p));
        objs.addAll(d_model.getReactions().flatten(p));
        objs.addAll(d_model.getSurfaceMgr().flatten(p));
        objs.addAll(d_model.getMaterialMgr().flatten(p));
        objs.addAll(d_model.getPartList().flatten(p));
        objs.addAll(d_model.getHeatLinkModels().flatten(p));
        objs.addAll(d_model.getSmokeLinkModels().flatten(p));
        objs.addAll(d_model.getSprinklerLinkModels().flatten(p));
        objs.addAll(d_model.getSprayModels().flatten(p));
        objs.addAll(d_model.getHvacList().flatten(p));
        return objs;
    }

    /**
     * Receives objects that prepareObjs has already handled, plus their snapshot; imgFilenames
     * maps each image to the output file name that copyImages chose for it.
     */
    public abstract void renderObjects(
            IFDSRecordRenderer props,
            Collection<? extends IPyroObject> objs,
            DepSnapshot deps,
            Map<IImage, String> imgFilenames);

    /**
     * Writes the whole output file from the prepared list and snapshot.
     */
    protected abstract void renderFileForVersion(
            File file,
            Collection<? extends IPyroObject> objs,
            DepSnapshot deps) throws IOException;

    protected FDSRenderer(PyroMod model, FDSRenderProps props, RENDER_ORIGIN origin) {
        d_model = model;
        d_props = props.clone();
        d_callOrigin = origin;
    }

    public FDSRenderProps getProps() { return d_props; }

    protected PyroMod getModel() { return d_model; }

    protected RENDER_ORIGIN getRenderOrigin(){ return d_callOrigin; }

    public void renderFile(File file) throws IOException {
        renderFile(file, collectPyroObjects());
    }

    /**
     * Prepares the objects with the pyrogeom preference and the model's unprocessed record text,
     * which decides whether pyrogeom is linked, then hands the result to the subclass.
     */
    public void renderFile(File file, Collection<? extends IPyroObject> pyroObjects)
            throws IOException {
        
        Prep fobjs = prepareObjs(
                pyroObjects, 
                PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM), 
                d_model.getUnprocessedRecords());
        renderFileForVersion(file, fobjs.objs, fobjs.deps);
    }

    public void renderAllObjects(IFDSRecordRenderer props, Map<IImage, String> imgFilenames) {
        Collection<IPyroObject> allObjs = collectPyroObjects();
        renderObjects(props, allObjs, imgFilenames);
    }

    /**
     * Passes false and an empty record text, so splitting happens only when immersed geometry is
     * enabled, and then the link flag becomes true because empty text has no geometry records.
     */
    public void renderObjects(
            IFDSRecordRenderer props,
            Collection<? extends IPyroObject> objs,
            Map<IImage, String> imgFilenames) {
        Prep prep = prepareObjs(objs, false, "");
        renderObjects(props, prep.objs, prep.deps, imgFilenames);
    }

    /**
     * Scans free-form records for namelist groups of the form "&NAME ... /" and reports whether
     * any name, ignoring case, is OBST, HOLE or VENT. For example, "&obst XB=0,1,0,1,0,1 /" gives
     * group "obst", upper-cased to OBST, so the method returns true; "&MISC TMPA=20 /" gives
     * false.
     */
    private static boolean getAdditionalRecordsHasGeom(String unproc) {
        if (unproc.isEmpty()) return false;
        try {
            Set<String> types = Sets.fromArrayHS(new String[] { "OBST", "HOLE", "VENT" });
            // The [^/&]* part requires a record to reach its closing slash before any other &, so
            // in "&A x &VENT y/" only the VENT record matches.
            Pattern recPattern = Pattern.compile("&\\s*([a-zA-Z0-9]+)[^/&]*/");
            Matcher matcher = recPattern.matcher(unproc);

            String type;
            while (matcher.find()) {
                type = matcher.group(1);
                if (types.contains(type.toUpperCase())) return true;
            }
            return false;
        } catch (Throwable t) {
            assert false;
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Copies objs into a new list, so the caller's collection is never changed. Splitting runs
     * only when pyrogeom writing is requested or immersed geometry is enabled. The snapshot is
     * taken after splitting, so it covers the new obstruction pieces and leaves out the removed
     * originals.
     */
    public Prep prepareObjs(
            Collection<? extends IPyroObject> objs,
            boolean writePyroGeom,
            String unprocRecords) {

        List<IPyroObject> objList = new ArrayList<IPyroObject>(objs);
        if (writePyroGeom || d_model.getRastOptions().isFdsGeomEnabled()) {
            // The link flag is true only when the extra records hold no OBST, HOLE or VENT. It
            // must be set before splitObstructions, which reads it back through props to choose
            // its hole filters.
            d_props.setLinkPyroGeom(!getAdditionalRecordsHasGeom(unprocRecords));
            splitObstructions(d_props, d_model.getRastOptions(), objList);
        }

        DepSnapshot dp = new DepSnapshot();
        for (IPyroObject obj : objList)
            dp.takeSnapshot(obj);

        return new Prep(objList, dp);
    }

    protected static boolean writeGE1(
            File outDir,
            String filename,
            PyroMod model,
            Map<IImage, String> imgFilenames) throws IOException {
        return GE1File.writeFile(new File(outDir, filename).getAbsolutePath(), model, imgFilenames);
    }

    /**
     * Takes the first connected source of the input pin and casts it to ControlBridge. It returns
     * that bridge only if the bridge has input connections of its own, so an unfed bridge gives
     * null. With several sources, only the first in iteration order is looked at.
     */
    private static ControlBridge getCtrlBridge(ISignalSink o){
        if (!o.getInputPin().getConnections().isEmpty()) {
            ControlBridge octrl = (ControlBridge) o.getInputPin().getConnectedSources().iterator().next();
            if (!octrl.getInputPin().getConnections().isEmpty()) return octrl;
        }
        return null;
    }

    /**
     * Builds, for each obstruction, the predicate of holes that splitObstructions cuts out of it.
     * Without linked pyrogeom the base accepts no holes; with linking it accepts only animated
     * holes. When immersed geometry is enabled, an obstruction whose OPTION_WRITEGEOM is set
     * accepts every hole.
     */
    private static Function<IObstruction, Predicate<IHole>> getObstPrecutHoleFilter(
            RasterizationOptions rastOptions, boolean pyroGeomLinked){
        
        Predicate<IHole> baseFilter;
        if (!pyroGeomLinked) baseFilter = Filters.alwaysFalse();
        else baseFilter = s_animatedHoles;
        
        boolean immersed = rastOptions.isFdsGeomEnabled();
        if (immersed) return obj->
            obj.getOptions(IObstruction.OPTION_WRITEGEOM) ? Filters.alwaysTrue() : baseFilter;
        // The same baseFilter object is returned for every obstruction, so the LinkedHashSet in
        // splitObstructions collapses these into one entry.
        return obj -> baseFilter;
    }

    protected static boolean writeGeom(
            File outDir,
            String filename,
            PyroMod model,
            Collection<? extends IPyroObject> allObjs,
            boolean linked,
            Map<IObstruction, List<Integer>> obstIxes,
            Map<Vent, Integer> ventIxes,
            boolean force) throws IOException {
    
        // writeGeom gives PyroGeomFile the negation of this predicate, that is, the holes that
        // splitting does not cut.
        Function<IObstruction, Predicate<IHole>> precutHoles = getObstPrecutHoleFilter(
                model.getRastOptions(),
                linked);
        Function<IObstruction, Predicate<IHole>> holeFilters = obst ->
            precutHoles.apply(obst).negate();

        return PyroGeomFile.write(
                outDir,
                filename,
                model,
                allObjs,
                linked,
                obstIxes,
                ventIxes,
                force,
                holeFilters);
    }

    /**
     * Replaces obstructions that intersect selected holes with the pieces returned by
     * intersectHoles. Controlled holes are taken out of the list, and each piece under such a hole
     * gets a new control that is the inverse of the hole's signal, ANDed with the obstruction's
     * own signal when it has one. Results are gathered in parallel and applied to objs only after
     * every task has finished.
     */
    private static void splitObstructions(
            FDSRenderProps props,
            RasterizationOptions rastOptions,
            List<IPyroObject> objs) {

        // With no obstructions or no holes there is nothing to split, and objs is left unchanged.
        if (theUtil.filter(objs, IObstruction.class).isEmpty()) return;
        if (theUtil.filter(objs, IHole.class).isEmpty()) return;

        Function<IObstruction, Predicate<IHole>> holeFilters = getObstPrecutHoleFilter(
                rastOptions, 
                props.getLinkPyroGeom());

        RTree<IHole> holeSearch = new RTree<IHole>();
        Set<Predicate<IHole>> uniqueFilters = new LinkedHashSet<Predicate<IHole>>();
        for (IObstruction obst : theUtil.filter(objs, IObstruction.class))
            uniqueFilters.add(holeFilters.apply(obst));

        // The index holds only holes that at least one obstruction's filter accepts. If the single
        // distinct filter is alwaysFalse, potentialHoles is empty and the method returns below.
        Predicate<IHole> potHoleFilter = Predicates.or(theUtil.toArray(uniqueFilters, Predicate.class));
        Collection<IHole> potentialHoles = theUtil.filter(objs, IHole.class, potHoleFilter);
        if (potentialHoles.isEmpty()) return;
        for (IHole hole : potentialHoles)
            holeSearch.insert(hole.getBounds(), hole);

        Set<IPyroObject> toRemove = Collections
                .synchronizedSet(new LinkedIdentityHashSet<IPyroObject>());

        List<Pair<IObstruction, IHole>> toAdd = Collections
                .synchronizedList(new ArrayList<Pair<IObstruction, IHole>>());
        // One task per obstruction; the tasks share holeSearch and write results only into the
        // synchronized toRemove and toAdd.
        ExecutorService threads = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // objs itself is not changed while tasks run; removals and additions are applied after
        // awaitTermination.
        for (int m = 0; m < objs.size(); ++m) {
            IPyroObject obj = objs.get(m);
            if (!(obj instanceof IObstruction)) continue;
            IObstruction obst = (IObstruction) obj;
            Predicate<IHole> holeFilter = holeFilters.apply(obst);

            threads.submit(() -> {
                // The index was built from the union of filters, so each obstruction filters the
                // found holes again with its own predicate.
                Supplier<Collection<? extends IHole>> getNearHoles = () -> {
                    List<IHole> potHoles = new ArrayList<IHole>();
                    holeSearch.find(
                            /// small penalty for inclusive search allows "on the wall" holes to be selected and excluded
                            new AABoxTest(obst.getBounds(), 1e-6), 
                            (h, ctmt) -> {
                                IHole candidate = h;
                                if (holeFilter.test(candidate)) potHoles.add(candidate);
                            });
                    return potHoles;
                };

                // An empty result leaves the obstruction in place. Otherwise the original is
                // removed and each returned pair is a piece; v2 holds the animated hole the piece
                // belongs to, or null.
                List<Pair<IObstruction, IHole>> resultObsts = obst.intersectHoles(
                        getNearHoles,
                        s_animatedHoles,
                        obst.getDefaultFillSurface());
                if (resultObsts.isEmpty()) return;
                toRemove.add(obj);
    
                for (Pair<IObstruction, IHole> pair : resultObsts) {
                    if (pair.v2 == null) {
                        toAdd.add(pair);
                        continue;
                    }
                    assert getCtrlBridge(pair.v2) != null;
                    // controlled hole: add new obsts with opposite control:
                    toAdd.add(pair);
                    // The controlled hole itself leaves the output list; only the pieces with
                    // inverted control remain for it.
                    toRemove.add(pair.v2);
                }
            });
        }
        // If the wait is interrupted, the trace is printed and the method goes on with the results
        // gathered so far.
        threads.shutdown();
        try {
			threads.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        // Removals are applied first, then the pieces are appended, so new pieces follow every
        // other object in output order.
        objs.removeAll(toRemove);
        final String INV_CTRL_SFX = "invert";
        // Keyed on the pair of obstruction and hole bridges, so a piece whose pair is already a
        // key reuses the bridge built for the earlier piece; the obstruction bridge may be null.
        Map<Pair<ControlBridge, ControlBridge>, ControlBridge> newCtrls = new HashMap<>();
        for (Pair<IObstruction, IHole> p : toAdd) {
            IObstruction obst = p.v1;
            IHole hole = p.v2;
            if (hole != null) {
                ControlBridge holeCtrl = getCtrlBridge(hole);
                assert holeCtrl != null; // see above
                ControlBridge obstCtrl = getCtrlBridge(obst);
                ControlBridge ctrl = newCtrls.computeIfAbsent(new Pair<>(obstCtrl, holeCtrl), pair -> {
                    // For a hole bridge named "DOOR1" this gives "DOOR1_invert", and with an
                    // obstruction bridge "WALL" it gives "WALL_and_DOOR1_invert".
                    String bridgeName = String.format("%s_%s", holeCtrl.getName(), INV_CTRL_SFX);
                    IControl newLogic = new NotOp();
                    // The NOT reads the first connection feeding the hole's bridge, not the bridge
                    // output, and the AND below reads the obstruction bridge's input in the same
                    // way.
                    newLogic.getInputPin().connect(holeCtrl.getInputPin().getConnections().iterator().next());
                    if (obstCtrl != null) {
                        bridgeName = String.format("%s_and_%s", obstCtrl.getName(), bridgeName);
                        AndOp and = new AndOp();
                        and.getInputPin().connect(newLogic.getOutputPins().get(0));
                        and.getInputPin().connect(obstCtrl.getInputPin().getConnections().iterator().next());
                        newLogic = and;
                    }
                    // The new bridge and its logic objects are only wired here; they are not added
                    // to objs.
                    ControlBridge ictrl = new ControlBridge(bridgeName);
                    ictrl.getInputPin().connect(newLogic.getOutputPins().get(0));
                    return ictrl;
                });
                // Existing input connections of the piece are dropped before it is attached to the
                // derived bridge, so it is driven only by the new control.
                obst.getInputPin().disconnectAll();
                obst.getInputPin().connect(ctrl.getOutputPins().get(0));
            }
            objs.add(obst);
        }
    }

    /**
     * The stream is closed by try-with-resources even when writing fails. The fourth writer
     * argument is the negation of the RESULTS_WRITEVIEWS preference.
     */
    protected static void write(
            File outDir,
            String filename,
            boolean writeGE1,
            Collection<? extends IPyroObject> objs) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(
                outDir,
                filename)))) {

            // Starts as an empty box and grows to enclose the bounds of every grid found among
            // objs.
            AABox gridBounds = new AABox();
            for (Grid grid : Hierarchy.flatten(objs, Grid.class))
                gridBounds.add(grid.getBounds());

            INIWriter writer = new INIWriter(gridBounds);
            writer.write(
                    out,
                    writeGE1,
                    PyroPrefs.getBoolean(PyroPrefs.RESULTS_DISPLAYGE1),
                    !PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEVIEWS),
                    objs);
        }
    }

    /**
     * A write failure is only printed, so rendering goes on without the views file; writeFloors
     * behaves the same way.
     */
    protected static void writeViews(File outDir, String filename, ViewList views) {
        try {
            ExportPyroViewsAction.writeViewsFile(new File(outDir, filename), views);
        } catch (IOException e) {
            System.out.println(String.format("Could not write file: %s", filename));
        }
    }

    protected static void writeFloors(File outDir, String filename, FloorManager floors) {
        try {
            ExportPyroFloorsAction.writeFloorsFile(new File(outDir, filename), floors);
        } catch (IOException e) {
            System.out.println(String.format("Could not write file: %s", filename));
        }
    }

    /**
     * Collects the diffuse texture image of each surface with an appearance. The identity map
     * lists an image shared by several surfaces only once. Each image is then written, and the
     * name used is stored as its value.
     */
    protected static Map<IImage, String> copyImages(
            MaterialDB texDB,
            File outDir,
            Collection<? extends IPyroObject> objs) {
        Map<IImage, String> imgFNMap = new LinkedIdentityHashMap<IImage, String>();
        for (Surface surf : theUtil.filter(objs, Surface.class)) {
            Material ti = surf.getAppearance();
            if (ti == null) continue;
            Texture tex = ti.getAttributes().getTexture(MatChannel.DIFFUSE);
            // A null value marks an image not yet written; the loop below fills it in.
            if (tex != null) imgFNMap.put(tex.image, null);
        }

        // for each entry in map, emit image and file :

        for (Map.Entry<IImage, String> entry : imgFNMap.entrySet()) {
            IImage img = entry.getKey();
            String fn = writeImage(outDir, img.getFilename(), img);
            entry.setValue(fn);
        }
        return imgFNMap;
    }

    /**
     * Returns the name of the image file in outDir. If no file has that name, the image is saved
     * under its own name. If one exists and differs or can't be read, it is saved as "<hash of
     * imgName>-<width>x<height>.png", e.g. "…-256x128.png" for a 256 by 128 image. If it is equal,
     * writing is skipped and the original name is returned.
     */
    protected static String writeImage(File outDir, String imgName, IImage img) {
        File imageFile = new File(img.getFilename());
        String imageName = imageFile.getName();
        File outputImageFile = new File(outDir, imageName);
        int saveOptions = 1;
        // check if a file with the specific name exists already, and determine if our version
        // of the image is "the same" as the file on disk
        // if the images are not the same - write our version of the file under an alternate name
        // then save the filename in imgFNMap so that we can refer to the alternate name
        // when we write the GE1 file; this ensure alternate image are correctly mentioned
        // in the GE1 file and also correctly mentioned in the fds file
        if (!outputImageFile.exists()) {
            System.out.printf("Saving image %s...", imageName);
            img.save(outputImageFile.getAbsolutePath(), saveOptions);
            System.out.println("Done");
        } else if (getWriteAlternateImage(img, outputImageFile)) {
            // The alternate name always ends in .png, whatever the source format; only imgName
            // feeds the hash, while the plain name comes from img.getFilename().
            String imageNameAlt = String
                    .format("%d-%dx%d.png", imgName.hashCode(), img.getWidth(), img.getHeight());
            outputImageFile = new File(outDir, imageNameAlt);
            System.out.printf(
                    "A file called \"%s\" already exists! Using alternate name \"%s\"%n",
                    imageName,
                    imageNameAlt);
            img.save(outputImageFile.getPath(), saveOptions);
            imageName = imageNameAlt;
        }
        return imageName;
    }

    /**
     * Loads the file already on disk and compares it with img.makeHashable(). A true result, given
     * when they differ or the file can't be read, sends writeImage to its alternate-name branch.
     */
    private static boolean getWriteAlternateImage(IImage img, File outputImageFile) {
        String outPath = outputImageFile.getPath();
        IStreamSrc src = FileSystem.INSTANCE.getStreamSrc(outPath, 3);
        try {
            Image existing = Image.load(outPath, src);
            final boolean writeOverOriginal;
            if (!img.makeHashable().equals(existing)) {
                writeOverOriginal = true;
            } else {
                writeOverOriginal = false;
                System.out.printf(
                        "Image \"%s\" already exists and is equal. Write skipped.%n",
                        outputImageFile.getName());
            }
            return writeOverOriginal;
        } catch (IOException e) {
            e.printStackTrace();
            // existing file could not be read: write under an alternate name
            return true;
        }
    }

    /**
     * Derives every companion file name from the CHID; for chid "room" this gives room.fds,
     * room.ge1, room.pyrogeom, room.ini, room.views and room.pyrofloors.
     */
    public static class Filenames {

        public final File   dir;
        public final String chid;
        public final String fds, ge1, geom, ini, views, floors;

        public Filenames(File runFolder, String chid) {
            this.fds = chid + ".fds";
            this.dir = runFolder;
            this.chid = chid;
            this.ge1 = chid + ".ge1";
            this.geom = chid + ".pyrogeom";
            this.ini = chid + ".ini";
            this.views = chid + ".views";
            this.floors = chid + ".pyrofloors";
        }
    }

    /**
     * Uses the input file name without its extension, or "fdschid" when that is null or blank, and
     * appends "-scenario" when a scenario name is given. For example, ("Office.fds", "Case A")
     * gives "Office-Case A", then "Office-Case_A". Dots left inside the name are replaced too, so
     * "a.b.fds" gives "a_b". The result is cut to 50 characters.
     */
    public static String generateChid(String fdsInputFileName, String scenarioName) {
        final String chid_default = "fdschid";
        String chid = chid_default;

        if (fdsInputFileName != null) {
            String fnChid = FilenameUtils.removeExtension(fdsInputFileName);
            fnChid = fnChid.trim();
            if (!fnChid.isEmpty()) chid = fnChid;
        }
        if (scenarioName != null) if (!scenarioName.trim().isEmpty()) {
            chid += ("-" + scenarioName.trim());
        }

        CharsetEncoder enc = StandardCharsets.US_ASCII.newEncoder();
        // A name with any non-ASCII character is replaced as a whole by the unsigned decimal hash
        // of the assembled string, scenario part included.
        if (!enc.canEncode(chid)) chid = Integer.toUnsignedString(chid.hashCode());

        chid = chid.replaceAll("[. ]", "_"); // no spaces or dots in CHID
        final int maxLen = 50;
        if (chid.length() > maxLen) chid = chid.substring(0, maxLen);

        assert isValidChid(chid);
        return chid;
    }

    /**
     * With fewer than two scenarios, null is returned, so generateChid adds no suffix; otherwise
     * the active scenario's name is used.
     */
    public static String getDefaultScenarioNameForChid(ScenarioList scenarios) {
        if (scenarios.flatten().size() < 2) return null;
        return scenarios.getActive().getName();
    }

    /**
     * Checks only presence, ASCII and the 50-character limit; spaces and dots pass here, though
     * generateChid removes them on its own.
     */
    public static boolean isValidChid(String chid) {
        return !Objects.isNull(chid) &&
               !chid.isEmpty() &&
                StandardCharsets.US_ASCII.newEncoder().canEncode(chid) &&
                chid.length() <= 50;
    }

    /**
     * Trims first, then truncates, so "  Fire test  " with a maximum of 4 gives "Fire"; null
     * passes through unchanged.
     */
    public static String getProperTitle(String requestedTitle, int maxTitleLength) {
        if (requestedTitle == null) return null;
        String newTitle = requestedTitle.trim();
        if (newTitle.length() > maxTitleLength) newTitle = newTitle.substring(0, maxTitleLength);
        return newTitle;
    }
}
