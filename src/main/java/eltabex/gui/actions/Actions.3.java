package eltabex.gui.actions;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.NewGroupDialog;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiAction;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;

public class Actions {

	/**
	 * This observer keeps the shared action instances in step with the current selection and model
	 * state. It must hold the same static instances that menus and toolbars use, or their enabled
	 * state will drift.
	 */
	public static class ActionStateUpdater implements IEventObserver {
	    private void updateActions(PyroMod mediator, Events events, boolean force) {
	        EltaBexSelectionModel sm = mediator.getSelectionModel();

	        // Selection-dependent actions are recomputed only on a forced refresh. Calls outside
	        // this block run on every event and receive force themselves, so each one decides
	        // whether the event matters to it.
	        if (force) {
	            SELECT_HVAC_NETWORK.updateState(mediator);

	            SELECT_BY_COLOR_ACTION.setEnabled(true);
	            ENABLE_NODE_ACTION.updateState(mediator);
	            DISABLE_NODE_ACTION.updateState(mediator);
	            TOGGLE_NODE_PER_SCENARIO_ACTION.updateState(mediator);
	            
	            IFilteredCollection<? extends IPyroObject> groups = sm.getSelected(Composite.class);
	            
	            getSortAction().setEnabled(!groups.isEmpty());
	            
	            // This uses flatten rather than getSelected, so geometry inside selected groups
	            // also counts. It enables floor creation and the transform and visibility actions
	            // below.
	            Collection<IPyroGeomSrc> geoms = sm.flatten(IPyroGeomSrc.class);
	            getAddFloorFromGeomAction().setEnabled(!geoms.isEmpty());
	            
	            RASTERIZE_OBJECTS_ACTION.updateEnabled();
	            WRITE_AS_GEOM.updateEnabled();
	            WRITE_AS_OBST.updateEnabled();
	            EXPLODE_ACTION.updateEnabled();
	            GROUP_GEOM_ACTION.updateEnabled();
	            SELECT_BY_COLOR_ACTION.updateEnabled();
	            ADD_HVAC_VENT_NODES.updateEnabled();
	            CONNECT_WITH_HVAC.updateEnabled(mediator);
	            EXTRUDE_LINES.updateEnabled();
	            
	            IFilteredCollection<? extends Surface> surfs = sm.getSelected(Surface.class);
	            // Enabled only when the selection is exactly one surface and nothing else, the
	            // surface can serve as a default, and it is not already the default. The last
	            // check compares identity, not equality.
	            SET_DEFAULT_SURFACE_ACTION
	                .setEnabled(surfs.isExclusive() && surfs.size() == 1
	                        && surfs.iterator().next().isValidDefault()
	                        && surfs.iterator().next() != mediator.getSimParams().getMisc().getSurfDefault());
	            
	            IFilteredCollection<? extends IPyroObject> reacs = sm.getSelected(Reaction.class); 
	            // Clear and Set Reaction split on isActive, so for a single exclusively selected
	            // reaction exactly one of them is enabled. The cast is safe because getSelected
	            // was filtered to Reaction.
	            CLEAR_REACTION_ACTION.setEnabled(reacs.isExclusive()
	                    && reacs.size() == 1
	                    && ((Reaction) reacs.iterator().next()).isActive());
	            
	            SET_REACTION_ACTION.setEnabled(reacs.isExclusive()
	                    && reacs.size() == 1
	                    && !((Reaction) reacs.iterator().next()).isActive());
	            
	            IFilteredCollection<? extends IPyroObject> specs = sm.getSelected(ExSpec.class); 
	            // This mirrors the reaction pair. isBackgroundSpec decides whether Clear
	            // Background or Set Background is offered for a lone exclusively selected ExSpec.
	            CLEAR_BACKGROUND_ACTION.setEnabled(specs.isExclusive()
	                    && specs.size() == 1
	                    && ((ExSpec) specs.iterator().next()).isBackgroundSpec());
	            
	            SET_BACKGROUND_ACTION.setEnabled(specs.isExclusive()
                    && specs.size() == 1
                    && !((ExSpec) specs.iterator().next()).isBackgroundSpec());
	            
	            ENABLE_FORCE_TO_WRITE_ACTION.updateState(mediator);
                DISABLE_FORCE_TO_WRITE_ACTION.updateState(mediator);
	            
                // The selection is filtered to Grid and GridList. isExclusive requires that
                // nothing else is selected, so a mixed selection disables all the mesh tools
                // below.
                IFilteredCollection<IPyroObject> grids = sm.getSelected(IPyroObject.class, Grid.class, GridList.class);
                getOpenGridsAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                getSubdivideMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                getPartitionMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                getRefineMeshAction().setEnabled(!grids.isEmpty() && grids.isExclusive());
                
                // Merging has its own rule, kept with the action, instead of the simple non-empty
                // and exclusive test.
                getMergeMeshAction().setEnabled(ActionsMesh.MergeMeshAction.isMergeOptionAvailable(sm));
                
                getTranslateAction().setEnabled(!geoms.isEmpty());
                getMirrorAction().setEnabled(!geoms.isEmpty());
                getScaleAction().setEnabled(!geoms.isEmpty());
                getRotateAction().setEnabled(!geoms.isEmpty());
                HIDE_NODE_ACTION.setEnabled(!geoms.isEmpty());
                SHOW_NODE_ACTION.setEnabled(!geoms.isEmpty());
                HIDE_UNSELECTED_NODE_ACTION.setEnabled(!geoms.isEmpty());
                SHOW_ALL_NODES_ACTION.setEnabled(true);

	            // Cut, copy and delete need at least one selected object. Paste stays enabled even
	            // with an empty selection.
	            IFilteredCollection<IPyroObject> pyros = sm.getSelected(IPyroObject.class);
	            boolean cutEnabled = !pyros.isEmpty();
	            boolean copyEnabled = !pyros.isEmpty();
	            boolean removeEnabled = !pyros.isEmpty();
	            CUT_ACTION.setEnabled(cutEnabled);
	            COPY_ACTION.setEnabled(copyEnabled);
	            COPY_FDS_ACTION.setEnabled(copyEnabled);
	            REMOVE_SELECTED_NODE_ACTION.setEnabled(removeEnabled);
	            EDIT_SELECTED_NODE_ACTION.updateEnabled(mediator);
	            PASTE_ACTION.setEnabled(true);
	            
	            updateUndoRedoActions(mediator);
	        }

	        // These can be updated whenever something changes.
	        CONTEXT_ADD_GROUP_ACTION.updateEnabled(mediator, events, force);
	        GLOBAL_ADD_GROUP_ACTION.updateEnabled(mediator, events, force);
	        SELECT_REFERENCING_OBJECTS_ACTION.updateEnabled(mediator, events, force);
	        CHANGE_GROUP.updateEnabled(mediator, events, force);
            CONTEXT_ADD_VIEW.updateEnabled(mediator, events, force);
            SET_ACTIVE_VIEW_ACTION.updateEnabled(mediator, events, force);
            CONTEXT_ADD_SECTION_BOX.updateEnabled(mediator, events, force);
            GLOBAL_ADD_SECTION_BOX.updateEnabled(mediator, events, force);
            CONTEXT_RESET_SECTION_BOX.updateEnabled(mediator, events, force);
            GLOBAL_RESET_SECTION_BOX.updateEnabled(mediator, events, force);
            CONTEXT_SAVE_VIEW_CAMERA.updateEnabled(mediator, events, force);
            GLOBAL_SAVE_VIEW_CAMERA.updateEnabled(mediator, events, force);
            CONTEXT_SHOW_VIEW_CAMERA.updateEnabled(mediator, events, force);
            GLOBAL_SHOW_VIEW_CAMERA.updateEnabled(mediator, events, force);
            CREATE_SECTION.updateEnabled(mediator, events, force);
            DUPLICATE_VIEW.updateEnabled(mediator, events, force);
         }
	}

	
    /*
     * Helper functions.
     */
    
    private static boolean isExplodable(IGeomNode geom) {
        // A node can be exploded when it has child nodes, or when its own local geometry is a
        // GeomGroup.
        return !geom.getChildren().isEmpty() || isExplodable(geom.getLocalGeom());
    }
    
    private static boolean isExplodable(IGeom geom) {
        return geom instanceof GeomGroup;
    }
	
	/**
	 * Undo and redo read their state from the mediator's task manager, so they are refreshed
	 * together after any forced update.
	 */
	private static void updateUndoRedoActions(PyroMod mediator) {
        UNDO_ACTION.update(mediator.getTaskManager());
        REDO_ACTION.update(mediator.getTaskManager());
    }

    /**
     * A null entry in the list becomes a separator. The entry identical to defAction is shown in
     * bold to mark it as the default.
     */
    private static JPopupMenu generateContextMenu(List<Action> actions, Action defAction) {
	    JPopupMenu ctxMenu = new JPopupMenu();
	    for (Action action : actions) {
	        if (action != null) {
	            JMenuItem item = ctxMenu.add(action);
	            if (action == defAction) {
	                // The bold font is derived from the item's current font, so the menu's size
	                // and family are kept.
	                item.setFont(item.getFont().deriveFont(Font.BOLD));
	            }
	        }
	        else {
	            ctxMenu.addSeparator();
	        }
	    }
	    return ctxMenu;
	}
	
	public static JPopupMenu getContextMenu(Collection<?> selStuff) {
        ActionListBuilder actions = new ActionListBuilder();

        actions.add(CONTEXT_ADD_GROUP_ACTION);
        actions.add(getAddFloorFromGeomAction());
        actions.add(CREATE_SECTION);
        actions.add(getSortAction());

        actions.addSeparator();

        actions.add(CHANGE_GROUP);
        actions.add(EXPLODE_ACTION);
        actions.add(GROUP_GEOM_ACTION);
        actions.add(getRasterizeAction());
        // The GEOM and OBST write options appear only when FDS GEOM support is enabled.
        if (EltaBex.isFDSGeomEnabled()) {
            actions.add(WRITE_AS_GEOM);
            actions.add(WRITE_AS_OBST);
        }
        actions.add(SELECT_REFERENCING_OBJECTS_ACTION);
        actions.add(getSelectByColorAction());
        actions.add(getSelectByBimAction());
        actions.add(ENABLE_FORCE_TO_WRITE_ACTION);
        actions.add(DISABLE_FORCE_TO_WRITE_ACTION);
        actions.add(SELECT_HVAC_NETWORK);
        actions.add(ADD_HVAC_VENT_NODES);
        actions.add(CONNECT_WITH_HVAC);
        actions.add(EXTRUDE_LINES);
        actions.add(SET_DEFAULT_SURFACE_ACTION);
        actions.add(CLEAR_REACTION_ACTION);
        actions.add(SET_REACTION_ACTION);
        actions.add(CLEAR_BACKGROUND_ACTION);
        actions.add(SET_BACKGROUND_ACTION);

        actions.addSeparator();

        actions.add(CONTEXT_ADD_VIEW);
        actions.add(SET_ACTIVE_VIEW_ACTION);
        actions.add(CONTEXT_ADD_SECTION_BOX);
        actions.add(CONTEXT_RESET_SECTION_BOX);
        actions.add(CONTEXT_SAVE_VIEW_CAMERA);
        actions.add(CONTEXT_SHOW_VIEW_CAMERA);
        actions.add(DUPLICATE_VIEW);
        // The global view and section-box variants are offered only when the menu opens on an
        // empty selection. The context variants are always listed.
        if (selStuff.isEmpty()) {
            actions.add(GLOBAL_ADD_VIEW);
            actions.add(GLOBAL_ADD_SECTION_BOX);
            actions.add(GLOBAL_RESET_SECTION_BOX);
            actions.add(GLOBAL_SAVE_VIEW_CAMERA);
            actions.add(GLOBAL_SHOW_VIEW_CAMERA);
        }

        actions.add(getOpenGridsAction());
        actions.add(getSubdivideMeshAction());
        actions.add(getPartitionMeshAction());
        actions.add(getRefineMeshAction());
        actions.add(getMergeMeshAction());
        
        actions.addSeparator();

        actions.add(getTranslateAction());
        actions.add(getMirrorAction());
        actions.add(getScaleAction());
        actions.add(getRotateAction());

        actions.addSeparator();

        actions.add(getCutAction());
        actions.add(getCopyAction());
        actions.add(getCopyFDSAction());
        actions.add(getPasteAction());
        actions.add(getDeleteAction());
        
        actions.addSeparator();
        actions.add(getEnableNodeAction());
        actions.add(getDisableNodeAction());
        actions.add(getToggleNodePerScenarioAction());

        actions.addSeparator();

        actions.add(getHideNodeAction());
        actions.add(getShowNodeAction());
        actions.add(getHideUnselectedNodeAction());
        actions.add(getShowAllNodesAction());

        actions.addSeparator();
        actions.add(EltaBex.getApp().getTreeView().getRenameAction());
        actions.add(getEditNodeAction());
        
        // finalizeList produces the list that generateContextMenu walks, so each separator added
        // above reaches the menu as a null entry. The default action comes from the current
        // mediator, so the bold entry follows the present state.
        return generateContextMenu(actions.finalizeList(), getDefaultAction(EltaBex.getApp().getMediator()));
    }

	private static class AddGroupAction extends guiAction {
        private static final long serialVersionUID = -5753214153164506236L;

        private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/newcomposite16_2.gif");
        
        private final boolean d_context;
        
        public AddGroupAction(boolean context) {
            super(Intl.intl("New Group") + "...", ICON);
            d_context = context;

            String tt = Intl.intl("Adds a new group to the model.");
            putValue(SHORT_DESCRIPTION, tt);
        }

        public void updateEnabled(PyroMod mediator, Events ev, boolean force) {
            // Only the context variant tracks the selection, and only on a forced refresh. The
            // global variant's enabled state is never changed here.
            if (d_context && force) {
                setEnabled(!mediator.getSelectionModel().getSelected(IPyroObject.class).isEmpty());
            }
        }
        
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = EltaBex.getApp().getMediator();
            Collection<IPyroObject> sel = mediator.getSelectionModel().getSelected(IPyroObject.class);
            
            Composite root = mediator.getObstructions();
            Composite parent = mediator.getObstructions();
            
            if (!sel.isEmpty()) {
                // When the selection is a single group, that group becomes the parent. Otherwise
                // the common parent of everything selected is used. If that is not a Composite, or
                // its category root is not one, both root and parent stay at the obstructions
                // tree.
                IPyroObject commonParent = sel.size() == 1
                    && sel.iterator().next() instanceof Composite
                    ? sel.iterator().next()
                    : Hierarchy.getCommonParent(sel);
                if (commonParent instanceof Composite) {
                    IPyroObject croot = Hierarchy.getCategoryRoot(commonParent);
                    if (croot instanceof Composite) {
                        root = (Composite)croot;
                        parent = (Composite)commonParent;
                    }
                }
            }

            NewGroupDialog dlg = new NewGroupDialog(Application.getApp().getMainFrame(), root, parent);
            
            // Only a return value of 1 creates the group. Any other result leaves the model
            // untouched.
            if (dlg.doModal() == 1) {
                parent = dlg.getParentComposite();
                
                String desc = dlg.getCompositeDescription();
                
                // The group is created detached. Nothing is added until the task below runs.
                Composite<? extends IPyroObject> newGroup = parent.newGroup(desc);
                
                // Selection and insertion are bundled into one CompositeTask, so the task manager
                // runs them as a single "New Group" step that can be undone as a whole.
                CompositeTask tsk = new SelectTask(mediator, newGroup);
                tsk.addTask(new AddTask(parent, newGroup));
                
                mediator.getTaskManager().exec(tsk, Intl.intl("New Group"));
            }
        }
    }
    
    /**
     * Context and global instances of the same class differ only in the flag that controls whether
     * they react to the selection.
     */
    public static final AddGroupAction CONTEXT_ADD_GROUP_ACTION = new AddGroupAction(true);
    public static final AddGroupAction GLOBAL_ADD_GROUP_ACTION = new AddGroupAction(false);
    public static final ChangeGroupAction CHANGE_GROUP = new ChangeGroupAction();
    public static final RasterizeObjectsAction RASTERIZE_OBJECTS_ACTION = new RasterizeObjectsAction();
    public static final ExplodeAction EXPLODE_ACTION = new ExplodeAction();
    public static final GroupGeomAction GROUP_GEOM_ACTION = new GroupGeomAction();
    

    public static final AddHvacVentNode ADD_HVAC_VENT_NODES = new AddHvacVentNode();
    public static final ConnectWithHvac CONNECT_WITH_HVAC = new ConnectWithHvac();
    public static final ExtrudeLinesAction EXTRUDE_LINES = new ExtrudeLinesAction();
    
	public static final ViewActions.AddViewAction CONTEXT_ADD_VIEW = new ViewActions.AddViewAction(true);
    public static final ViewActions.SetActiveViewAction SET_ACTIVE_VIEW_ACTION = new ViewActions.SetActiveViewAction();
    public static final ViewActions.AddSectionBox CONTEXT_ADD_SECTION_BOX = new ViewActions.AddSectionBox(true);
    public static final ViewActions.AddSectionBox GLOBAL_ADD_SECTION_BOX = new ViewActions.AddSectionBox(false);
    public static final ViewActions.ResetSectionBox CONTEXT_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(true);
    public static final ViewActions.ResetSectionBox GLOBAL_RESET_SECTION_BOX = new ViewActions.ResetSectionBox(false);
    public static final ViewActions.SaveViewpoint CONTEXT_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(true);
    public static final ViewActions.SaveViewpoint GLOBAL_SAVE_VIEW_CAMERA = new ViewActions.SaveViewpoint(false);
    public static final ViewActions.ShowViewpoint CONTEXT_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(true);
    public static final ViewActions.ShowViewpoint GLOBAL_SHOW_VIEW_CAMERA = new ViewActions.ShowViewpoint(false);
    public static final ViewActions.CreationSection CREATE_SECTION = new ViewActions.CreationSection();
    public static final ViewActions.DuplicateView DUPLICATE_VIEW = new ViewActions.DuplicateView();
    
    /**
     * Both options are built with the same value, 128. The boolean chooses the direction: true
     * writes as GEOM, false writes as OBST.
     */
    public static final SetObstOptionAction WRITE_AS_GEOM = new SetObstOptionAction(Intl.intl("Write as GEOM..."), 128, true);
    public static final SetObstOptionAction WRITE_AS_OBST = new SetObstOptionAction(Intl.intl("Write as OBST"), 128, false);

    public static final CopyAction COPY_ACTION = new CopyAction();
    public static final CopyFDSRecordsAction COPY_FDS_ACTION = new CopyFDSRecordsAction();
    public static final CutAction CUT_ACTION = new CutAction();
    public static final EditSelectedNodeAction EDIT_SELECTED_NODE_ACTION = new EditSelectedNodeAction();
    public static final ChangeEnabledNodeAction ENABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Enable Object(s)"), true);
    public static final ChangeEnabledNodeAction DISABLE_NODE_ACTION = new ChangeEnabledNodeAction(Intl.intl("Disable Object(s)"), false);
    public static final ChangeEnabledNodeAction TOGGLE_NODE_PER_SCENARIO_ACTION = new ChangeEnabledNodeAction(Intl.intl("Enable/Disable Object(s) per Scenario"), true, true);
    public static final HideNodeAction HIDE_NODE_ACTION = new HideNodeAction();
    public static final HideUnselectedNodeAction HIDE_UNSELECTED_NODE_ACTION = new HideUnselectedNodeAction();
    public static final PasteAction PASTE_ACTION = new PasteAction();
    public static final RemoveSelectedNodeAction REMOVE_SELECTED_NODE_ACTION = new RemoveSelectedNodeAction();
    public static final ShowAllNodesAction SHOW_ALL_NODES_ACTION = new ShowAllNodesAction();
    public static final ShowNodeAction SHOW_NODE_ACTION = new ShowNodeAction();
    public static final SelectRefObjectsAction SELECT_REFERENCING_OBJECTS_ACTION = new SelectRefObjectsAction();
    public static final SelectByColorAction SELECT_BY_COLOR_ACTION = new SelectByColorAction();
    
    public static final SetReactionAction SET_REACTION_ACTION = new SetReactionAction();
    public static final ClearReactionAction CLEAR_REACTION_ACTION = new ClearReactionAction();
    public static final SetBackgroundSpecAction SET_BACKGROUND_ACTION = new SetBackgroundSpecAction();
}
