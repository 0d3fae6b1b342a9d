// Stand-in for the maker's thunderheadeng library (not available): guiComboBox, a typed combo box
// that remembers whether its selection changed, can have its items replaced at once and takes part
// in the validation of its panel.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;


/**
 * A type-safe modifiable combo box.
 */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable, Validateable
{
	private static final long serialVersionUID = 417191893483447922L;

	/** whether the selection changed since the last setModified */
	private boolean d_modified = false;

	public guiComboBox()
	{
		super();
	}

	@SafeVarargs
	public guiComboBox(T... items)
	{
		super(items);
	}

	public guiComboBox(Collection<? extends T> items)
	{
		super(new Vector<T>(items));
	}

	public guiComboBox(ComboBoxModel<T> model)
	{
		super(model);
	}

	/** @return all entries, in model order */
	public Vector<T> getAllItems()
	{
		Vector<T> objs = new Vector<T>(getModel().getSize());
		for(int i = 0; i < getModel().getSize(); i++)
			objs.add(getItemAt(i));
		return objs;
	}

	/** Adds the entry unless an equal one is present; the rebuilt list keeps the selection. */
	public void add(T obj)
	{
		Vector<T> objs = getAllItems();
		if(!objs.contains(obj))
			objs.add(obj);
		DefaultComboBoxModel<T> model = new DefaultComboBoxModel<T>(objs);
		if(getSelectedItem() != null)
			model.setSelectedItem(getSelectedItem());
		setModel(model);
	}

	/** @return true if an item equals obj (null allowed) */
	public boolean contains(T obj)
	{
		for(int i = 0; i < getModel().getSize(); i++)
			if(Objects.equals(obj, getModel().getElementAt(i)))
				return true;
		return false;
	}

	/** Replaces the contents of this combo box with these items. */
	@SuppressWarnings("unchecked")
	public void setItems(T... items)
	{
		setModel(new DefaultComboBoxModel<T>(items));
	}

	/** Replaces the contents of this combo box with these items. */
	public void setItems(Collection<? extends T> items)
	{
		setModel(new DefaultComboBoxModel<T>(new Vector<T>(items)));
	}

	/**
	 * Takes any model: subclasses may list other entries (headings, separators) besides the T
	 * items.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void setModel(ComboBoxModel model)
	{
		super.setModel(model);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem()
	{
		return (T) super.getSelectedItem();
	}

	/** Any selection change marks the box modified, also changes made in code. */
	@Override
	protected void fireItemStateChanged(ItemEvent e)
	{
		d_modified = true;
		super.fireItemStateChanged(e);
	}

	public boolean isModified()
	{
		return d_modified;
	}

	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	/**
	 * Any choice of the list is valid; subclasses check typed entries of editable boxes (and use
	 * showMessageBox and requestFocusHack to report them).
	 */
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		return true;
	}

	/** Tells the user about an invalid entry. */
	protected void showMessageBox(String msg)
	{
		JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), msg,
				"Invalid Entry", JOptionPane.WARNING_MESSAGE);
	}

	/** Requests the focus after the pending events are processed. */
	protected void requestFocusHack()
	{
		SwingUtilities.invokeLater(this::requestFocus);
	}
}
