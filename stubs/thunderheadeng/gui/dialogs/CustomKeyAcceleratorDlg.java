// Stand-in for the maker's thunderheadeng library (not available): CustomKeyAcceleratorDlg, a
// dialog listing the application's actions with their keyboard shortcuts, where the user assigns
// new shortcuts (by pressing them) or clears them; saveData applies and saves them.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.gui.guiDialog;

public class CustomKeyAcceleratorDlg extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** What the application provides: its actions and their shortcuts. */
	public interface ICustomKeyUIHelper
	{
		/** The ids of the actions that can have shortcuts, in the order to list them. */
		List<String> getActionIDs();

		/** The name of the action shown to the user. */
		String getActionName(String id);

		/** The current shortcut of the action, or null. */
		KeyStroke getKeyStrokeForID(String id);

		/** Sets (null: removes) the shortcut of the action. */
		void setKeyStroke(String id, KeyStroke ks);

		/** Saves the shortcuts for the next sessions. */
		void saveKeyStrokes();
	}

	private final ICustomKeyUIHelper d_helper;
	private final List<String> d_ids;
	/** The shortcuts as edited, by action id. */
	private final Map<String, KeyStroke> d_keys = new LinkedHashMap<String, KeyStroke>();
	private final JTable d_table;
	private final JTextField d_keyFld = new JTextField(15);

	public CustomKeyAcceleratorDlg(Window owner, ICustomKeyUIHelper helper)
	{
		super(owner, "Keyboard Shortcuts", OK | CANCEL);
		d_helper = helper;
		d_ids = new ArrayList<String>(helper.getActionIDs());
		for(String id : d_ids)
			d_keys.put(id, helper.getKeyStrokeForID(id));
		setResizable(true);

		d_table = new JTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount()
			{
				return d_ids.size();
			}

			@Override
			public int getColumnCount()
			{
				return 2;
			}

			@Override
			public String getColumnName(int column)
			{
				return column == 0 ? "Action" : "Shortcut";
			}

			@Override
			public Object getValueAt(int row, int column)
			{
				String id = d_ids.get(row);
				return column == 0 ? d_helper.getActionName(id) : format(d_keys.get(id));
			}
		});
		d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_table.getSelectionModel().addListSelectionListener(e -> {
			String id = getSelectedID();
			d_keyFld.setText(id == null ? "" : format(d_keys.get(id)));
			d_keyFld.setEnabled(id != null);
		});
		JScrollPane scroll = new JScrollPane(d_table);
		scroll.setPreferredSize(new Dimension(450, 300));

		// the field takes the shortcut pressed in it
		d_keyFld.setEditable(false);
		d_keyFld.setEnabled(false);
		d_keyFld.setFocusTraversalKeysEnabled(false);
		d_keyFld.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				int code = e.getKeyCode();
				if(code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
						|| code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH || code == KeyEvent.VK_UNDEFINED)
					return;
				setSelectedKey(KeyStroke.getKeyStroke(code, e.getModifiersEx()));
				e.consume();
			}
		});
		JButton clear = new JButton("Clear");
		clear.addActionListener(e -> setSelectedKey(null));

		JPanel keyPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		keyPnl.add(new JLabel("Press new shortcut:"));
		keyPnl.add(d_keyFld);
		keyPnl.add(clear);

		getDialogPane().setLayout(new BorderLayout(0, 6));
		getDialogPane().add(scroll, BorderLayout.CENTER);
		getDialogPane().add(keyPnl, BorderLayout.SOUTH);
	}

	private String getSelectedID()
	{
		int row = d_table.getSelectedRow();
		return row >= 0 ? d_ids.get(row) : null;
	}

	private void setSelectedKey(KeyStroke ks)
	{
		String id = getSelectedID();
		if(id == null)
			return;
		d_keys.put(id, ks);
		d_keyFld.setText(format(ks));
		d_table.repaint();
	}

	/** "Ctrl+Shift+Z" and the like; empty for none. */
	private static String format(KeyStroke ks)
	{
		if(ks == null)
			return "";
		String mods = KeyEvent.getModifiersExText(ks.getModifiers());
		String key = KeyEvent.getKeyText(ks.getKeyCode());
		return mods.isEmpty() ? key : mods + "+" + key;
	}

	/** No two actions may share a shortcut. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		Map<KeyStroke, String> used = new HashMap<KeyStroke, String>();
		for(Map.Entry<String, KeyStroke> e : d_keys.entrySet())
		{
			if(e.getValue() == null)
				continue;
			String other = used.put(e.getValue(), e.getKey());
			if(other != null)
			{
				if(showWarn)
					JOptionPane.showMessageDialog(this, String.format("\"%s\" and \"%s\" have the same shortcut, %s.",
							d_helper.getActionName(other), d_helper.getActionName(e.getKey()), format(e.getValue())),
							"Keyboard Shortcuts", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		return super.validateData(showWarn, allowModify);
	}

	/** Gives the edited shortcuts to the application and saves them. */
	public void saveData()
	{
		for(Map.Entry<String, KeyStroke> e : d_keys.entrySet())
		{
			KeyStroke ks = e.getValue();
			KeyStroke old = d_helper.getKeyStrokeForID(e.getKey());
			if(ks == null ? old != null : !ks.equals(old))
				d_helper.setKeyStroke(e.getKey(), ks);
		}
		d_helper.saveKeyStrokes();
	}
}
