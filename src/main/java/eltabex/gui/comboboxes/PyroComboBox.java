/*
 * Lists the objects of one type found under a manager's members that pass a filter, sorted by
 * display name, optionally preceded by a null entry shown under a given label. It observes the
 * domain's events and rebuilds its list when the channel of the object type or of the manager's
 * class is affected, and also whenever setFilter is called. updateList keeps the selection if it
 * is still listed and otherwise falls back to the first object of the type. Subclasses can replace
 * the model, the renderer and the display name, and the display name also decides the sort order.
 */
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
 * A combo box of EltaBex objects of one type, taken from the members of a manager.
 * 
 */
public class PyroComboBox<T extends IPyroObject> extends guiComboBox<T>
    implements IEventObserver {

  private static final long serialVersionUID = -5876637113437920205L;

  private final Class<T> d_objType;
  private final IPyroObject d_manager;
  /**
   * Label for a null first entry; when this is null, no null entry is added.
   */
  private final String d_nullName;
  /**
   * Applied while flattening; it starts as accept-all and setFilter asserts that it is never null.
   */
  private Predicate<T> d_filter;
  @SuppressWarnings("unused")
  private boolean d_includeImplicitObjs;

  //
  // ------------------------------------------------------------------------------------
  // PyroComboBox public interface
  // ------------------------------------------------------------------------------------
  //

  public PyroComboBox(IPyroObject manager, Class<T> objType) {
    this(manager, (T) null, objType); // Need (T) cast since otherwise method is ambiguous
    selectFirstInstance();
  }

  /**
   * Selects the first object of the type rather than the null entry, even though the null entry is
   * listed first.
   */
  public PyroComboBox(IPyroObject manager, String nullName, Class<T> objType) {
    this(manager, null, nullName, objType);
    selectFirstInstance();
  }

  public PyroComboBox(IPyroObject manager, T defObj, Class<T> objType) {
    this(manager, defObj, null, objType);
  }

  /**
   * Observers are registered only when the manager has a domain, so without one the list never
   * refreshes by itself. The minimum size is fixed to the preferred size of the initial list.
   */
  public PyroComboBox(IPyroObject manager, T defObj, String nullName, Class<T> objType) {
    d_manager = manager;
    d_objType = objType;
    d_nullName = nullName;
    d_filter = Filters.acceptAll();
    setRenderer(createRenderer());
    Collection<?> objList = getObjList();
    setModel(createModel(objList.toArray(new Object[objList.size()])));
    setSelectedItem(defObj);
    if (manager.getDomain() != null) {
      manager.getDomain().getEvents().addObserver(this);
    }
    setMinimumSize(getPreferredSize());
  }

  /**
   * Skips entries that are not of the type, such as a null entry at index 0, so with a null label
   * and a non-empty list, index 1 is selected.
   */
  protected void selectFirstInstance() {
    for (int m = 0; m < getModel().getSize(); m++) {
      Object obj = getModel().getElementAt(m);
      if (d_objType.isInstance(obj)) {
        setSelectedIndex(m);
        break;
      }
    }
  }

  protected ComboBoxModel createModel(Object[] items) {
    return new DefaultComboBoxModel(items);
  }

  public IPyroObject getManager() {
    return d_manager;
  }

  public Predicate<T> getFilter() {
    return d_filter;
  }

  /**
   * Rebuilds the list immediately.
   */
  public void setFilter(Predicate<T> filter) {
    assert filter != null;
    d_filter = filter;
    updateList();
  }

  //
  // ------------------------------------------------------------------------------------
  // PyroComboBox protected interface
  // ------------------------------------------------------------------------------------
  //

  protected ListCellRenderer createRenderer() {
    return new UniqueObjCBRenderer();
  }

  protected class UniqueObjCBRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = -4890010126789220647L;

    public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list,
        Object value, int index,
        boolean isSelected, boolean cellHasFocus) {

      if (value instanceof Component) {
        // components render themselves
        return (Component) value;
      }

      super.getListCellRendererComponent(list, value, index,
          isSelected, cellHasFocus);

      String name;
      // Without a null label, a null value keeps the empty text that the default renderer gives
      // it.
      if (value == null) {
        if (d_nullName == null) {
          return this;
        }
        name = d_nullName;
      } else {
        if (d_objType.isInstance(value)) {
          T obj = (T) value;
          name = getObjName(d_manager, obj);
        } else {
          name = value.toString();
        }
      }

      setText(name);

      return this;
    }
  }

  /**
   * Overriding this changes both the text shown and the order produced by getDefaultList.
   */
  protected String getObjName(IPyroObject manager, T val) {
    return Util.getName(val);
  }

  protected Collection<?> getDefaultList() {

    // Sorter to sort collection of unique EltaBex objects
    Comparator<T> comparator = new ANameSorter<T>() {
      protected String getName(T o) {
        return getObjName(d_manager, o);
      }
    };

    Collection<T> coll =
        Hierarchy.flatten(d_manager.getMembers(), d_objType, d_filter);
    return theUtil.sort(comparator, coll);
  }

  protected Collection<?> getObjList() {

    Collection<?> sortedObjs = getDefaultList();

    // Putting null first makes it index 0, which is the entry that selectFirstInstance and
    // findFirstInstance pass over.
    if (d_nullName != null) {
      ArrayList<Object> objs = new ArrayList<Object>(sortedObjs.size() + 1);
      objs.add(null); // add null at top of list
      objs.addAll(sortedObjs);
      return objs;
    } else {
      return sortedObjs;
    }
  }

  private T findFirstInstance(Collection<?> objs) {
    for (Object obj : objs) {
      if (d_objType.isInstance(obj)) {
        return d_objType.cast(obj);
      }
    }
    return null;
  }

  /**
   * Matches by identity rather than equals, so an equal but distinct object counts as missing.
   */
  private boolean isInList(Collection<?> objs, T obj) {
    for (Object o : objs) {
      if (obj == o) {
        return true;
      }
    }
    return false;
  }

  protected void updateList() {
    T selectedItem = getSelectedItem();
    Collection<?> objList = getObjList();
    Object newSelectedItem;
    // A null selection is always kept. If B is selected and deleted, the list [null, A] yields A,
    // and if no object of the type remains, null is chosen.
    if (selectedItem != null && !isInList(objList, selectedItem)) {
      newSelectedItem = findFirstInstance(objList);
    } else {
      newSelectedItem = selectedItem;
    }
    setModel(createModel(objList.toArray(new Object[objList.size()])));
    // A changed selection is set normally so that listeners hear about it. An unchanged one is
    // re-set with every action and item listener detached, so the model swap reports no selection
    // change, and the modified flag is cleared.
    if (newSelectedItem != selectedItem) {
      setSelectedItem(newSelectedItem);
    } else {
      ActionListener alisteners[] = getActionListeners();
      ItemListener ilisteners[] = getItemListeners();
      for (ActionListener listener : alisteners) {
        removeActionListener(listener);
      }
      for (ItemListener listener : ilisteners) {
        removeItemListener(listener);
      }
      setSelectedItem(newSelectedItem);
      for (ActionListener listener : alisteners) {
        addActionListener(listener);
      }
      for (ItemListener listener : ilisteners) {
        addItemListener(listener);
      }
      setModified(false);
    }
  }

  //
  // ------------------------------------------------------------------------------------
  // IEventObserver Methods
  // ------------------------------------------------------------------------------------
  //

  @Override
  public void update(Events events) {
    // Other events are ignored, so changes in unrelated channels never rebuild the list.
    if (!events.getAffectedChannels(d_objType).isEmpty()
        || !events.getAffectedChannels(d_manager.getClass()).isEmpty()) {

      updateList();
    }
  }

}
