/*
 * Provides popup windows that edit one value next to a control panel: a single value field, a pick
 * list of labelled integer values, and a checkbox table for choosing several objects. Each popup
 * is filled and shown by an init method that takes a screen location and a callback. The user's
 * choice reaches the caller only through that callback, either from the popup's own commit action
 * or from commit() called from outside. While a popup is shown it puts a mouse listener on its
 * parent and every descendant, so a press elsewhere hides it. It also registers itself with the
 * first ControlPnl found among those descendants. Hiding a popup unregisters it, removes those
 * listeners and disposes the window.
 */
package eltabex.gui.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import eltabex.Intl;
import eltabex.gui.ResizableWindow;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.util.SortCache;

/**
 * Popup helper windows used while editing values for the control panel
 * 
 *
 */
public class ControlPnlUtil {
    /**
     * Small popup window that displays while editing a cell
     * 
     * 
     */
    public static abstract class PopupWindow extends ResizableWindow implements Validateable {
        private static final long serialVersionUID = 8961210174042159198L;
        /**
         * One listener instance is created in init and shared. The same object is added to the
         * parent components on show and removed from them on hide, which works only because the
         * identical reference is passed both times.
         */
        private MouseAdapter d_parentMouseListener;

        /**
         * Every constructor calls init after the superclass constructor, so the Escape binding and
         * the shared mouse listener exist before any subclass init shows the window.
         */
        public PopupWindow() {
            super();
            init();
        }
        public PopupWindow(final Frame parent) {
            super(parent);
            init();
        }
        public PopupWindow(final Window parent) {
            super(parent);
            init();
        }
        /** Returns the parent control panel or null if there is none */
        protected ControlPnl findPanel() {
            final Container parent = getParent();
            return parent != null ? findPanel(parent) : null;
        }
        /**
         * Depth-first search: each child is tested itself before its own children are searched.
         * The first ControlPnl met in that order wins, even if a shallower one sits under a later
         * sibling.
         */
        private ControlPnl findPanel(final Container parent) {
            for (final Component child : parent.getComponents()) {
                if (child instanceof ControlPnl) {
                    return (ControlPnl)child;
                }
                if (child instanceof Container) {
                    final ControlPnl panel = findPanel((Container)child);
                    if (panel != null) {
                        return panel;
                    }
                }
            }
            return null;
        }
        /**
         * Stores the current data through the callback
         */
        public abstract void commit();
        /**
         * Validates with warnings shown and modification allowed
         */
        public boolean validateData() {
            return validateData(true, true);
        }
        /**
         * For this usage, the field is always valid
         */
        @Override
        public boolean validateData(final boolean showWarn, final boolean allowModify) {
            return true;
        }
        
        /** Hides the popup when the user clicks elsewhere in the parent, except on OK/Apply buttons */
        private class ParentMouseListener extends MouseAdapter {
            @Override
            public void mousePressed(final MouseEvent e) {
                // Presses on a guiDialog OK or Apply button leave the popup open; any other press
                // hides it. Hiding is deferred with invokeLater so the current mouse event
                // finishes dispatching before the window is hidden and disposed.
                if ((!(e.getComponent() instanceof guiDialog.OkBtn))
                        && (!(e.getComponent() instanceof guiDialog.ApplyBtn))) {
                    SwingUtilities.invokeLater(() -> {
                    	setVisible(false);
                    });
                }
            }
        }
        private List<Component> getParentComponents() {
            // Returns the parent itself followed by all its descendants in depth-first order. The
            // list is rebuilt on each call, so components added after showing never get the
            // listener; removing a listener that was never added does nothing in AWT.
            final Container parentWindow = getParent();
            if (parentWindow != null) {
                final List<Component> comps = new ArrayList<Component>();
                comps.add(parentWindow);
                getComponents(parentWindow, comps);
                return comps;
            } else {
                return Collections.emptyList();
            }
        }
        /**
         * Appends recursively into the caller's list, so the list grows in place instead of being
         * returned.
         */
        private void getComponents(final Container parent, final List<Component> children) {
            for (final Component child : parent.getComponents()) {
                children.add(child);
                if (child instanceof Container) {
                    getComponents((Container)child, children);
                }
            }
        }
        private void init() {
            d_parentMouseListener = new ParentMouseListener();
            // Escape is bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so it
            // fires whichever component inside the popup has focus. It only hides the popup;
            // nothing is committed.
            final ActionListener closeAction = e -> {
            	PopupWindow.this.setVisible(false);
            };
            getRootPane().registerKeyboardAction(closeAction,
                                                 KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                                 JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
        @Override
        public void setVisible(final boolean b) {
            // The panel is looked up once, before the visibility change, so the same panel is
            // registered on show and cleared on hide.
            final ControlPnl pnl = findPanel();
            if (b) {
                // Listeners and panel registration are set up before the window becomes visible,
                // so a press that arrives right after it appears is already caught.
                for (final Component comp : getParentComponents()) {
                    comp.addMouseListener(d_parentMouseListener);
                }
                if (pnl != null) {
                    pnl.setCurrentPopup(this);
                }
            }
            super.setVisible(b);
            // On hide the order is reversed: the window is hidden first, then the panel forgets
            // it, then the listeners are removed, and finally the window is disposed.
            if (!b) {
                if (pnl != null) {
                    pnl.setCurrentPopup(null);
                }
                for (final Component comp : getParentComponents()) {
                    comp.removeMouseListener(d_parentMouseListener);
                }
                dispose();
            }
        }
    }
    
    /**
     * Wraps a single ValueField. init must run before commit or validateData, because both use the
     * field and callback that init stores.
     */
    public static class ValueFieldHelperWindow<T> extends PopupWindow {
        private static final long serialVersionUID = -1443765057610622078L;
        private ValueField<T> d_fld;
        private Callback<T> d_callback;
        
        public ValueFieldHelperWindow() {
            super();
        }
        public ValueFieldHelperWindow(final Frame parent) {
            super(parent);
        }
        public ValueFieldHelperWindow(final Window parent) {
            super(parent);
        }
        @Override
        public void commit() {
            // Pushes the field's current value to the callback without hiding the window.
            d_callback.select(d_fld.getValue());
        }
        @Override
        public boolean validateData(final boolean warn, final boolean modify) {
            // Delegates to the field, so the popup is valid exactly when its field is.
            return d_fld.validateData(warn, modify);
        }
        public void init(final Point loc, final ValueField<T> fld, final Callback<T> callback) {
            d_fld = fld;
            d_callback = callback;
            // The field is set to 12 columns before pack, so pack sizes the window from that
            // width.
            fld.setColumns(12);
            // Commit both reports the value and hides; cancel only hides, so the callback never
            // sees a cancelled edit.
            final Consumer<EventObject> commit = e -> {
                callback.select(fld.getValue());
                setVisible(false);
            };
            final Consumer<EventObject> cancel = e -> {
            	setVisible(false);
            };
            fld.addValueListener(ValueField.VAL_COMMIT, e -> {
            	commit.accept(e);
            });
            // The same commit consumer serves as the field's default command and as the VAL_COMMIT
            // listener. Either route ends in a callback call followed by hiding.
            fld.setDefaultCommand(commit);
            fld.addValueListener(ValueField.VAL_CANCEL, e -> {
            	cancel.accept(e);
            });
            getContentPane().add(fld, BorderLayout.CENTER);
            // pack runs after the field is added, so the window takes the field's preferred size.
            // Showing it at loc also registers the parent listeners.
            pack();
            setLocation(loc);
            setVisible(true);

        }
        /**
         * Receives the committed value, both from the field's commit action and from commit().
         */
        public interface Callback<T> {
            void select(T value);
        }
    }
    /**
     * A popup window that allows users to select from a list of string options
     * 
     */
    public static class ListHelperWindow extends PopupWindow {
        private static final long serialVersionUID = 4745659433631625480L;
        private Callback d_callback;
        private JList optionsList;
        /**
         * itemVals[i] is the value for the list row showing itemNames[i], so the two arrays must
         * have the same length, as init asserts.
         */
        private int[] itemVals;
        /**
         * A value, not a row index; commit returns it when no row is selected.
         */
        private int initialSel;
        
        public ListHelperWindow() {
            super();
        }
        public ListHelperWindow(final Frame parent) {
            super(parent);
        }
        public ListHelperWindow(final Window parent) {
            super(parent);
        }
        public void init(final Point loc, final boolean showSearchHelper, final int initialSel,
                         final int[] itemVals, final String[] itemNames, final Callback callback) {
            assert (itemVals.length == itemNames.length);
            d_callback = callback;
            this.itemVals = itemVals;
            this.initialSel = initialSel;

            optionsList = new JList(itemNames);
            final JScrollPane sp = new JScrollPane(optionsList);
            optionsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // initialSel is a value, so its row is found by a linear search of itemVals, and the
            // first matching row wins. If nothing matches, iniix stays -1 and the new list starts
            // with no selection. Example: itemVals {5, 7, 9} with initialSel 7 selects row 1.
            int iniix = -1;
            for (int i = 0; i < itemVals.length; ++i) {
                if (initialSel == itemVals[i]) {
                    iniix = i;
                    break;
                }
            }
            optionsList.setSelectedIndex(iniix);
            // A left-button release commits the row under the pointer, which the press has already
            // selected; other buttons do nothing.
            optionsList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(final MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        commitSelection();
                    }
                }
            });
            // Enter or Space on the focused list commits the selected row and hides the popup.
            optionsList.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(final KeyEvent e) {
                    if ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_SPACE)) {
                        commitSelection();
                    }
                }
            });
            getContentPane().add(sp, BorderLayout.CENTER);

            // The search field is added only when requested and when there are more than eight
            // items; with eight or fewer, the list is shown alone.
            if (showSearchHelper && (itemVals.length > 8)) {
                final Comparator<String> comparator = (o1, o2) -> {
                	return o1.compareToIgnoreCase(o2);
                };
                final guiTextField findFld = new guiTextField();
                findFld.addKeyListener(new KeyAdapter() {
                    @Override
                    public void keyReleased(final KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            commitSelection();
                        } else {
                            final String toFind = findFld.getText();
                            // Arrays.binarySearch needs itemNames sorted in this same
                            // case-insensitive order, or the chosen row is not the nearest match.
                            // A miss returns minus the insertion point minus one, which is turned
                            // back into the insertion point. So text falling between two names
                            // selects the later one: a result of -3 gives row 2.
                            int ix = Arrays.binarySearch(itemNames, toFind, comparator);
                            if (ix < 0) {
                                ix = -ix - 1;
                            }
                            // Text that sorts after every name yields an insertion point equal to
                            // the array length, which is clamped to the last row. With 10 names,
                            // row 10 becomes row 9.
                            if (ix >= itemNames.length) {
                                ix = itemNames.length - 1;
                            }
                            optionsList.setSelectedIndex(ix);
                            // The cell rectangle is stretched to the visible height before
                            // scrolling, so the match is brought toward the top of the view rather
                            // than just onto its edge.
                            final Rectangle rect = optionsList.getCellBounds(ix, ix);
                            rect.height = optionsList.getVisibleRect().height;
                            optionsList.scrollRectToVisible(rect);
                        }
                    }
                });
                final guiPanel findPnl = new guiPanel(new BorderLayout());
                findPnl.add(findFld);
                findPnl.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
                add(findPnl, BorderLayout.NORTH);
            }

            requestFocus();
            pack();
            setLocation(loc);
            setVisible(true);
        }
        /**
         * Commits first, then hides, so the callback runs before the window is disposed.
         */
        private void commitSelection() {
            commit();
            setVisible(false);
        }
        @Override
        public void commit() {
            // An empty selection falls back to initialSel, so a commit with no row chosen reports
            // the starting value. Otherwise the row index is mapped through itemVals: with
            // itemVals {5, 7, 9}, row 2 reports 9.
            final int selix = optionsList.getSelectedIndex();
            final int result = selix >= 0 ? itemVals[selix] : initialSel;
            d_callback.select(result);
        }
        /**
         * Receives the chosen value from itemVals, never a row index.
         */
        public interface Callback {
            void select(int value);
        }
    }
    /**
     * Multi-select popup window that allows users to pick from a list of objects
     *
     *
     * @param <T> the type of objects being selected
     */
    public static class MultiSelectHelperWindow<T> extends PopupWindow {
        private static final long serialVersionUID = -8784523385840655311L;
        /**
         * Created by initAllObjs; every other method assumes it exists, so initAllObjs must be
         * called first.
         */
        private TableModel<T> d_tableModel;
        private guiTable d_table;
        /**
         * The OK, Clear and Select All buttons are created only when initAllObjs finds at least
         * one object.
         */
        private JButton d_okBtn;
        private JButton d_clearBtn;
        private JButton d_selAllBtn;
        private Callback<T> d_callback;

        public MultiSelectHelperWindow() {
            super();
        }
        public MultiSelectHelperWindow(final Frame parent) {
            super(parent);
        }
        public MultiSelectHelperWindow(final Window parent) {
            super(parent);
        }
        /**
         * True when initAllObjs received no objects, in which case only a message label was built.
         */
        public boolean isEmpty() {
            return d_tableModel.getRowCount() == 0;
        }
        /**
         * Builds the window contents once from all available objects; init later loads a selection
         * and shows the window. With no objects, only a message label is added, and the table,
         * buttons and search field stay unset.
         */
        public void initAllObjs(final Collection<? extends T> availObjs) {
            d_tableModel = new TableModel<T>(availObjs);
            if (d_tableModel.getRowCount() > 0) {
                d_table = new guiTable(d_tableModel, TableModel.COL_ENABLED);
                final guiTableEditor editor = new guiTableEditor(d_table, 0);
                d_table.setTableHeader(null);
                d_table.setShowVerticalLines(false);
                d_table.setColumnSelectionAllowed(false);
                d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // The checkbox column width comes from rendering a sample FALSE cell. Its
                // preferred width plus 20 pixels is fixed as both the minimum and the maximum, so
                // only the name column stretches.
                final TableCellRenderer rend = d_table.getCellRenderer(0, TableModel.COL_ENABLED);
                final Component comp = rend.getTableCellRendererComponent(d_table, Boolean.FALSE, false, false, 0, 0);
                final int width = comp.getPreferredSize().width + 20;
                d_table.getColumnModel().getColumn(0).setMaxWidth(width);
                d_table.getColumnModel().getColumn(0).setMinWidth(width);
                // The viewport height is set to 100 pixels, so the table scrolls instead of
                // growing with the row count.
                d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width, 100));
                d_okBtn = new JButton(Intl.intl("OK"));
                d_clearBtn = new JButton(Intl.intl("Clear"));
                d_clearBtn.addActionListener(e -> d_tableModel.clearSel());
                d_selAllBtn = new JButton(Intl.intl("Select All"));
                d_selAllBtn.addActionListener(e -> d_tableModel.selectAll());
                // Clear and Select All are made 4 pixels shorter than their preferred height,
                // keeping their widths.
                d_clearBtn.setPreferredSize(new Dimension(d_clearBtn.getPreferredSize().width,
                                                          d_clearBtn.getPreferredSize().height - 4));
                d_selAllBtn.setPreferredSize(new Dimension(d_selAllBtn.getPreferredSize().width,
                                                           d_selAllBtn.getPreferredSize().height - 4));

                // Orders objects by their ControlDesc name, ignoring case; the cache's findGeneric
                // uses it to locate the typed text.
                final Comparator<Object> comparator = (o1, o2) -> {
                	return ControlDesc.getName(o1).compareToIgnoreCase(ControlDesc.getName(o2));
                };
                // As in the list popup, the search field appears only when there are more than
                // eight rows.
                if (d_table.getRowCount() > 8) {
                    final guiTextField findFld = new guiTextField();
                    findFld.addKeyListener(new KeyAdapter() {
                        @Override
                        public void keyReleased(final KeyEvent e) {
                            final String toFind = findFld.getText();
                            // Enter toggles the checkbox of the selected row, then selects all of
                            // the typed text so the next keystroke replaces the search. The table
                            // row stays selected, so pressing Enter again toggles it back.
                            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                                final int selRow = d_table.getSelectedRow();
                                if (selRow >= 0) {
                                    boolean val = (Boolean)d_table.getValueAt(selRow, TableModel.COL_ENABLED);
                                    d_table.setValueAt(!val, selRow, TableModel.COL_ENABLED);
                                }
                                findFld.setSelectionStart(0);
                                findFld.setSelectionEnd(toFind.length());
                            } else {
                                // The result of findGeneric is handled like a binary search. A
                                // negative value becomes its insertion point, and an insertion
                                // point past the last row is clamped to the last row. That row is
                                // then selected and scrolled toward the top of the view.
                                int ix = d_tableModel.d_objCache.findGeneric(toFind, comparator);
                                if (ix < 0) {
                                    ix = -ix - 1;
                                }
                                if (ix >= d_table.getRowCount()) {
                                    ix = d_table.getRowCount() - 1;
                                }
                                d_table.setRowSelectionInterval(ix, ix);
                                final Rectangle rect = d_table.getCellRect(ix, -1, true);
                                rect.height = d_table.getVisibleRect().height;
                                d_table.scrollRectToVisible(rect);
                            }
                        }
                    });
                    final guiPanel northPanel = new guiPanel(new BorderLayout());
                    northPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
                    northPanel.add(findFld);
                    add(northPanel, BorderLayout.NORTH);
                }
                
                final guiLabel numSelLbl = new guiLabel("");
                // The label is refreshed on every table model event, which covers checkbox edits,
                // Clear, Select All and load. It is also filled once now for the initial state.
                d_tableModel.addTableModelListener(e -> {
                	updateSelLabel(numSelLbl);
                });
                updateSelLabel(numSelLbl);

                final guiPanel footerPnl = new guiPanel(new GridBagLayout());
                int row = 0;
                // Footer layout: Clear and Select All share the first row, the count label spans
                // both columns below them, and OK spans both columns on the last row, anchored
                // east.
                GridBagUtil.add(footerPnl,  d_clearBtn,  0, ++row, 1, 1, 6, 0, 3, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(footerPnl,  d_selAllBtn, 1,   row, 1, 1, 6, 0, 3, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
                ++row;
                GridBagUtil.add(footerPnl,  numSelLbl,    0,  row, 2, 1, 0, 0,  6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(footerPnl,  d_okBtn,      0, ++row, 2, 1, 0, 0, 0, 0, 0, 1.0, 0.0, GridBagConstraints.EAST);

                add(editor, BorderLayout.CENTER);
                add(footerPnl, BorderLayout.SOUTH);
            } else {
                add(new guiLabel(Intl.intl("There are currently no objects in the model.")), BorderLayout.CENTER);
            }
            pack();
        }
        private void updateSelLabel(final guiLabel selLbl) {
            // The tooltip lists at most the first ten selected names in row order, skipping
            // negative entries, which load stores when indexOf gives a negative index. It ends
            // with ", ..." when fewer names were listed than the set holds, while the label shows
            // the size of the whole set. Example: with 12 selected rows, 10 names are listed
            // followed by ", ...".
            String tooltip = "";
            int count = 0;
            for (final Integer ix : d_tableModel.d_selObjs) {
                if (ix < 0) {
                    continue;
                }
                final T obj = d_tableModel.d_objCache.get(ix);
                if ((count++) != 0) {
                    tooltip += ", ";
                }
                tooltip += ControlDesc.getName(obj);
                if (count == 10) {
                    break;
                }
            }
            if (count < d_tableModel.d_selObjs.size()) {
                tooltip += ", ...";
            }
            selLbl.setText(String.format(Intl.intl("Number selected: %d"), d_tableModel.d_selObjs.size()));
            selLbl.setToolTipText(tooltip);
        }
        /**
         * Requires a prior initAllObjs call that found at least one object, because this method
         * loads the table model and rewires d_okBtn.
         */
        public void init(final Point loc, final Collection<? extends T> selObjs, final Callback<T> callback) {
            d_callback = callback;

            // Replaces any earlier selection with selObjs mapped to row indices.
            d_tableModel.load(selObjs);

            // Earlier OK listeners are removed, so when the same window is initialised again, OK
            // calls only the newest callback.
            for (final ActionListener list : d_okBtn.getActionListeners()) {
                d_okBtn.removeActionListener(list);
            }
            d_okBtn.addActionListener(e -> {
            	callback.select(d_tableModel.save());
        		setVisible(false);
        	});
            
            setLocation(loc);
            setVisible(true);
        }
        @Override
        public void commit() {
            // Reports the currently checked objects without hiding the window.
            d_callback.select(d_tableModel.save());
        }
        /**
         * Receives the checked objects in cache row order.
         */
        public interface Callback<T> {
            void select(List<T> value);
        }
        /**
         * Rows are the objects in SortCache order. The selection is kept as a set of row indices
         * rather than objects, so checking a row's state is a direct lookup and save returns
         * objects in row order.
         */
        private static class TableModel<T> extends AbstractTableModel {
            private static final long serialVersionUID = 8101300018625206497L;
            /**
             * Column 0 holds the checkbox and column 1 the object's name.
             */
            private static final int COL_ENABLED = 0;
            private static final int COL_DETECTOR= 1;
            private static final int NUM_COLS = 2;
            
            private final SortCache<T> d_objCache;
            /**
             * The TreeSet keeps indices sorted, so save and the tooltip both follow row order; a
             * -1 stored by load sorts first.
             */
            private final Set<Integer> d_selObjs;

            public TableModel(final Collection<? extends T> availObjs) {
                d_objCache = new SortCache(availObjs);
                d_selObjs = new TreeSet<>();
            }
            /**
             * Adds every row index; entries already present, including a -1 from load, are kept.
             */
            public void selectAll() {
                for (int i = 0; i < d_objCache.size(); ++i) {
                    d_selObjs.add(i);
                }
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }
            public void clearSel() {
                d_selObjs.clear();
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }
            /**
             * Each object is mapped through indexOf. Duplicates in sel collapse to one row,
             * because the set holds each index only once.
             */
            public void load(final Collection<? extends T> sel) {
                d_selObjs.clear();
                for (final T obj : sel) {
                    final int ix = d_objCache.indexOf(obj);
                    d_selObjs.add(ix);
                }
                fireTableRowsUpdated(0, d_objCache.size() - 1);
            }
            /**
             * Entries of -1 are skipped, so loaded objects that indexOf did not place in the cache
             * are left out of the result.
             */
            public List<T> save() {
                final List<T> result = new ArrayList<T>(d_selObjs.size());
                for (final Integer ix : d_selObjs) {
                    if (ix == -1) {
                        continue;
                    }
                    result.add(d_objCache.get(ix));
                }
                return result;
            }
            @Override
            public int getColumnCount() {
                return NUM_COLS;
            }
            @Override
            public int getRowCount() {
                return d_objCache.size();
            }
            @Override
            public String getColumnName(final int column) {
                // Column names are blank; the table header is also removed in initAllObjs.
                return "";
            }
            @Override
            public boolean isCellEditable(final int rowIndex, final int columnIndex) {
                // Only the checkbox column can be edited; the name column is read-only.
                return columnIndex == COL_ENABLED;
            }
            @Override
            public Class<?> getColumnClass(final int columnIndex) {
                switch (columnIndex) {
                    case COL_ENABLED:
                        return Boolean.class;
                    case COL_DETECTOR:
                        return String.class;
                    default:
                        return null;
                }
            }
            @Override
            public Object getValueAt(final int rowIndex, final int columnIndex) {
                switch (columnIndex) {
                    case COL_ENABLED:
                        // Checked state is derived from membership in d_selObjs rather than stored
                        // per row.
                        return d_selObjs.contains(rowIndex) ? Boolean.TRUE : Boolean.FALSE;
                    case COL_DETECTOR:
                        return ControlDesc.getName(d_objCache.get(rowIndex));
                    default:
                        return null;
                }
            }
            @Override
            public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
                // A null value is ignored and no event is fired.
                if (aValue == null) {
                    return;
                }
                switch (columnIndex) {
                    case COL_ENABLED:
                        // True adds the row and false removes it. Setting an unchanged value
                        // leaves the set as it was but still fires an event.
                        if ((boolean)(Boolean)aValue) {
                            d_selObjs.add(rowIndex);
                        } else {
                            d_selObjs.remove(rowIndex);
                        }
                        break;
                    default:
                        assert (false);
                        break;
                }
                // The event names only this row; the outer window's label listener reacts to it
                // like any other model event.
                fireTableChanged(new TableModelEvent(this, rowIndex));
            }
        }
    }
}
