package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.event.ListSelectionEvent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Task;

/**
 * Dialog for editing surfaces
 */
public class SurfaceManagerDlg extends ManagerDlg {
	private static final long serialVersionUID = -4241798481548645763L;

	/* ----- DATA ----------------------- */
	private final Action d_actions[];
	private final IEditor d_editor;
	private SurfaceManager d_surfMgr;
	private JFrame d_owner;

	/* ----- CONSTRUCTORS --------------- */

	/**
	 * Initializes a Surface manager dialog object.
	 *
	 * @param owner owning gui
	 */
	public SurfaceManagerDlg(final JFrame owner) {
		super(owner, Intl.intl("Edit Surfaces"), true);
		d_owner = owner;
		d_actions = new Action[] {
				new NewAction(), 
				new LibraryAction(Surface.class),
				new RenameAction<Surface, SurfaceManager>(this, Intl.intl("surface")),
				new DeleteAction()
		};
		
		d_editor = new SurfacePanel(this);
	}

	/* ----- PRIVATE METHODS ------------ */

	/**
	 * Takes care of updating the state of all the actions.
	 *
	 */
	private void updateActions() {
		// Index -1 means nothing is selected; the predefined check only applies to a real
		// selection.
		int selIx = getList().getSelectedIx();
		boolean isPreDef;

		if (selIx > -1) {
			final Surface s = (Surface)getList().getItem(selIx);
			isPreDef = s.isPredefined();
		} else {
			isPreDef = false;
		}

		// The slot order must match the array built in the constructor: new, library, rename,
		// delete.
		d_actions[0].setEnabled(d_surfMgr != null); // Add
		d_actions[1].setEnabled(d_surfMgr != null); // Add from Library
		// Rename and delete need a manager, a selection, and a surface that is not predefined.
		d_actions[2].setEnabled(d_surfMgr != null && selIx > -1 && !isPreDef);
		d_actions[3].setEnabled(d_surfMgr != null && selIx > -1 && !isPreDef);
	}

	/* ----- PUBLIC METHODS ------------- */

        @Override
	public void valueChanged(final ListSelectionEvent evt) {
		super.valueChanged(evt);
		updateActions();
	}

	/**
	 * Initializes the dialog for use.
	 *
	 * @param surfMgr Surface Manager
	 * @param selSurf Intially selected Surface
	 */
	public void init(final SurfaceManager surfMgr, final Surface selSurf) {
		// The rename action must receive the manager before super.init, which may select an item
		// and fire valueChanged.
		d_surfMgr = surfMgr;
		((RenameAction<Surface, SurfaceManager>)d_actions[2]).init(surfMgr);
		super.init(d_surfMgr, d_editor, d_actions, selSurf);
		// Runs after super.init so the enabled state reflects the initial selection.
		updateActions();
	}
	
	/* ----- INNER CLASSES -------------- */

	/**
	 * Adds a new Surface object.
	 */
	private class NewAction extends guiAction {
		private static final long serialVersionUID = -4464281587526765803L;

		/**
		 * Default Constructor.
		 */
		public NewAction() {
			super(Intl.intl("New")+"...");
		}

		/**
		 * Creates a new Surf object and adds it to the manager.
		 */
                @Override
		public void actionPerformed(final ActionEvent evt) {
			// Abandons the add if pending edits to the current surface cannot be saved.
			if (!preSave()) {
				return;
			}

			final int selIx = getList().getSelectedIx();
			Surface surf;

			// The current selection, if any, is passed to the dialog; otherwise null.
			if (selIx >= 0) {
				surf = (Surface)getList().getItem(selIx);
			} else {
				surf = null;
			}

			final NewSurfaceDlg dlg = new NewSurfaceDlg(SurfaceManagerDlg.this,
					d_surfMgr, surf);

			PyroMod domain = d_surfMgr.getDomain();

			if( dlg.doModal() == guiDialog.OK ) 
			{
				Surface base = dlg.getBaseMat();
				// With no base chosen, the new surface copies the predefined INERT surface.
				if( base == null )
					base = d_surfMgr.get( PredefSurf.INERT );

				// Create a new surface
				final Surface newSurface = new Surface(dlg.getName(), base
						.getColor(), base.getAppearance(), base.getSurfDesc());
				newSurface.setCustomFDSProps(base.getCustomFDSProps());
				// TASK: Add, Select
				Task t = new AddTask<Surface>(d_surfMgr, newSurface);
				// The add task is wrapped in a select task so a single undoable step both adds and
				// selects the surface.
				SelectTask wrapper = new SelectTask(domain, newSurface);
				wrapper.addTask(t);
				// Execute Task
				domain.getTaskManager().exec(wrapper, Intl.intl("New Surface"));
				
				// Make sure everything is up to date
				getList().updateModelView(d_surfMgr);
				// The list is refreshed before selecting, since the new surface is not in the old
				// list model.
				getList().select(newSurface);

				// Selecting the new surface loads the editor, which is not a user edit, so the
				// modified flag is cleared.
				d_editor.getEditorPanel().setModified(false);
				updateActions();
			}
		}
	}
}
