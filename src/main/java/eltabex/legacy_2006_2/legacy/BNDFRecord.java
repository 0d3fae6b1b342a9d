package eltabex.legacy_2006_2.legacy;

import java.io.Serializable;

/**
 * Holds the old saved form of a boundary file record's extra parameter. BNDFRecord turns these
 * into its own ExtraParam when it is read.
 */
public class BNDFRecord {

	/**
	 * An extra parameter as saved by old versions: a bare value (a temperature in Celsius) and
	 * the parameter name. It is static here, so the reference the old inner class held to its
	 * record is skipped when read.
	 */
	public static class ExtraParam implements Serializable {
		/**
		 * This value and the field names must match the old saved form, or reading old files
		 * fails.
		 */
		static final long serialVersionUID = -3787083572685316498L;

		public double d_dValue;
		public String d_sName;
	}
}
