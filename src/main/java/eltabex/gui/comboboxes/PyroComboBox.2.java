package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

/**
 * <p>A Custom ComboBox that is designed to list all objects of a 
 * specific class within a {@link IPyroObject} domainObject hierarchy.
 * The list will automatically update as the managers contents change.</p>
 * 
 * <p>A {@link DefaultComboBoxModel} is created by default but alternative
 * models can be created by overriding the {@link #createModel(Object[])} function</p>
 * 
 * <p>The combobox rebuilds its model when the managers contents change.
 * Since reassigning a model may fire an {@code ActionEvent} or an
 * {@code ItemEvent} the listeners are saved and temporarily removed from
 * the comboboxes {@code ActionListener} and {@code ItemListener}
 * to avoid excessive firing of {@code ActionEvent}s and {@code ItemEvent}s.</p>
 * 
 * @param <T> Object type stored in the combobox
 */
public class PyroComboBox<T extends IPyroObject> extends guiComboBox<T> 
	implements IEventObserver 
{
	private static final long serialVersionUID = -5876637113437920205L;
	private final Class<T> d_objType;
	private final IPyroObject d_manager;
	private final String d_nullName;
	private Predicate<T> d_filter;
	private boolean d_includeImplicitObjs;
	
	/**
	 * Creates a new Pyro Combo Box with no {@code null} option.
	 * 
	 * @param manager The manager that houses the list.
	 * @param objType The object type to represent within the Combo Box.
	 */
	public PyroComboBox(IPyroObject manager, Class<T> objType) {
		this(manager, (T)null, objType);
		// Runs after the main constructor, replacing the null default with the first real object.
		selectFirstInstance();
	}

	/**
	 * Creates a new Pyro Combo Box with a {@code null} option.
	 * 
	 * @param manager The manager that houses the list.
	 * @param nullName The name of a null selection.
	 * @param objType The object type to represent within the Combo Box.
	 */
	public PyroComboBox(IPyroObject manager, String nullName, Class<T> objType) 
	{
		this(manager, null, nullName, objType);
		// The null entry exists but is skipped; the first real object is selected.
		selectFirstInstance();
	}
	
	/**
	 * Creates a new Pyro Combo Box with no {@code null} option and a 
	 * default item.
	 * 
	 * @param manager The manager that houses the list.
	 * @param defObj The initial selected item
	 * @param objType The object type to represent within the Combo Box.
	 */
	public PyroComboBox(IPyroObject manager, T defObj, Class<T> objType) {
		this(manager, defObj, null, objType);
	}
	
	/**
	 * Creates a new Pyro Combo Box with a {@code null} option and a default
	 * item.
	 * 
	 * @param manager The manager that houses the list.
	 * @param defObj The initial selected item
	 * @param nullName The name of a null selection.
	 * @param objType The object type to represent within the Combo Box.
	 */
	public PyroComboBox(IPyroObject manager, T defObj, String nullName,
									Class<T> objType) 
	{
		d_manager = manager; 
		d_objType = objType;
		d_nullName = nullName;
		// The filter is assigned before getObjList runs below, because that call depends on it.
		d_filter = Filters.acceptAll();
		
		setRenderer(createRenderer());
		
		Collection<?> objList = getObjList();
		// The renderer and model are set before registering for events, so an update cannot arrive
		// before the model exists.
		setModel(createModel(objList.toArray(new Object[objList.size()])));
		setSelectedItem(defObj);
		
		// A manager with no domain gets no event observer, so the list never refreshes itself.
		if( manager.getDomain() != null )
			((PyroMod)manager.getDomain()).getEvents().addObserver(this);

		// Recompute minimum size
		setMinimumSize(getPreferredSize());
	}

	
	/** 
	 * Iterates through the model and selects the first item
	 * that is an instance of d_objType.
	 */
	protected void selectFirstInstance() {
		for( int m=0; m < getModel().getSize(); m++ ) {
			Object obj = getModel().getElementAt(m);
			
			// The isInstance test skips the null entry and any items that are not of the object
			// type.
			if( d_objType.isInstance(obj) ) {
				setSelectedIndex(m);
				break;
			}
		}
	}
	
	/**
	 * Creates the combo box model holding the specified items.
	 * 
	 * @param items Items to add to the model
	 * 
	 * @return a model of class {@link DefaultComboBoxModel}
	 */
	protected ComboBoxModel createModel(Object[] items) {
		return new DefaultComboBoxModel<Object>(items);
	}
	
	/**
	 * Returns the manger managing values for this combo box
	 * @return the manger managing values for this combo box
	 */
	public IPyroObject getManager() {
		return d_manager;
	}
	
	/**
	 * Returns the filter applied to elements of this combo box.
	 * 
	 * @return The filter applied to elements of this combo box.
	 */
	public Predicate<T> getFilter() {
		return d_filter;
	}
	
	/**
	 * Re-filters the list with the specified filter.
	 * 
	 * @param filter Filter to apply to the combo box.
	 */
	public void setFilter( Predicate<T> filter ) {
		// The filter must not be null; use Filters.acceptAll() to accept every item.
		assert filter != null;
		d_filter = filter;
		updateList();
	}
	
	/**
	 * Creates a list cell renderer for the combobox
	 * 
	 * @return A list cell renderer for the combobox
	 */
	protected ListCellRenderer createRenderer() {
		return new UniqueObjCBRenderer();
	}

	/**
	 * Renderer that renders the name of the object 
	 * and not the object kind.
	 *
	 */
    protected class UniqueObjCBRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -4890010126789220647L;

                @Override
		public Component getListCellRendererComponent(final JList list, 
						final Object value, final int index, 
						final boolean isSelected, 
						final boolean cellHasFocus)
		{

			// Components in the model are returned as they are, drawing themselves.
			if (value instanceof Component) {
				return (Component)value;
			} else {
				super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
			}
			
			final String name;

			if (value == null) {
				if (d_nullName == null) {
					// A null value with no null name renders as the default blank label.
					return this;
				} else {
					name = d_nullName;
				}
			} else if (d_objType.isInstance(value)) {
				name = getObjName(d_manager, (T)value);
			} else {
				name = value.toString();
			}

			this.setText(name);
			return this;
		}
	}
	
        
	/**
	 * Returns the string that represents all objects in the list comboBox.
	 * By default returns the object name. Can be overridden to return
	 * other object properties.
	 * 
	 * @param manager The Composite manager that houses the object
	 * @param val The object value.
	 * 
	 * @return the string that represents all objects in the list comboBox.
	 */
	protected String getObjName(final IPyroObject manager, final T val) {
		return Util.getName(val);
	}
	
	/**
	 * Returns a list of objects contained within the manager
	 * matching the specified filter.
	 * 
	 * @return a list of objects matching the specified filter.
	 */
	protected Collection<?> getDefaultList() {
		// The list is sorted by the same text the renderer displays.
		Comparator<T> comparator = new ANameSorter<T>() {

			@Override
			protected String getName(final T o) {
				return getObjName(d_manager, o);
			}
		};

		Collection<T> coll = Hierarchy.flatten(
				d_manager.getMembers(),
				d_objType, d_filter);

		// Sort the list
		Collection<T> sortedObjs = theUtil.sort(comparator, coll);
		return sortedObjs;
	}
	
	/**
	 * Returns a list of objects that will be used 
	 * to populate the list model.
	 * 
	 * <p>By default returns a list of object instances d_managed
	 * 	contained within the renderers manger.  It also creates a null
	 * entry if d_nullName ins't null.</p>
	 * 
	 * <p>If member objects should be treated differently override
	 * this function</p>
	 * 
	 * @return A list of objects that will populate the list model
	 */
	protected Collection<?> getObjList() {
		// Get list of all objects in the renderers manager
		final Collection<?> sortedObjs = getDefaultList();
		
		// Add null value if d_nullName isn't null
		if (d_nullName == null) {
			return sortedObjs;
		} else {
			final ArrayList<Object> objs
				= new ArrayList<Object>(sortedObjs.size()+1);
			// The null entry always sits at index 0.
			objs.add(null);
			objs.addAll(sortedObjs);
			return objs;
		}
	}
	
	/**
	 * Finds the first instance of d_objType in the list of objs
	 * 
	 * @param objs Objects to search in
	 * 
	 * @return the first instance of d_objType in the list of objs
	 */
	private T findFirstInstance( Collection<?> objs ) {
		for( Object obj : objs ) {
			if(d_objType.isInstance(obj))
				return d_objType.cast(obj);
		}
		
		return null;
	}
        
	/**
	 * Checks to see if obj is in the Collection objs
	 * 
	 * @param objs Collection to search in 
	 * @param obj Obj to find in objs
	 * 
	 * @return true if obj is in objs
	 */
	private boolean isInList( Collection<?> objs, T obj ) {
		for( Object o : objs ) {
			// Compares by identity, not equals, so a replaced object with an equal value still
			// counts as removed.
			if( obj == o ) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * Updates the list of values displayed within the combo box to match 
	 * the manager.  This is implemented by creating a new model and setting it
	 * to the combo box.  Because resetting a model fires {@code ActionEvent}s
	 * and {@code ItemEvent}s the listeners are removed before setting the item
	 * then added back.
	 * 
	 * If the selected item is removed the first instance of d_objType
	 * will be selected.
	 */
	protected void updateList() {
		T selectedItem = (T)getSelectedItem();
		// See if selectedItem deleted
		
		Collection<?> objList = getObjList();
		Object newSelectedItem;

		final boolean selItemInList;

		if (selectedItem != null) {
			selItemInList = isInList(objList, selectedItem);
		} else {
			// A null selection counts as present and is kept.
			selItemInList = true;
		}

		if (!selItemInList) {
			// Not valid so we'll just get the first instance
			newSelectedItem = findFirstInstance(objList);
		} else {
			newSelectedItem = selectedItem;
		}

		setModel(createModel(objList.toArray(new Object[objList.size()])));

		// Hopefully selection did not change since auto selecting
		// fires ItemEvent and ActionEvent
		if (newSelectedItem != selectedItem) {
			// Need to change selection
			setSelectedItem(newSelectedItem);
		} else {
			// When the selection is unchanged, listeners are detached so that re-setting it does
			// not fire spurious events.
			final ActionListener[] alisteners = getActionListeners();
			final ItemListener[] ilisteners = getItemListeners();

			for (ActionListener listener : alisteners) {
				this.removeActionListener(listener);
			}

			for (ItemListener listener : ilisteners) {
				this.removeItemListener(listener);
			}

			setSelectedItem(newSelectedItem);

			for (ActionListener listener : alisteners) {
				this.addActionListener(listener);
			}

			for (ItemListener listener : ilisteners) {
				this.addItemListener(listener);
			}
			
			// A rebuild is not a user edit, so the modified flag is cleared.
			setModified(false);
		}
	}
		
        @Override
	public void update( final Events events) {
		boolean changed = false;

		// Object type changed?
		if (!events.getAffectedChannels(d_objType).isEmpty()) {
			changed = true;
		}

		// Manager changed?
		if (!events.getAffectedChannels(d_manager.getClass()).isEmpty()) {
			changed = true;
		}

		if (changed) {
			// Rebuild
			updateList();
		}
	}

}
