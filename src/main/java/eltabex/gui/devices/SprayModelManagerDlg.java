package eltabex.gui.devices;

import static eltabex.Intl.intl;

import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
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
 * Modal manager for the spray models of a model. The actions work only after init supplies the
 * manager.
 */
public class SprayModelManagerDlg extends ManagerDlg<SprayModel, SprayModelMgr> {
	private static final long serialVersionUID = -1626795312410306935L;

	private final Action[] d_actions;
	private final SprayModelPanel d_editor;
	private SprayModelMgr d_sprayMgr;

	public SprayModelManagerDlg(JFrame owner) {
		super(owner, intl("Spray Models"), true);

		// updateActions and init use positions in this array (0 new, 2 rename, 3 delete)
		d_actions = new Action[] {
			new NewAction(),
			new LibraryAction(SprayModel.class),
			new RenameAction<>(this, intl("spray model")),
			new DeleteAction()
		};
		d_editor = new SprayModelPanel(this);

		setPreviewTypes("PROP", "PART", "RAMP");
	}

	private void updateActions() {
		int selIx = getList().getSelectedIx();
		// New needs only a manager; without one every action is off until init.
		d_actions[0].setEnabled(d_sprayMgr != null);
		// Rename and delete need both a manager and a selected row.
		d_actions[2].setEnabled(d_sprayMgr != null && selIx > -1);
		d_actions[3].setEnabled(d_sprayMgr != null && selIx > -1);
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	@SuppressWarnings("unchecked")
	public void init(SprayModelMgr sprayMgr, SprayModel spray) {
		d_sprayMgr = sprayMgr;
		((RenameAction<SprayModel, SprayModelMgr>) d_actions[2]).init(sprayMgr);
		super.init(d_sprayMgr, d_editor, d_actions, spray);
		// Runs after super.init, which may change the list and its selection.
		updateActions();
	}

	/**
	 * The particle of a new spray model: the default water droplet if the model has it, else the
	 * first particle a sprayer may use, else none.
	 */
	private static Particle getDefaultParticle(PyroMod domain) {
		ParticleList parts = domain.getPartList();
		// Water is taken only if it passes the same particle check any other choice must pass.
		Particle water = parts.find(ParticleList.WATER, Particle.class, true);
		if (SprayModel.isParticleValid(water))
			return water;
		Collection<Particle> valid = parts.flatten(SprayModel.getParticleFilter());
		// The first valid particle in the order flatten returns; with none, the new spray model
		// starts with no particle.
		return valid.isEmpty() ? null : valid.iterator().next();
	}

	private class NewAction extends guiAction {
		private static final long serialVersionUID = 6709180719358447128L;

		public NewAction() {
			super(intl("New") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Pending edits to the current model are saved first; if they fail, no new model is
			// made.
			if (!preSave())
				return;

			PyroMod domain = d_sprayMgr.getDomain();
			NewSprayModelDlg dlg = new NewSprayModelDlg(d_sprayMgr);
			if (dlg.doModal() == guiDialog.OK) {
				// The particle is chosen when the model is made, not when the dialog closes with a
				// name.
				SprayModel newSpray = new SprayModel(dlg.getSprayModelName(), getDefaultParticle(domain));
				Task t = new AddTask<>(d_sprayMgr, newSpray);
				// Adding and selecting run as one task, so they are undone together.
				SelectTask wrapper = new SelectTask(domain, newSpray);
				wrapper.addTask(t);
				domain.getTaskManager().exec(wrapper, intl("New Spray Model"));
				// The list is refreshed before the select, so the new model is already among its
				// rows.
				getList().updateModelView(d_sprayMgr);
				getList().select(newSpray);
				// The new model was just loaded into the editor, so it does not count as an edit.
				d_editor.getEditorPanel().setModified(false);
				// The selection changed, so Rename and Delete may now be enabled.
				updateActions();
			}
		}
	}
}
