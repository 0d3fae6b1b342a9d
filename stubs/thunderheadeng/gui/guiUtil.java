// Stand-in for the maker's thunderheadeng library (not available): guiUtil, Swing helpers: icons of
// the library, mutually exclusive menu and toolbar items, button groups, linking the enabled state
// of components to a button, combo boxes with labels and tooltips, and error and confirm dialogs.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Miscellaneous Swing utility methods.
 */
public class guiUtil
{
	/** How an image is drawn: as it is, or greyed out as for a disabled component. */
	public enum ImageFilter
	{
		NORMAL
		{
			@Override
			public Image filter(Image img)
			{
				return img;
			}
		},
		DISABLED
		{
			@Override
			public Image filter(Image img)
			{
				return GrayFilter.createDisabledImage(img);
			}
		};

		/** @return img as this filter draws it */
		public abstract Image filter(Image img);
	}

	/**
	 * Loads an icon of the library (thunderheadeng/gui/graphics on the class path).
	 * @return the icon, or null if it cannot be found or read
	 */
	public static ImageIcon loadTeciIcon(String name)
	{
		URL url = guiUtil.class.getResource("/thunderheadeng/gui/graphics/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	/** Adds a check box item for the action; the item follows the action's selection. */
	public static void addSelectableMenuItem(JMenu menu, SelectableAction action)
	{
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
		item.addItemListener(action);
		menu.add(item);
	}

	/** Adds mutually exclusive radio items for the actions. */
	public static void addMEMenuItems(JMenu menu, SelectableAction... actions)
	{
		ButtonGroup group = new ButtonGroup();
		for(SelectableAction action : actions)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
			item.addItemListener(action);
			menu.add(item);
			group.add(item);
		}
	}

	/** Adds mutually exclusive toggle buttons for the actions; those with an icon show no text. */
	public static void addMEToolbarItems(JToolBar tb, SelectableAction... actions)
	{
		ButtonGroup group = new ButtonGroup();
		for(SelectableAction action : actions)
		{
			JToggleButton item = new JToggleButton(action);
			if(action.getValue(SelectableAction.SMALL_ICON) != null)
			{
				item.setText("");
				Object ttt = action.getValue(SelectableAction.SHORT_DESCRIPTION);
				if(ttt == null || ttt.toString().trim().isEmpty())
					item.setToolTipText((String) action.getValue(SelectableAction.NAME));
			}
			item.addItemListener(action);
			tb.add(item);
			group.add(item);
		}
	}

	/** Makes the buttons mutually exclusive. */
	public static ButtonGroup group(AbstractButton... buttons)
	{
		return new guiButtonGroup(buttons);
	}

	/** The components are enabled while the button is selected (applied now and on each change). */
	public static void link(AbstractButton button, Component... components)
	{
		LinkStatus.link(button, components);
	}

	/** The group's components are enabled while the button is selected. */
	public static void link(AbstractButton button, ComponentGroup<?> group)
	{
		LinkStatus.link(button, group);
	}

	/** A label with a tooltip. */
	public static guiLabel lbl(String text, String tooltip)
	{
		guiLabel lbl = new guiLabel(text);
		lbl.setToolTipText(tooltip);
		return lbl;
	}

	/**
	 * A combo box of the values, each shown with the label and tooltip that labeler gives (a Pair
	 * of label and tooltip; a null tooltip shows none).
	 */
	@SafeVarargs
	public static <T> guiComboBox<T> newCombo(Function<? super T, ? extends Pair<?, ?>> labeler, T... values)
	{
		guiComboBox<T> combo = new guiComboBox<T>(values);
		combo.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Pair<?, ?> p = value == null ? null : labeler.apply((T) value);
				if(p != null)
				{
					c.setText(p.v1 == null ? "" : p.v1.toString());
					c.setToolTipText(p.v2 == null ? null : p.v2.toString());
				}
				return c;
			}
		});
		return combo;
	}

	/**
	 * A combo box built from triples (value, label, tooltip): each value is shown with its label
	 * and tooltip.
	 */
	@SuppressWarnings("unchecked")
	public static <T> guiComboBox<T> newCombo(Object... valueLabelTooltips)
	{
		int n = valueLabelTooltips.length / 3;
		Object[] values = new Object[n];
		for(int i = 0; i < n; i++)
			values[i] = valueLabelTooltips[3 * i];
		return newCombo(v -> {
			for(int i = 0; i < n; i++)
				if(values[i].equals(v))
					return new Pair<Object, Object>(valueLabelTooltips[3 * i + 1], valueLabelTooltips[3 * i + 2]);
			return new Pair<Object, Object>(v, null);
		}, (T[]) values);
	}

	/**
	 * Selects the check box from the preference; with onlyIfDefined, a preference that is not
	 * defined in props leaves the check box alone.
	 */
	public static void loadPref(IPropertySet props, boolean onlyIfDefined, AbstractButton cb, IPropertySet.Prop<Boolean> prop)
	{
		if(onlyIfDefined && !props.isDefined(prop))
			return;
		cb.setSelected(Boolean.TRUE.equals(props.get(prop)));
	}

	/** Shows an error dialog with the message and what the exception says. */
	public static void showError(Component parent, String title, String msg, Throwable t)
	{
		String text = t == null ? msg : msg + "\n\n" + new guiExceptionError(t).getMessage();
		JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Shows an error dialog over the application's active window. */
	public static void showError(Application app, String title, String msg, Throwable t)
	{
		showError(app.getActiveFrame(), title, msg, t);
	}

	/**
	 * A confirm dialog (optionType as in JOptionPane: YES_NO_OPTION, YES_NO_CANCEL_OPTION or
	 * OK_CANCEL_OPTION) whose default button is the negative one (No, or Cancel for OK/Cancel).
	 * @return the option chosen (JOptionPane.YES_OPTION etc.), or JOptionPane.CLOSED_OPTION
	 */
	public static int showNegativeConfirmDialog(Component parent, Object msg, String title, int optionType)
	{
		String yes = UIManager.getString("OptionPane.yesButtonText");
		String no = UIManager.getString("OptionPane.noButtonText");
		String ok = UIManager.getString("OptionPane.okButtonText");
		String cancel = UIManager.getString("OptionPane.cancelButtonText");
		Object[] options;
		int[] results;
		if(optionType == JOptionPane.OK_CANCEL_OPTION)
		{
			options = new Object[] { ok, cancel };
			results = new int[] { JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION };
		}
		else if(optionType == JOptionPane.YES_NO_CANCEL_OPTION)
		{
			options = new Object[] { yes, no, cancel };
			results = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION, JOptionPane.CANCEL_OPTION };
		}
		else
		{
			options = new Object[] { yes, no };
			results = new int[] { JOptionPane.YES_OPTION, JOptionPane.NO_OPTION };
		}
		int ix = JOptionPane.showOptionDialog(parent, msg, title, optionType, JOptionPane.WARNING_MESSAGE,
				null, options, options[1]);
		return ix < 0 ? JOptionPane.CLOSED_OPTION : results[ix];
	}
}
