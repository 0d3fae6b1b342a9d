/*
 * Asks for the number of partitions to split the selected meshes into, and rejects any count that
 * does not exceed the number of meshes already selected.
 */
package eltabex.gui.grid;

import java.awt.Window;

import javax.swing.JOptionPane;

import eltabex.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.IntVR;

public class PartitionMeshDlg extends guiDialog {
    
    public static final int MIN_DIVISIONS = 2;
    public static final int MAX_DIVISIONS = 96;
    private static final long serialVersionUID = 2921449540230054081L;
    /**
     * Integer field that starts at MIN_DIVISIONS and is limited by IntVR.between to the range
     * MIN_DIVISIONS to MAX_DIVISIONS.
     */
    private ValueField<Integer> d_value = ValueFields.intFld(
        MIN_DIVISIONS,
        IntVR.between(MIN_DIVISIONS, MAX_DIVISIONS, true, true));
    /**
     * Number of meshes the caller already has selected; the requested count must be larger than
     * this.
     */
    private int d_meshCount;
    
    public PartitionMeshDlg(Window owner, int meshCount) {
        super(owner, Intl.intl("Partition Mesh"), 9);
        d_meshCount = meshCount;
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new Object[] {Intl.intl("Partitions:"), d_value});
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) return false;
        
        // Checked after the base field checks pass. Example: with 4 meshes selected, 4 is rejected
        // and 5 is accepted.
        if (getValue().intValue() <= d_meshCount) {
            if (showWarn) showInvalidDlg();
            return false;
        }
        
        return true;
    }
    
    /**
     * For callers to show when partitioning to the chosen count fails.
     */
    public void showFailureDlg() {
        JOptionPane.showMessageDialog(
            this,
            Intl.intl("Unable to partition mesh to the desired partition count.\n" +
                "Consider refining the selected meshes."),
            Intl.intl("Warning"),
            JOptionPane.WARNING_MESSAGE);
    }
    
    public void showInvalidDlg() {
        JOptionPane.showMessageDialog(
            this,
            Intl.intl("Selected meshes already greater than or equal to desired partitions."),
            Intl.intl("Warning"),
            JOptionPane.WARNING_MESSAGE);
    }
    
    public Integer getValue() { return d_value.getValue(); }
    
}
