/*
 * Runs the modal editor for a list of HVAC components, with New, Rename and a third, delete action
 * kept in a fixed array and addressed by index. No component list is set when the dialog is built,
 * so every action starts disabled until init hands over a list and the editor. Each selection
 * change in the inherited list view re-runs updateActions. New asks the user for a component type
 * and name in a type dialog, builds the component from the chosen enum constant, adds it to the
 * list through an undoable task, then refreshes the list and selects the new entry.
 */
package eltabex.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.tasks.AddTask;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

public class HvacManagerDlg extends ManagerDlg<IHvacObject, HvacList> {
    private static final long serialVersionUID = -3811235398216606102L;
    /**
     * Order matters: updateActions and init reach the actions by index, with 0 as New, 1 as Rename
     * and 2 as the delete action.
     */
    private final Action[] d_actions;
    private final IEditor d_editor;

    // state
    private HvacList d_mgr;
    /**
     * Built on the first New and reused for every later one.
     */
    private NewDlgHvac d_newDlg;

    public HvacManagerDlg(JFrame owner, PyroMod mod, UnitSystem usys) {
        super(owner, Intl.intl("Edit HVAC"), true);
        
        d_editor = new HvacEditor(mod, usys);
        
	d_actions = new Action[] {
	    new NewAction(),
	    new RenameAction<IHvacObject, HvacList>(this, Intl.intl("HVAC Component")),
	    new DeleteAction()
	};
	
	// With no list yet, updateActions disables all three actions.
	d_mgr = null;
	updateActions();
    }

    /**
     * New needs only a list; Rename and delete also need a selected row, where an index of -1
     * means nothing is selected.
     */
    public void updateActions() {
	d_actions[0].setEnabled(d_mgr != null);
	d_actions[1].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
	d_actions[2].setEnabled(d_mgr != null && getList().getSelectedIx() > -1);
    }
    
    /** Called when the selected component being edited changes. */
    public void valueChanged(ListSelectionEvent evt) {
	super.valueChanged(evt);
	updateActions();
    }

    // if the supplied component is non-null, the supplied component is
    // automatically selected
    public void init(HvacList mgr, IHvacObject init) {
	d_mgr = mgr;
        ((RenameAction<IHvacObject, HvacList>) d_actions[1]).init(mgr);	
	super.init(d_mgr, d_editor, d_actions, init);
	updateActions();
    }
    
    private class NewAction extends guiAction {
        private static final long serialVersionUID = -8429755501175962407L;

        public NewAction() {
	    super(Intl.intl("New..."));
	}
	
	public void actionPerformed(ActionEvent e) {
	    // If the editor's pending changes cannot be saved, nothing is created.
	    if (!preSave())
		return;
	    
	    IHvacObject rec;
	    if (d_newDlg == null)
		d_newDlg = new NewDlgHvac(HvacManagerDlg.this, d_mgr);
	    
	    // Cancelling the type dialog leaves the list untouched.
	    if (d_newDlg.doModal() != guiDialog.OK)
		return;
	    
	    rec = d_newDlg.createNewComponent();
	    assert rec != null;
	    
	    // The add goes through the model's task manager under a named task, not straight into the
	    // list.
	    Task tAdd = new AddTask<IHvacObject>(d_mgr, rec);
            PyroMod domain = d_mgr.getDomain();
	    domain.getTaskManager().exec(tAdd, Intl.intl("New HVAC Component"));
	    
	    // The view is refreshed from the list first, so the new component is in the model when it
	    // is selected.
	    getList().updateModelView(d_mgr);
	    getList().select(rec);
	    updateActions();
	}
    }
    
    /**
     * Each constant ties an FDS keyword to the component class and constructor it stands for; the
     * trailing assert is reached only if a constant has no case.
     */
    protected static enum Type {
        AIRCOIL("AIRCOIL"),
        FAN("FAN"),
        FILTER("FILTER"),
        LEAK("LEAK");
        
        public final String fdsKey;
        
        private Type(String fdsKey) {
            this.fdsKey = fdsKey;
        }
        
        public Class<? extends IHvacObject> getType() {
            switch (this) {
            case AIRCOIL:
                return HvacAircoil.class;
            case FAN:
                return HvacFan.class;
            case FILTER:
                return HvacFilter.class;
            case LEAK:
                return HvacLeak.class;
            }
            
            assert false;
            return null;
        }
        
        public IHvacObject createNewComponent(String name) {
            switch (this) {
            case AIRCOIL:
                return new HvacAircoil(name);
            case FAN:
                return new HvacFan(name);
            case FILTER:
                return new HvacFilter(name);
            case LEAK:
                return new HvacLeak(name);
            }
            
            assert false;
            return null;
        }
    }

    private static class NewDlgHvac extends NewTypeDlg<IHvacObject, Type> {
        private static final long serialVersionUID = -1205262744754657282L;

        public NewDlgHvac(Window owner, HvacList mgr) {
            super(owner, Intl.intl("New HVAC Component"), mgr, Intl.intl("Type:"),
                  new guiComboBox(HvacManagerDlg.Type.values()));
        }

        /**
         * The suggestion comes from the model's name registry for the chosen type's class.
         */
        protected String getNameSuggestion(PyroMod domain, HvacManagerDlg.Type type) {
            return domain.getNames(type.getType()).generateName();
        }

        protected void validateName(PyroMod domain, HvacManagerDlg.Type type, String name)
                throws Exception {
            // A name already registered for that class is rejected with NameInUseException.
            if (domain.getNames(type.getType()).isRegistered(name)) {
                throw new NameInUseException();
            }
        }

        public IHvacObject createNewComponent() {
            return getSelectedType().createNewComponent(getSelectedName());
        }
    }
}
