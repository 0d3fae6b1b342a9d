/*
 * A Swing tree that shows a PyroMod's objects through a PyroTreeModel, adding drag and drop,
 * context menus, renaming by F2 or a second click, and a default action on double-click. Model
 * events arrive through update(Events), which runs the selection handler's preUpdate, then the
 * tree model and the expansion helper, then the selection handler's update. Selection clicks are
 * mirrored into the mediator's EltaBexSelectionModel. An optional auto-expand mode expands the
 * parents of added or newly selected objects and scrolls to new selections. Toolbar actions
 * collapse or expand by level, where a level is a TreePath's path count.
 */
package eltabex.treeview;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBexSelectionModel;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;

import thunderheadeng.gui.AbstractDnDTree;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ContextMenuListener;
import thunderheadeng.gui.ContextMenuModel;
import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.gui.SecondClickRenameListener;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Used to view EltaBex objects.
 *
 */
public class PyroTreeView extends AbstractDnDTree
                          implements ContextMenuModel, IEventObserver
{
    private static final long serialVersionUID = 7688413797899563539L;

    /**
     * Same instance as getModel(), kept with its concrete type so casts are not repeated.
     */
    private final PyroTreeModel d_model;
    private final PyroMod d_mediator;
    private final PyroTreeSelectionHandler d_selectionHandler;
    private final FriendlyExpansionHack d_expansionHack;
    private final SelectionScroller d_selScroll;

    /**
     * Creates a new tree view for the specified simulation model.
     *
     * @param mediator the simulation model to view.
     */
    public PyroTreeView(PyroMod mediator)
    {
        // The model must exist before super() runs, so it is built inline and the field is read
        // back from getModel() afterwards.
        super(new PyroTreeModel(mediator));
                            
        d_model = (PyroTreeModel) getModel();
        d_mediator = mediator;

        // Selecting a path never expands it here; expansion on selection is done only by
        // FriendlyExpansionHack when auto-expand is on.
        setExpandsSelectedPaths(false);
        setRootVisible(false);
        setShowsRootHandles(true);
        setScrollsOnExpand(true);
        setLargeModel(true);
        // Collapsing an ancestor of the selection leaves the selection where it is instead of
        // moving it to the collapsed node.
        setSelectNodeOnCollapse(false);
        setCellRenderer(new PyroTreeCellRenderer(this,d_mediator));
        // A toggle count of 0 stops double-clicks from expanding or collapsing, leaving
        // double-click to MouseEditListener's default action.
        setToggleClickCount(0);
        setEditable(true);
        // The editor is handed the renderer so a node being edited can be drawn the same way it is
        // rendered.
        setCellEditor(new PyroTreeCellEditor(d_mediator,this, (PyroTreeCellRenderer)getCellRenderer()));
        
        // Built after the renderer and editor because it takes the tree's live selection model,
        // which it works with alongside the mediator's selection.
        d_selectionHandler = new PyroTreeSelectionHandler(d_mediator,
            getSelectionModel(), (PyroTreeModel) getModel());
        
        d_expansionHack = new FriendlyExpansionHack(this, d_mediator);
        
        d_selScroll = new SelectionScroller(this, d_model);
        
        addMouseListener(new MouseEditListener());
        addMouseListener(new PyroSecondClickRenameListener(this));
        addMouseListener(new SelectionRemovalListener());

        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "EditNode");
        getActionMap().put("EditNode", Actions.getEditNodeAction());

        // F2 is bound at window level, so it works while focus is elsewhere in the window; the
        // rename action is looked up at key time and nothing happens when none applies.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
        put(KeyStroke.getKeyStroke(KeyEvent.VK_F2,0), "Rename");
        getActionMap().put("Rename",new guiAction("") {
            private static final long serialVersionUID = -5343334185151088404L;
            public void actionPerformed(ActionEvent e) {
                Action a = getRenameAction();
                if (a != null) a.actionPerformed(e);
            }
        });

        addMouseListener(new ContextMenuListener(this));

        // Runs after the model and renderer are set so the top-level nodes start expanded.
        expandRootNodes();

        // Mapping the copy, paste and cut accelerators to "none" in the tree's own input map
        // overrides JTree's built-in bindings for those keys.
        getInputMap().put((KeyStroke)Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY),"none");
        getInputMap().put((KeyStroke)Actions.getPasteAction().getValue(Action.ACCELERATOR_KEY),"none");
        getInputMap().put((KeyStroke)Actions.getCutAction().getValue(Action.ACCELERATOR_KEY),"none");
        
        // JTree shows per-node tooltips only after it is registered with the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this);

        // Registered last, so update(Events) is never called on a partly built view.
        d_mediator.getEvents().addObserver(this);
    }

    /**
     * Returns null when the tree is disabled or the click misses every node; a miss also clears
     * the selection. Right-clicking an unselected node replaces the selection with it, while
     * right-clicking a selected node keeps a multi-selection intact.
     */
    public JPopupMenu getContextMenu(MouseEvent e)
    {
        if (!isEnabled())
            return null;
        
        TreePath clickPath = getPathForLocation(e.getX(),e.getY());
        if (clickPath != null) {
            if (!isPathSelected(clickPath))
                setSelectionPath(clickPath);

            // copy current selection //
            Set selSet = new LinkedIdentityHashSet();
            // Never null here, because clickPath was just made or found selected; the identity set
            // keeps selection order and drops duplicates.
            TreePath[] selPaths = getSelectionModel().getSelectionPaths();
            for (int i=0; i<selPaths.length; i++)
                selSet.add(selPaths[i].getLastPathComponent());
            
            return Actions.getContextMenu(selSet);
        } else {
            clearSelection();
        }
        return null;
    }
    /**
     * Keeps the tree's expansion in step with model events; auto-expansion is off until
     * AutoExpandAction switches it on.
     */
    private class FriendlyExpansionHack {
        private final PyroTreeView d_ptv;
        private boolean d_enableAutoExpand;
        public FriendlyExpansionHack(PyroTreeView ptv, PyroMod mediator) {
            d_ptv = ptv;
            d_enableAutoExpand = false;
        }
        public void setEnableSelectionTracking(boolean enabled) {
            d_enableAutoExpand = enabled;
        }
        public boolean isEnabledSelectionTracking() {
            return d_enableAutoExpand;
        }
        public void update(Events events) {
            PyroTreeModel model = (PyroTreeModel) d_ptv.getModel();
            // A whole-model change fires a structure change from the root, then re-expands the
            // top-level nodes and skips the incremental work below.
            if (events.getEvents(
                    PyroMod.class).hasChangedObjs(
                            PyroMod.EVT_MODEL_CHANGED    )) {
                TreePath rootPath = model.pathForObject(model.getRoot());
                model.fireTreeStructureChanged(new TreeModelEvent(this,rootPath));
                
                expandRootNodes();
                return;
            }
            // Collects the parents to expand first, so each is expanded once even when many
            // children arrive in one batch.
            if (d_enableAutoExpand) {
                Set<Object> toExpand = new LinkedIdentityHashSet<Object>();
                Set<Object> allAdded = events.getEvents(
                        Object.class, new Class[]{PyroMod.class}).getAddedObjs();
                for(EventChannel channel :
                    events.getAffectedChannels(
                            Object.class, PyroMod.class)) {
                    // Channels whose object type has no TVEntryPoint are skipped, since no parent
                    // can be found for them.
                    TVEntryPoint ep = TVEntryPoints.ep(channel.getObjectType());
                    if (ep == null) continue;
                    
                    for(Object o : channel.getAddedObjs()) {
                        Object parent = ep.getTreeviewParent(
                                d_mediator, o
                                );
                        if (parent == null) continue;
                        // A parent added in the same batch is not expanded; only parents already
                        // in the tree are opened to show their new children.
                        if (allAdded.contains(parent)) continue;
                        toExpand.add(parent);
                    }

                    EltaBexSelectionModel selModel = d_mediator.getSelectionModel();
                    Set<Object> changed = channel.getChangedObjs(
                            PyroMod.EVT_SEL);
                    // Only objects whose selection changed to selected count; their parent is
                    // expanded unless it is itself selected.
                    for(Object obj: changed) {
                        if (selModel.isSelected(obj)) {
                            Object parent = ep.getTreeviewParent(
                                    d_mediator, obj
                                    );
                            if (!selModel.isSelected(parent)) toExpand.add(parent);
                        }
                    }
                }
                

                for(Object obj: toExpand) {
                    // Objects with no path in the tree are skipped.
                    TreePath path = d_model.pathForObject(obj);
                    if (path != null) {
                        expandPath(path);
                    }
                }
            }
        }
    }
    /**
     * Expands rows from last to first because expanding a row inserts its children below it. With
     * three collapsed top-level nodes, expanding row 2 first leaves rows 0 and 1 still pointing at
     * top-level nodes.
     */
    private void expandRootNodes()
    {
        Object root = getModel().getRoot();
        
        int m;
        
        // expand top level children nodes, last to first //
        for (m=getModel().getChildCount(root)-1; m>=0; m--)
        {
            expandRow(m);
        }
    }
    
    /**
     * Scrolls the new lead selection into view when enabled. It registers itself on the tree in
     * its constructor and starts disabled.
     */
    private static class SelectionScroller implements TreeSelectionListener {
        private final JTree d_tree;
        private final IDnDTreeModel d_model;
        private boolean d_enabled;
        public SelectionScroller(JTree tree, IDnDTreeModel model) {
            d_tree = tree;
            d_model = model;
            d_tree.addTreeSelectionListener(this);
            d_enabled = false;
        }
        public void setEnabled(boolean enabled) {
            d_enabled = enabled;
        }
        public boolean isEnabled() { return d_enabled; }
        public void valueChanged(TreeSelectionEvent e) {
            // isAddedPath() reports only on the event's first path, and scrolling is skipped while
            // the model reports a drag so the view does not jump under the cursor.
            if (d_enabled && e.isAddedPath() && !d_model.isDragging()) {
                d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
            }
        }
    }
    /**
     * Clicking empty space clears the mediator's selection. A plain left click without Ctrl or
     * Shift, where the pair's Boolean is false, replaces the selection with the clicked node.
     */
    private class SelectionRemovalListener extends MouseAdapter {
        public void mouseClicked(MouseEvent evt) {
            Pair<TreePath, Boolean> path = 
                getExtendedPathForLocationEx(evt.getX(),evt.getY());
            if (path == null) {
                // clear the selection //
                d_mediator.getSelectionModel().clearSelection();
            }
            else if (!path.v2 && evt.getButton() == MouseEvent.BUTTON1 
                    && !evt.isControlDown() && !evt.isShiftDown())
            {
                // pauseUpdates and resumeUpdates must stay paired around the clear and the select.
                d_mediator.pauseUpdates();
                d_mediator.getSelectionModel().clearSelection();
                d_mediator.getSelectionModel().select(
                        path.v1.getLastPathComponent()
                        );
                d_mediator.resumeUpdates();
            }
        }
    }

    /**
     * A double left click inside the bounds of an already selected node runs the mediator's
     * default action, when one exists.
     */
    private class MouseEditListener extends MouseAdapter {
        public void mouseClicked(MouseEvent evt) {
            TreePath clickPath = getPathForLocation(evt.getX(),evt.getY());
            if (clickPath != null
                && getSelectionModel().isPathSelected(clickPath)
                && getPathBounds(clickPath).contains(evt.getPoint())
                && evt.getButton() == MouseEvent.BUTTON1
                && evt.getClickCount() == 2
                )
            {
                ActionEvent e = new ActionEvent(evt.getSource(), evt.getID(), evt.paramString());
                guiAction defAction = Actions.getDefaultAction(d_mediator);
                if (defAction != null)
                    defAction.actionPerformed(e);
            }
        }
    }

    private class PyroSecondClickRenameListener extends SecondClickRenameListener
    {
        PyroSecondClickRenameListener(JTree tree)
        {
            super(tree);
        }
        
        /**
         * Renaming starts only on a single left click inside a selected node's bounds, with the
         * same button and the same path as the earlier click.
         */
        protected boolean canRename(MouseEvent evt, int mouseButtonNumber,
            TreePath clickPath, TreePath secondClickPath)
        {
            return getSelectionModel().isPathSelected(clickPath) && 
                getPathBounds(clickPath).contains(evt.getPoint()) && 
                mouseButtonNumber == evt.getButton() && 
                evt.getButton() == MouseEvent.BUTTON1 &&  
                evt.getClickCount() == 1 &&
                clickPath.equals(secondClickPath);
            
        }
        
        protected Action getRenameAction(TreePath pth)
        {
            // The given path is ignored; the view's single-selection rule decides instead.
            return PyroTreeView.this.getRenameAction();
        }
    }

    /**
     * Does nothing when lock() returns false. Otherwise preUpdate runs unlocked before the model
     * changes, the model and expansion updates run while the handler is locked, and the handler's
     * update runs last, after unlocking.
     */
    public void update(Events events) {
        if (d_selectionHandler.lock()) {
            d_selectionHandler.unlock();
            d_selectionHandler.preUpdate(events);
            d_selectionHandler.lock();
            
            d_model.update(events);
            d_expansionHack.update(events);

            d_selectionHandler.unlock();
            d_selectionHandler.update(events);
        }
    }

    /**
     * Null unless exactly one path is selected, so a multi-selection can never be renamed.
     */
    public Action getRenameAction() {
        if (getSelectionCount() == 1)
            return getRenameAction(getSelectionPath());
        return null;
    }
    /**
     * Returns a fresh action bound to this path, or null when the object's entry point refuses the
     * rename.
     */
    public Action getRenameAction(TreePath tp) {
        TVEntryPoint<Object> ep = TVEntryPoints.ep(tp.getLastPathComponent());
        if (ep.canRename(d_mediator, tp.getLastPathComponent()))
            return new BeginRenameAction(tp);
        return null;
    }
    private class BeginRenameAction extends guiAction {
        private static final long serialVersionUID = 1435889790484787750L;
        private TreePath d_tp;
        private BeginRenameAction(TreePath tp) {
            super(Intl.intl("Rename"));
            d_tp = tp;
        }
        public void actionPerformed(ActionEvent evt) {
            // Works because the constructor made the tree editable.
            startEditingAtPath(d_tp);
        }
    }
    /**
     * With forward true, ancestors sort before their descendants: for [root,a] and [root,a,b],
     * compare([root,a,b],[root,a]) returns 1. Unrelated paths compare as equal.
     */
    private class DescendentComp implements Comparator<TreePath> {
        private final boolean d_forward;
        public DescendentComp() {
            this(true);
        }
        public DescendentComp(boolean forward) {
            d_forward = forward;
        }
        public int compare(TreePath o1, TreePath o2) {
            if (o1.equals(o2)) return 0;
            int pos = d_forward ?  1 : -1;
            if (o2.isDescendant(o1)) return pos;
            if (o1.isDescendant(o2)) return -pos;
            return 0;
        }
    }
    /**
     * True only when the model gives the object a parent and the mediator's selection contains
     * that parent.
     */
    private boolean objectsParentIsSelected(Object obj) {
        PyroTreeModel model = (PyroTreeModel) getModel();
        obj = model.parentForObject(obj);
        if (obj != null) {
            return d_mediator.getSelectionModel().isSelected(obj);
        }
        return false;
    }

    private CollapseAllAction d_collapseAllAction;
    private ExpandAllAction d_expandAllAction;
    /**
     * The action is created once, and each call makes a new button sharing it.
     */
    public JButton getCollapseAllButton() {
        if (d_collapseAllAction == null)
            d_collapseAllAction = new CollapseAllAction();
        return PyroGuiUtil.createToolbarButton(d_collapseAllAction);
    }
    public JButton getExpandAllButton() {
        if (d_expandAllAction == null)
            d_expandAllAction = new ExpandAllAction();
        return PyroGuiUtil.createToolbarButton(d_expandAllAction);
    }
    /**
     * Returns the deepest path count among the expanded paths under the mediator's path. With one
     * top-level node expanded this is 2, since the hidden root has count 1.
     */
    public int getMaxExpandedLevel() {
        int maxExpandedLevel = 0;
        Enumeration<TreePath> expandedDescendents = 
            getExpandedDescendants(d_model.pathForObject(d_mediator));
        while(expandedDescendents.hasMoreElements()) {
            TreePath path = expandedDescendents.nextElement();
            int level = path.getPathCount();
            if (level > maxExpandedLevel)
                maxExpandedLevel = level;
        }
        return maxExpandedLevel;
    }
    private class CollapseAllAction extends AbstractAction {
        private static final long serialVersionUID = -8659650226613495788L;
        public CollapseAllAction() {
            super(Intl.intl("Collapse"), ((javax.swing.plaf.basic.BasicTreeUI)getUI()).getExpandedIcon());
        }
        public void actionPerformed(ActionEvent e) {
            collapseAll(d_mediator, getMinCollapse());
        }
        /**
         * Collapses in steps: with level 4 expanded it returns 3, so top-level nodes stay open;
         * the next press sees 2 and returns 2, collapsing them too.
         */
        private int getMinCollapse() {
            // keep the second level open unless deeper levels are expanded
            int maxExpandedLevel = getMaxExpandedLevel();
            return (maxExpandedLevel > 2) ? 3 : 2;
        }
    }
    private class ExpandAllAction extends AbstractAction {
        private static final long serialVersionUID = -1711911466070010077L;
        public ExpandAllAction() {
            super(Intl.intl("Expand"), ((javax.swing.plaf.basic.BasicTreeUI)getUI()).getCollapsedIcon());
        }
        public void actionPerformed(ActionEvent e) {
            expandAll(d_mediator, getMaxExpand());
        }
        /**
         * Expands in steps: with nothing expanded beyond the root it opens only up to level 2; the
         * next press opens every level.
         */
        private int getMaxExpand() {
            return getMaxExpandedLevel() < 2 ? 2 : Integer.MAX_VALUE;
        }            
    }
    private AutoExpandAction d_autoExpandAction;
    /**
     * The constructor switches on both selection tracking and scrolling so they match the action's
     * initial true state.
     */
    private static class AutoExpandAction extends BooleanAction {
        private static final long serialVersionUID = -4692230488579176836L;
        private PyroTreeView d_tv;
        public static final Icon ICON =
            PyroGuiUtil.loadTeciIcon("Refresh16.gif");
        public AutoExpandAction(PyroTreeView tv) {
            super(Intl.intl("Auto Expand Selection"), true, ICON);
            d_tv = tv;
            d_tv.d_expansionHack.setEnableSelectionTracking(true);
            d_tv.d_selScroll.setEnabled(true);
        }
        public void actionPerformed(ActionEvent evt) {
            // The new state is read from the expansion helper, and the scroller is set to match so
            // the two never differ.
            boolean newState = !d_tv.d_expansionHack.isEnabledSelectionTracking();
            d_tv.d_expansionHack.setEnableSelectionTracking(newState);
            d_tv.d_selScroll.setEnabled(newState);
            // On enabling, each selected object that is in the tree is scrolled into view in turn,
            // so the last one visited ends up visible.
            if (newState) {
                PyroMod md = d_tv.d_mediator;
                EltaBexSelectionModel sel = md.getSelectionModel();
                Set<?> selObjs = sel.getSelection();
                Iterator<?> it = selObjs.iterator();
                while (it.hasNext()) {
                    TreePath path = d_tv.d_model.pathForObject(it.next());
                    if (path != null)
                    	d_tv.scrollPathToVisible(path);
                }
            }
        }
    }
    /**
     * The first call creates the action and so turns auto-expand on.
     */
    public JToggleButton getAutoExpandButton() {
        if (d_autoExpandAction == null)
            d_autoExpandAction = new AutoExpandAction(this);
        return PyroGuiUtil.createToolbarToggleButton(d_autoExpandAction);
    }
    /**
     * A minimum level of 2 collapses every node below the hidden root.
     */
    public void collapseAll(Object obj) {
        // collapse everything below the root by default //
        collapseAll(obj, 2);
    }
    /**
     * Visits children before their parent, so deeper nodes collapse first. Leaf objects, the
     * mediator itself and nodes whose path count is below minLevel are never collapsed.
     */
    public void collapseAll(Object obj, int minLevel) {
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        Collection<?> children = ep.getTreeviewChildren(d_mediator, obj);
        if (!children.isEmpty()) {
            Iterator<?> it = children.iterator();
            while(it.hasNext()) {
                collapseAll(it.next(), minLevel);
            }
            if (obj != d_mediator) {
                TreePath path = d_model.pathForObject(obj);
                if ((path != null) && (path.getPathCount() >= minLevel))
                    collapsePath(path);
            }
        }
    }
    public void expandAll(Object obj) {
        // expand all by default //
        expandAll(obj, Integer.MAX_VALUE);
    }
    /**
     * Expands a node, then its children, stopping at objects without an entry point, at nodes not
     * in the tree, or past maxLevel. With maxLevel 2 the count-1 and count-2 nodes expand, while
     * count-3 nodes stay closed.
     */
    public void expandAll(Object obj, int maxLevel) {
        TVEntryPoint ep = TVEntryPoints.ep(obj);
        if (ep == null) return;
        Collection<?> children = ep.getTreeviewChildren(d_mediator, obj);
        if (!children.isEmpty()) {
            TreePath path = d_model.pathForObject(obj);
            if ((path != null) && (path.getPathCount() <= maxLevel)) {
                expandPath(path);
                Iterator<?> it = children.iterator();
                while(it.hasNext()) {
                    expandAll(it.next(), maxLevel);
                }
            }
        }
    }
}
