/*
 * Holds FDS parse warnings, sorted descending, and presents them either as console text or in a
 * modal warning dialog with a localized title and explanation. The one-argument showWarnings
 * passes a null parent to the two-argument form.
 */
package eltabex.legacy_2012_1.io.fds;

import java.awt.Component;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.WarningDlg;
import eltabex.legacy_2012_1.thunderheadeng.util.WarningReport;

/**
 * A warnings report specific to FDS parsing.
 */
public class FDSWarningReport extends WarningReport<FDSParseWarning> {
    
    public FDSWarningReport() {
        super(
            FDSParseWarning.class,
            FDSParseWarning.getWarningInfoTypes(),
            FDSParseWarning.getWarningInfoDescriptions(),
            WarningReport.SORT_DESCENDING);
    }

    
    public boolean showWarnings(Component parent, boolean test) {
        if (!isEmpty()) {
            // Console output is chosen when test is true or when the ConsoleWarnings system
            // property is set to any value, even an empty one; otherwise the dialog is shown.
            if (test || (System.getProperty("ConsoleWarnings") != null)) {
                // report to the console instead of showing a dialog
                System.out.println("FDS Warnings:\n" + prepareReport());
            } else {
                WarningDlg dlg = WarningDlg.create(parent,
                    Intl.intl("FDS Import Warnings"),
                    Intl.intl("There were some problems reading the FDS data.  ")
                        + Intl.intl("The following table lists the problems and how "
                            + "they were resolved by EltaBex."),
                    this);
    
                dlg.doModal();
            }
            
            // Returns true whenever warnings existed, whichever way they were shown, and false
            // only for an empty report.
            return true;
        }
        
        return false;
    }
    
    
    public boolean showWarnings(boolean test) {
        return showWarnings(null, test);
    }
}
