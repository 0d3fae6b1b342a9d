package eltabex.legacy_2012_1.io.fds;

import java.util.Collection;
import java.util.Set;

/**
 * An interface describing FDS record parsers.  Each implementation of
 * this interface provides a parsing scheme for additional FDS records.
 */
public interface IFDSRecordParser {
    /**
     * Adds the FDS record types that this parser can handle to
     * <code>appendTypes</code>.
     * 
     * @param appendTypes the set to add the handled record types to
     */
    void getRecordTypes(Set<String> appendTypes);
    
    
    /**
     * Adds the fields from FDS records of type <code>recType</code>
     * (not including the record type itself) that have no
     * corresponding EltaBex property and should therefore be
     * placed inside a comment annotation for the record for later
     * rendering back out to an FDS file.
     * 
     * @param recType the type of record to look at
     * @param appendUnsupportedFields the set to add in unsupported
     *   field names to
     */
    void getUnsupportedFields(String recType,
                              Set<String> appendUnsupportedFields);
    
    
    /**
     * Processes records of the record types returned by
     * <code>getRecordTypes</code>.  Ideally, this method
     * "consumes" relevant records of that type (that is, it leaves
     * records in <code>inRecs</code> that are not recognized by this
     * implementation), but this behavior is not required by the
     * specification of this method, allowing some duplicate processing
     * to occur if desired.  If the record is ill formed in form or
     * content, <code>FDSRecordFormatException</code> is thrown to
     * notify the <code>FDSParser</code> of this fact.  After processing
     * as many records as needed, the generated records are placed in
     * <code>outRecs</code>.
     * 
     * @param inRecs the list of records to process.  Implementations
     *   of this method are free to remove any or all records from the
     *   list that are handled by this parser.
     * @param outRecs the list to place generated records
     * 
     * @throws FDSRecordFormatException to notify
     *   <code>FDSParser</code> of malformed records
     */
    void process(Collection<FDSParseRecord> inRecs,
                 Collection<FDSParseRecord> outRecs) throws FDSRecordFormatException;
    
    
    /**
     * Performs any needed post-processing tasks.
     * 
     * @throws FDSRecordFormatException if errors are encountered during
     *   post-processing
     */
    void postProcess() throws FDSRecordFormatException;
}
