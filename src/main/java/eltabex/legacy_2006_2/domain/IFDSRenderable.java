package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/**
 * Classes that implement this interface represent objects that correspond to lines in an FDS
 * input file. Other objects get in line input record form by calling
 * <code>getInputRecords</code> on them.
 */
public interface IFDSRenderable {

	/**
	 * Adds the equivalent <code>FDSInputRecords</code> to the collection. A
	 * single <code>IFDSRenderable</code> object may represent multiple FDS
	 * input file lines.
	 * 
	 * @param recs
	 *            the collection the <code>FDSInputRecords</code> will be
	 *            added to.
	 */
	public void getInputRecords(Collection<FDSInputRecord> recs);

	/**
	 * Returns the FDS type of line this represents. (ie: returns "PART" for a
	 * particle IFDSRenderable)
	 * 
	 * @return the FDS type of line
	 */
	public String getFDSType();
}
