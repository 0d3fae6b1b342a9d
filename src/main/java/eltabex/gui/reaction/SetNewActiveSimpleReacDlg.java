/*
 * Asks the user to pick one reaction from a combo box whose first entry keeps the currently active
 * reactions, and getSelectedReacs turns that choice into a list once the dialog closes. The combo
 * is built from a copy of the given reactions with a null placed in front, each wrapped in a
 * RefWrapper. A renderer labels each item with the supplied name mapper. It sums up the active set
 * as "None", a single reaction name or "Complex (Multiple)", each tagged "(Active)".
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.reaction.Reaction;
import eltabex.util.RefWrapper;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class SetNewActiveSimpleReacDlg extends guiDialog {
	
	private static final long serialVersionUID = 2139970846970882168L;

	/**
	 * Holds one wrapper per reaction; entry 0 wraps null and stands for the current active set.
	 */
	private final guiComboBox<RefWrapper<Reaction>> d_combo;
	
	/**
	 * The same list the renderer sums up; getSelectedReacs returns it unchanged when entry 0 is
	 * chosen.
	 */
	private final List<Reaction> d_defaultActive;
	
	public SetNewActiveSimpleReacDlg(List<Reaction> reacList, Function<Reaction, String> nameMapper, List<Reaction> activeReacs) {
		super(Application.getApp().getMainFrame(), Intl.intl("Update Active Reaction"), 9);
		d_defaultActive = activeReacs;
		d_combo = buildCombo(reacList, nameMapper, activeReacs);
		
		final guiLabel msg = new guiLabel(Intl.intl("Please select an active reaction:"));
		final guiLabel reacLabel = new guiLabel(Intl.intl("Reaction:"));
		
		final guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		GridBagUtil.add(dlgPanel, msg, 0, 0, 2, 1, 0, 0, 12, 0, 2, 1.0, 0.0, 17);
		GridBagUtil.add(dlgPanel, reacLabel, 0, 1, 1, 1, 0, 0, 0, 12, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dlgPanel, d_combo, 1, 1, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0);
		GridBagUtil.addGlue(dlgPanel);
	}
	
	private guiComboBox<RefWrapper<Reaction>> buildCombo(List<Reaction> reacs, Function<Reaction,String> nameMapper, List<Reaction> activeReacs) {
		// Copies the list, so inserting the null entry at index 0 leaves the caller's list as it
		// was.
		reacs = new ArrayList<>(reacs);
		// The leading null entry stands for keeping the currently active reactions.
		reacs.add(0, null);
		
		// Wrapping every entry, null included, gives the combo a real object at each index; the
		// renderer then reads the wrapped obj field.
		guiComboBox<RefWrapper<Reaction>> combo = new guiComboBox<>(
			reacs.stream()
			.map(r -> new RefWrapper<Reaction>(r))
			.collect(Collectors.toList())
		);
		combo.setRenderer(new ReactionListCellRenderer(activeReacs, nameMapper));
		
		// Preselects the keep-current entry, so closing the dialog without a change yields the
		// active reactions.
		combo.setSelectedIndex(0);
		
		return combo;
	}
	
	private static class ReactionListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -6041394035117475920L;
		
		private final List<Reaction> d_actives;
		private final Function<Reaction, String> d_nameMapper;
		private final String d_defaultStr;
        
        public ReactionListCellRenderer(List<Reaction> actives, Function<Reaction, String> nameMapper) {
        	d_actives = actives;
        	d_nameMapper = nameMapper;
        	
        	// The default label is built once. For example, two active reactions give "Complex
        	// (Multiple) (Active)", and an empty list gives "None (Active)".
        	final String CURRENT = Intl.intl("Active");
        	if (d_actives.size() == 0) {
        		String none = Intl.intl("None");
        		d_defaultStr = String.format("%s (%s)", none, CURRENT);
        	} else if (d_actives.size() == 1) {
        		String reacName = d_nameMapper.apply(d_actives.iterator().next());
        		d_defaultStr = String.format("%s (%s)", reacName, CURRENT);
        	} else {
        		String multiple = Intl.intl("Complex (Multiple)");
        		d_defaultStr = String.format("%s (%s)", multiple, CURRENT);
        	}
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        	super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        	
        	// Every item is built as a RefWrapper, so this cast holds. The html prefix lets the
        	// default entry be drawn in bold.
        	Reaction reacValue = ((RefWrapper<Reaction>)value).obj;
        	if (reacValue == null) {
            	setText(String.format("<html><b>%s</b>", d_defaultStr));
        	} else {
        		setText(String.format("<html>%s", d_nameMapper.apply(reacValue)));
        	}
        	
        	return this;
        }
	}
	
	// Returns the chosen reaction, or the currently active reactions if the leading entry is selected.
	public List<Reaction> getSelectedReacs() {
		Reaction r = d_combo.getSelectedItem().obj;
		if (r == null) {
			return d_defaultActive;
		}
		// Returns a fixed-size list holding only the chosen reaction.
		return Arrays.asList(r);
	}
}
