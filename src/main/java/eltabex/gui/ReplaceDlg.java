package eltabex.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Dialog to replace a deleted object with another of its type.
 *
 * @param <E> - type of object the dialog will query to replace the deleted one with.
 */
public class ReplaceDlg<E extends IPyroObject> extends guiDialog {
	private static final long serialVersionUID = 6661616822406494505L;
	
	/**
	 * The stored options and the object being replaced are kept for reference; selection comes
	 * from the combo box.
	 */
	private Collection<E> d_replacementOptions = null;
	private E d_toReplace = null;
	private guiComboBox<E> d_combo = null;

	/**
	 * Construct a dialog to ask user which object should replace the one in use.
	 * 
	 * @param typeDesc - description of the type of objects being replaced, ex: "vent".
	 * @param toReplace - the object to be replaced.
	 * @param replacementOptions - the other objects, one of which is to be selected as the replacer.
	 */
	public ReplaceDlg(String typeDesc, E toReplace, Collection<E> replacementOptions) {
		// 9 is passed as the dlgBtns value for the dialog buttons.
		this(
			String.format(Intl.intl("Replace %s"), typeDesc),
			String.format(Intl.intl("Warning!  The %1$s, %2$s, is in use."),
					typeDesc, Util.getName(toReplace))
			,toReplace
			,replacementOptions
			,9
		);
	}
	
	/**
	 * Construct a dialog to ask user which object should replace the one in use.
	 * 
	 * @param title - the dialog title.
	 * @param msg - the message shown above the selection.
	 * @param toReplace - the object to be replaced.
	 * @param replacementOptions - the other objects, one of which is to be selected as the replacer.
	 * @param dlgBtns - the dialog buttons to show.
	 */
	public ReplaceDlg(String title, String msg, E toReplace, Collection<E> replacementOptions, int dlgBtns) {
		super(Application.getApp().getMainFrame(), title, dlgBtns);
		d_replacementOptions = replacementOptions;
		d_toReplace = toReplace;
		d_combo = getCombo(replacementOptions);
		
		MultiLineLabel line1 = new MultiLineLabel(msg);
		line1.setColumns(40);
		
		guiLabel lab = new guiLabel(Intl.intl("Replace with:"));
		
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		// The message spans both columns above the label and combo row, with 12 pixels of spacing
		// below.
		GridBagUtil.add(dlgPanel, line1, 0, 0, 2, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, lab, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, d_combo, 1, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0);
	}
	
	/**
	 * Get the object that has been chosen to act as the replacer.
	 * 
	 * @return the chosen replacement object.
	 */
	public E getReplacer() {
		// Returns null if there were no options, because nothing is then selected.
		return d_combo.getSelectedItem();
	}
	
	//Combo box constructor.
	private guiComboBox<E> getCombo(Collection<E> list) {
		
		// Options are shown in the order given by Util.sort, not the order the caller supplied.
		Collection<E> sortedElements = Util.sort(list);
		
		guiComboBox<E> cb = new guiComboBox<E>(sortedElements);
		cb.setRenderer(new CellRenderer());
		// The first sorted option is preselected so getReplacer returns a value without the user
		// making a choice. An empty list leaves nothing selected.
		if (!list.isEmpty())
			cb.setSelectedIndex(0);
		return cb;
	}
	
	//Renderer for combo box.
	private class CellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1305437490239228566L;

		@Override
		public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			// A null entry is shown as "None" instead of the default renderer's blank.
			if (value == null)
				label.setText(Intl.intl("None"));
			else {
				String text = Util.getName((IPyroObject)value);
				label.setText(text);
			}

			return label;
		}
	}
}
