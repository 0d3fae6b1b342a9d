package eltabex.legacy_2006_2.io;

import eltabex.legacy_2006_2.PyroMod;

/**
 * Interface that should be implemented by classes that can process
 * FDS records.
 */
public interface FDSRecordProcessor {
	/**
	 * Material name used when a record gives none.
	 */
	public static final String DEFAULT_MATERIAL_NAME = "INERT";

	/**
	 * @param rec The FDS input record to be processed.
	 * @throws FDSRecordFormatException
	 * @return Whether or not the record was processed successfully.
	 */
	public boolean process(FDSInputRecord rec)
		throws FDSRecordFormatException;
	
	/**
	 * Called at the end of processing of an entire .FDS file, can finish
	 * off any remaining processing.
	 * @throws FDSRecordFormatException
	 */
	public void done() throws FDSRecordFormatException;
	
	/**
	 * @return The container objects are written to.
	 */
	public PyroMod getContainer();
	
	/**
	 * @return The parsing info the processor was created with.
	 */
	public FDSParsingInfo getParsingInfo();
	
	/**
	 * Retrieve string containing the FDS type
	 * name that the processor has really parsed.
	 */
	public String getFDSTypeParsed();
}

//end FDSRecordProcessor
