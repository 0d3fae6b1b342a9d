/*
 * Shows a modal dialog for choosing a destination group (a Composite under the given root) for a
 * collection of selected objects, and for optionally naming a new subgroup. The combo box holds
 * the destination, and a checkbox turns the name field on or off. validateData refuses the choice
 * when Hierarchy.isDescendent reports that the chosen group descends from any selected object that
 * is itself a Composite. After the dialog closes, callers read getGroup, isCreateNew and
 * getNewText.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.gui.comboboxes.CompositeComboBox;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class GroupChooserDlg<T extends IPyroObject> extends guiDialog {
	private static final long serialVersionUID = -4199541409539742471L;
	
	private Composite<T> d_root;
	private Collection<T> d_selected;
	private PyroMod d_mediator;
	private CompositeComboBox<T> d_group;
	private guiCheckBox d_createCB;
	private guiTextField d_newGroupFld;
	
	public GroupChooserDlg(Window owner, Composite<T> root, Composite<T> initial, Collection<T> selected) {
		super(owner, Intl.intl("Change Group"), 9);
		d_root = root;
		d_selected = selected;
		d_mediator = EltaBex.getApp().getMediator();
		d_createCB = new guiCheckBox(Intl.intl("New Subgroup") + ":");
		d_newGroupFld = new guiTextField(Intl.intl("New Group"));
		// The name field starts disabled to match the unchecked checkbox; the listener below keeps
		// the two in step.
		d_newGroupFld.setEnabled(false);
		d_group = new CompositeComboBox<T>(root);
		// With a null initial group, the combo box keeps whatever selection it starts with.
		if(initial != null)
			d_group.setSelectedComposite(initial);
		
		d_createCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				d_newGroupFld.setEnabled(d_createCB.isSelected());
			}
		});
		
		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		int x = 0, y = 0;
		// Builds two rows: label at (0,0) and combo at (1,0), with y++ moving to row 1; then
		// checkbox at (0,1) and name field at (1,1).
		GridBagUtil.add(p, new guiLabel(Intl.intl("Group") + ":"), x++, y, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_group, x++, y++, 1, 1, 0, 6, 0, 0, 1, 1, 1, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_createCB, 0, y, 1, 1, 6, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(p, d_newGroupFld, 1, y, 1, 1, 6, 6, 0, 0, 1, 1, 1, GridBagConstraints.WEST);
	}
	
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Base-class checks run first, so the group check is skipped if they fail.
		if(!super.validateData(showWarn, allowModify))
			return false;
		
		// do not allow dropping a composite into one of its children.
		for(T o : d_selected) {
			if(o instanceof Composite<?> && Hierarchy.isDescendent((Composite<?>)o, getGroup())) {
				showMessageBox(Intl.intl("Invalid group destination."));
				return false;
			}
		}
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public Composite<T> getGroup() {
		return d_group.getSelectedItem();
	}
	
	public int doModal() {
		return super.doModal();
	}
	
	public boolean isCreateNew() {
		return d_createCB.isSelected();
	}
	
	/**
	 * Returns the field text whether or not the checkbox is ticked, so callers should check
	 * isCreateNew first.
	 */
	public String getNewText() {
		return d_newGroupFld.getText();
	}
}
