package eltabex.gui.geom;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.geom.Geometry;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/**
 * An editor to enter a related list of points. Points are entered in a
 * scrollable table.
 */
public class PointListEditor extends guiPanel {

  private static final long serialVersionUID = -805333547767312186L;

  private final guiDefaultTableModel d_model;
  private final guiTable d_table;
  
  private final boolean d_autoWrap;

  /**
   * Constructs a new PointListEditor.
   *
   * @param autoWrap
   *          if the points should automatically wrap by always having the first
   *          point appended to the list.
   */
  public PointListEditor(boolean autoWrap) {
  	// With no explicit limit the table may grow to Integer.MAX_VALUE rows.
  	this(autoWrap, Integer.MAX_VALUE);
  }
  
  /**
   * Constructs a new PointListEditor.
   *
   * @param autoWrap
   *          if the points should automatically wrap by always having the first
   *          point appended to the list.
   * @param maxNumRows the maximum number of rows allowed
   */
  public PointListEditor(boolean autoWrap, int maxNumRows) {
    super(new GridBagLayout());
    
    d_autoWrap = autoWrap;
    
    // x,y,z column table
    Class<?>[] clazzes = new Class<?>[] { UnitDouble.class, UnitDouble.class,
        UnitDouble.class };
    String[] headers = new String[] { Intl.intl("X"), Intl.intl("Y"),
        Intl.intl("Z") };
    guiTableEditor editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes, 0, maxNumRows, 24), 30);

    d_table = editor.getTable();
    // One editor instance is shared by all three columns, so every cell is edited in the
    // application's current length unit.
    guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp()
        .getUnitSystem().getLengthUnit());
    d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
    d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
    d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);

    d_table.setPreferredScrollableViewportSize(new Dimension(200, 100));
    // Null cells are refused by the table, which lets validateData assert all three values are
    // present.
    d_table.setNullValuesAllowed(false);
    d_model = (guiDefaultTableModel) d_table.getModel();

    // add everything to the main panel
    guiLabel lbl = new guiLabel(Intl.intl("Points:"));
    GridBagUtil.add(this, lbl, 0, 0, 1, 1, 0, 0, 0, 12,
        0, 0.0, 0.0, GridBagConstraints.NORTHWEST);
    GridBagUtil.add(this, editor, 1, 0, 1, 1, 0, 0, 0, 0,
        GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
  }

  /**
   * Selects the given rows, clearing any previous selection.
   * 
   * @param rows
   *          the rows to select
   */
  public void markRows(int... rows) {
    // An empty argument leaves the current selection untouched instead of clearing it.
    if (rows.length > 0) {
      d_table.getSelectionModel().clearSelection();
      for (int idx : rows) {
        d_table.getSelectionModel().addSelectionInterval(idx, idx);
      }
    }
  }

  /**
   * Gets the current number of points in this object.
   * 
   * @return the number of points
   */
  public int getNumPoints() {
    return d_model.getRowCount();
  }

  /**
   * Loads the points into this object. Any current points are replaced.
   * 
   * @param points
   *          the new points
   */
  public void load(Collection<Point3d> points) {
    // Points are stored in Geometry.LU and shown in the current length unit; setting the row count
    // first makes the table match the list size exactly, dropping any extra old rows.
    Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
    d_model.setNumRows(points.size());
    int idx = 0;
    for (Point3d p : points) {
      d_model.setValueAt(UnitDouble.from(p.x, Geometry.LU, lu), idx, 0);
      d_model.setValueAt(UnitDouble.from(p.y, Geometry.LU, lu), idx, 1);
      d_model.setValueAt(UnitDouble.from(p.z, Geometry.LU, lu), idx, 2);
      idx++;
    }
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    if (!super.validateData(showWarn, allowModify)) {
      return false;
    }
    // Duplicate checks only run when modification is allowed; otherwise the data always passes.
    if (allowModify) {
      List<Integer> remRows = new ArrayList<Integer>();
      Point3d prev = null, first = null;
      for (int ii = 0; ii < d_model.getRowCount(); ii++) {
        UnitDouble x = (UnitDouble) d_model.getValueAt(ii, 0);
        UnitDouble y = (UnitDouble) d_model.getValueAt(ii, 1);
        UnitDouble z = (UnitDouble) d_model.getValueAt(ii, 2);
        assert x != null && y != null && z != null;
        Point3d p = new Point3d(x.getValue(Geometry.LU), y.getValue(Geometry.LU), z.getValue(Geometry.LU));
        if (first == null) {
          first = p;
        }
        // Only consecutive duplicates are flagged; prev is null on the first row, so row 0 is
        // never removed. For rows A, A, B, A the second row is flagged.
        if (p.equals(prev)) {
          remRows.add(ii);
        }
        prev = p;
      }
      // With autoWrap the first point is implied again at the end, so a last row equal to the
      // first is a duplicate; the contains check stops it being listed twice when it already
      // matched the row before.
      if (d_autoWrap && prev != null && prev.equals(first)) {
        int rowId = d_model.getRowCount() - 1;
        if (!remRows.contains(rowId)) {
          remRows.add(rowId);
        }
      }
      if (!remRows.isEmpty()) {
        int option = JOptionPane.showConfirmDialog(SwingUtilities
            .getWindowAncestor(this),
            Intl
                .intl("Points table contains duplicate entries. Would you like to remove the duplicates?"),
            Intl.intl("Duplicate Points"), JOptionPane.YES_NO_CANCEL_OPTION);
        if (option == JOptionPane.YES_OPTION) {
          // remove rows in reverse order to avoid disrupting indices
          for (int ii = remRows.size() - 1; ii >= 0; ii--) {
            d_model.removeRow(remRows.get(ii));
          }
        } else if (option == JOptionPane.NO_OPTION) {
          // keep the duplicates
        } else {
          // cancel
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Saves the current points. The returned list is not connected to this
   * object.
   *
   * @return the list of points, or <code>null</code> if an empty value is
   *         encountered
   */
  public List<Point3d> save() {
    List<Point3d> points = new ArrayList<Point3d>();
    for (int ii = 0; ii < d_model.getRowCount(); ii++) {
      UnitDouble x = (UnitDouble) d_model.getValueAt(ii, 0);
      UnitDouble y = (UnitDouble) d_model.getValueAt(ii, 1);
      UnitDouble z = (UnitDouble) d_model.getValueAt(ii, 2);
      // Any null cell makes the whole result null rather than a shorter list.
      if (x == null || y == null || z == null) {
        return null;
      }
      Point3d p = new Point3d(x.getValue(Geometry.LU), y.getValue(Geometry.LU), z.getValue(Geometry.LU));
      points.add(p);
    }
    return points;
  }

}
