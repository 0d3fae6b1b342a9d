package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.stage.FileChooser;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ReplacePreserveTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetForceWriteTask;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.gui.ConvertCadLinesDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.gui.devices.DevcEditorFactory;
import eltabex.gui.devices.DeviceDlg;
import eltabex.gui.devices.IDevcEditor;
import eltabex.io.TimeHistoryData;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.DecoratedIcon;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

public class Actions {

    private static class NewDeviceAction<T extends IDevice> extends guiAction {

        private static final long serialVersionUID = -2753847817063318197L;
        private final Class<T> d_class;
        private final Function<PyroMod, ? extends IDevcEditor<T>> d_editor;

        public NewDeviceAction(String title, Class<T> type, int hvacType) {
            this(title, type, null, hvacType);
        }

        public NewDeviceAction(String title, Class<T> type, Icon icon, int hvacType) {
            this(title, type, icon, mod -> {
                IDevcEditor<T> editor = DevcEditorFactory.create(mod, type, IDevcEditor.Mode.CREATE, hvacType);
                return editor;
            });
        }

        public NewDeviceAction(String title, Class<T> type, Icon icon, Function<PyroMod, ? extends IDevcEditor<T>> editor) {
            super(title, icon);
            d_class = type;
            d_editor = editor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = EltaBex.getApp();
            PyroMod pyMod = pySim.getMediator();

            DeviceDlg<T> dlg = newDevcDlg(d_class, d_editor);
            if(dlg == null)
                return;

            // A modal result of 1 means the dialog was accepted; any other result discards the new
            // device.
            if (dlg.doModal() == 1) {
                T obj = dlg.save(null);

                // Adding inside a select task makes the new device selected after creation and
                // undoable as one step.
                SelectTask wrapper = new SelectTask(pyMod, obj);
                wrapper.addTask(new AddTask<>(pyMod.getDevices(), obj));
                pyMod.getTaskManager().exec(wrapper, Intl.intl("New Device"));
            }
        }
    }

    private static class SetReactionAction extends guiAction {

        private static final long serialVersionUID = -440688445518228251L;

        public SetReactionAction() {
            super(Intl.intl("Set as Active Reaction"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Collection<Reaction> selReacs = pyMod.getSelectionModel().getSelected(Reaction.class);
            // Acting requires exactly one selected reaction; zero or several does nothing.
            if (selReacs.size() != 1) {
                return;
            }

            Task tsk = pyMod.getReactions().taskSetActiveReaction(selReacs.iterator().next());
            pyMod.getTaskManager().exec(tsk, Intl.intl("Set Active Reaction"));
        }
    }

    private static class ClearReactionAction extends guiAction {

        private static final long serialVersionUID = 2848291704782496755L;

        public ClearReactionAction() {
            super(Intl.intl("Set Reaction Inactive"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Collection<Reaction> selReacs = pyMod.getSelectionModel().getSelected(Reaction.class);
            if (selReacs.size() != 1) {
                return;
            }

            Task tsk = pyMod.getReactions().taskClearActiveReaction(selReacs.iterator().next());
            pyMod.getTaskManager().exec(tsk, Intl.intl("Set Reaction Inactive"));
        }
    }

    private static class TCPlotsAction extends guiAction {

        private static final long serialVersionUID = 2337901439261898105L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/results2D16.gif");

        public TCPlotsAction() {
            super(Intl.intl("View Time History Results") + "...", ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            JFrame frm = app.getMainFrame();

            File[] fdsFiles = getFDSFiles(app);
            // Index 3 of the FDS file list is taken as the default CSV to open; with no file list
            // the chooser falls back to the last opened directory.
            File defFile = (fdsFiles == null ? null : fdsFiles[3]);

            // choose the file
            guiJFXFileChooser chooser = new guiJFXFileChooser(
                    defFile != null ? defFile.getName() : null,
                    defFile != null ? defFile.getAbsolutePath() : PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                    null,
                    false,
                    false,
                    false,
                    new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_CSV}
            );
            File f = chooser.showOpenDialog();
            if (f == null) {
                return;
            }
            // The chosen folder is remembered so the next open dialog starts there.
            PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

            try {
                TimeHistoryData data = new TimeHistoryData(f);
                TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
                dlg.setVisible(true);
            } catch (Throwable t) {
                guiUtil.showError(frm, Intl.intl("CSV Error"),
                        String.format(Intl.intl("Error Reading %s"), f.getName()), t);
            }
        }
    }

    private static class ClearBackgroundSpecAction extends guiAction {

        private static final long serialVersionUID = 1L;

        public ClearBackgroundSpecAction() {
            super(Intl.intl("Set Species as Non-Background"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // Passing null clears the background species rather than choosing one.
            Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(null);
            pyMod.getTaskManager().exec(t, getName());
        }
    }

    private static class SetBackgroundSpecAction extends guiAction {

        private static final long serialVersionUID = 1L;

        public SetBackgroundSpecAction() {
            super(Intl.intl("Set as Background Species"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Collection<ExSpec> selSpecs = pyMod.getSelectionModel().getSelected(ExSpec.class);
            // Exactly one selected species is required; otherwise nothing happens.
            if (selSpecs.size() != 1) {
                return;
            }

            Task t = pyMod.getExSpecList().taskSetBackgroundSpecies(selSpecs.iterator().next());
            pyMod.getTaskManager().exec(t, Intl.intl("Set Background Species"));
        }
    }

        private static class SortAction extends guiAction {

        private static final long serialVersionUID = -3609795906592900294L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/sorttree.gif");

        public SortAction() {
            super(Intl.intl("Sort by Name"), ICON);
            putValue(SHORT_DESCRIPTION, Intl.intl("Sort by Name"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();

            Set<Composite> groups = mediator.getSelectionModel().getSelected(Composite.class);

            // create a task
            CompositeTask task = new CompositeTask(mediator);
            for (Composite group : groups) {
                task.addTask(new SortByNameTask(group));
            }

            mediator.getTaskManager().exec(task, Intl.intl("Sort by Name"));
        }
    }

    private abstract static class AForceToWriteAction extends guiAction {

        private static final long serialVersionUID = 5798507937509893201L;

        public AForceToWriteAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            PyroMod mod = app.getMediator();

            app.beginWaitCursor();

            Collection<NamedPyroObject> sel = getSelection(mod);
            NamedPyroObject[] objs = new NamedPyroObject[sel.size()];
            sel.toArray(objs);
            // The task receives every selected named object, including ones skipped by
            // updateState; those are only filtered when deciding whether to enable the action.
            mod.getTaskManager().exec(new SetForceWriteTask(getEnabled(), objs), "Set Force Write");

            app.endWaitCursor();
        }

        private Collection<NamedPyroObject> getSelection(PyroMod mod) {
            return mod.getSelectionModel().getSelected(NamedPyroObject.class);
        }

        /**
         * True for the enabling subclass and false for the disabling one; it is both the value
         * written and the state that counts as already done.
         */
        abstract boolean getEnabled();

        public void updateState(PyroMod mod) {
            Collection<NamedPyroObject> selObjs = getSelection(mod);
            boolean shouldEnable = false;

            // Enabled when at least one selected object would change: its flag differs from the
            // target state and it is not a predefined surface, a geometry object or a group.
            // Otherwise the action stays disabled.
            for (NamedPyroObject obj : selObjs) {
                if (obj.isForceWrite() == getEnabled()) {
                    continue;
                }
                if ((obj instanceof Surface) && ((Surface) obj).isPredefined()) {
                    continue;
                }

                if( obj instanceof AFDSObject || obj instanceof Composite )
                    continue;
                
                shouldEnable = true;
                break;
            }

            setEnabled(shouldEnable);
        }
    }

    private static class SetAsDefaultSurfAction extends guiAction {

        private static final long serialVersionUID = 7406551533016012983L;

        public SetAsDefaultSurfAction() {
            super(Intl.intl("Set as the Default Surface"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            SimParams.Misc misc = pyMod.getSimParams().getMisc();

            Collection<Surface> selSurfs = pyMod.getSelectionModel().getSelected(Surface.class);
            // Exactly one selected surface is required; otherwise nothing happens.
            if (selSurfs.size() != 1) {
                return;
            }
            Surface selSurf = selSurfs.iterator().next();

            pyMod.getTaskManager().exec(misc.taskSetSurfDefault(selSurf), Intl.intl("Set Default Surface"));
        }
    }

    private static class EnableForceToWriteAction extends AForceToWriteAction {

        private static final long serialVersionUID = 2883115053592738359L;

        public EnableForceToWriteAction() {
            super(Intl.intl("Enable Always Write"));
        }

        @Override
        boolean getEnabled() {
            return true;
        }
    }

    private static class DisableForceToWriteAction extends AForceToWriteAction {

        private static final long serialVersionUID = 7970169758889109186L;

        public DisableForceToWriteAction() {
            super(Intl.intl("Disable Always Write"));
        }

        @Override
        boolean getEnabled() {
            return false;
        }
    }

    private static class TimeHistoryResultsAction extends ViewResultsAction {

        private static final long serialVersionUID = 3455292903861794750L;
        private final int d_fileIx;

        public TimeHistoryResultsAction(String name, javax.swing.Icon icon, int fileIx) {
            super(name, new DecoratedIcon(PyroGuiUtil.loadEltaBexIcon("results2D16.gif"), icon, 3));
            d_fileIx = fileIx;
        }

        @Override
        protected File getResultsFile(EltaBex app) {
            File[] files = getFDSFiles(app);
            if (files != null) {
                // Returns null when no FDS files are known; handling of the null result is left to
                // the base results action.
                return files[d_fileIx];
            }
            return null;
        }

        @Override
        protected void showResults(File csvFile) {
            JFrame frm = EltaBex.getApp().getActiveFrame();

            try {
                TimeHistoryData data = new TimeHistoryData(csvFile);
                TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
                dlg.setVisible(true);
            } catch (Throwable t) {
                guiUtil.showError(frm, Intl.intl("CSV Error"),
                        String.format(Intl.intl("Error Reading %s"), csvFile.getName()), t);
            }
        }
    }

    private static class SelectHvacNetwork extends guiAction {

        private static final long serialVersionUID = 6100450032999815574L;

        public SelectHvacNetwork() {
            super(Intl.intl("Select HVAC Network"));
            putValue(SHORT_DESCRIPTION, Intl.intl("Select the entire HVAC network containing the selected objects."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            EltaBex app = EltaBex.getApp();
            PyroMod mod = app.getMediator();

            app.beginWaitCursor();

            Collection<IPyroObject> sel = getSelection(app.getMediator());

            // build the connectivity
            Map<IPyroObject, Collection<IPyroObject>> implicitLinks = new IdentityHashMap<>();
            Function<IPyroObject, Collection<IPyroObject>> listMaker = (IPyroObject o) -> {
                return new ArrayList<>();
            };
            
            // ducts to node
            for( HvacDuct duct : mod.getObstructions().flatten(HvacDuct.class) ) {
                for( HvacNode node : duct.getNodes() ) {
                    if( node == null )
                        continue;
                    
                    // link the node to the duct
                    Collection<IPyroObject> ducts = implicitLinks.computeIfAbsent(node, listMaker);
                    ducts.add(duct);
                }
            }
            
            // node to vent
            for( HvacNode node : mod.getObstructions().flatten(HvacNode.class) ) {
                if (node.getNodeType() != HvacNode.NodeType.VENT)
                    continue;
                
                Vent vent = node.getVent();
                if( vent == null )
                    continue;
                
                // link the vent to the node
                Collection<IPyroObject> nodes = implicitLinks.computeIfAbsent(vent, listMaker);
                nodes.add(node);
            }
            
            // breadth-first search over the network
            List<IPyroObject> result = new ArrayList<>();

            // Breadth-first search seeded with the HVAC selection; `closed` is identity-based, so
            // each object is queued and added to `result` at most once even when ducts share nodes
            // or links form cycles. The seed objects themselves are always part of the result.
            Deque<IPyroObject> open = new ArrayDeque<>(sel);
            Set<IPyroObject> closed = new IdentityHashSet(sel);

            while (!open.isEmpty()) {
                IPyroObject comp = open.removeFirst();
                result.add(comp);

                // We always expand on links.
                for (IPyroObject obj : implicitLinks.getOrDefault(comp, Collections.emptyList())) {
                    if( closed.add(obj) )
                        open.addLast(obj);
                }

                if (comp instanceof HvacNode) {
                    HvacNode node = (HvacNode) comp;

                    // We never expand on nodes, unless we have a vent node.
                    if (node.getNodeType() != HvacNode.NodeType.VENT) {
                        continue;
                    }

                    Vent vent = node.getVent();
                    if( vent != null && closed.add(vent) )
                        open.addLast(vent);
                    
                } // the end nodes of a duct are members
                else if (comp instanceof HvacDuct) {
                    HvacDuct duct = (HvacDuct) comp;

                    // Duct endpoints may be null (an unconnected end); these are skipped here just
                    // as in the link-building loop.
                    for( HvacNode node :duct.getNodes() ) {
                        if( node != null && closed.add(node) )
                            open.addLast(node);
                    }
                }
            }

            mod.getTaskManager().exec(new SelectTask(mod, result), Intl.intl("Select HVAC Network"));

            app.endWaitCursor();
            
            // The count includes the originally selected objects, so with any selection it is at
            // least the selection size.
            String msg = result.isEmpty()? Intl.intl("No objects selected") : String.format(Intl.intl("%d objects selected"),result.size());
            JOptionPane.showMessageDialog(app.getActiveFrame(), msg);
        }

        public void updateState(PyroMod mod) {
            // at least one HVAC component or HVAC vent selected
            boolean enabled = !getSelection(mod).isEmpty();
            setEnabled(enabled);
        }

        private Collection<IPyroObject> getSelection(PyroMod mod) {
            // Only HVAC geometry components and vents whose surface is the predefined HVAC surface
            // seed the search, and the action is enabled only when at least one such object is
            // selected.
            return mod.getSelectionModel().flatten(IPyroObject.class,
                    obj -> obj instanceof IHvacGeomComp || (obj instanceof Vent && ((Vent) obj).getSurface().isPredefined(PredefSurf.HVAC)));
        }
    }

    private static class ExtrudeLinesAction extends guiAction {

        private static final long serialVersionUID = -4524190554003085090L;

        public ExtrudeLinesAction() {
            super(Intl.intl("Convert CAD lines into Walls"));
            putValue(SHORT_DESCRIPTION, Intl.intl("Convert CAD lines into walls by extruding up."));
        }

        private Collection<GenericGeomSrc> getObjects() {
            return EltaBex.getApp().getMediator()
                    .getSelectionModel()
                    .flatten(GenericGeomSrc.class, new Predicate<GenericGeomSrc>() {
                        @Override
                        public boolean test(GenericGeomSrc o) {
                            // Only sources whose primitives are all of kind 2 and that also have
                            // as many of kind 7 qualify; an empty geometry (count 0) is rejected.
                            int lcount = o.getGeom().getNumPrims(2);
                            return lcount != 0 && lcount == o.getGeom().getNumPrims(7);
                        }
                    });
        }

        @Override
        public void updateEnabled() {
            setEnabled(!getObjects().isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Collection<GenericGeomSrc> lobjs = getObjects();
            if (lobjs.isEmpty()) {
                return;
            }

            // get the info
            ConvertCadLinesDlg dlg = new ConvertCadLinesDlg(EltaBex.getApp().getMainFrame());
            if (dlg.doModal() != 1) {
                return;
            }

            // build the new objects
            PyroMod domain = EltaBex.getApp().getMediator();
            double thickness = dlg.getWallThickness().get(SI.METER);
            double height = dlg.getWallHeight().get(SI.METER);
            WallGeom.Alignment alignment = WallGeom.Alignment.CENTER;
            // Every new wall uses the model's current default surface, not the surface of the
            // source object.
            Surface[] surf = new Surface[]{domain.getDefaultSurface()};

            List<GenericGeomSrc> removeObjs = new ArrayList<>(lobjs.size());
            List<Obstruction> newObjs = new ArrayList<>(lobjs.size());

            for (GenericGeomSrc lobj : lobjs) {
                IGeomNode geom = lobj.getGeom();
                IPropsSrc oldProps = lobj.getDisplayProps();

                // explode the current geometry and convert curves to walls
                List<ICurve> curves = thunderheadeng.geometry.objs.GeomUtil.explode(geom.flatten().getLocalGeom(), new Class[]{ICurve.class});
                List<WallGeom> wallGeoms = new ArrayList<>(curves.size());
                List<Color> newColors = new ArrayList<>();

                // Curve m takes its color from display property m, so this relies on explode
                // returning curves in the same order and count as the source's per-primitive
                // properties.
                for (int m = 0; m < curves.size(); ++m) {
                    IPrimProps pprops = oldProps.get(m);
                    ICurve curve = curves.get(m);

                    WallGeom wgeom = new WallGeom(curve, alignment, thickness, height, 0);
                    wallGeoms.add(wgeom);
                    // One color per generated primitive keeps the color list aligned with the
                    // grouped wall geometry; a curve producing 3 primitives adds its color 3
                    // times.
                    for (int i = 0; i < wgeom.getNumPrims(7); ++i) {
                        newColors.add(pprops.getColor());
                    }
                }

                // make the new object
                // group into one geometry source
                geom = GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(wallGeoms));

                Obstruction obst = new Obstruction(lobj.getName(), geom, surf);
                obst.setColors(GeomUtil.optimize(theUtil.toArray(newColors, Color.class)));

                removeObjs.add(lobj);
                newObjs.add(obst);
            }

            // The replacement runs inside the select task, so undoing it restores the old objects
            // and the new walls end up selected together.
            SelectTask selTask = new SelectTask(domain, newObjs);
            selTask.addTask(new ReplacePreserveTask(removeObjs, newObjs));
            domain.getTaskManager().exec(selTask, Intl.intl("Convert Lines to Walls"));
        }
    }

    private static <T extends IDevice> DeviceDlg<T> newDevcDlg(Class<T> type,
            Function<PyroMod, ? extends IDevcEditor<T>> edFactory) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();

        IDevcEditor<T> editor = edFactory.apply(pyMod);
        // A null editor means no editor exists for this device type; the caller then returns
        // without showing a dialog.
        if (editor == null) {
            System.err.println("No device editor for " + type);
            return null;
        }

        return new DeviceDlg<>(pySim.getActiveFrame(), pyMod, type, editor);
    }

}
