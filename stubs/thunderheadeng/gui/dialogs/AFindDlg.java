// Stand-in for the maker's thunderheadeng library (not available): AFindDlg, a modeless dialog to
// find objects of a domain by name (with * and ? wildcards) and select the matches one after the
// other or all at once. Subclasses say what is searched and how matches are selected.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

public abstract class AFindDlg<T, D> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** What to do with the matches once the query has run. */
	public enum ActionAfterQuery
	{
		/** Only count them. */
		NONE,
		/** Select the next match (from the first again after the last). */
		SELECT_NEXT,
		/** Select all matches. */
		SELECT_ALL
	}

	private final D d_domain;
	private final guiComboBox<String> d_findFld = new guiComboBox<String>();
	private final guiLabel d_message = new guiLabel(" ");
	private String d_lastQuery;
	private List<T> d_matches = Collections.emptyList();
	private Iterator<T> d_iterator = Collections.emptyIterator();
	private int d_position;

	public AFindDlg(Window owner, D domain)
	{
		super(owner, "Find", CLOSE);
		d_domain = domain;
		setDisposeAfterModal(false);

		d_findFld.setEditable(true);
		d_findFld.setToolTipText("Name to find; * matches any text, ? any one character");
		d_findFld.getEditor().addActionListener(e -> perform(d_findFld, d_message, ActionAfterQuery.SELECT_NEXT));

		JButton findNext = new JButton("Find Next");
		findNext.addActionListener(e -> perform(d_findFld, d_message, ActionAfterQuery.SELECT_NEXT));
		JButton selectAll = new JButton("Select All");
		selectAll.addActionListener(e -> perform(d_findFld, d_message, ActionAfterQuery.SELECT_ALL));

		JPanel pnl = new JPanel(new GridBagLayout());
		pnl.add(new guiLabel("Find:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		pnl.add(d_findFld, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 150, 0));
		pnl.add(findNext, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 11, 0, 0), 0, 0));
		pnl.add(selectAll, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 11, 0, 0), 0, 0));
		pnl.add(d_message, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		getDialogPane().add(pnl, BorderLayout.CENTER);
		getRootPane().setDefaultButton(findNext);
	}

	/** Runs the query of the field and acts on the matches; subclasses usually call run. */
	public abstract void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action);

	/** The objects that match the query. */
	protected abstract Collection<T> find(String query);

	/** Selects the next object of getIterator(). */
	protected abstract void selectNext();

	/** Selects all objects of getSelection(). */
	protected abstract void selectAll();

	/**
	 * Finds the matches of the query in the field (again only if it changed), reports their
	 * number in the message and does the action.
	 */
	protected void run(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action)
	{
		Object item = findFld.getEditor().getItem();
		String query = item == null ? "" : item.toString();
		if(!query.equals(d_lastQuery))
		{
			d_lastQuery = query;
			d_matches = new ArrayList<T>(find(query));
			d_iterator = d_matches.iterator();
			d_position = 0;
			// the query goes to the top of the history
			if(!query.trim().isEmpty())
			{
				findFld.removeItem(query);
				findFld.insertItemAt(query, 0);
				findFld.setSelectedIndex(0);
			}
		}

		if(d_matches.isEmpty())
		{
			message.setText("No matches found.");
			return;
		}
		switch(action)
		{
			case SELECT_NEXT:
				if(!d_iterator.hasNext())
				{
					d_iterator = d_matches.iterator();
					d_position = 0;
				}
				d_position++;
				message.setText(String.format("Match %d of %d.", d_position, d_matches.size()));
				selectNext();
				break;
			case SELECT_ALL:
				message.setText(String.format("%d matches selected.", d_matches.size()));
				selectAll();
				break;
			default:
				message.setText(String.format("%d matches found.", d_matches.size()));
				break;
		}
	}

	/**
	 * The objects whose names match the query, ignoring case: the whole name with * and ?
	 * wildcards, else any part of the name.
	 */
	protected Collection<T> performSearch(String query, Collection<T> objects, Function<T, String> names)
	{
		String q = query.trim().toLowerCase(Locale.ROOT);
		Pattern pattern = null;
		if(q.indexOf('*') >= 0 || q.indexOf('?') >= 0)
		{
			StringBuilder regex = new StringBuilder();
			for(String part : q.split("(?=[*?])|(?<=[*?])"))
			{
				if(part.equals("*"))
					regex.append(".*");
				else if(part.equals("?"))
					regex.append('.');
				else
					regex.append(Pattern.quote(part));
			}
			pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		}
		List<T> result = new ArrayList<T>();
		for(T obj : objects)
		{
			String name = names.apply(obj);
			if(name == null)
				continue;
			name = name.toLowerCase(Locale.ROOT);
			if(pattern != null ? pattern.matcher(name).matches() : name.contains(q))
				result.add(obj);
		}
		return result;
	}

	public D getDomain()
	{
		return d_domain;
	}

	/** Walks the matches of the last query. */
	protected Iterator<T> getIterator()
	{
		return d_iterator;
	}

	/** All matches of the last query. */
	protected Collection<T> getSelection()
	{
		return Collections.unmodifiableList(d_matches);
	}
}
