/*
 * Builds a tabbed Swing dialog that shows and edits the shared fields of one or more selected
 * model objects, and commits the edits as undoable tasks. The constructor flattens the selection
 * into its model objects, picks a geometry editor and a type-specific object editor from the mix
 * of types, lays out a General tab plus optional Geometry and editor tabs, and then loads the
 * current values. validateData runs the base checks, then the object and geometry editors, then a
 * group-move check in EDIT mode, and finally the name check. saveValues gathers every field write
 * into one task. In ADD mode it runs that task at once and then executes an add-and-select task;
 * in EDIT mode it combines the edit with an optional move into the chosen group.
 */
package eltabex.gui.geom;

import static eltabex.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.signals.Util;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.CustomFDSPanel;
import eltabex.gui.comboboxes.CompositeComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.gui.controls.TextFldNameSource;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.CollectionMetrics;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * Dialog box for creating/editing {@link IModelObj model objects}. Depends on helper methods
 * (e.g. {@link ModelDialogsUtil}) and property name Strings (e.g. {@link IModelObj#descProp}) to
 * load and save the common fields of all selected objects.
 */
public class ModelObjectDialog extends guiDialog {

    // Serialization UID:
    private static final long serialVersionUID = 1921931658608874407L;

    /**
     * These localized titles are also the keys passed to indexOfTab, so showing, hiding and saving
     * the geometry tab all depend on this exact string.
     */
    public static final String EDITOR_PROPS_TAB = intl("General");
    public static final String GEOMETRY_PROPS_TAB = intl("Geometry");

    // Possible values for 'type':
    public static final int ADD = 0;
    /**
     * The mode decides whether the name is validated and saved as new, whether the parent group is
     * preselected, and which task saveValues builds. A value other than ADD or EDIT matches
     * neither save branch, so nothing would be committed.
     */
    public static final int EDIT = 1;

    //==========================================================================

    private final PyroMod d_mediator;
    /**
     * The selection as given, possibly including groups. Name loading and saving, the
     * common-parent check and the move list use this top-level collection; every other step works
     * on Hierarchy.flatten of it.
     */
    private final Collection<? extends IPyroObject> d_objs;
    /**
     * Preselected in the group combo in ADD mode, or in EDIT mode when every selected object
     * already has this parent.
     */
    private final ModelComposite d_parent;

    private final JTabbedPane d_tabbedPane;
    private final guiTextField d_id;
    private final guiTextField d_desc;
    /**
     * A null selection here means the objects stay in their current groups when saved.
     */
    private final CompositeComboBox<IModelObj> d_group;

    private final ControlSelPnl d_controlPnl;
    /**
     * Tri-state box, linked through LinkStatus to the color button at construction.
     */
    private final guiMultiStateCheckBox d_cbSpecifyColor;
    private final ColorButton d_cbColor;
    /**
     * May be null when no specific editor fits the selection; every use in this class checks for
     * null first.
     */
    private final IEditor d_objEditor;
    /**
     * Null when GeomGuiUtil.newEditor offers no editor; in that case no Geometry tab is created
     * and d_geomPanel is only an empty placeholder.
     */
    private final IGeomEditor d_geomEditor;
    /**
     * Shows the combined bounding box of all flattened objects; it is disabled right after
     * creation, so it is display only.
     */
    private final AABoxGeomEditor d_boundsPanel;
    private final CustomFDSPanel d_customFDSPanel;
    private final guiPanel d_geomPanel;
    private int d_type;

    //==========================================================================

    public ModelObjectDialog(JFrame owner, PyroMod mod, final Collection<? extends IPyroObject> objs, final ModelComposite parent,
    						 int type) {

        super(owner, null, 9);

        d_objs = objs;
        d_parent = parent;
        d_type = type;

        // The mediator comes from the running application, not from the mod argument; mod is used
        // only for the rename check and the control list.
        d_mediator = ((EltaBex)Application.getApp()).getMediator();

        // Create, configure and add subpanels.
        d_id = new guiTextField();
        // The ID is editable only if every top-level object can be renamed; an empty selection
        // makes allMatch true.
        d_id.setEditable(objs.stream().allMatch(
                obj -> TVEntryPoints.ep(obj).canRename(mod, obj)));
        d_desc = new guiTextField();
        d_group = new CompositeComboBox<>(d_mediator.getObstructions());
        d_cbSpecifyColor = new guiMultiStateCheckBox(intl("Specify Color"), false);
        d_cbColor = new ColorButton();

        LinkStatus.link(d_cbSpecifyColor, new Component[]{d_cbColor});

        d_controlPnl = new ControlSelPnl(mod.getControls());
        // Flattened here for control naming and for choosing the geometry editor; validate, load
        // and save flatten again on their own.
        Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);
        d_controlPnl.setNameSrc(d_id, deepObjs);
        d_geomEditor = GeomGuiUtil.newEditor(deepObjs);
        // Must follow the creation of d_controlPnl and d_geomEditor, because createObjEditor hands
        // both to some editors.
        d_objEditor = createObjEditor(d_mediator, objs, d_geomEditor);
        d_boundsPanel = new AABoxGeomEditor(false, true, true);
        d_boundsPanel.setEnabled(false);
        d_customFDSPanel = new CustomFDSPanel(6);

        // Arrange label/widget pairs in a sub-panel; the object editor may add
        // its own fields to it.
        guiPanel descPanel = new guiPanel(new MigLayout("insets 0, gap 6, wrap 2", "[][fill, grow]"));
        descPanel.add(new guiLabel(intl("ID:")), "grow");
        descPanel.add(d_id, "span, grow");
        descPanel.add(new guiLabel(intl("Description:")), "grow");
        descPanel.add(d_desc, "span, grow");
        descPanel.add(new guiLabel(intl("Group:")), "grow");
        descPanel.add(d_group, "grow 0");
        // The editor receives this dialog and the description panel, so it can append its own
        // rows, for example through the protected addColor and addControlInput helpers.
        if(d_objEditor != null)
        	d_objEditor.add(this, descPanel);
        
        guiPanel boundsPanel = new guiPanel(new MigLayout("insets 0, gap 6"));
        TitleSeparator boundingBoxLab = new TitleSeparator(intl("Bounding Box"));
        boundsPanel.add(boundingBoxLab, "span, grow, wrap");
        boundsPanel.add(d_boundsPanel, "span, grow");

        guiPanel basePanel = new guiPanel(new MigLayout("insets 0, gap 6, wrap 1", "[fill, grow]"));
        basePanel.add(descPanel, "span, grow");
        basePanel.add(boundsPanel, "span, grow");

        d_tabbedPane = new JTabbedPane();
        d_tabbedPane.add(EDITOR_PROPS_TAB, createTab( basePanel ) );

        // The Geometry tab comes right after General, titled from the editor's geometry name;
        // without a geometry editor only a placeholder panel is made, and setGeomTabVis then does
        // nothing.
        if(d_geomEditor != null) {
        	d_geomPanel = new guiPanel(new GridBagLayout());
	        // Header for the geometry tab:
	        TitleSeparator title = new TitleSeparator(String.format(intl("%s Properties"), d_geomEditor.getGeomName()));
	        GridBagUtil.add(d_geomPanel, title, 0,0,2,1,0,0,6,0,GridBagConstraints.HORIZONTAL,1.0,0.0,GridBagConstraints.WEST);
	        GridBagUtil.add(d_geomPanel, d_geomEditor.getPanel(), 0,1,2,1,0,12,0,0,GridBagConstraints.BOTH,1.0,1.0,GridBagConstraints.WEST);
	        d_tabbedPane.add(GEOMETRY_PROPS_TAB, createTab( d_geomPanel ) );
        }
        else
        	d_geomPanel = new guiPanel();
        
        if(d_objEditor != null) {
        	// Editor tabs are appended after General and Geometry, in the order the editor returns
        	// them.
        	List<Pair<String,guiPanel>> pairs = d_objEditor.getExtraTabs();
        	for (Pair<String, guiPanel> pair : pairs)
        		d_tabbedPane.add(pair.v1, createTab(pair.v2));
        }

        guiPanel mainPanel = this.getDialogPane();
        mainPanel.add(d_tabbedPane, BorderLayout.CENTER);
        // The editor supplies the title when there is one; otherwise a generic title is used.
        setTitle(determineTitle(d_objEditor, objs));

        // Runs only after every widget and tab exists; it may append the Advanced tab last and
        // ends by clearing the modified flag, so loaded values don't count as user edits.
        loadValues( d_objs );
        addWindowFocusListener(new WindowFocusListener() {
			
			@Override
			public void windowLostFocus(WindowEvent e) {}
			
			@Override
			public void windowGainedFocus(WindowEvent e) {
				// Each time the window gains focus, focus moves to the ID field.
				d_id.requestFocusInWindow();
			}
		});
    }
    
    /**
     * A new wrapper around the ID field is returned on every call.
     */
    public ControlSelPnl.INameSource getNameSource() {
    	return new TextFldNameSource(d_id);
    }

    //==========================================================================

    public int getMode() {
    	return d_type;
    }
    
    /**
     * Removes the tab with the given title; nothing happens if no tab matches.
     */
    protected void removeExtraTab(String name) {

    	if(d_tabbedPane == null)
    		return;
    	
    	int ix = d_tabbedPane.indexOfTab(name);
    	if(ix < 0)
    		return;
    	d_tabbedPane.removeTabAt(ix);
    }

    /**
     * Adds the tab only if no tab has this title yet, so repeated calls never create duplicates. A
     * re-added tab goes at the end of the tab row.
     */
    protected void addExtraTab(String name, guiPanel panel) {

    	int ix = d_tabbedPane.indexOfTab(name);
    	if(ix >= 0)
    		return;
    	
        d_tabbedPane.addTab( name, createTab( panel ) );
    }

    /**
     * The tab's presence also decides whether saveValues writes geometry, since saving checks for
     * the Geometry tab. Hiding the tab therefore skips geometry saving.
     */
    public void setGeomTabVis(boolean enable) {
    	if(d_geomEditor == null)
    		return;
    	if(enable)
    		addExtraTab( GEOMETRY_PROPS_TAB, d_geomPanel );
    	else
    		removeExtraTab( GEOMETRY_PROPS_TAB );
    }

    //==========================================================================

    public ControlSelPnl getControlPanel() {
    	return d_controlPnl;
    }
    
    /**
     * Counts each of the eight kinds among the flattened objects; numGroups is how many kinds are
     * present. Example: two obstructions and one vent give numGroups 2, so the multi-select editor
     * is used, with color on and control only if some FDSObject is present. FDSObject affects only
     * the control flag, not numGroups. With exactly one kind, a specific editor is chosen only
     * when that kind covers the whole collection; three holes plus one unlisted object gives 3 of
     * 4, so the result is null.
     */
    private IEditor createObjEditor(PyroMod domain, Collection<? extends IPyroObject> objs, IGeomEditor geomEditor) {

        Collection<IModelObj> coll = Hierarchy.flatten(objs, IModelObj.class);
        CollectionMetrics<IModelObj> metrics = new CollectionMetrics<>(coll);

        int numHoles = metrics.getNum(IHole.class);
        int numObsts = metrics.getNum(IObstruction.class);
        int numClouds = metrics.getNum(PartCloud.class);
        int numVents = metrics.getNum(Vent.class);
        int numInit = metrics.getNum(InitRegion.class);
        int numGeneric = metrics.getNum(GenericGeomSrc.class);
        int numHvacNodes = metrics.getNum(HvacNode.class);
        int numHvacDucts = metrics.getNum(HvacDuct.class);
        int numFDS = metrics.getNum(FDSObject.class);
        
        boolean color = true;
        boolean control = numFDS > 0;

        int numGroups = (int)IntStream.of(numHoles, numObsts, numClouds, numVents, numInit, numGeneric, numHvacNodes,
        	numHvacDucts).filter(i -> i != 0).count();

        // None of the eight kinds is present, which includes an empty selection: a generic editor
        // with color and control both off.
        if(numGroups == 0) {
    		String title = intl("Group Properties");
        	return new DefModelObjEditor<IModelObj>(IModelObj.class, title, false, false);	
        }
        else if(numGroups > 1) {
            String title = intl("Multi-select Properties");
        	return new DefModelObjEditor<IModelObj>(IModelObj.class, title, color, control);	
        }
        
        // OK, exactly one obj group is present

        final int collSize = coll.size();

        //-- for obstructions:
        if(isExclusive(numObsts, collSize))
        	return new ObstructionEditor(domain, geomEditor, d_controlPnl);
            
        //-- for vents:
        if(isExclusive(numVents, collSize))
        	return new VentEditor(this, domain);

        //-- for holes:
        if(isExclusive(numHoles, collSize))
        	return new HoleEditor(domain);
            
        //-- for part clouds:
        if(isExclusive(numClouds, collSize))
        	return new PartCloudEditor(this, domain);
            
        //-- for init regions:
        if(isExclusive(numInit, collSize))
        	return new InitEditor( domain );

        // Only one count is non-zero at this point, so at most one of these tests can succeed and
        // their order doesn't change the result.
        if(isExclusive(numGeneric, collSize))
            return new GenericEditor();

        if(isExclusive(numHvacNodes, collSize))
            return new NodeEditor(this, domain, geomEditor);

        if(isExclusive(numHvacDucts, collSize))
            return new DuctEditor(domain, d_id);

        //-- for anything else: we'll provide no additional property set.
        return null;
    }
    
    /**
     * True only for a non-zero count that equals the total: 3 of 3 is true, 3 of 4 is false, and 0
     * of 0 is false.
     */
    private static boolean isExclusive(int count, int totalCount) {
    	return count != 0 && count == totalCount;
    }

    //==========================================================================

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {

        // Base-class checks come first; a failure there skips every check below.
        if(!super.validateData(showWarn, allowModify))
        	return false;

        Collection<IModelObj> deepObjs = Hierarchy.flatten(d_objs, IModelObj.class);
        if(d_objEditor != null && !d_objEditor.validateData(this, deepObjs, showWarn, allowModify))
            return false;
        
        // Both editors validate the flattened objects, the object editor first.
        if(d_geomEditor != null && !d_geomEditor.validateData(deepObjs, showWarn, allowModify))
            return false;
        
        // Detect attempt to move the selected objects into something they can't actually be a
        // member of.

        //-- determine if we're trying to move into a valid group
        if(d_type == EDIT) {
            @SuppressWarnings("unchecked")
			Composite<IModelObj> newParent = d_group.getSelectedItem();
            if(newParent != null) {
            	IPyroObject commonParent = Hierarchy.getCommonParent(d_objs);
            	// The target group's tree entry point decides whether the selection may be dropped
            	// into it, given the selection's current common parent.
            	boolean canDrop = TVEntryPoints.ep(newParent)
            			.canDrop(d_mediator, newParent, new IdentityHashSet<>(d_objs), commonParent);
            	if(!canDrop) {
            		// allowModify permits moving focus to the offending combo, and showWarn
            		// permits the message; the entry is rejected either way.
            		if(allowModify)
            			d_group.requestFocusInWindow();
            		if(showWarn) {
	            		String msg = String.format(intl("Cannot move selected objects to group, \"%s.\""),
	            				newParent.getName());
			        	showInvalidEntryMessage(this, msg);
	            	}
	                return false;
            	}
            }
        }

        // Catch name issues here:
        try {
            // The second argument is true in ADD mode. validateName reports problems by throwing,
            // and any exception's localized message becomes the warning.
            ModelDialogsUtil.validateName( d_mediator, d_type != EDIT, d_objs, d_id );
            return true;
        }
        catch(Exception e) {
            if(showWarn) 
            	showInvalidEntryMessage(this, e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Grid-bag variant: the check box goes in column 0 and the button in column 1 of the given
     * row, and the next free row is returned, so row 3 returns 4.
     */
    protected int addColor(guiPanel panel, int row) {
    	GridBagUtil.add(panel, d_cbSpecifyColor,  0,row,1,1,0,0,6,12,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST); 
    	GridBagUtil.add(panel, d_cbColor,         1,row++,1,1,0,0,6,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST); 
    	return row;
    }
    
    /**
     * MigLayout variant: the button is fixed at 70 by 25 pixels, and wrap ends the row after it.
     */
    protected void addColor(guiPanel basePanel) {
    	basePanel.add(d_cbSpecifyColor, "grow");
    	basePanel.add(d_cbColor, "width 70:70:70, height 25:25:25, wrap");
    }
    
    /**
     * Returns the row index given back by the control panel, so callers can keep placing rows
     * below it.
     */
    protected int addControlInput(guiPanel panel, int row)  {
        return d_controlPnl.add(panel, 0, row, 0, 0, 6, 0);
    }
 
    protected void addControlInput(guiPanel basePanel)  {
    	d_controlPnl.add(basePanel);
    }
    
    /**
     * Puts a 12-pixel empty border on the given panel itself, replacing any border it had, and
     * returns that same instance rather than a wrapper.
     */
    private static guiPanel createTab(guiPanel panel) {
        guiPanel tab = panel;
        tab.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        return tab;
    }


    //==========================================================================

    private static String determineTitle(IEditor editor, Collection<? extends IPyroObject> objs) {

        // The editor's title wins; the objects are not consulted.
        if(editor != null)
        	return editor.getDialogTitle();
        
        return intl("Object Properties");
    }

    //==========================================================================

    private void loadValues( Collection<? extends IPyroObject> objs ) {

        // In ADD mode the parent is always preselected. In EDIT mode it is preselected only if
        // every object's parent equals it; otherwise the combo stays empty, and saving moves
        // nothing unless a group is picked.
        if( d_type == ADD || sameParent( d_parent, objs ) )
            d_group.setSelectedComposite( d_parent );
        else
            d_group.setSelectedComposite( null );

        d_group.setEnabled( true );

        Collection<IModelObj> deepObjs = Hierarchy.flatten(objs, IModelObj.class);

        // The name is read from the top-level objects, while the description, color, bounds and
        // editors use the flattened ones.
        ModelDialogsUtil.loadName( objs, d_id );
        ModelDialogsUtil.loadString( deepObjs, d_desc, IModelObj.descProp );
        ModelDialogsUtil.loadColor( deepObjs, d_cbSpecifyColor, d_cbColor );
        
        AABox bounds = GeomUtil.getBounds( deepObjs );
        d_boundsPanel.load(new AABoxGeom(bounds));

        if(d_geomEditor != null)
            d_geomEditor.load( deepObjs );

        if(d_objEditor != null)
        	d_objEditor.load( d_mediator, deepObjs );

        // Only the OneLogicInPin inputs of signal-sink objects reach the control panel.
        d_controlPnl.load( getEventPins( deepObjs ) );

        // Add Custom FDS Props tab if any of the objects support it
        Collection<ICustomFDSPropsContainer> customFDSObjs = theUtil.filter(deepObjs, ICustomFDSPropsContainer.class);
        if(customFDSObjs.isEmpty())
			d_tabbedPane.remove(d_boundsPanel);
		else {
	        d_tabbedPane.addTab( intl("Advanced"), d_customFDSPanel );
	        d_customFDSPanel.load(customFDSObjs);
		}
        
        // Clears the modified flag after every loader has run.
        setModified( false );
    }

    public void saveValues(Collection<? extends IPyroObject> objsColl) {

        Collection<IModelObj> deepObjs = Hierarchy.flatten(objsColl, IModelObj.class);
        final Collection<? extends IPyroObject> collObjs = objsColl;
        // Editors fill this list while the edit task runs; the actions run only after the whole
        // save has been executed.
        final List<Runnable> additionalSaveActions = new ArrayList<>();

        // Here we'll capture all the changes to the model objects as
        // a single Task.

        class ModelObjectDialogEditTask extends AOneTimeTask {

            @Override
            public void run() {
                // The ADD flag is passed to saveName, so the name is saved as for a new object in
                // ADD mode.
                ModelDialogsUtil.saveName( d_mediator, d_type == ADD, collObjs, d_id );
                ModelDialogsUtil.saveString( deepObjs, d_desc, IModelObj.descProp );
                ModelDialogsUtil.saveColor( d_mediator, deepObjs, d_cbSpecifyColor, d_cbColor );

                // v1 holds the objects the editor can control, and v2 holds the rest.
                Pair<Collection<IModelObj>,Collection<IModelObj>> controllableObjs = filterControllableObjs(deepObjs);

                // When the control panel's save returns true, every flattened object fires a
                // change event, not just the controllable ones.
                if(d_controlPnl.save( getEventPins( controllableObjs.v1 ) ) ) {
                    for (IModelObj obj : deepObjs)
                        obj.changedEvt();
                }

                // for non-controllables, disconnect all signal pins, then do changed evts
                // to force those to update in the main gui
                for(OneLogicInPin pin : getEventPins(controllableObjs.v2)) {
                    // Objects the editor cannot control lose every signal connection. With no
                    // editor, filterControllableObjs treats all objects as controllable, so their
                    // connections stay as loaded.
                    pin.disconnectAll();
                }

                // Objects whose pins were just disconnected fire change events so the main view
                // updates.
                for(IModelObj nonControlObj : controllableObjs.v2)
                    nonControlObj.changedEvt();

                // Geometry is written and transforms baked only while the Geometry tab is present,
                // so hiding it through setGeomTabVis skips this step.
                if( d_geomEditor != null && d_tabbedPane.indexOfTab(GEOMETRY_PROPS_TAB) >= 0 ) {
                    d_geomEditor.save( deepObjs );
                    ModelDialogsUtil.bakeTransforms( d_mediator, deepObjs );
                }

                if(d_objEditor != null) {
                	d_objEditor.save( d_mediator, deepObjs );

                	// The editor can queue deferred actions. Their parent component is this dialog
                	// while it is visible, otherwise the application's active frame.
                	Consumer<Runnable> addActions = additionalSaveActions::add;
                	d_objEditor.getAdditionalSaveActions(isVisible() ? ModelObjectDialog.this : EltaBex.getApp().getActiveFrame(),
                							d_type, EltaBex.getApp().getMediator(), deepObjs, addActions);
                }
                
                // Only objects that hold custom FDS properties are passed to the panel.
                d_customFDSPanel.save(theUtil.filter(deepObjs, ICustomFDSPropsContainer.class));
            }
        }

        //noinspection unchecked
        Composite<IModelObj> newParent = d_group.getSelectedItem();

        // If we're adding, apply the properties to the single new object,
        // then add it and select it:

        Task t;
        // In ADD mode the edit task runs directly, outside the task manager; only the
        // add-with-auto-rename, wrapped in a select task, is executed as the "Add Object" task.
        if( d_type == ADD ) {
        	
        	ModelObjectDialogEditTask editTask = new ModelObjectDialogEditTask();
        	editTask.run();
        	
            IModelObj obj = deepObjs.iterator().next(); // only one obj in collection
            t = new AddAutoRenameTask<>(newParent, obj);
            SelectTask wrapper = new SelectTask(d_mediator, obj);
            wrapper.addTask(t);
            d_mediator.getTaskManager().exec( wrapper,	intl("Add Object") );
        }

        // If we're editing, apply the changes to the selected objects and
        // move them into the chosen group if needed.

        else if( d_type == EDIT ) {
            // In EDIT mode the edit and an optional move are grouped into one composite task, so a
            // single exec call covers both.
            CompositeTask task = new CompositeTask(d_mediator);
            task.addTask(new ModelObjectDialogEditTask());
            if(newParent != null) {
            	// Only top-level objects not already in the target are moved, and they are
            	// appended at the end: a target with 5 members receives them starting at index 5.
            	List<IPyroObject> moveObjs = new ArrayList<>();
            	for(IPyroObject obj : collObjs)
            		if(obj.getParent() != newParent)
            			moveObjs.add(obj);
            	if(!moveObjs.isEmpty()) {
            		task.addTask(new ReorderObjectsTask(newParent, newParent.getMembers().size(), moveObjs));
            	}
            }
            d_mediator.getTaskManager().exec(task, intl("Edit Obstructions"));
        }
        
        // Deferred actions run after the task has been executed, not as part of it.
        for(Runnable action : additionalSaveActions)
        	action.run();
    }

    //==========================================================================

	private boolean sameParent(Composite<? extends IPyroObject> parent, Collection<? extends IPyroObject> objs) {

        // Returns false at the first object whose parent differs. Two null parents count as equal,
        // and an empty collection returns true, since 0 equals size 0.
        int numEqual = 0;
        for(IPyroObject o : objs) {
            IPyroObject p = o.getParent();
            if(Objects.equals(p,parent))
            	numEqual++;
            else
            	return false;
        }

        return numEqual == objs.size()
        		? true
        		: false;
	}

    //-----

    private Pair<Collection<IModelObj>,Collection<IModelObj>> filterControllableObjs(Collection<? extends IModelObj> deepObjs) {
        Predicate<IModelObj> controlFilter = new Predicate<IModelObj>() {
            @Override
            public boolean test(IModelObj o) {
                // With no editor every object counts as controllable. Otherwise an object must be
                // an instance of the editor's type and be accepted by isControllable; && binds
                // before ||.
                return d_objEditor == null || d_objEditor.getType().isInstance( o ) && d_objEditor.isControllable( o );
            }
        };
        // Splits with one predicate and its negation, so each object lands in exactly one of the
        // two collections.
        return new Pair(theUtil.filter(deepObjs,controlFilter),theUtil.filter(deepObjs, controlFilter.negate()));
    }

    //-----

    private Collection<OneLogicInPin> getEventPins(Collection<? extends IModelObj> deepObjs) {
        // Keeps the signal sinks, gathers their input pins, and keeps only the OneLogicInPin ones.
        return theUtil.filter(Util.getInputPins(theUtil.filter(deepObjs,ISignalSink.class).iterator()),
                OneLogicInPin.class);
    }

    //==========================================================================

    public interface IEditor<T extends IModelObj> {
        /**
         * Title used by the dialog when this editor is active.
         */
        String getDialogTitle();
        /**
         * Objects not of this type are treated as non-controllable during save.
         */
        Class<T> getType();
        /**
         * Called once during construction with the General tab's description panel.
         */
        void add(ModelObjectDialog parent, guiPanel panel);
        /**
         * If the editor supports type-specific properties, they can be added in one or more additional tabs.
         */
        List<Pair<String,guiPanel>> getExtraTabs();
        /**
         * Called during dialog validation with the flattened objects; returning false rejects the
         * whole entry.
         */
        boolean validateData(Component parent, Collection<? extends T> objs, boolean showWarn, boolean allowModify);
        boolean isControllable(T obj);
        void load(PyroMod mediator, Collection<? extends T> objs);
        void save(PyroMod mediator, Collection<? extends T> objs);
        /**
         * The default queues nothing; the actions added through the consumer run after the save
         * task has been executed.
         */
        default void getAdditionalSaveActions(Component parent, int mode, PyroMod mediator,
        		Collection<? extends IObstruction> obsts, Consumer<Runnable> actions) {}
    }
}
