/*
 * Lists the quantities that pass a filter: an optional null entry, then either every object
 * quantity or one grouped entry per object category, then object quantities chosen earlier, then
 * static quantities, with separators between sections. Picking a grouped entry opens a modal
 * dialog where the user chooses one quantity and its object arguments. The resulting object
 * quantity is remembered in an insertion-ordered set, and the list is rebuilt so it gets its own
 * section. Changing the filter or the expansion flag also rebuilds the model through updateList,
 * which keeps or replaces the selection and repacks the enclosing window.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.ANameSorter;
import eltabex.util.Util;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

public class QuantityComboBox extends guiComboBox<IQuantity> {
	private static final long serialVersionUID = -4971250756057794463L;
	/**
	 * When non-null, a null item is placed first in the list and shown with this text; when null,
	 * no null item is added.
	 */
	private final String d_nullName;

	//Entry to represent a grouping of ObjectQuantities. When user choose
	//this option in the combo, they will be prompted to choose a specific object
	private static class ObjectQuantEntry {
		public final Quantity[] quantities;
		public final Quantity preferredDefault;
		public final String typeName;
		public final String comboDesc;

		/**
		 * The quantities array must be non-empty and its first element must have a non-null
		 * category, since the type name and combo text come from it. preferredDefault may be null.
		 */
		public ObjectQuantEntry(Quantity preferredDefault, Quantity... quantities) {
			this.quantities = quantities;
			this.preferredDefault=preferredDefault;
			assert(quantities[0].category != null);
			this.typeName = quantities[0].category;
			this.comboDesc = String.format(Intl.intl("[%s Quantity]..."), typeName);
		}

		public String toString() {
			return this.comboDesc;
		}
	}

	//When objects are chosen to calculate objectQuantity,
	//add to this list so they appear at the top of future combos
	private final Set<ObjectQuantity> d_importedObjMsrs = new LinkedHashSet<ObjectQuantity>();
	/**
	 * Chooses between the long list of every object quantity and the short list of one entry per
	 * category.
	 */
	private boolean d_expandObjMsrs;

	//Constructors
	public QuantityComboBox() {
		this(Filters.acceptAll(Quantity.class));
	}

	public QuantityComboBox(long outputTypes, QuantityType... quantityTypes) {
		this(new QuantityUtil.TypeFilter(outputTypes, quantityTypes));
	}

	public QuantityComboBox(Predicate<Quantity> filter) {
		this(null, filter);
	}

	public QuantityComboBox(String nullName, long outputTypes, QuantityType... quantityTypes) {
		this(nullName, new QuantityUtil.TypeFilter(outputTypes, quantityTypes));
	}

	public QuantityComboBox(String nullName, Predicate<Quantity> filter) {
		this.d_nullName = nullName;
		this.d_filter = filter;

		// d_filter is assigned before this point because updateList reads it through
		// getDefaultList. d_importedObjMsrs is already non-null here because field initializers
		// run before the constructor body.
		setMaximumRowCount(12);
		d_expandObjMsrs = false;
		updateList(getSelectedItem());

		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 39318149364329461L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Separators in the model are returned as the cell component itself, so they draw
				// as lines.
				if (value instanceof Component) {
					return (Component)value;
				}

				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				String name;
				if (value == null) {
					// A null value with no null name gets the default renderer output without
					// custom text.
					if (d_nullName == null) {
						return this;
					} else {
						name = d_nullName;
					}
				} else if (value instanceof IQuantity) {
					name = ((IQuantity) value).getDescription();
				} else {
					name = value.toString();
				}
				setText(name);
				return this;
			}
		});
		// The minimum size is frozen at the size computed for the initial list.
		setMinimumSize(getPreferredSize());
	}

	//Return the combo's filter
	private Predicate<Quantity> d_filter;
	public Predicate<Quantity> getFilter() {
		return d_filter;
	}

	//Set the combo's filter and update the combo list
	public void setFilter(Predicate<Quantity> filter) {
		// This is an identity check, so a new but equivalent predicate still triggers a rebuild.
		if (filter == d_filter) {
			return;
		}
		d_filter = filter;

		updateList(getSelectedItem());
	}

	//If true, combo will always list every legal ObjectQuantity (can be long)
	//If false, combo will only list Object categories
	public void setObjectMsrsExpanded(boolean expanded) {
		if (d_expandObjMsrs == expanded) {
			return;
		}

		d_expandObjMsrs = expanded;
		updateList(getSelectedItem());
	}

	//Create a new list based on desired selection
	protected void updateList(final IQuantity newSel) {
		// Read before setModel swaps the model, so it reflects the selection that was shown before
		// the rebuild.
		IQuantity oldSel = getSelectedItem();

		//Update contents
		List<Object> items = new ArrayList<Object>();
		if (d_nullName!=null) {
			items.add(null);
		}
		items.addAll(getDefaultList());
		setModel(new DefaultComboBoxModel<>(items.toArray(new Object[items.size()])));

		// If the requested item is not listed, the first real IQuantity is chosen instead,
		// skipping category entries, separators and the null item. For example, with [category
		// entry, separator, static A, static B], A is selected. If there is none, the selection
		// becomes null.
		if (!items.contains(newSel)) {
			IQuantity newChoice = null;
			for (Object obj : items) {
				if (obj instanceof IQuantity) {
					newChoice = (IQuantity) obj;
					break;
				}
			}
			// Goes through the overridden setSelectedItem, so a null or static choice reaches the
			// superclass directly.
			setSelectedItem(newChoice);
		} else if (theUtil.equal(newSel, oldSel)) {
			//Same selection: restore it without notifying listeners

			//Update data := temporarily remove listeners so as not to fire event
			ActionListener[] alisteners = getActionListeners();
			ItemListener[] ilisteners = getItemListeners();
			for (ActionListener listener : alisteners) {
				removeActionListener(listener);
			}
			for (ItemListener listener : ilisteners) {
				removeItemListener(listener);
			}
			// The listeners are gone at this point, so re-selecting the unchanged item after the
			// model swap fires no action or item events.
			setSelectedItem(newSel);

			//Re-add listeners
			for (ActionListener listener : alisteners) {
				addActionListener(listener);
			}
			for (ItemListener listener : ilisteners) {
				addItemListener(listener);
			}

		} else {	//Algorithm will set the selection
			// The selection really changes here, so listeners are notified normally.
			setSelectedItem(newSel);
		}

		//Combo has been added to window; refresh bounds
		Window parent = SwingUtilities.getWindowAncestor(this);
		if (parent != null) {
			// Repacking lets the window grow or shrink when the new list changes the combo's
			// preferred width.
			parent.pack();
		}
	}

	//Override of setSelectedItem()
	@Override
	public void setSelectedItem(Object anObject){
		// A category entry is never stored as the selection. The popup is closed, the dialog runs,
		// and on OK the created object quantity is fed back into this method. On cancel, the
		// current selection is left unchanged.
		if (anObject instanceof ObjectQuantEntry) {
			ObjQuantDlg dlg = new ObjQuantDlg(this, (ObjectQuantEntry)anObject, d_filter);
			setPopupVisible(false);
			if (dlg.doModal()==guiDialog.OK) {
				setSelectedItem(dlg.saveData());
			}
		} else if (anObject instanceof ObjectQuantity) {
			// The first time a given object quantity is chosen, add returns true and the list is
			// rebuilt to include it. During that rebuild it is selected again, add returns false,
			// and the superclass stores it.
			if (d_importedObjMsrs.add((ObjectQuantity)anObject)){
				updateList((ObjectQuantity) anObject);
			} else {
				super.setSelectedItem(anObject);
			}
		} else if (!(anObject instanceof Component) ) {
			super.setSelectedItem(anObject);
		}

	}

	/**
	 * The LinkedHashSet keeps insertion order and drops duplicates. An imported quantity that is
	 * also in the expanded list therefore appears only at its earlier position. Each JSeparator is
	 * a new object, so separators are never merged.
	 */
	protected Collection<?> getDefaultList() {
		Set<Object> vals = new LinkedHashSet<Object>();

		if (d_expandObjMsrs) {
			List<ObjectQuantity> oqs = QuantityUtil.generateAllObjectQuanties(EltaBex.getApp().getMediator(), d_filter, true);
			vals.addAll(oqs);
		} else {
			List<ObjectQuantEntry> entries = getCollapsedObjectEntries();
			if(!entries.isEmpty()) {
				vals.addAll(entries);
				vals.add(new JSeparator());
			}
		}

		if (d_importedObjMsrs != null && !d_importedObjMsrs.isEmpty()) {
			vals.addAll(d_importedObjMsrs);
			vals.add(new JSeparator());
		}

		vals.addAll(QuantityUtil.generateStaticQuantities(d_filter, true));
		return vals;
	}

	//Return a list of individual measures categories, bundled by category
	private List<ObjectQuantEntry> getCollapsedObjectEntries() {
		// Only categories with at least one quantity that passes both the combo filter and the
		// argument check become entries. These entries are sorted by their display text.
		Map<String, List<Quantity>> categoryMap = QuantityUtil.groupObjQuantities();

		//Add filter to objQuantity categories which bars creation until all arguments
		//are available
		Predicate<Quantity> objectsExistFilter = new Predicate<Quantity>() {
			@Override
			public boolean test(Quantity o) {
				for(int m = 0; m < o.getNumArgs(); m++) {
					Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), o,m);
					if(objs.isEmpty())
						return false;
				}
				return true;
			}
		};
		Predicate<Quantity> filter = d_filter.and(objectsExistFilter);

		List<ObjectQuantEntry> entries = new ArrayList<ObjectQuantEntry>();
		for (Map.Entry<String, List<Quantity>> entry : categoryMap.entrySet()) {
			// The filter only decides whether the category is shown. The entry still carries every
			// quantity of the category, sorted, and the dialog filters them again.
			if (!theUtil.filter(entry.getValue(), filter).isEmpty()) {
				Collection<Quantity> objQuants = QuantityUtil.sort(entry.getValue());
				ObjectQuantEntry ent = new ObjectQuantEntry(QuantityUtil.getDefaultQuantForCategory(entry.getKey()),
						objQuants.toArray(new Quantity[objQuants.size()]));
				entries.add(ent);
			}
		}
		Collections.sort(entries, new ANameSorter<ObjectQuantEntry>() {
			protected String getName(ObjectQuantEntry o) { return o.comboDesc; }
		});
		return entries;
	}

	//Modal dialog to select ObjectQuantity
	private static class ObjQuantDlg extends guiDialog {
		private static final long serialVersionUID = 1891475417110161943L;
		private final guiComboBox<Quantity> d_quantCB;
		private final ObjectPanel d_objectPnl;

		//C'tor
		public ObjQuantDlg(final Component owner, ObjectQuantEntry entry, Predicate<Quantity> filter) {
			super(SwingUtilities.getWindowAncestor(owner), Intl.intl("Choose Quantity"), 9);

			//Wrap incoming filter so that it excludes entries for which
			//create args are not available
			Predicate<Quantity> objFilter = new Predicate<Quantity>() {
				public boolean test(Quantity o) {
					for(int m = 0; m < o.getNumArgs(); m++) {
						Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), o,m);
						if(objs.isEmpty())
							return false;
					}
					return true;
				}
			};
			// The dialog's combo is limited to quantities that pass the caller's filter and have
			// valid objects for every argument.
			filter = filter.and(objFilter);

			//quantity as combo
			d_quantCB = new guiComboBox<Quantity>(theUtil.filter(Arrays.asList(entry.quantities), filter));
			// d_quantCB must exist before the ObjectPanel is built, because the panel's
			// constructor reads its selection.
			d_quantCB.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = -6557235785954199277L;

				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if ((value instanceof Quantity)) {
						Quantity msr = (Quantity)value;
						setText(msr.name);
					}
					return c;
				}
			});

			//Object panel based on current selection of the quantity
			d_objectPnl = new ObjectPanel();

			//When combo selection changes, refresh the gui
			d_quantCB.addItemListener(e -> {
				// Only SELECTED events are handled. Each new quantity rebuilds the argument
				// combos, relays out the dialog and resizes it.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					d_objectPnl.update();
					updateLayout();
					pack();
				}
			});

			//Select the preferred default quantity, if any
			if(entry.preferredDefault!=null) {
				// Selecting the default fires the item listener above, which rebuilds the argument
				// combos for it.
				d_quantCB.setSelectedItem(entry.preferredDefault);
			}

			//Layout
			updateLayout();
		}

		/**
		 * Clears the dialog pane and adds a quantity row plus one label and combo row per
		 * argument. It must run after ObjectPanel.update so the label and combo arrays match the
		 * selected quantity.
		 */
		private void updateLayout() {
			this.getDialogPane().removeAll();
			//Layout
			GridBagHelper gb = new GridBagHelper(this.getDialogPane(),true);
			gb.addRow(new Object[] {Intl.intl("Quantity:"), d_quantCB});
			for(int m=0; m<d_objectPnl.d_objectLabels.length; m++) {
				gb.addRow(new Object[] {d_objectPnl.d_objectLabels[m] + ":", d_objectPnl.d_objectCBs[m],1.0});
			}
			gb.finalizeRows();
		}

		private class ObjectPanel extends guiPanel {
			private static final long serialVersionUID = -3976662525118510111L;
			private guiComboBox<? extends IPyroObject>[] d_objectCBs;
			private String[] d_objectLabels;

			public ObjectPanel() {
				update();
			}

			/**
			 * Rebuilds one combo per argument of the selected quantity, listing that slot's valid
			 * objects.
			 */
			public void update() {
				removeAll();
				GridBagHelper gb = new GridBagHelper(this);

				//Ensure previous selection settings are saved to restore later
				Quantity quantity = d_quantCB.getSelectedItem();
				// Selections are saved by slot position before the arrays are replaced.
				int numObjectCbs = d_objectCBs == null ? 0 : d_objectCBs.length;
				IPyroObject[] prevSelections = new IPyroObject[numObjectCbs];
				if(numObjectCbs > 0) {
					for(int i=0; i<d_objectCBs.length; i++) {
						prevSelections[i] = (IPyroObject) d_objectCBs[i].getSelectedItem();
					}
				}

				@SuppressWarnings("unchecked")
				guiComboBox<? extends IPyroObject>[] tmpObjectCbs = new guiComboBox[quantity.getNumArgs()];
				d_objectCBs = tmpObjectCbs;
				d_objectLabels = new String[quantity.getNumArgs()];
				for(int m=0; m<quantity.getNumArgs(); m++) {
					Collection<? extends IPyroObject> objs = QuantityUtil.getValidArguments(EltaBex.getApp().getMediator(), quantity,m);
					d_objectCBs[m] = new guiComboBox(Util.sort(objs));
					d_objectCBs[m].setRenderer(new DefaultListCellRenderer() {

						private static final long serialVersionUID = -8989509286590543699L;

						public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
							Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
							if (value instanceof INamed) {
								setText(((INamed) value).getName());
							}
							return c;
						}
					});
					// A previous choice is restored only at the same slot index and only if it is
					// still valid there. For example, switching from a two-argument quantity to a
					// one-argument one keeps slot 0 if its object is still listed, and drops slot
					// 1.
					if(m<prevSelections.length && objs.contains(prevSelections[m])) {
						d_objectCBs[m].setSelectedItem(prevSelections[m]);
					}

					//Label := get the category name for this arg
					Class type = quantity.requiredTypes[m];
					// The row label is the tree-view category name of the type required in this
					// slot.
					d_objectLabels[m] = TVEntryPoints.ep(type).getCategoryName();
				}
				gb.finalizeRows();
			}

			/**
			 * Returns the selected objects in argument order, one per slot.
			 */
			public IPyroObject[] saveData() {
				IPyroObject[] data = new IPyroObject[d_objectCBs.length];
				for(int m=0; m<data.length; m++) {
					data[m] = (IPyroObject) d_objectCBs[m].getSelectedItem();
				}
				return data;
			}
		}

		/**
		 * Builds the object quantity from the chosen quantity and the argument objects in slot
		 * order.
		 */
		public ObjectQuantity saveData() {
			Quantity quant = d_quantCB.getSelectedItem();
			return quant.create(d_objectPnl.saveData());
		}
	}

}
