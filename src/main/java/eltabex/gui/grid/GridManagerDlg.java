/*
 * Modal dialog for listing, creating, renaming, reordering and editing the meshes held by a
 * GridList. The list shows the manager's flattened meshes, and selecting one loads it into
 * GridEditor, whose panel edits the description, color, order and the Properties and Advanced
 * tabs. The actions stay disabled until init supplies a manager. Adding a mesh, reordering and
 * committing edits all go through the domain's TaskManager, so each can be undone. NewAction fits
 * the first mesh to the model geometry, and the editor reruns the alignment test against the other
 * meshes after each commit or reorder.
 */
package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.vecmath.Point3d;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.util.GeomUtil;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskManager;

public class GridManagerDlg extends ManagerDlg<Grid, GridList> {
    
    private static final long serialVersionUID = 3083871787606522107L;
    /**
     * Actions in fixed order: 0 is New, 1 is Rename, 2 is Delete; updateActions and init index
     * into this array by position.
     */
    private final Action[] d_actions;
    private final IEditor<Grid> d_editor = new GridEditor();
    /**
     * Mesh manager being edited; it stays null until init, which keeps every action disabled.
     */
    private GridList d_mgr;
    
    public GridManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Meshes"), true);
        d_actions = new Action[] {
            new NewAction(),
            new RenameAction<Grid, GridList>(this, Intl.intl("mesh")),
            new DeleteAction()
        };
        d_mgr = null;
        updateActions();
    }
    
    /**
     * New needs only a manager, while Rename and Delete also need a selected list row (a selected
     * index above -1).
     */
    public void updateActions() {
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled((d_mgr != null) &&
            (getList().getSelectedIx() > -1));
        d_actions[2].setEnabled((d_mgr != null) &&
            (getList().getSelectedIx() > -1));
    }
    
    @Override
    protected Collection<? extends Grid> getModelColl(GridList manager) {
        // The list, the spinner order and the alignment test all work on this flattened sequence,
        // so nested meshes appear as one flat, ordered list.
        return manager.flatten();
    }
    
    @Override
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        // Refreshed on every selection change so Rename and Delete follow the selection.
        updateActions();
    }
    
    @Override
    public void update(Observable o, Object evt) {
        super.update(o, evt);
    }
    
    public void init(GridList mgr, Grid init) {
        // The manager must be stored before super.init and updateActions run, because the actions
        // and the editor's spinner and alignment code read d_mgr.
        d_mgr = mgr;
        ((RenameAction)d_actions[1]).init(mgr);
        super.init(d_mgr, d_editor, d_actions, init);
        updateActions();
    }
    
    private class NewAction extends guiAction {
        
        private static final long serialVersionUID = -8901054711690594357L;
        
        public NewAction() {
            super(Intl.intl("New..."));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Unsaved edits to the current mesh are offered for saving first; a false result stops
            // the action.
            if (!preSave()) return;  //user canceled
            
            PyroMod domain = d_mgr.getDomain();
            
            // Starting cell size in metres for the fitted first mesh; each failed attempt
            // multiplies it by 1.5 (0.2, 0.3, 0.45, ...).
            final double zoneDivisions = 0.2;
            
            // keep trying to create a mesh until successful
            boolean resolution = false;
            double defCellSz = zoneDivisions;
            
            // Loops until an attempt completes without throwing; cancelling the name dialog also
            // ends the loop, because resolution stays true.
            while (!resolution) {
                resolution = true; //assume it works before proceeding
                
                // show dialog box and get the user's choice
                NewDlg<Grid> dlg = new NewDlg<Grid>(
                    d_mgr, Grid.class, Intl.intl("mesh"));
                
                try {
                    if (dlg.doModal() == guiDialog.OK) {
                        Grid grid = null;
                        
                        // the first mesh is fitted to the bounds of the model geometry
                        if (d_mgr.flatten().isEmpty()) {
                            // Only the first mesh is fitted. If meshes already exist, or the
                            // bounds are invalid or no more than 1 cm on any axis, grid stays null
                            // and the fixed default below is used.
                            AABox box = GeomUtil.getBounds(domain.getAllGeom());
                            
                            // ignore unreasonably tiny bounding boxes and trap instances
                            // where bounds are not set
                            if (box.isValid()) {
                                double dx = box.getWidth();
                                double dy = box.getDepth();
                                double dz = box.getHeight();
                                final double tol = 0.01;
                                if ((dx > tol) && (dy > tol) && (dz > tol)) {
                                    // Widens the bounds outward to whole metres. Example: min
                                    // (0.3, -1.2, 0) and max (4.6, 2.5, 2.9) become (0, -2, 0) to
                                    // (5, 3, 3), so with 0.2 m cells nx = 25, ny = 25 and nz = 15;
                                    // after one failure the 0.3 m size gives 17, 17 and 10.
                                    AABox rounded = new AABox(
                                        new Point3d(
                                            Math.floor(box.getMinX()),
                                            Math.floor(box.getMinY()),
                                            Math.floor(box.getMinZ())),
                                        new Point3d(
                                            Math.ceil(box.getMaxX()),
                                            Math.ceil(box.getMaxY()),
                                            Math.ceil(box.getMaxZ())));
                                    
                                    // determine standard mesh size
                                    int nx = (int)Math.round(rounded.getWidth() / defCellSz);
                                    int ny = (int)Math.round(rounded.getDepth() / defCellSz);
                                    int nz = (int)Math.round(rounded.getHeight() / defCellSz);
                                    
                                    // make meshes at least 1x1x1
                                    nx = Math.max(nx, 1);
                                    ny = Math.max(ny, 1);
                                    nz = Math.max(nz, 1);
                                    
                                    // create a new mesh block
                                    grid = new Grid(
                                        dlg.getName(),
                                        new UnitPoint3D(rounded.getMin(), SI.METER),
                                        new UnitPoint3D(rounded.getMax(), SI.METER),
                                        nx, ny, nz);
                                }
                            }
                        }
                        
                        //fallback to default mesh
                        if (grid == null) {
                            // The default is a 10 x 10 x 3 m box from the origin with 50 x 50 x 15
                            // cells, which makes 0.2 m cells; it does not use defCellSz.
                            grid = new Grid(
                                dlg.getName(),
                                new UnitPoint3D(new Point3d(0, 0, 0), SI.METER),
                                new UnitPoint3D(new Point3d(10, 10, 3), SI.METER),
                                50, 50, 15);
                        }
                        
                        // add mesh to the simulation
                        try {
                            // Adds the mesh as an undoable task, then refreshes the list and
                            // selects the new mesh so the editor loads it.
                            TaskManager tMan = domain.getTaskManager();
                            tMan.exec(new AddTask<Grid>(
                                d_mgr, new Grid[] {grid}), Intl.intl("New Mesh"));
                            getList().updateModelView(d_mgr);
                            getList().select(grid);
                            updateActions();
                        } catch (Throwable t) {
                            // If the add or the view refresh throws, the task manager undoes and
                            // the error is rethrown to the outer handler, which retries with a
                            // coarser cell size.
                            TaskManager tMan = domain.getTaskManager();
                            tMan.undo();
                            throw t;
                        }
                    }
                } catch (Throwable t) {
                    //if exception while adding mesh, then
                    //try again with coarser resolution
                    resolution = false;
                    // Makes cells 1.5 times larger for the next pass, which opens a fresh name
                    // dialog.
                    defCellSz *= 1.5;
                }
            }
        }
        
    }
    
    /**
     * Editor panel for one mesh. init loads a mesh into the widgets, preview and commit write the
     * widgets back, and a spinner change reorders the mesh at once through stateChanged. It reads
     * the outer dialog's d_mgr and list, so it only works after the dialog's init.
     */
    public class GridEditor implements IEditor<Grid>, ChangeListener {
        
        private final JTabbedPane d_tabs;
        private final guiPanel d_editorPanel;
        private final guiTextField d_fyi;
        private final JSpinner d_spinner;
        private final guiCheckBox d_colorCB;
        private final ColorButton d_colorBtn;
        private final GridPanel d_panel = new GridPanel(0, 1);
        private final guiLabel d_alignQ;
        private final CustomFDSPanel d_advancedPanel = new CustomFDSPanel(6);
        
        public GridEditor() {
            d_tabs = new JTabbedPane();
            d_tabs.addTab(Intl.intl("Properties"), d_panel);
            d_tabs.addTab(Intl.intl("Advanced"), d_advancedPanel);
            
            d_editorPanel = new guiPanel(new MigLayout("insets 0, gapx 12, gapy 6"));
            d_fyi = new guiTextField();
            d_spinner = new JSpinner();
            d_spinner.addChangeListener(this);
            // Sizes the spinner like a one-letter button, which keeps the order field narrow.
            d_spinner.setPreferredSize(new JButton("M").getPreferredSize());
            guiLabel spinLab =
                new guiLabel(Intl.intl("Order / Priority") + ":");
            d_colorCB = new guiCheckBox(Intl.intl("Specify Color:"));
            d_colorBtn = new ColorButton(1);
            // Color picks are reported to the editor panel's observer channel, the same one that
            // addObserver exposes.
            d_colorBtn.addObserver(d_editorPanel.getComm());
            
            guiLabel labAlignQ =
                new guiLabel(Intl.intl("Mesh Alignment Test:"));
            d_alignQ = new guiLabel();
            d_alignQ.setFont(d_alignQ.getFont().deriveFont(Font.BOLD));
            
            guiLabel fyiLbl = new guiLabel(Intl.intl("Description:"));
            d_editorPanel.add(fyiLbl);
            d_editorPanel.add(d_fyi, "span 2, growx, wrap");
            
            d_editorPanel.add(spinLab);
            d_editorPanel.add(d_spinner, "growx");
            d_editorPanel.add(Box.createGlue(), "growx 100, wrap");
            
            d_editorPanel.add(d_colorCB);
            d_editorPanel.add(d_colorBtn, "grow");
            d_editorPanel.add(Box.createGlue(), "growx 100, wrap");
            
            d_editorPanel.add(labAlignQ);
            d_editorPanel.add(d_alignQ, "wrap 8");
            
            d_editorPanel.add(d_tabs, "span");
            
            LinkStatus.link(d_colorCB, new Component[] {d_colorBtn});
            // Starts empty and disabled until a mesh is loaded.
            init(null);
        }
        
        public void init(Grid grid) {
            d_editorPanel.setEnabled(grid != null);
            d_panel.setValues(grid);
            // Cleared first so that a null mesh leaves no stale description.
            d_fyi.setText("");
            
            if (grid != null) {
                d_fyi.setText(grid.getFYI());
                updateSpinner(grid);
                Color color = grid.getColor();
                d_colorCB.setSelected(color != null);
                if (color != null) d_colorBtn.setColor(color);
                updateAlignmentQuality(grid);
                d_advancedPanel.load(Collections.singleton(grid));
            }
            
            // Reset last so that the values loaded above do not count as user edits.
            d_editorPanel.setModified(false);
        }
        
        /**
         * Writes the widgets straight into the given mesh without the task manager, so the change
         * is not undoable; if validation fails it returns null and changes nothing.
         */
        public Grid preview(Grid grid) {
            if (!validateData(false, false)) return null;
            saveGrid(grid);
            return grid;
        }
        
        private void updateAlignmentQuality(Grid g) {
            // Disabled meshes skip the test and show grey text.
            if (!g.isEnabled()) {
                d_alignQ.setForeground(new Color(100, 100, 100));
                d_alignQ.setText(Intl.intl("Mesh Disabled, Test Skipped"));
                d_alignQ.setToolTipText("");
                return;
            }
            
            // retrieve candidate mesh data from manager
            List<Grid> gs = new ArrayList<Grid>(d_mgr.flatten());
            
            // Compares g against the full flattened list. The result separates other meshes into
            // aligned overlaps and unaligned touches or overlaps.
            Validator.Alignment iResult = Validator.getValidity(gs, g);
            
            if (iResult.isValid()) {
                d_alignQ.setForeground(new Color(0, 124, 36));
                d_alignQ.setText(Intl.intl("Passed"));
                d_alignQ.setToolTipText("");
            } else {
                // Unaligned touches and unaligned overlaps are reported together under one
                // heading.
                List<Grid> unaligned = new ArrayList<Grid>(iResult.unalignedTouch);
                unaligned.addAll(iResult.unalignedOverlap);
                
                String shrtMsg = Intl.intl("Failed: ");
                String longMsg = "";
                // The label lists at most two names per group and the tooltip lists all of them.
                // Example: overlaps with A, B, C and D give the label text "A,B,..." and the
                // tooltip text "A,B,C,D".
                int maxNumToPrint = 2;
                if (!iResult.alignedOverlap.isEmpty()) {
                    String shrtOverlapStr = "", longOverlapStr = "";
                    for (int m = 0; m < iResult.alignedOverlap.size(); ++m) {
                        String append = "";
                        if (m != 0) {
                            append += ",";
                        }
                        append += iResult.alignedOverlap.get(m).getName();
                        longOverlapStr += append;
                        if (m < maxNumToPrint) {
                            shrtOverlapStr += append;
                        } else if (m == maxNumToPrint) {
                            shrtOverlapStr += ",...";
                        }
                    }
                    shrtMsg += String.format(Intl.intl("Overlaps with %s"), shrtOverlapStr);
                    longMsg += String.format(Intl.intl("Overlaps with %s"), longOverlapStr);
                }
                if (!unaligned.isEmpty()) {
                    String shrtOverlapStr = "", longOverlapStr = "";
                    for (int m = 0; m < unaligned.size(); ++m) {
                        String append = "";
                        if (m != 0) {
                            append += ",";
                        }
                        append += unaligned.get(m).getName();
                        longOverlapStr += append;
                        if (m < maxNumToPrint) {
                            shrtOverlapStr += append;
                        } else if (m == maxNumToPrint) {
                            shrtOverlapStr += ",...";
                        }
                    }
                    // The gap is added only when both groups are present.
                    if (!iResult.alignedOverlap.isEmpty()) {
                        shrtMsg += "    ";
                        longMsg += "    ";
                    }
                    shrtMsg += String.format(Intl.intl("Unaligned with %s"), shrtOverlapStr);
                    longMsg += String.format(Intl.intl("Unaligned with %s"), longOverlapStr);
                }
                
                d_alignQ.setForeground(new Color(217, 128, 13));
                d_alignQ.setText(shrtMsg);
                d_alignQ.setToolTipText(longMsg);
            }
        }
        
        private void updateSpinner(Grid g) {
            // Spinner values are 1-based positions in the flattened list, limited to one step
            // either side. Example: with 5 meshes and g third, order 3 gives a range of 2 to 4;
            // the first mesh gets 1 to 2.
            int order = Util.indexOf(d_mgr.flatten(), g) + 1;
            int min = Math.max(1, order - 1);
            int max = Math.min(d_mgr.flatten().size(), order + 1);
            d_spinner.setModel(new SpinnerNumberModel(order, min, max, -1));
        }
        
        public boolean isModified() { return d_editorPanel.isModified(); }
        
        public void saveGrid(Grid dest) {
            // d_panel builds a fresh Grid from its fields. Custom FDS properties are copied from
            // dest first, so the Advanced panel's save below applies on top of them.
            Grid grid = d_panel.getGrid();
            grid.setName(dest.getName());
            grid.setFYI(d_fyi.getText());
            Color color = d_colorCB.isSelected() ? d_colorBtn.getColor() : null;
            grid.setColor(color);
            grid.setCustomFDSProps(dest.getCustomFDSProps());
            
            d_advancedPanel.save(Collections.singleton(grid));
            
            // Runs the imprint task directly, copying the edited values into dest outside the task
            // manager.
            dest.taskImprint(grid).run();
        }
        
        public Grid commit(Grid dataObj) {
            assert dataObj != null;
            
            Grid dest = dataObj;
            // Edits go into a clone first, and the real mesh is then changed by one imprint task
            // through the task manager, so Apply is a single undoable step.
            Grid tmp = (Grid)dest.clone();
            
            saveGrid(tmp);
            
            PyroMod domain = d_mgr.getDomain();
            domain.getTaskManager().exec(dest.taskImprint(tmp), Intl.intl("Apply Mesh Changes"));
            d_editorPanel.setModified(false);
            // The test is rerun because the applied values may have moved or resized the mesh.
            updateAlignmentQuality(dest);
            return dest;
        }
        
        public guiPanel getEditorPanel() { return d_editorPanel; }
        public void addObserver(Observer o) { d_editorPanel.addObserver(o); }
        public void removeObserver(Observer o) { d_editorPanel.removeObserver(o); }
        
        public void stateChanged(ChangeEvent e) {
            // The spinner is 1-based and newIx is the 0-based target position.
            int newIx = ((Integer)d_spinner.getValue()).intValue() - 1;
            
            Grid g = getList().getItem(getList().getSelectedIx());
            PyroMod domain = d_mgr.getDomain();
            TaskManager tMan = domain.getTaskManager();
            
            // find item behind the index
            Grid before = null;
            int ix = 0;
            // Walks the flattened list, skipping g, and keeps the last of the first newIx other
            // meshes; g is placed right after it. Example: for A, B, C with g = B and the spinner
            // set to 3, newIx is 2 and before is C, so B moves after C. When newIx is 0, before
            // stays null and g goes to index 0 of the manager.
            for (Iterator<Grid> it = d_mgr.flatten().iterator();
            it.hasNext() && ix < newIx;
            ) {
                Grid next = it.next();
                if (next == g) continue;
                before = next;
                ix++;
            }
            // Inserting under before's own parent keeps g next to it even when before sits inside
            // a nested group.
            Composite<Grid> parent = (before == null) ? d_mgr : (Composite<Grid>)before.getParent();
            int index = (before == null) ? 0 : parent.indexOf(before) + 1;
            
            Task t = new ReorderObjectsTask(parent, index, g);
            tMan.exec(t, Intl.intl("Reorder Meshes"));
            d_edix = newIx;
            getList().updateModelView(d_mgr);
            
            // The spinner range and the alignment result depend on position, so both are rebuilt
            // for the new place.
            updateSpinner(g);
            updateAlignmentQuality(g);
        }
        
        public GridPanel getGridPanel() { return d_panel; }
        
    }
    
}
