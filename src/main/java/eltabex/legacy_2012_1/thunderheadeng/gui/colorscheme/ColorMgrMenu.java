/*
 * Radio-button menu that lists a ColorMgr's scheme names in sorted order and marks the current
 * one. It is rebuilt at construction and on every selection, so it reflects schemes added or
 * removed since. Picking an item makes that scheme current in the manager.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiMenu;

/** Menu that lets the user select a predefined ColorScheme.	 */
public class ColorMgrMenu extends guiMenu {
	private static final long serialVersionUID = -5078765853598085476L;

	private ColorMgr d_mgr;
	
	public ColorMgrMenu(String text, ColorMgr mgr) {
		super(text);
		
		d_mgr = mgr;
		update();
	}
	
	
	/** Updates this menu whenever menu is selected.	*/
	@Override
	protected void fireMenuSelected() {
		// Rebuild before notifying, so listeners see the fresh items.
		update();
		super.fireMenuSelected();
	}
	
	
	private void update() {
		removeAll();
		
		String[] schemes = d_mgr.getAvailableSchemes();
		// Requires a current scheme, since getName is called on it.
		String currScheme = d_mgr.getCurrentColorScheme().getName();
		
		Arrays.sort(schemes);
		// The group keeps at most one item selected. If no name matches the current scheme, none
		// is selected.
		ButtonGroup bg = new ButtonGroup();
		for (int i=0; i<schemes.length; i++) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(schemes[i]);
			item.addActionListener(new ItemListener(schemes[i]));
			bg.add(item);
			add(item);
			
			if ( schemes[i].equals(currScheme) ) item.setSelected(true);
		}
	}
	
	private class ItemListener implements ActionListener {
		private String d_name;
		
		public ItemListener(String name) {
			// The listener keeps the name rather than an index, so rebuilding or reordering the
			// menu does not affect it.
			d_name = name;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			d_mgr.setCurrentColorScheme(d_name);
		}
	}

}
