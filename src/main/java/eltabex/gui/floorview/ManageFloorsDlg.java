/*
 * Edits all floors in a table and applies the result as one undoable change. The table model keeps
 * a FloorRow per floor whose values are indexed by the Column enum, and Column maps each value to
 * and from Floor through its getter and setter. Rows for existing floors keep a reference to the
 * original Floor, while rows added in the dialog have none. validateData rejects empty required
 * cells, duplicate names and negative sizes; save() then splits the rows into deleted, added and
 * edited floors and runs delete, add and edit tasks together through the task manager.
 */
package eltabex.gui.floorview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.commons.io.FilenameUtils;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.ModelImage;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.actions.Actions;
import eltabex.treeview.TVEntryPoints;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.colorscheme.SimpleColorChooser;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.PopupTableCell;
import thunderheadeng.gui.table.ResizableTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

public class ManageFloorsDlg extends guiDialog {

    private static final long serialVersionUID = 1L;

    private final PyroMod     d_mod;
    /**
     * Acquired in the constructor and released in dispose(); the background-image cells edit
     * through it.
     */
    private final EditBGImageAction d_editBgImageAction;

    private final guiTable d_table;

    /**
     * One table row: data holds a value per Column, indexed by ordinal. floor is the Floor the row
     * was loaded from, or null for a row created in the dialog, which save() then treats as a new
     * floor.
     */
    private static class FloorRow {
        private final Object[] data;

        private final Floor    floor;

        public FloorRow(Object[] data) {
            // Keeps the invariant that every row has exactly one slot per column.
            if( data.length != Column.values().length )
                throw new IllegalArgumentException("Length of data must match that of Column.values()");
            this.data = data;
            this.floor = null;
        }

        /**
         * Snapshots the floor's current values through each column getter; later edits change only
         * data, not the floor, until the edit task runs.
         */
        public FloorRow(Floor floor) {
            this.floor = floor;
            this.data = new Object[Column.values().length];
            for( var column : Column.values() )
                data[column.ordinal()] = column.getter.apply(floor);
        }

        public void setValue(int index, Object value) {
            data[index] = value;
        }

        public Object getValue(int index) {
            return data[index];
        }

        /**
         * Builds a detached Floor from the row's values; each setter casts to the column type, so
         * a value of the wrong class throws ClassCastException, while null passes the cast and
         * NAME turns it into an empty name.
         */
        public Floor toFloor() {
            Floor floor = new Floor("");
            for( var column : Column.values() ) {
                column.setter.accept(floor, getValue(column.ordinal()));
            }
            return floor;
        }

        /**
         * A row is valid when every non-nullable column has a value; NAME and BG_IMAGE may be
         * empty.
         */
        public boolean isValid() {
            for( var column : Column.values() ) {
                Object value = getValue(column.ordinal());
                if( value == null && !column.nullable ) {
                    return false;
                }
            }
            return true;
        }

        public Floor getFloor() {
            return floor;
        }
    }

    private enum Column {
        /**
         * Declaration order fixes the column order: each constant's ordinal is both its table
         * column index and its slot in FloorRow data.
         */
        NAME(Intl.intl("Name"), String.class, NamedPyroObject::getName, (f, v) -> f.setName(v == null ? "" : v), true), ELEVATION(Intl.intl("Elevation"), UnitDouble.class, f -> f.getElevation(), (f, v) -> f.setElevation(v), false), SLAB_THICKNESS(Intl.intl("Slab Thickness"), UnitDouble.class, f -> f.getSlabThickness(), (f, v) -> f.setSlabThickness(v), false), WALL_HEIGHT(Intl.intl("Wall Height"), UnitDouble.class, f -> f.getWallHeight(), (f, v) -> f.setWallHeight(v), false), CLIP_COLOR(Intl.intl("Clip Color"), Color.class, f -> f.getClipColor(), (f, v) -> f.setClipColor(v), false), BG_IMAGE(Intl.intl("Background Image"), ModelImage.class, f -> f.getBgImage(), (f, v) -> f.setBgImage(v), true),;

        public final Class<?>                     type;
        public final Function<Floor, Object>      getter;
        public final BiConsumer<Floor, Object>    setter;
        public final String                       header;
        public final boolean                      nullable;

        <T> Column(String header, Class<T> type, Function<Floor, T> getter, BiConsumer<Floor, T> setter, boolean nullable) {
            this.header = header;
            this.type = type;
            this.getter = getter::apply;
            // Values are held as Object, so the setter restores type checking by casting with the
            // column's class before passing the value on.
            this.setter = (f, v) -> setter.accept(f, type.cast(v));
            this.nullable = nullable;
        }

        /**
         * Throws ArrayIndexOutOfBoundsException for an index outside the enum, so it never returns
         * null.
         */
        public static Column fromOrdinal(int ordinal) {
            return values()[ordinal];
        }
    }

    public ManageFloorsDlg(JFrame owner, PyroMod mediator, EditBGImageAction imageEditor) {
        super(owner, Intl.intl("Manage Floors"), 9);

        d_mod = mediator;
        d_editBgImageAction = imageEditor;
        d_editBgImageAction.acquire();

        UnitSystem us = EltaBex.getApp().getUnitSystem();

        FloorManager floors = d_mod.getFloorManager();

        // The model works on its own row copies; the floor manager is not changed until save().
        FloorTableModel model = new FloorTableModel(floors.flatten(Floor.class));
        ColorCell colorCellRenderEdit = new ColorCell(this);
        BgImageCell bgImageCellRenderEdit = new BgImageCell(this, d_editBgImageAction);

        d_table = new guiTable(model, 31);

        d_table.setSortOrder(0);

        // Renderers and editors are chosen by column class, which the model reports from
        // Column.type; the three UnitDouble columns display and parse in the current length unit.
        d_table.setDefaultRenderer(ModelImage.class, bgImageCellRenderEdit);
        d_table.setDefaultEditor(ModelImage.class, bgImageCellRenderEdit);
        d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor(us.getLengthUnit()));
        d_table.setDefaultRenderer(UnitDouble.class, new guiTable.UnitDoubleRenderer(us.getLengthUnit()));
        d_table.setDefaultRenderer(Color.class, colorCellRenderEdit);
        d_table.setDefaultEditor(Color.class, colorCellRenderEdit);

        // The name column is a String column, so it gets its own renderer that shows the name
        // combined with the row's elevation.
        d_table.getColumnModel().getColumn(Column.NAME.ordinal()).setCellRenderer(new NameCellRenderer());

        guiTableEditor tableEditor = new guiTableEditor(d_table, 22);

        var newFloorAction = new NewFloorAction(this, model);
        JButton newFloorButton = new JButton(newFloorAction);

        // Minimum widths in pixels: 110 for the name, 85 * 2 + 25 = 195 for the background image
        // and 85 for every other column; wider content keeps its measured width.
        d_table.autoSizeColumns(false, 200, (col, val) -> {
            int unitPx = 85;
            if( col == Column.NAME.ordinal() ) {
                return Math.max(val, 110);
            }
            else if( col == Column.BG_IMAGE.ordinal() ) {
                return Math.max(val, unitPx * 2 + 25);
            }
            else {
                return Math.max(val, unitPx);
            }
        });

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new Object[] { newFloorButton, 0 });
        gb.addRow(new Object[] { tableEditor });
        gb.addRow(new Object[] { Intl.intl("Clip Color and Background Image are optional.") });
        gb.addRow(new Object[] { Intl.intl("Double-click to edit values. Select and press Delete to remove.") });
        gb.finalizeRows();

        // Keeps the dialog alive after the modal loop so save() can read the table after OK;
        // doModal() disposes it on any other result, and the caller disposes it after saving.
        setDisposeAfterModal(false);
        setResizable(true);
        setMinimumSizeEnabled(true);
    }

    @Override
    public void dispose() {
        d_editBgImageAction.release();
        super.dispose();
    }

    @Override
    public int doModal() {
        int result = super.doModal();
        if( result != guiDialog.OK )
            dispose();
        return result;
    }

    /**
     * Compares the table with the floor manager. Example: floors A, B and C, with rows left for A
     * and C plus one new row, give altered A and C, one added floor and deleted B.
     */
    public void save() {
        FloorTableModel model = (FloorTableModel) d_table.getModel();

        FloorManager floorManager = d_mod.getFloorManager();

        List<Floor> previous = new ArrayList<>(floorManager.flatten(Floor.class));
        // Rows still tied to an original Floor; those originals are kept, and the edit task later
        // copies the row values onto them.
        List<Floor> altered = model.getRows().stream().map(FloorRow::getFloor).filter(Objects::nonNull).collect(Collectors.toUnmodifiableList());
        List<Floor> added = model.getRows().stream().filter(r -> r.getFloor() == null).map(FloorRow::toFloor).collect(Collectors.toUnmodifiableList());
        // contains() uses equals(), so Floor's own equality decides which originals count as
        // removed.
        List<Floor> deleted = previous.stream().filter(Predicate.not(altered::contains)).collect(Collectors.toUnmodifiableList());

        CompositeTask<PyroMod> task = new CompositeTask<>(d_mod);

        // A null task for a non-empty deletion makes save() return without applying anything,
        // additions and edits included.
        Task deleteTask = Actions.getDeleteTask(d_mod, deleted);
        if( deleteTask == null && !deleted.isEmpty() ) {
            return;
        }

        Task addTask = new AddTask<>(floorManager, added);
        Task editTask = editTask(model);

        // Order inside the composite: deletions first, then additions, then edits of the remaining
        // floors.
        task.addTask(deleteTask);
        task.addTask(addTask);
        task.addTask(editTask);

        d_mod.getTaskManager().exec(task, Intl.intl("Manage Floors"));
    }

    /**
     * Builds the undoable edit for rows that came from existing floors. run() stores a clone of
     * each original Floor keyed by identity, then copies the row's values onto it; undo() copies
     * the clones back.
     */
    private static AUndoableTask editTask(FloorTableModel model) {
        BiConsumer<Floor, Floor> updater = (of, nf) -> {
            // A missing snapshot in undo() arrives here as null and leaves that floor unchanged.
            if( of == null || nf == null )
                return;
            of.setName(nf.getName());
            of.setElevation(nf.getElevation());
            of.setSlabThickness(nf.getSlabThickness());
            of.setWallHeight(nf.getWallHeight());
            of.setBgImage(nf.getBgImage());
            of.setClipColor(nf.getClipColor());
        };

        LinkedIdentityHashMap<Floor, Floor> undo = new LinkedIdentityHashMap<>();

        // The row list is fixed when the task is made, but each run() rereads the rows' current
        // values through toFloor().
        List<FloorRow> alteredRows = model.getRows().stream().filter(r -> r.getFloor() != null).collect(Collectors.toUnmodifiableList());

        return new AUndoableTask() {
            @Override
            public void undo() {
                for( var row : alteredRows ) {
                    Floor of = row.getFloor();
                    Floor uf = undo.get(of);
                    updater.accept(of, uf);
                }
            }

            @Override
            public void run() {
                // Each run, a redo after undo included, takes fresh snapshots so undo restores the
                // state just before that run.
                undo.clear();

                for( var row : alteredRows ) {
                    Floor of = row.getFloor();
                    Floor nf = row.toFloor();
                    undo.put(of, of.clone());
                    updater.accept(of, nf);
                }
            }
        };
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if( !super.validateData(showWarn, allowModify) )
            return false;

        final TableModel model = d_table.getModel();

        // Model rows are checked, but messages give the 1-based position in the sorted view.
        for( int row = 0; row < model.getRowCount(); ++row ) {
            for( Column column : Column.values() ) {
                if( !column.nullable && model.getValueAt(row, column.ordinal()) == null ) {
                    // A missing clip colour is filled with the default instead of failing. Going
                    // through the model uses model indices, matching row here.
                    if( column == Column.CLIP_COLOR ) {
                        model.setValueAt(Floor.DEFAULT_COLOR, row, column.ordinal());
                    }
                    else {
                        if( showWarn ) {
                            int viewRow = d_table.convertRowIndexToView(row) + 1;
                            String msg = String.format(Intl.intl("Error on row %d: %s must not be empty."), viewRow, column.header);
                            JOptionPane.showMessageDialog(this, msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
                        }
                        return false;
                    }
                }
            }
        }

        // Floors are identified by their name combined with their elevation.
        IntFunction<String> getName = r -> {
            UnitDouble elevation = (UnitDouble) model.getValueAt(r, Column.ELEVATION.ordinal());
            String baseName = (String) model.getValueAt(r, Column.NAME.ordinal());

            if( elevation == null )
                return baseName;
            return TVEntryPoints.FloorEP.getName(baseName, elevation);
        };

        // Each pair is compared once, so the check is quadratic in the row count; the first
        // duplicate pair found ends validation.
        for( int rowA = 0; rowA < model.getRowCount(); ++rowA ) {
            String rowAName = getName.apply(rowA);

            for( int rowB = rowA + 1; rowB < model.getRowCount(); ++rowB ) {
                String rowBName = getName.apply(rowB);

                // The comparison uses the combined name from getName, not the raw name cell.
                if( rowAName.equals(rowBName) ) {
                    if( showWarn ) {
                        int viewRowA = d_table.convertRowIndexToView(rowA) + 1;
                        int viewRowB = d_table.convertRowIndexToView(rowB) + 1;
                        String msg = String.format(Intl.intl("Error on rows %d and %d: each floor must have a unique name."), viewRowA, viewRowB);
                        JOptionPane.showMessageDialog(this, msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                    return false;
                }
            }
        }

        for( int row = 0; row < model.getRowCount(); ++row ) {
            // Validate slab/wall only
            UnitDouble slabThickness = (UnitDouble) model.getValueAt(row, Column.SLAB_THICKNESS.ordinal());
            UnitDouble wallHeight = (UnitDouble) model.getValueAt(row, Column.WALL_HEIGHT.ordinal());

            // Neither value can be null here, since the first loop returned false on any empty
            // non-nullable cell; zero passes and only negative values fail.
            if( slabThickness.getValueNoUnit() < 0. || wallHeight.getValueNoUnit() < 0. ) {
                if( showWarn ) {
                    int viewRow = d_table.convertRowIndexToView(row) + 1;
                    String msg = String.format(Intl.intl("Error on row %d: Slab Thickness and Wall Height must be >= 0."), viewRow);
                    JOptionPane.showMessageDialog(this, msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Table model over FloorRow objects; column types and headers come from Column, and every cell
     * is editable.
     */
    private static class FloorTableModel extends AbstractTableModel implements ResizableTableModel {
        private static final long   serialVersionUID = 1L;

        private final List<FloorRow> d_rows;

        public FloorTableModel(Collection<Floor> floors) {
            // A mutable ArrayList so rows can be added, inserted and removed during editing.
            d_rows = floors.stream().map(FloorRow::new).collect(Collectors.toCollection(ArrayList::new));
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return Objects.requireNonNull(Column.fromOrdinal(column)).type;
        }

        @Override
        public String getColumnName(int column) {
            return Objects.requireNonNull(Column.fromOrdinal(column)).header;
        }

        @Override
        public int getRowCount() {
            return d_rows.size();
        }

        @Override
        public int getColumnCount() {
            return Column.values().length;
        }

        public List<FloorRow> getRows() {
            return d_rows;
        }

        public FloorRow getRow(int rowIndex) {
            return d_rows.get(rowIndex);
        }

        public void addRow(FloorRow row) {
            d_rows.add(row);
            int size = d_rows.size();
            // Notifies listeners of the single appended row at the new last index.
            fireTableRowsInserted(size - 1, size - 1);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return getRow(rowIndex).getValue(columnIndex);
        }

        @Override
        public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
            // Writing past the last row appends one new row holding only this value, whatever the
            // index; with 3 rows, index 5 creates a fourth row, not a sixth.
            if( rowIndex >= d_rows.size() ) {
                FloorRow row = new FloorRow(new Object[Column.values().length]);
                row.setValue(columnIndex, newValue);
                addRow(row);
            }
            else {
                FloorRow row = getRow(rowIndex);
                row.setValue(columnIndex, newValue);
            }

            // A full data-changed event also repaints the row's other cells, such as the name,
            // whose display depends on the elevation.
            fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void removeRow(int index) {
            d_rows.remove(index);
            fireTableRowsDeleted(index, index);
        }

        @Override
        public void insertRow(int index, Object[] row) {
            // The array needs one entry per column, or FloorRow throws IllegalArgumentException;
            // the row has no original floor, so save() adds it as a new floor.
            d_rows.add(index, new FloorRow(row));
            fireTableRowsInserted(index, index);
        }

        public int getMaxRows() {
            return Integer.MAX_VALUE;
        }
    }

    private static class NewFloorAction extends guiAction {
        private static final long   serialVersionUID = 1L;

        private final FloorTableModel d_model;
        private final Window          d_owner;

        public NewFloorAction(Window owner, FloorTableModel model) {
            super(Intl.intl("Add Floor..."));
            d_model = model;
            d_owner = owner;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<Floor> floors = d_model.getRows().stream().filter(FloorRow::isValid).map(FloorRow::toFloor).collect(Collectors.toList());
            NewFloorDlg.open(d_owner, floors, f -> {
                // The floor from the dialog is copied into a data-only row, so the row has no
                // original Floor and save() creates it as a new floor.
                FloorRow temp = new FloorRow(f);
                d_model.addRow(new FloorRow(temp.data));
            });
        }
    }

    public static class NameCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            UnitDouble elevation = (UnitDouble) table.getValueAt(row, Column.ELEVATION.ordinal());
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if( elevation != null ) {
                if( value == null )
                    value = "";
                String name = TVEntryPoints.FloorEP.getName((String) value, elevation);
                setText(name);
            }

            return c;
        }
    }

    private static class ColorCell extends PopupTableCell<Color> {
        private static final long serialVersionUID = 1L;

        private Color             d_cachedIconColor = null;

        private Icon              d_cachedIcon      = null;

        public ColorCell(Window owner) {
            // Opens the shared color chooser on the current color; cancelling yields null.
            super(current -> {
                SimpleColorChooser dlg = new SimpleColorChooser(owner, Intl.intl("Color"), SimpleColorChooser.SHARED_CHOOSER);
                if( current != null )
                    dlg.setColor(current);

                return dlg.doModal() == guiDialog.OK ? dlg.getColor() : null;
            }, current -> {
                return colorToString(current);
            });
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            assert ( comp instanceof JLabel );
            if( comp instanceof JLabel ) {
                int fontAscent = comp.getFontMetrics(comp.getFont()).getAscent();
                // The swatch is one pixel smaller than the font ascent on each side, so it fits
                // the text line.
                Icon colorIcon = getColorIcon((Color) value, fontAscent - 1);
                ( (JLabel) comp ).setIcon(colorIcon);
            }

            return comp;
        }

        /**
         * Caches the icon for the last color drawn, since rendering repeats for each visible cell;
         * a different color rebuilds it.
         */
        private Icon getColorIcon(Color value, int size) {
            if( !Objects.equals(d_cachedIconColor, value) ) {
                d_cachedIconColor = value;
                d_cachedIcon = new ColorIcon(d_cachedIconColor, size, size, 3);
            }
            return d_cachedIcon;
        }

        private static String colorToString(Color c) {
            if( c == null )
                return "";

            // Formats as uppercase hex: red 255, green 128, blue 0 gives "#FF8000".
            return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
        }
    }

    private static class BgImageCell extends PopupTableCell<ModelImage> {
        private static final long serialVersionUID = 1L;

        public BgImageCell(Window owner, EditBGImageAction imageEditor) {
            // Edits through a temporary Floor carrying only the current image; returns the edited
            // image when the editor reports success, otherwise null.
            super(current -> {
                Floor tmp = new Floor("");
                tmp.setBgImage(current);
                return imageEditor.editFloor(tmp) ? tmp.getBgImage() : null;
            }, current -> {
                // No image or filename shows as null; otherwise only the file name is shown, so
                // "/plans/level1.png" gives "level1.png".
                if( current == null || current.getImage() == null || current.getImage().getFilename() == null )
                    return null;

                String fn = current.getImage().getFilename();
                return FilenameUtils.getName(fn);
            });
        }
    }
}
