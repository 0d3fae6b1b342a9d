// Stand-in for the maker's thunderheadeng library (not available): SearchField, a text field for
// filtering a set of items by name, which tells its observers when the search text changes.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;


/**
 * Panel with a labelled search field. An item matches when its name contains the search text, ignoring
 * case; every item matches an empty search. The text turns red when no item matches.
 */
public class SearchField<T> extends JPanel
{
	private static final long serialVersionUID = -6911566400962474190L;

	private final Supplier<Stream<T>> d_items;

	private final Function<T, String> d_namer;

	private final JTextField d_field = new JTextField();

	private final List<BiConsumer<SearchField<T>, String>> d_observers = new ArrayList<>();

	/**
	 * @param items supplies the items searched
	 * @param namer gives the name of an item
	 */
	public SearchField(Supplier<Stream<T>> items, Function<T, String> namer)
	{
		super(new BorderLayout(6, 0));
		d_items = items;
		d_namer = namer;
		add(new JLabel("Search:"), BorderLayout.WEST);
		add(d_field, BorderLayout.CENTER);
		d_field.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		});
	}

	/** Adds an observer, called with this field and the new search text on each change. */
	public void addObserver(BiConsumer<SearchField<T>, String> observer)
	{
		d_observers.add(observer);
	}

	/** @return a filter that accepts the items matching the current search text */
	public Predicate<T> getFilter()
	{
		String text = d_field.getText().trim().toLowerCase(Locale.ROOT);
		return item -> text.isEmpty() || String.valueOf(d_namer.apply(item)).toLowerCase(Locale.ROOT).contains(text);
	}

	private void changed()
	{
		boolean any = d_items.get().anyMatch(getFilter());
		d_field.setForeground(any ? UIManager.getColor("TextField.foreground") : Color.RED);
		String text = d_field.getText();
		for (BiConsumer<SearchField<T>, String> o : new ArrayList<>(d_observers))
			o.accept(this, text);
	}
}
