/*
 * Lists the activation controls held by a ControlMgr, edits the selected one in a ControlPnl, and
 * offers New, Rename and Delete actions. The constructor builds the actions and the editor panel,
 * but init(mgr, init) must run before the dialog is usable, since the actions and the list depend
 * on the manager. New opens a NewControlDlg, builds a ControlBridge of the chosen type and adds it
 * through the domain's task manager. Rename and Delete first clear the panel's cached source lists
 * so they are rebuilt after the change.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

public class ControlDlg extends ManagerDlg<ControlBridge, ControlMgr> {
    private static final long serialVersionUID = 4918905546175464825L;
	  
    // Private Member Vars
    // -------------------
    private final ControlPnl d_controlPnl;
    private ControlMgr       d_mgr;
    
    // Actions
    private final Action[] d_actions;
    private final Action   d_new    = new NewAction();
    private final Action   d_rename = new RenameAction<>(this, Intl.intl("control"));
    private final Action   d_delete = new DeleteAction();

    public ControlDlg(JFrame owner, PyroMod pyMod) {
        super(owner, Intl.intl("Activation Controls"), false);
        d_actions = new Action[] {d_new, d_rename, d_delete};
        
        // TODO: better if we can just get the active domain from somewhere other than passing it in.
        d_controlPnl = new ControlPnl(pyMod);
        setMinimumSizeEnabled(true);
        setResizable(true);
    }
    
    /**
     * Recomputes enablement: New needs only a manager, while Rename and Delete also need a
     * selection, where getSelectedIx returning -1 means none. Runs after init, on each selection
     * change and after a control is created.
     */
    private void updateActions() {
        int selIx = getList().getSelectedIx();
        d_new.setEnabled(d_mgr != null);
        d_rename.setEnabled(d_mgr != null && selIx > -1);
        d_delete.setEnabled(d_mgr != null && selIx > -1);
    }
    
    @Override
    public void valueChanged(ListSelectionEvent evt)
    {
    	// The base class handles the selection first, so the action states reflect the list as it
    	// stands afterwards.
    	super.valueChanged(evt);
    	updateActions();
    }
    
    public void init(ControlMgr mgr, ControlBridge init) {
        // d_mgr must be set before super.init and updateActions, because updateActions and
        // NewAction both read it.
        d_mgr = mgr;
        ((RenameAction)d_rename).init(mgr);
        // Hands the shared panel and all three actions to the base dialog, with init as the
        // initially selected control.
        super.init(d_mgr, d_controlPnl, d_actions, init);
        updateActions();
    }

    // ---------------------------------------------------------------
    // Class NewAction
    // ---------------------------------------------------------------
    private class NewAction extends guiAction {
        private static final long serialVersionUID = 5944064610703301296L;

        public NewAction() {
            super(Intl.intl("New") + "...");
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {
            // If preSave returns false, nothing is created and no dialog opens.
            if(!preSave()) {
                return;
            }
            
            // ctrl starts as the selected item (or null), and each recognized type below replaces
            // it with a fresh ControlBridge named from the dialog.
            int selIx = getList().getSelectedIx();
            ControlBridge ctrl = null;
            if(selIx >= 0) {
                ctrl = getList().getItem(selIx);
            }
            NewControlDlg dlg = new NewControlDlg(d_mgr);
            if(dlg.doModal() == guiDialog.OK) {
            	boolean requiresSourceCacheUpdate = false;
            	if (dlg.getControlType().equals(NewControlDlg.TYPE_ACTIVATION))
            	{
            		ctrl = new ControlBridge(dlg.getName());
            	}
            	if (dlg.getControlType().equals(NewControlDlg.TYPE_CUSTOM))
            	{
            		ctrl = ControlBridge.initNewCustomCtrl(dlg.getName());
            	}
            	if (dlg.getControlType().equals(NewControlDlg.TYPE_MATH))
            	{
            		ctrl = ControlBridge.initNewMathCtrl(dlg.getName());
            		// We must invalidate the sources available to the control
            		requiresSourceCacheUpdate = true;
            	}
            	
                // The AddTask is nested inside a SelectTask for the new control, and the wrapper
                // runs through the domain task manager under the label "New Control".
                PyroMod domain = d_mgr.getDomain();
                Task t = new AddTask<ControlBridge>(d_mgr, ctrl);
                SelectTask wrapper = new SelectTask(domain, ctrl);
                wrapper.addTask(t);
                domain.getTaskManager().exec(wrapper, Intl.intl("New Control"));
                // Refreshes the list from the manager before selecting ctrl, so the new item
                // exists in the model when select is called, then marks the editor unmodified.
                ControlDlg.this.getList().updateModelView(d_mgr);
                ControlDlg.this.getList().select(ctrl);
                d_controlPnl.getEditorPanel().setModified(false);
                
                updateActions();
                if (requiresSourceCacheUpdate)
                {
                	d_controlPnl.invalidateSourceCaches();
                }
            }
        }
    }
    
    /**
     * Rename variant that clears the panel's source caches before the base rename runs.
     */
    private class RenameAction<T extends INamed, MgrT extends Composite<T>> extends eltabex.gui.RenameAction<T, MgrT>
    {
    	public RenameAction(ManagerDlg<T, MgrT> owner, String objDesc) {
			super(owner, objDesc);
		}
    	
    	@Override
        public void actionPerformed(ActionEvent e) {
    		// invalidate in case we need to be updated
    		d_controlPnl.invalidateSourceCaches();
    		super.actionPerformed(e);
    	}
    }
    
    /**
     * Delete variant that clears the panel's source caches before the base delete runs, so removed
     * controls are not offered later.
     */
    private class DeleteAction extends ManagerDlg.DeleteAction
    {
    	private DeleteAction() {
    		super();
    	}
    	
    	@Override
        public void actionPerformed(ActionEvent evt) {
    		// invalidate in case we need to be updated
    		d_controlPnl.invalidateSourceCaches();
    		super.actionPerformed(evt);
    	}
    }
}
