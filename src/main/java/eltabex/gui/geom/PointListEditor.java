/*
 * Edits an ordered list of 3D points in a labeled three-column table whose cells hold
 * unit-carrying lengths. load() converts points from Geometry.LU into the application's length
 * unit, and save() converts every row back into Geometry.LU points. validateData() can find
 * repeated points and, once the user agrees, remove them from the table before save() reads it.
 */
package eltabex.gui.geom;

import static eltabex.Intl.intl;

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

public class PointListEditor extends guiPanel {
    private static final long serialVersionUID = -805333547767312186L;
    private final guiDefaultTableModel d_model;
    private final guiTable d_table;
    /**
     * When set, the list is treated as closed, so a last point equal to the first counts as a
     * duplicate.
     */
    private final boolean d_autoWrap;
    
    public PointListEditor(final boolean autoWrap) {
        // Integer.MAX_VALUE as the row cap leaves the row count effectively unbounded.
        this(autoWrap, Integer.MAX_VALUE);
    }
    
    public PointListEditor(final boolean autoWrap, int maxNumRows) {
        super(new GridBagLayout()); 
        d_autoWrap = autoWrap;
        Class[] clazzes = new Class[]{UnitDouble.class, UnitDouble.class, UnitDouble.class};
        String[] headers = new String[] {intl("X"), intl("Y"), intl("Z")};
                
        guiTableEditor editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes, 0, maxNumRows, 24), 30);
        d_table = editor.getTable();
        // One editor instance is shared by all three columns, all using the application's length
        // unit.
        guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getLengthUnit());
        d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
        d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
        d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);
        d_table.setPreferredScrollableViewportSize(new Dimension(200, 100));
        // With nulls disallowed, validateData() can assume every cell holds a value.
        d_table.setNullValuesAllowed(false);
        
        d_model = (guiDefaultTableModel)d_table.getModel();
        
        guiLabel lbl = new guiLabel(intl("Points:"));
        
        GridBagUtil.add(this, lbl, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.NORTHWEST);
        GridBagUtil.add(this, editor, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.NORTHWEST);
        
    }
        
    
    public void markRows(int ... rows) {
        // An empty call leaves the selection alone; otherwise the selection is replaced by exactly
        // the given rows, each added as a one-row interval.
        if(rows.length > 0) {
            d_table.getSelectionModel().clearSelection();
            for(int ix : rows) {            
                d_table.getSelectionModel().addSelectionInterval(ix, ix);
            }
        }
    }
    
    public int getNumPoints() {
        return d_model.getRowCount();
    }
    
    public void load(final Collection<Point3d> points) {
        Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
        // Resizing first gives one row per point; rows then fill in the collection's iteration
        // order.
        d_model.setNumRows(points.size());
        int ix = 0;
        for(Point3d p : points) {
            d_model.setValueAt(UnitDouble.from(p.x, Geometry.LU, lu), ix, 0);            
            d_model.setValueAt(UnitDouble.from(p.y, Geometry.LU, lu), ix, 1);
            d_model.setValueAt(UnitDouble.from(p.z, Geometry.LU, lu), ix, 2);
            ix++;
        }
    }
    
    @Override
    public boolean validateData(final boolean showWarn, final boolean allowModify) {
        if(!super.validateData(showWarn, allowModify)) {
            return false;
        }
        
        
        // Duplicate handling runs only when changes are allowed; otherwise any repeats pass
        // unchanged.
        if(allowModify) {
            List<Integer> remRows = new ArrayList<>();
            Point3d first = null, prev = null;
            
            for(int row = 0; row < d_model.getRowCount(); row++) {
                UnitDouble x = (UnitDouble) d_model.getValueAt(row, 0);
                UnitDouble y = (UnitDouble) d_model.getValueAt(row, 1);
                UnitDouble z = (UnitDouble) d_model.getValueAt(row, 2);
                
                assert x != null && y != null && z != null;
                Point3d p = new Point3d(x.getValue(Geometry.LU), y.getValue(Geometry.LU), z.getValue(Geometry.LU));
                                    
                if(first == null) {
                    first = p;
                }
                
                // Find duplicates in vertex list
                if(p.equals(prev)) 
                    remRows.add(row);
                
                prev = p;
            }
            
            // If the polygon autowraps and it was somehow.... entered with two endpoints that are identical, 
            // eliminate the last one
            if(d_autoWrap && prev != null && prev.equals(first) ) {
                int rowId = d_model.getRowCount() - 1;
                if(!remRows.contains(rowId)) {
                    remRows.add(rowId);
                } 
                        
            }
            
            // Ask the user whether to remove the duplicates
            if(!remRows.isEmpty()) {
                int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), 
                        intl("Points table contains duplicate entries. Would you like to remove the duplicates?"), 
                        intl("Duplicate Points"), JOptionPane.YES_NO_CANCEL_OPTION);
                
                if(option == JOptionPane.YES_OPTION) { 
                    // remRows is in ascending order, so removing from the end keeps the lower
                    // indices valid; removing forward would shift later rows up and delete the
                    // wrong ones.
                    for(int m = remRows.size() - 1; m >= 0; m--) {
                        d_model.removeRow(remRows.get(m));
                    }
                    
                } else if(option != JOptionPane.NO_OPTION) {
                    // Cancel or closing the prompt fails validation; No keeps the repeats and
                    // passes.
                    return false;
                }                
            }
                        
        }
        
        return true;
    }
    
    public List<Point3d> save() {
        List<Point3d> points = new ArrayList<>();
        for(int row = 0; row < d_model.getRowCount(); row++) {
            UnitDouble x = (UnitDouble) d_model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble) d_model.getValueAt(row, 1);
            UnitDouble z = (UnitDouble) d_model.getValueAt(row, 2);
            
            // A single empty cell makes the whole result null, discarding the points already
            // gathered.
            if(x == null || y == null || z == null) {
                return null;
            }           
            
            Point3d p = new Point3d(x.getValue(Geometry.LU), y.getValue(Geometry.LU), z.getValue(Geometry.LU));
            points.add(p);
        }
        return points;
    }

}
