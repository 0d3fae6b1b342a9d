/*
 * A dialog that edits up to four clip planes of a view, with one row for each plane holding an
 * enable checkbox and a button that opens a plane dialog. load hands the view's planes to the row
 * editors in the set's iteration order and gives the remaining rows null, and each row remembers
 * the ClipPlane it was loaded with. taskSave wraps the write-back in a task. When that task runs,
 * each row compares the remembered plane with its current state to decide whether to edit, remove
 * or add a clip plane on the view.
 */
package eltabex.gui.geom;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.geom.plane.AAPlane;
import eltabex.domain.geom.plane.IPlane;
import eltabex.domain.view.ClipPlane;
import eltabex.domain.view.View;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.AOneTimeTask;
import thunderheadeng.util.Task;

/**
 * Dialog for editing the clip planes in a view.
 */
public class ViewClipDlg extends guiDialog
{
	/***** FIELDS *****/
	private static final long serialVersionUID = -5392202711233254665L;
	
	/** Editor for each of the 4 planes */
	private final List<ClipPlaneEditor> d_editors = new ArrayList<>(4);
	
	/***** CONSTRUCTION *****/
	public ViewClipDlg(Window parent) {
		super(parent, Intl.intl("Edit Clipping Planes"), 9);
		
		for (int m = 0; m < 4; m++)
			d_editors.add(new ClipPlaneEditor(m));
		
		final guiLabel help = new guiLabel("<html><b>" + Intl.intl("NOTE: Geometry on the positive side of the planes is clipped from view."));
		
		final GridBagHelper gb = new GridBagHelper(getDialogPane());
		for (ClipPlaneEditor editor : d_editors)
			editor.add(gb);
			
		gb.addFilledRow(help);
		gb.finalizeRows();
	}
	/*****************************************/
	public void load(View view) {
		final Set<ClipPlane> planes = view.getClipPlanes();
		// Four is the number of rows built in the constructor.
		assert (planes.size() <= 4);
		int ix = 0;
		for (ClipPlane plane : planes) {
			d_editors.get(ix).load(view, plane);
			ix++;
		}
		// Rows beyond the view's plane count are loaded with null, which clears anything left from
		// an earlier load.
		for (int m = ix; m < 4; m++)
			d_editors.get(m).load(view, null);
	}
		
	/*****************************************/
	public Task taskSave(View view) {
		// The view is not changed until the returned task runs. The task keeps the view and calls
		// save at that point.
		return new AOneTimeTask() { @Override public void run() { save(view); } };
	}
	
	/** Updates the target view */
	private void save(View view) {
		for (ClipPlaneEditor editor : d_editors)
			editor.save(view);
	}
	
	/** Editor for one clip plane */
	private static class ClipPlaneEditor {
		private final PlaneEditor d_editor = new PlaneEditor();
		private final guiCheckBox d_enabledCB;
		private ClipPlane d_plane;
		
		public ClipPlaneEditor(int ix) {
			// Labels count from 1, so index 0 is shown as Plane 1.
			d_enabledCB = new guiCheckBox(String.format(Intl.intl("Plane %d:"), ix+1));
			LinkStatus.link(d_enabledCB, d_editor);
		}
		
		/*****************************************/
		public void add(GridBagHelper gb) {
			gb.addRow(d_enabledCB, d_editor, 1., 0);
		}
		
		/*****************************************/
		public void load(View view, ClipPlane plane) {
			// The plane is kept so that save can tell an existing plane from a new one.
			d_plane = plane;
			d_enabledCB.setSelected(plane != null);
			if (plane != null)
				d_editor.setPlane(plane.getPlane());
			else
				d_editor.setPlane(null);
		}
		
		/*****************************************/
		public void save(View view) {
			final IPlane newPlane = d_enabledCB.isSelected() ? d_editor.getPlane() : null;
			// There are four cases. If both are present, the ClipPlane is edited in place. If the
			// box is unticked or gives no plane, the old one is removed. If there was no old
			// plane, a new one is added. If neither is present, nothing happens.
			if (d_plane != null && newPlane != null) {					// Edit existing
				d_plane.setPlane(newPlane);
			} else if (d_plane != null) {							// Remove plane
				view.removeClipPlane(d_plane);
			} else if (newPlane != null) {							// New clip plane
				final ClipPlane plane = new ClipPlane(newPlane);
				view.addClipPlane(plane);
			}
		}
	} // ClipPlaneEditor
	
	/** A small GUI element for editing a plane */
	private static class PlaneEditor extends guiPanel {
		private static final long serialVersionUID = -1943465494986451072L;
		
		/** Label button to access the dialog */
		private final HTMLBtn d_label = new HTMLBtn("");
		
		/** The plane being edited */
		private IPlane d_plane;
		
		public PlaneEditor() {
			d_label.addActionListener(e -> {
				final PlaneDialog dlg = new PlaneDialog(SwingUtilities.getWindowAncestor(this));
				// With no plane yet, the dialog starts from a default X-axis plane.
				final IPlane plane = d_plane != null ? d_plane : new AAPlane(AAPlane.Axis.X, 0, true);
				dlg.load(plane);
				if (dlg.doModal() != guiDialog.OK) return;
				// setPlane clears the modified flag, so the flag is set again afterwards to mark
				// the user's edit.
				setPlane(dlg.save());
				setModified(true);
			});
			updateLbl();
			
			final GridBagHelper gb = new GridBagHelper(this);
			gb.addFilledRow(d_label);
			gb.finalizeRows();
		}
		
		/*****************************************/
		public IPlane getPlane() {return d_plane;}
		public void setPlane(IPlane plane) {d_plane = plane; setModified(false); updateLbl();}
		
		/*****************************************/
		private void updateLbl() {
			final String text;
			if (d_plane == null)
				text = String.format("&lt;%s&gt;", Intl.intl("edit"));
			else
				text = d_plane.toString(EltaBex.getApp().getUnitSystem().getLengthUnit());
			d_label.setText(text);
		}
	} // PlaneEditor
} // ViewClipDlg
