/*
 * Builds a resizable test dialog that shows either a plain JTable of sample data or, on the path
 * taken since the flag is false, a three-column guiTable inside a guiTableEditor with every
 * button. After doModal returns, it calls validateData on the table and reports in a message box
 * whether any cell is still null. main runs one trial and then exits.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.awt.Container;
import java.awt.GridBagLayout;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;

public class tableTrial
{
    private guiDialog d_dlg;
    
    private guiTableEditor d_editor;
    
    private guiTable d_table;
    
    public void show()
    {
	    d_dlg=new guiDialog(
                (guiDialog)null, 
                "guiTableEditor test", 
                16);
	    d_dlg.setResizable(true);
	    
	    // Add components.
	    Container panel = d_dlg.getDialogPane();
        panel.setLayout(new GridBagLayout());
        
        // Fixed at false, so only the else branch runs.
        boolean useJavaTable = false;
        
        if(useJavaTable){
            JTable tab = new JTable(	
                new Object[][]{{"6","5"},{Double.valueOf(4.0),Double.valueOf(3.0)}},
                new String[]{"col1","col2"});
            d_dlg.getDialogPane().add(tab);
	        d_dlg.doModal();
        }
        else{
	        // This overload starts with zero rows, uses Integer.MAX_VALUE as the row limit, and
	        // passes 24 as the table options.
	        guiTable tab = guiTableUtil.fixedColumnTable(
	            new String[]{"A String", "A Double", "An Object"},
	            new Class[]{String.class, Double.class, Object.class},
	            24);
	        
	        guiTableEditor ed = new guiTableEditor(tab, guiTableEditor.ALL);
	        d_dlg.getDialogPane().add(ed);
	        d_dlg.doModal();
	        
	        tab.validateData(false, true);
	        
	        if(guiTableUtil.containsNull(tab.getModel()))
	            JOptionPane.showMessageDialog(
	                    d_dlg,
	                    "Contains NULLs.",
	                    "Table Info",
	                    JOptionPane.INFORMATION_MESSAGE);
	        else
	            JOptionPane.showMessageDialog(
	                    d_dlg,
	                    "Does not contain NULLs.",
	                    "Table Info",
	                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
        
    public static void main(String[] args)
    {
        tableTrial tt = new tableTrial();
        tt.show();
        
        // Exits explicitly so Swing threads left running after the dialogs close do not keep the
        // JVM alive.
        System.exit(0);
    }
}
