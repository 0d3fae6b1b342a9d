package eltabex.gui.particle;

import static eltabex.Intl.intl;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.PyroMod;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

/**
 * Modal manager for the particles of a model. The actions work only after init supplies the
 * manager.
 */
public class ParticleManagerDlg extends ManagerDlg<Particle, ParticleList> {
	private static final long serialVersionUID = 5539092716287003162L;

	private final Action[] d_actions;
	private final ParticleParamPanel d_editor;
	private ParticleList d_partMgr;

	public ParticleManagerDlg(JFrame owner) {
		super(owner, intl("Edit Particles"), true);

		// updateActions and init use positions in this array (0 new, 2 rename, 3 delete)
		d_actions = new Action[] {
			new NewAction(),
			new LibraryAction(Particle.class),
			new RenameAction<>(this, intl("particle")),
			new DeleteAction()
		};
		d_editor = new ParticleParamPanel(this);

		setPreviewTypes("PART", "RAMP");
	}

	private void updateActions() {
		int selIx = getList().getSelectedIx();
		// New needs only a manager, not a selection; the library action at index 1 is not switched
		// here.
		d_actions[0].setEnabled(d_partMgr != null);
		// Rename and delete need both a manager and a selected row.
		d_actions[2].setEnabled(d_partMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_partMgr != null && selIx > -1);
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	@SuppressWarnings("unchecked")
	public void init(ParticleList partMgr, Particle part) {
		d_partMgr = partMgr;
		((RenameAction<Particle, ParticleList>) d_actions[2]).init(partMgr);
		super.init(d_partMgr, d_editor, d_actions, part);
		updateActions();
	}

	private class NewAction extends guiAction {
		private static final long serialVersionUID = -2761096958180236671L;

		public NewAction() {
			super(intl("New") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Pending edits to the current particle are saved first; if they fail, no new
			// particle is made.
			if (!preSave())
				return;

			PyroMod domain = d_partMgr.getDomain();
			NewParticleDlg dlg = new NewParticleDlg(d_partMgr);
			// A particle is created and added only when the dialog ends with OK.
			if (dlg.doModal() == guiDialog.OK) {
				Particle newPart = dlg.create();
				Task t = new AddTask<>(d_partMgr, newPart);
				// Adding and selecting run as one task, so they are undone together.
				SelectTask wrapper = new SelectTask(domain, newPart);
				wrapper.addTask(t);
				domain.getTaskManager().exec(wrapper, intl("New Particle"));
				// The list view is refreshed before selecting, so the new particle is in it to be
				// selected.
				getList().updateModelView(d_partMgr);
				getList().select(newPart);
				// The new particle was just loaded into the editor, so it does not count as an
				// edit.
				d_editor.getEditorPanel().setModified(false);
				// The buttons follow the new selection.
				updateActions();
			}
		}
	}
}
