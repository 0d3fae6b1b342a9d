/*
 * Edits solid profile records in a six-column table of ID, X, Y, Z, orientation and quantity. init
 * fills rows from a flattened ProfList and shows each point in the dialog's length unit.
 * taskSaveTo reads every row except the trailing empty one back into new ProfRec objects in that
 * same unit and returns a task that replaces the list contents. validateData rejects IDs that
 * repeat when case is ignored. Orientation is stored as a signed axis code and shown as text, and
 * ior2str and str2ior convert between the two.
 */
package eltabex.gui.output;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityOutput;
import eltabex.domain.quantity.QuantityUtil;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Task;

/**
 * Dialog for editing quantity profiles. 
 */
public class ProfListDlg extends guiDialog {
    private static final long serialVersionUID = 9119082078203525066L;

    private guiTableEditor d_tableEd;
    /**
     * Length unit used in three places: the column headers, converting points in setRow, and
     * building points in taskSaveTo, so coordinates load and save in the same unit.
     */
    private Unit d_uLen;

    /**
     * Creates profile editor. 
     * 
     * @param owner owner frame 
     * @param uLen length units for coordinates
     */
    public ProfListDlg(JFrame owner, Unit uLen) {
        super(owner, Intl.intl("Edit Solid Profiles"), 9);

        d_uLen = uLen;

        String uLenStr = " (" + uLen.toString()+")";

        // Column order here fixes the indexes 0 to 5 used by the column options below, by setRow
        // and by taskSaveTo.
        String[] headers = { 
            Intl.intl("ID"), Intl.intl("X")+uLenStr, Intl.intl("Y")+uLenStr, 
            Intl.intl("Z")+uLenStr, Intl.intl("ORIENT"), Intl.intl("QUANTITY") };

        Class<?>[] classes = { 
            String.class, Double.class, Double.class, Double.class, 
            String.class, IQuantity.class };       
        
        d_tableEd = new guiTableEditor(
                guiTableUtil.fixedColumnTable(headers, classes), 30);
       
        // taskSaveTo unboxes the coordinate cells straight into double, so a null cell there would
        // throw NullPointerException.
        d_tableEd.getTable().setNullValuesAllowed(false);

        guiTable table = d_tableEd.getTable();
        // Column 4 offers exactly the six strings that str2ior parses, so any choice round-trips,
        // for example "Y-" becomes -2 and back.
        table.setColumnOptions(4, 
                new String[] { 
                    ior2str(1), ior2str(-1), 
                    ior2str(2), ior2str(-2), 
                    ior2str(3), ior2str(-3) });

        // Column 5 only offers quantities whose type accepts PROFILE output.
        Predicate<Quantity> quantFilter = new QuantityUtil.TypeFilter(QuantityOutput.PROFILE);
        List<IQuantity> quantities = QuantityUtil.generateAllQuantities(
                EltaBex.getApp().getMediator(), quantFilter, true);
        table.setColumnOptions(5, quantities);

        // narrow default cell width for number and text columns
        Dimension szDef = ((DefaultTableCellRenderer) table.getDefaultRenderer(Double.class)).getPreferredSize();
        // The same Dimension, with its width set to 50, is applied to both the Double and the
        // String renderers.
        szDef.width = 50;
        ((DefaultTableCellRenderer) table.getDefaultRenderer(Double.class)).setPreferredSize(szDef);
        ((DefaultTableCellRenderer) table.getDefaultRenderer(String.class)).setPreferredSize(szDef);
      
        table.autoSizeColumns(50);

        Container c = getDialogPane();

        c.setLayout(new BorderLayout());
        c.add(d_tableEd, BorderLayout.CENTER);
    }

    /**
     * Initializes fields with data 
     * 
     * @param profList data source for initialization 
     */
    public void init(ProfList profList) {
        int row=0;
        for (ProfRec rec : profList.flatten())
            setRow(row++, rec);
    }

    /**
     * Sets fields for one row
     * @param row row number
     * @param rec profile record
     */
    private void setRow(int row, ProfRec rec) {
        TableModel tMod = d_tableEd.getTable().getModel();
        
        IQuantity m = rec.getQuantity();
        UnitPoint3D upPt = rec.getPoint();
        // The point is converted to d_uLen so the cell values match the unit in the headers.
        Point3d pt = upPt.getPoint3dValue(d_uLen);

        tMod.setValueAt(rec.getName(), row, 0);
        tMod.setValueAt(pt.x, row, 1);
        tMod.setValueAt(pt.y, row, 2);
        tMod.setValueAt(pt.z, row, 3);
        tMod.setValueAt(ior2str(rec.getIOR()), row, 4);
        tMod.setValueAt(m, row, 5);
    }

    public Task taskSaveTo(PyroMod pyMod, ProfList profList) {

        List<ProfRec> newProfs = new ArrayList<ProfRec>();

        guiTable table = d_tableEd.getTable(); 
        // The last table row is the empty entry row and is skipped, so a table of 3 rows yields 2
        // profiles.
        int n = table.getRowCount()-1;
        for (int row=0; row<n; ++row) {
            String id         = (String) table.getValueAt(row, 0);
            double x          = (Double) table.getValueAt(row, 1);
            double y          = (Double) table.getValueAt(row, 2);
            double z          = (Double) table.getValueAt(row, 3);
            // A string that is not one of the six orientation labels becomes 0.
            int ior           = str2ior((String) table.getValueAt(row, 4));
            IQuantity q = (IQuantity) table.getValueAt(row, 5);
            
            UnitPoint3D pt = new UnitPoint3D(x, y, z, d_uLen);

            ProfRec prof = new ProfRec(id, ior, q, pt); 
            newProfs.add(prof);
        }

        return guiOutputUtil.taskReplaceObjs(profList, newProfs);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The base class validation runs first, and the duplicate check only runs if it passes.
        if (!super.validateData(showWarn, allowModify))
            return false;

        guiTable table = d_tableEd.getTable();

        List<String> ids = new ArrayList<String>();
        int n = table.getRowCount()-1; // last row is empty

        for (int i=0; i<n; ++i) {
            String id = (String) table.getValueAt(i, 0);
            // IDs are compared in upper case, so "p1" and "P1" count as duplicates, and the first
            // repeat found stops the check.
            String idUp = id.toUpperCase();

            if (ids.contains(idUp)) {

                String msg = Intl.intl("Error: Duplicate ID ")
                    + "\"" + id + "\"\n" + Intl.intl("Please enter a unique ID for each profile.");

                showMessageBox(msg);

                requestFocusHack();

                return false;
            } else
                ids.add(idUp);
        }

        return true;
    }
 
    /**
     * The sign gives the direction and the magnitude gives the axis: 1 is X, 2 is Y and 3 is Z.
     */
    private int str2ior(String s) {
        if (s.equals("X+")) return 1; 
        else if (s.equals("X-")) return -1;
        else if (s.equals("Y+")) return 2; 
        else if (s.equals("Y-")) return -2;
        else if (s.equals("Z+")) return 3; 
        else if (s.equals("Z-")) return -3;
        else return 0;
    }
    
    private String ior2str(int ior) {
        switch(ior) {
        case 1: return "X+";
        case -1: return "X-";
        case 2: return "Y+";
        case -2: return "Y-";
        case 3: return "Z+";
        case -3: return "Z-";
        // Codes outside plus or minus 1 to 3 show as "?", which str2ior maps back to 0.
        default: return "?";
        }
    }
}
