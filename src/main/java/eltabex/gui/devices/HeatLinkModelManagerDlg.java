/*
 * Modal dialog for managing heat detector link models, built on the shared manager dialog with
 * New, Library, Rename and Delete actions and a HeatLinkModelPanel as the editor. init must be
 * called before use. It stores the manager, hands it to the rename action and the base dialog,
 * then refreshes the action states. Every list selection change re-runs that refresh.
 */
package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

public class HeatLinkModelManagerDlg extends ManagerDlg {
	private static final long serialVersionUID = -7747337896907429802L;

	private final Action[] d_actions;
	private final IEditor d_editor;
	private HeatLinkModelMgr d_heatMgr;
	private JFrame d_owner;

	public HeatLinkModelManagerDlg(JFrame owner) {
		super(owner, intl("Heat Detector Models"), true);
		d_owner = owner;
		
		d_actions = new Action[] {
			new NewAction(),
			new LibraryAction(HeatLinkModel.class),
			new RenameAction<HeatLinkModel, HeatLinkModelMgr>(this, intl("heat link model")),
			new DeleteAction()
		};
		d_editor = new HeatLinkModelPanel(this);

		setPreviewTypes("PROP", "RAMP");
	}
	
	/**
	 * Positions are fixed by the array built in the constructor. Here 0 (New), 2 (Rename) and 3
	 * (Delete) are toggled, and 1 (Library) is left as created. New needs only a manager, while
	 * Rename and Delete also need a selected row (index above -1).
	 */
	private void updateActions() {
		int selIx = getList().getSelectedIx();
		d_actions[0].setEnabled(d_heatMgr != null);
		d_actions[2].setEnabled(d_heatMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_heatMgr != null && selIx > -1);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	public void init(HeatLinkModelMgr heatMgr, HeatLinkModel heat) {
		d_heatMgr = heatMgr;
		((RenameAction) d_actions[2]).init(heatMgr);
		super.init(d_heatMgr, d_editor, d_actions, heat);
		updateActions();
	}
	
	private class NewAction extends guiAction {
		private static final long serialVersionUID = 2455904156008757164L;

		public NewAction() {
			super(intl("New")+"...");
		}
		
		@Override
		public void actionPerformed(ActionEvent evt) {
			// A false result from preSave stops the action before the name dialog opens.
			if (!preSave())
				return;
				
			PyroMod domain = d_heatMgr.getDomain();
			NewHeatLinkModelDlg dlg = new NewHeatLinkModelDlg(domain);
			
			if (dlg.doModal() == guiDialog.OK) {
				HeatLinkModel newHeatLinkModel = new HeatLinkModel(dlg.getHeatLinkName());

				// The add is nested inside a select task and run as one named task through the
				// domain's task manager.
				Task t = new AddTask(d_heatMgr, newHeatLinkModel);
				SelectTask wrapper = new SelectTask(domain, newHeatLinkModel);
				wrapper.addTask(t);
				domain.getTaskManager().exec(wrapper, intl("New Heat Detector Link Model"));
				
				getList().updateModelView(d_heatMgr);
				getList().select(newHeatLinkModel);
				// Once the list is refreshed and the new model selected, the editor is marked
				// unmodified so the fresh model does not count as having pending edits.
				d_editor.getEditorPanel().setModified(false);
				
				updateActions();
			}
		}
	}
}
