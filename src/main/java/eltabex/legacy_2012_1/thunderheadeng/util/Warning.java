/*
 * Holds one warning message together with the action taken for it, and exposes both as sortable
 * columns selected by the two WARNINGINFO constants, listed in the same order by
 * getWarningInfoTypes and getWarningInfoDescriptions.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

public class Warning implements IWarning {

	public static final int WARNINGINFO_MESSAGE = 0;
	
	public static final int WARNINGINFO_ACTION_TAKEN = 1;
	
	private final String d_warning;
	
	private final String d_actionTaken;

	public Warning(String warning, String actionTaken) {
		d_warning = warning;
		d_actionTaken = actionTaken;
	}
	
	public String getWarning() {
		return d_warning;
	}

	public String getActionTaken() {
		return d_actionTaken;
	}
	
	public static int[] getWarningInfoTypes() {
		return new int[] {WARNINGINFO_MESSAGE, WARNINGINFO_ACTION_TAKEN};
	}
	
	public static String[] getWarningInfoDescriptions() {
		return new String[] {"Warning", "Action Taken"};
	}
	
	public Comparable getWarningInfo(int type) {
		switch (type) {
			case WARNINGINFO_MESSAGE: return d_warning;
			case WARNINGINFO_ACTION_TAKEN: return d_actionTaken;
			// An unknown type returns null, or trips the assert when assertions are enabled.
			default: assert false; return null;
		}
	}
}
