package eltabex.io.fds;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A parser of FDS records. Each implementation turns records of some types into model objects.
 */
public interface IFDSRecordParser {
	/**
	 * Adds the FDS record types that this parser handles to {@code appendTypes}.
	 */
	void getRecordTypes(Set<String> appendTypes);


	/**
	 * Adds the fields of records of type {@code recType} that have no EltaBex property, keyed by
	 * field name. The value is "UNSUPPORTED", or the FDS version the field was deprecated in.
	 */
	void getUnsupportedFields(String recType, Map<String, String> appendUnsupportedFields);


	/**
	 * Processes records of the types given by {@link #getRecordTypes(Set)}. Records that are not
	 * turned into objects are added to {@code unprocessed}.
	 *
	 * @throws FDSRecordFormatException if a record is ill formed in form or content
	 */
	void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException;


	/**
	 * Performs any post-processing, after all parsers have processed their records.
	 *
	 * @throws FDSRecordFormatException if errors are met during post-processing
	 */
	void postProcess() throws FDSRecordFormatException;
}
