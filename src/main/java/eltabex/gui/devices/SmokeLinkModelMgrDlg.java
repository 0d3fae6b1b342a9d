package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.PyroMod;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

/**
 * Modal dialog for listing, adding, renaming and deleting smoke detector link models; actions
 * follow the current manager and list selection.
 */
public class SmokeLinkModelMgrDlg extends ManagerDlg<SmokeLinkModel, SmokeLinkModelMgr> {
	private static final long serialVersionUID = 3024478226196731412L;

	private final Action[] d_actions;
	private final IEditor<SmokeLinkModel> d_editor;
	private SmokeLinkModelMgr d_smokeMgr;

	public SmokeLinkModelMgrDlg(JFrame owner) {
		super(owner, intl("Smoke Detector Models"), true);

		// updateActions and init use positions in this array (0 new, 2 rename, 3 delete)
		d_actions = new Action[] {
			new NewAction(),
			new LibraryAction(SmokeLinkModel.class),
			new RenameAction<>(this, intl("smoke link model")),
			new DeleteAction()
		};
		d_editor = new SmokeLinkModelEditor();

		setPreviewTypes("PROP");
	}

	private void updateActions() {
		int selIx = getList().getSelectedIx();
		// New needs only a manager; without one every action is off until init.
		d_actions[0].setEnabled(d_smokeMgr != null);
		// Rename and Delete need both a manager and a selected row.
		d_actions[2].setEnabled(d_smokeMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_smokeMgr != null && selIx > -1);
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	@SuppressWarnings("unchecked")
	public void init(SmokeLinkModelMgr smokeMgr, SmokeLinkModel smoke) {
		d_smokeMgr = smokeMgr;
		((RenameAction<SmokeLinkModel, SmokeLinkModelMgr>) d_actions[2]).init(smokeMgr);
		// The action array must be complete here, since it is handed over as built.
		super.init(d_smokeMgr, d_editor, d_actions, smoke);
		// Runs after super.init, which may change the list and its selection.
		updateActions();
	}

	private class NewAction extends guiAction {
		private static final long serialVersionUID = -4011618203577880722L;

		public NewAction() {
			super(intl("New") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Pending edits on the current model are saved first; if that fails, no new model is
			// created.
			if (!preSave())
				return;

			PyroMod domain = d_smokeMgr.getDomain();
			// The dialog checks the name against the manager's existing models.
			NewDlg<SmokeLinkModel> dlg = new NewDlg<>(d_smokeMgr, SmokeLinkModel.class, intl("smoke link model"));

			if (dlg.doModal() == guiDialog.OK) {
				SmokeLinkModel newModel = new SmokeLinkModel(dlg.getName());

				Task t = new AddTask<>(d_smokeMgr, newModel);
				// The add and the selection run as one task under a single label.
				SelectTask wrapper = new SelectTask(domain, newModel);
				wrapper.addTask(t);
				domain.getTaskManager().exec(wrapper, intl("New Smoke Detector Link Model"));

				// The list is refreshed before the select, so the new model is already among its
				// rows.
				getList().updateModelView(d_smokeMgr);
				getList().select(newModel);
				// The new model was just loaded into the editor, so it does not count as an edit.
				d_editor.getEditorPanel().setModified(false);

				// The selection changed, so Rename and Delete may now be enabled.
				updateActions();
			}
		}
	}
}
