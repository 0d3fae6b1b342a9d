// Stand-in for the maker's thunderheadeng library (not available): SearchableComboBox, an editable
// combo box whose drop-down list narrows to the items whose names contain the typed text.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.JTextComponent;

/**
 * Combo box over the items of a supplier, shown by name. Typing filters the list to the items whose
 * names contain the text (ignoring case). The selected item is always one of the items, or null
 * when the text names none of them.
 */
public class SearchableComboBox<T> extends JComboBox<T>
{
	private static final long serialVersionUID = 2716393525006870337L;

	/** Checks the choice; see validate(boolean, boolean). */
	@FunctionalInterface
	public interface Validator
	{
		boolean validate(boolean showWarn, boolean allowModify);
	}

	private final Supplier<Stream<T>> d_items;

	private final Function<T, String> d_namer;

	private final FilterModel d_model = new FilterModel();

	private Validator d_validator;

	/** True while the combo box itself changes the text or the list, so neither reacts to the other. */
	private boolean d_quiet;

	/**
	 * @param items supplies the items (asked again at each filtering)
	 * @param namer gives the name of an item
	 */
	public SearchableComboBox(Supplier<Stream<T>> items, Function<T, String> namer)
	{
		d_items = items;
		d_namer = namer;
		setModel(d_model);
		setEditable(true);
		setEditor(new Editor());
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
			{
				return super.getListCellRendererComponent(list, name(value), index, isSelected, cellHasFocus);
			}
		});
		d_model.reload("");
		text().getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				typed();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				typed();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		});
	}

	/** Sets the check run by validate. */
	public void setValidator(Validator validator)
	{
		d_validator = validator;
	}

	/**
	 * Runs the validator (true if there is none) and marks the field as in error while it fails.
	 */
	public boolean validate(boolean showWarn, boolean allowModify)
	{
		boolean ok = d_validator == null || d_validator.validate(showWarn, allowModify);
		text().setBackground(ok ? UIManager.getColor("TextField.background") : new Color(255, 200, 200));
		return ok;
	}

	/** Clears the text and the selection and shows all items again. */
	public void clear()
	{
		d_quiet = true;
		try
		{
			text().setText("");
			d_model.reload("");
		}
		finally
		{
			d_quiet = false;
		}
		setSelectedItem(null);
	}

	/** The editor text is left alone while the combo box filters its own list. */
	@Override
	public void configureEditor(ComboBoxEditor anEditor, Object anObject)
	{
		if (!d_quiet)
			super.configureEditor(anEditor, anObject);
	}

	private JTextComponent text()
	{
		return (JTextComponent) getEditor().getEditorComponent();
	}

	@SuppressWarnings("unchecked")
	private String name(Object item)
	{
		if (item == null)
			return "";
		try
		{
			return String.valueOf(d_namer.apply((T) item));
		}
		catch (ClassCastException e)
		{
			return item.toString();
		}
	}

	/** The item named by the object, or the object itself if it is an item; else null. */
	private T resolve(Object o)
	{
		if (o == null)
			return null;
		String s = o.toString();
		return d_items.get().filter(item -> item.equals(o) || name(item).equalsIgnoreCase(s))
			.findFirst().orElse(null);
	}

	private void typed()
	{
		if (d_quiet)
			return;
		// The list is changed after the document has finished notifying.
		EventQueue.invokeLater(() -> {
			d_quiet = true;
			try
			{
				d_model.reload(text().getText());
			}
			finally
			{
				d_quiet = false;
			}
			if (isShowing() && text().isFocusOwner())
			{
				// Shown again so the popup takes the size of the new list.
				setPopupVisible(false);
				if (d_model.getSize() > 0)
					setPopupVisible(true);
			}
		});
	}

	/**
	 * The items that pass the current filter, and the selected item.
	 */
	private class FilterModel extends AbstractListModel<T> implements ComboBoxModel<T>
	{
		private static final long serialVersionUID = 1L;

		private List<T> d_shown = new ArrayList<>();

		private T d_selected;

		void reload(String filter)
		{
			String f = filter.trim().toLowerCase(Locale.ROOT);
			int oldSize = d_shown.size();
			d_shown = d_items.get().filter(item -> name(item).toLowerCase(Locale.ROOT).contains(f))
				.collect(Collectors.toList());
			fireContentsChanged(this, 0, Math.max(oldSize, d_shown.size()));
		}

		@Override
		public int getSize()
		{
			return d_shown.size();
		}

		@Override
		public T getElementAt(int index)
		{
			return d_shown.get(index);
		}

		@Override
		public void setSelectedItem(Object anItem)
		{
			T item = resolve(anItem);
			if (!Objects.equals(item, d_selected))
			{
				d_selected = item;
				fireContentsChanged(this, -1, -1);
			}
		}

		@Override
		public Object getSelectedItem()
		{
			return d_selected;
		}
	}

	/**
	 * Editor that shows an item by name. Its item is the item its text names, or the only item left
	 * in the list, or else the text itself.
	 */
	private class Editor extends BasicComboBoxEditor
	{
		@Override
		public void setItem(Object anObject)
		{
			d_quiet = true;
			try
			{
				editor.setText(name(anObject));
				// Once an item is chosen the whole list is offered again.
				d_model.reload("");
			}
			finally
			{
				d_quiet = false;
			}
		}

		@Override
		public Object getItem()
		{
			String s = editor.getText();
			T item = resolve(s);
			if (item == null && !s.isEmpty() && d_model.getSize() == 1)
				item = d_model.getElementAt(0);
			return item != null ? item : s;
		}
	}
}
