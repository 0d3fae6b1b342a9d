/*
 * A dialog for choosing one reaction from a list, or none. `buildCombo` copies the list, puts a
 * null entry in front and wraps every entry, including null, in a `RefWrapper`. It then selects
 * the entry that is the same object as the current active reaction. `ReactionListCellRenderer`
 * shows the null entry as "None" and marks the current active reaction in bold. `getSelectedReac`
 * unwraps whichever entry the user leaves selected.
 */
package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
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

public class SetActiveReacDlg extends guiDialog {
	public SetActiveReacDlg(List<Reaction> reacList,
			Function<Reaction, String> nameMapper, Reaction activeReac) {
		super(Application.getApp().getMainFrame(), 
				Intl.intl("Set Active Reaction"), 9);
		
		// The combo is built before the layout block so the block can place it next to its label.
		d_combo = buildCombo(reacList, nameMapper, activeReac);
		
		guiLabel msg = new guiLabel(Intl.intl("Please set an active reaction:"));
		guiLabel reacLabel = new guiLabel(Intl.intl("Reaction:"));
		
		guiPanel dlgPanel = getDialogPane();
		{
			dlgPanel.setLayout(new GridBagLayout());
			
			int row = 0;
			
			// `row++` puts the message alone on row 0, spanning both columns, so the label and the
			// combo share row 1.
			GridBagUtil.add(dlgPanel, msg, 0, row++, 2, 1, 0, 0,
					12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0,
					GridBagConstraints.WEST);
			
			GridBagUtil.add(dlgPanel, reacLabel, 0, row, 1, 1, 0, 0,
					0, 12, 0, 0, 0, GridBagConstraints.WEST);
			
			GridBagUtil.add(dlgPanel, d_combo, 1, row, 1, 1, 0, 0,
					0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0);
			
			GridBagUtil.addGlue(dlgPanel);
		}
	}

	private guiComboBox<RefWrapper<Reaction>> buildCombo(List<Reaction> reacs,
			Function<Reaction, String> nameMapper, Reaction activeReac) {
		
		// a leading null entry stands for "no reaction"
		reacs = new ArrayList<>(reacs);
		// The insert goes into the local copy, so the caller's list keeps its contents; each
		// reaction's index shifts up by one.
		reacs.add(0, null);
		
		// Entries are matched by identity (==), not equals. For example, with reactions [A, B] and
		// B active, the list is [null, A, B] and `activeIx` becomes 2. A null active reaction
		// matches index 0. A reaction missing from the list leaves -1.
		int activeIx = -1;
		for(int i=0; i<reacs.size(); ++i) {
			if (reacs.get(i) == activeReac) {
				activeIx = i;
				break;
			}
		}
		
		// Each entry, the null one included, becomes a `RefWrapper` object, so the combo's items
		// are objects even for "None".
		guiComboBox<RefWrapper<Reaction>> combo = new guiComboBox<RefWrapper<Reaction>>(
				reacs.stream()
					.map(r -> new RefWrapper<>(r))
					.collect(Collectors.toList()));
		
		// The renderer is given the active reaction from the start, so the bold marking follows it
		// rather than the current selection.
		combo.setRenderer(new ReactionListCellRenderer(activeReac, nameMapper));
		combo.setSelectedIndex(activeIx);
		return combo;
	}
	
	private static class ReactionListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -6041394035117475920L;
		public ReactionListCellRenderer(Reaction active, Function<Reaction, String> nameMapper) {
			d_active = active;
			d_nameMapper = nameMapper;
		}
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// The super call sets the colors and selection state; the `setText` calls below then
			// replace the default text.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			String strNone = Intl.intl("None");
			String strActive = Intl.intl("Active");
			// The cast relies on every item being the `RefWrapper` that `buildCombo` created.
			Reaction reacValue = ((RefWrapper<Reaction>)value).obj;
			// The four branches cover null/non-null crossed with active/not active. If nothing is
			// active, "None" is shown bold italic; otherwise it is italic only.
			if (reacValue == null && reacValue == d_active) {
				setText(String.format("<html><i><b>%s</b></i>", strNone));
			}
			else if (reacValue == null && reacValue != d_active) {
				setText(String.format("<html><i>%s</i>", strNone));
			}
			else if (reacValue != null && reacValue == d_active) {
				setText(String.format("<html><b>%s (%s)</b>", d_nameMapper.apply(reacValue), strActive));
			}
			else if (reacValue != null && reacValue != d_active) {
				setText(String.format("<html>%s", d_nameMapper.apply(reacValue)));
			}
			return this;
		}
		
		private final Reaction d_active;
		private final Function<Reaction, String> d_nameMapper;
	};
	
	/**
	 * Returns null when the "None" entry is selected.
	 */
	public Reaction getSelectedReac() {
		return d_combo.getSelectedItem().obj;
	}
	
	private final guiComboBox<RefWrapper<Reaction>> d_combo;
	private static final long serialVersionUID = 2139970846970882168L;
}
