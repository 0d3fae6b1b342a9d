package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagConstraints;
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

/**
 * Offers a choice between keeping the current active reaction set and replacing it with one
 * reaction.
 */
public class SetNewActiveSimpleReacDlg extends guiDialog {
	public SetNewActiveSimpleReacDlg(List<Reaction> reacList,
			Function<Reaction, String> nameMapper, List<Reaction> activeReacs) {
		super(Application.getApp().getMainFrame(), 
				Intl.intl("Update Active Reaction"), 9);
		
		d_defaultActive = activeReacs;
		
		d_combo = buildCombo(reacList, nameMapper, activeReacs);
		
		guiLabel msg = new guiLabel(Intl.intl("Please select an active reaction:"));
		guiLabel reacLabel = new guiLabel(Intl.intl("Reaction:"));
		
		guiPanel dlgPanel = getDialogPane();
		{
			dlgPanel.setLayout(new GridBagLayout());
			
			int row = 0;
			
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
			Function<Reaction, String> nameMapper, List<Reaction> activeReacs) {
		
		// a leading null entry stands for keeping the current active reactions
		reacs = new ArrayList<>(reacs);
		// Index 0 is null, meaning "keep activeReacs". getSelectedReacs returns the stored list
		// for it.
		reacs.add(0, null);
				
		guiComboBox<RefWrapper<Reaction>> combo = new guiComboBox<RefWrapper<Reaction>>(
				reacs.stream()
					.map(r -> new RefWrapper<>(r))
					.collect(Collectors.toList()));
		
		combo.setRenderer(new ReactionListCellRenderer(activeReacs, nameMapper));
		// The default is to keep the current active set, so the null entry is preselected.
		combo.setSelectedIndex(0);
		return combo;
	}
	
	private static class ReactionListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -6041394035117475920L;
		public ReactionListCellRenderer(List<Reaction> actives, Function<Reaction, String> nameMapper) {
			d_actives = actives;
			d_nameMapper = nameMapper;
			
			String CURRENT = Intl.intl("Active");
			
			// Builds the label for the null entry once, from the active count: 0 gives "None
			// (Active)", 1 gives "<name> (Active)", and 2 or more give "Complex (Multiple)
			// (Active)".
			if (d_actives.size() == 0) {
				String none = Intl.intl("None");
				d_defaultStr = String.format("%s (%s)", none, CURRENT);
			}
			else if (d_actives.size() == 1) {
				// A single active reaction is named through nameMapper, so it must accept that
				// reaction.
				String reacName = d_nameMapper.apply(d_actives.iterator().next());
				d_defaultStr = String.format("%s (%s)", reacName, CURRENT); 
			}
			else {
				String multiple = Intl.intl("Complex (Multiple)");
				d_defaultStr = String.format("%s (%s)", multiple, CURRENT); 				
			}
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			Reaction reacValue = ((RefWrapper<Reaction>)value).obj;
			// Only the null entry is bold. Even a listed reaction that is currently active is
			// drawn plain.
			if (reacValue == null) {
				setText(String.format("<html><b>%s</b>", d_defaultStr));
			}
			else {
				setText(String.format("<html>%s", d_nameMapper.apply(reacValue)));
			}
			return this;
		}
		
		private final List<Reaction> d_actives;
		private final Function<Reaction, String> d_nameMapper;
		private final String d_defaultStr;
	};
	
	/**
	 * Returns the same list passed in as activeReacs when the first entry is chosen. Otherwise it
	 * returns a fixed-size one-element list that cannot be added to or removed from.
	 */
	public List<Reaction> getSelectedReacs() {
		Reaction r = ((RefWrapper<Reaction>) d_combo.getSelectedItem()).obj;
		if (r==null)
			return d_defaultActive;
		else
			return Arrays.asList(new Reaction[]{r});
	}
	
	private final guiComboBox<RefWrapper<Reaction>> d_combo;
	private final List<Reaction> d_defaultActive;
	private static final long serialVersionUID = 2139970846970882168L;
}
