/*
 * Dialog for editing model checks, called rules. It builds four actions and an editor, passes them
 * with the manager to the ManagerDlg base in init, and turns actions on or off from the current
 * selection. The New action asks NewModelCheckDlg for a name and type, then adds and selects the
 * new check as one task. The library action opens ModelCheckLibraryDlg modally, then refreshes the
 * list and selects a nearby item. Call init before using the actions, since they read
 * d_modelCheckMgr.
 */
package eltabex.gui.auditing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.auditing.ModelCheck;
import eltabex.domain.auditing.ModelCheckManager;
import eltabex.domain.auditing.RecordCheckDesc;
import eltabex.domain.auditing.ResultsEmptyCondition;
import eltabex.domain.auditing.SurfaceCheckDesc;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

public class ModelCheckManagerDlg extends ManagerDlg {
	
	private static final long serialVersionUID = -3129562941548645763L;
	
	/**
	 * Order matters: updateActions and init reach entries by index (0 New, 2 Rename, 3 Delete);
	 * the library action at 1 is never toggled here.
	 */
	private final Action[] d_actions;
	private final IEditor d_editor;
	
	/**
	 * Null until init runs; while it is null, updateActions turns off New, Rename and Delete.
	 */
	private ModelCheckManager d_modelCheckMgr;
	private JFrame d_owner;

	public ModelCheckManagerDlg(JFrame owner) {
		super(owner, Intl.intl("Edit Rules"), false);
		d_owner = owner;		
		
		// Build actions list
		
		d_actions = new Action[] {
			new NewAction(),
			new ModelCheckLibraryAction(ModelCheck.class),
			new RenameAction<ModelCheck, ModelCheckManager>(this, Intl.intl("rule")),
			new ManagerDlg.DeleteAction()};
		
		
		// Build editor
		d_editor = new ModelCheckEditor();

		setPreferredSize(new Dimension(800, 700));
	}
	
	/**
	 * updates the enabled/disabled state of the actions
	 */
	private void updateActions() {
		// -1 means nothing is selected, which turns off Rename and Delete.
		int selIx = getList().getSelectedIx();
		d_actions[0].setEnabled(d_modelCheckMgr != null);
		d_actions[2].setEnabled(d_modelCheckMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_modelCheckMgr != null && selIx > -1);
	}
	
	/**
	 * initialize dialog with the model check manager and model check to be selected
	 * @param modelCheckMgr
	 * @param modelCheck
	 */
	public void init(ModelCheckManager modelCheckMgr, ModelCheck modelCheck) {
		
		d_modelCheckMgr = modelCheckMgr;
		
		((RenameAction)d_actions[2]).init(modelCheckMgr);
		
		super.init(d_modelCheckMgr, d_editor, d_actions, modelCheck);
		
		updateActions();
	}

	private class NewAction extends guiAction {
		
		private static final long serialVersionUID = -4464281587526765803L;

		public NewAction() {
			super(Intl.intl("New") + "...");
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			// If preSave returns false, the action stops before any dialog opens.
			if (!preSave()) return;
			
			NewModelCheckDlg dlg = new NewModelCheckDlg(ModelCheckManagerDlg.this, d_modelCheckMgr);
			PyroMod domain = d_modelCheckMgr.getDomain();
			
			if (dlg.doModal() == guiDialog.OK) {
				String checkType = dlg.getCheckType();
				
				// Stays null if the chosen type matches neither constant, and then nothing is
				// added.
				ModelCheck newCheck = null;
				if(checkType.equals(ModelCheckEditor.SURFACE_CHECK)) {
					newCheck = new ModelCheck(dlg.getName(), "", new ResultsEmptyCondition(), new SurfaceCheckDesc());
				} else if(checkType.equals(ModelCheckEditor.RECORD_CHECK)) {
					newCheck = new ModelCheck(dlg.getName(), "", new ResultsEmptyCondition(), new RecordCheckDesc(new ArrayList<>()));
				}
				
				if(newCheck == null) {
					return;
				}
				
				Task t = new AddTask<ModelCheck>(d_modelCheckMgr, newCheck);
				// The add runs inside the select wrapper, so one exec adds the check and selects
				// it under a single label.
				SelectTask wrapper = new SelectTask(domain, newCheck);
				wrapper.addTask(t);
				
				domain.getTaskManager().exec(wrapper, Intl.intl("New Model Check"));
				
				getList().updateModelView(d_modelCheckMgr);
				getList().select(newCheck);
				
				// The new check was just selected, so its editor should not count as having
				// unsaved edits.
				d_editor.getEditorPanel().setModified(false);
				
				updateActions();
			}
		}
	}
	
	protected class ModelCheckLibraryAction extends LibraryAction {
		public ModelCheckLibraryAction(Class type){
			super(type);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			int newIx;
			if (!preSave()) return;					
			
			// Read before the modal library dialog, which can add or delete checks in the manager.
			int ix = getList().getSelectedIx();
			ModelCheckLibraryDlg dlg = new ModelCheckLibraryDlg(d_owner);

			dlg.doModal();
			
			//update model check manager dlg list
			getList().updateModelView(d_modelCheckMgr);	

			//select a neighboring item
			if ((ix - 1) < 0 && !d_modelCheckMgr.flatten().isEmpty()) {
				newIx = 0;
			}
			else {
				newIx = ix - 1;
			}
			
			// Reselect only if an item was selected before: ix 3 selects 2, and ix 0 selects 0
			// when checks remain, otherwise -1.
			if (ix >= 0) {
				getList().select(newIx);
				// newIx equals ix only when ix was 0; the item there is then also passed to
				// initItem directly.
				if (newIx == ix) {
					initItem(getList().getItem(newIx));	
				}
			}				
		}
	}
}
