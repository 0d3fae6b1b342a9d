package eltabex.io.fds;

import java.awt.Component;

import eltabex.Intl;

import thunderheadeng.gui.WarningDlg;
import thunderheadeng.util.WarningReport;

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


	/**
	 * Shows the warnings, if any, in a dialog (or on the console in test mode or when the
	 * ConsoleWarnings system property is set). Returns true when there were warnings.
	 */
	public boolean showWarnings(Component parent, boolean test) {
		// An empty report shows nothing and returns false.
		if (isEmpty())
			return false;

		// The console path needs no parent component and does not wait for the user.
		if (test || (System.getProperty("ConsoleWarnings") != null)) {
			System.out.println("FDS Warnings:\n" + prepareReport());
		} else {
			WarningDlg<FDSParseWarning> dlg = WarningDlg.create(parent,
				Intl.intl("FDS Import Warnings"),
				Intl.intl("There were some problems reading the FDS data.  ")
					+ Intl.intl("The following table lists the problems and how "
						+ "they were resolved by EltaBex."),
				this);
			// Blocks until the dialog is closed; true is returned only afterwards.
			dlg.doModal();
		}
		return true;
	}


	public boolean showWarnings(boolean test) {
		return showWarnings(null, test);
	}
}
