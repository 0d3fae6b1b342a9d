/*
 * Turns FDS input text into a list of FDSParseRecord objects. parse repeatedly calls
 * readNextRecord, which skips to the next '&', reads the record type, gathers field assignments
 * through extractFieldAssign (name and subscripts via matchField and extractAssignmentRanges, raw
 * values via extractAssignmentValues), requires a closing '/', and then writes each assignment
 * into the record using the matching FDSRecordSpec. FDSFieldAssign expands subscripts into one
 * index tuple per element and hands each value to the field spec. All steps share one FDSLexer
 * cursor: each successful match advances its position and remembers where the token began, which
 * unmatchLast, record text capture and line-number reporting rely on.
 */
package eltabex.legacy_2012_1.io.fds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;

/**
 * An interpreter for the FDS language.
 */
public class FDSGrammar {
    
    /**
     * Identifier pattern used for both record types and field names: a letter or underscore first,
     * then letters, digits or underscores, so "SURF_ID" matches and "2A" does not.
     */
    private final static String REC_FIELD = "[a-zA-Z_]+[a-zA-Z_0-9]*";
    
    /**
     * Parses input into records.  These records contain each field assignment.
     * Other input can still reference this one (e.g. 'surf_id's).
     * For that reason all fields are returned, not just the ones that represent
     * pure input.
     * @param data FDS input text
     * @param sourceFile source file name of data
     * @param warnings collects warnings
     * @param recordSpecs specs for every allowable record
     * @param finishRecType type of a record that indicates parsing should finish
     * @return records in the input stream
     * @throws FDSParseException if the input can't be parsed
     */
    public static List<FDSParseRecord> parse(
            CharSequence data,
            String sourceFile,
            FDSWarningReport warnings,
            Map<String,FDSRecordSpec> recordSpecs,
            String finishRecType )
        throws FDSParseException
    {
        List<FDSParseRecord> records = new ArrayList<FDSParseRecord>();
        FDSLexer advancer = new FDSLexer( data );
        FDSParseException caughtExc = null;
        try
        {
            // Reading stops when the input is used up, when no further '&' exists (readNextRecord
            // returns null), or right after a record whose type equals finishRecType; that
            // finishing record is still included in the result.
            while( advancer.hasNext() )
            {
                FDSParseRecord rec = readNextRecord( sourceFile, warnings, advancer, recordSpecs );
                if( rec == null )
                    break;
                records.add( rec );
                if( rec.getType().equals( finishRecType ))
                    break;
            }
        }
        catch( FDSParseException e )
        {
            caughtExc = e;
        }
        catch( Exception e )
        {
            // Any other exception from inside the loop is wrapped with the source file, the line
            // of the last match and the original message and stack trace, so it reaches the caller
            // as an FDSParseException.
            caughtExc = new FDSParseException(
                    sourceFile,
                    advancer.getLineNumberLastMatch(),
                    e.getMessage(),
                    e.getStackTrace() );
        }
        
        if( caughtExc != null )
            throw caughtExc;
            
        return records;
    }
    
    /**
     * Returns the next complete record, or null when no '&' remains; syntax problems are thrown as
     * plain Exceptions for parse to wrap.
     */
    private static FDSParseRecord readNextRecord(
            String filename,
            FDSWarningReport warnings,
            FDSLexer advancer,
            Map<String,FDSRecordSpec> recordSpecs ) throws Exception
    {
        boolean recBeginFound = false;
        
        // Find the next potential begin '&'
        while( advancer.hasNext() )
        {
            advancer.swallowSpace();
            if( !advancer.hasNext() )
                break;
            
            // Whitespace and '!' comments are skipped first; a line that then does not start with
            // '&' is discarded to its end, so free text between records is ignored. The space
            // after '&' is swallowed, so "& HEAD" reads like "&HEAD".
            if( advancer.match( '&', true ) )
            {
                recBeginFound = true;
                break;
            }
            else
            {
                advancer.swallowLine();
            }
        }
        if( !recBeginFound ) return null;
        // Read immediately after matching '&', because the lexer's last-match index and line
        // number refer to the '&' only until the next match replaces them.
        int recBeginIx = advancer.getLastMatchIx();
        int beginLine = advancer.getLineNumberLastMatch();
        
        // Get the record type and skip the space following it
        String type = advancer.match( REC_FIELD, true );
        if( type == null ) throw new Exception( Intl.intl( "Record has no type." ) );
        // Upper-casing makes the input case-insensitive here: "&head" and "&HEAD" look up the same
        // key.
        type = type.toUpperCase();
        
        // See if we have a record specification for this record
        boolean recordRecognized = true;
        FDSRecordSpec recSpec = recordSpecs.get( type );
        // An unrecognized type still parses, using a spec that knows only its name;
        // recordRecognized stays false so its fields become unknown properties without warnings.
        if( recSpec == null )
        {
            recSpec = new FDSRecordSpec( type );
            recordRecognized = false;
        }
        
        // Get all the field assignments for the record
        List<FDSFieldAssign> fieldAssigns = new ArrayList<FDSFieldAssign>();
        // Assignments are gathered before the record object exists; the loop ends at '/' or when
        // extractFieldAssign finds no "name=" ahead.
        while( advancer.hasNext() && advancer.peek() != '/' )
        {
            FDSFieldAssign assign = extractFieldAssign( advancer );
            if( assign == null )
                break;
            fieldAssigns.add( assign );
        }
        
        // Get the record ending '/'
        FDSParseRecord record;
        // Space is not swallowed after '/', so swallowLine can return the rest of that line as the
        // record's comment.
        if( advancer.match( '/', false ) )
        {
            // Found it.  The rest of the line is kept as the record's comment.
            String comment = advancer.swallowLine();
            if( comment == null ) {
                comment = "";
            }
            else {
                comment = comment.trim();
            }
            
            // swallowLine set the last-match index to the position just after '/', so for "&HEAD
            // CHID='x' / note" the captured text is "&HEAD CHID='x' /" and the comment is "note".
            int recEndIx = advancer.getLastMatchIx();
            String recText = advancer.getText( recBeginIx, recEndIx );
            FDSRecordDebugInfo debugInfo = new FDSRecordDebugInfo( filename, recText, beginLine );
            
            record = new FDSParseRecord( recSpec, false );
            record.setDebugInfo( debugInfo );
            record.setComment( comment );

            // Assign all field assignments to record object, but only after checking that they
            // are valid.
            for( FDSFieldAssign assign: fieldAssigns )
            {
                    
                // Field names were upper-cased in extractFieldAssign, so the spec is queried with
                // upper-case names.
                FDSRecordSpec.Field fieldSpec = recSpec.fields.get( assign.field );
                if( fieldSpec == null )
                {
                    // Not specifically handled.  Unknown properties are simply unused, though they 
                    // can be queried.
                    if( recordRecognized ) {    // only warn if we recognized the record itself
                        warnings.addWarning( new FDSParseWarning( 
                                record,
                                String.format( Intl.intl( "Unknown property, %1$s, for record %2$s." ), 
                                        assign.field, 
                                        type ),
                                Intl.intl( "Property ignored." ) ) );
                    }
                    // Unknown properties keep their raw value strings under the rendered key
                    // including subscripts, for example "XB(1:3)".
                    record.addUnknownProp( assign.renderKey(), assign.values );
                }
                else
                {
                    Object existingVal;
                    // Reusing the value already stored lets several assignments to one field build
                    // up a single object, e.g. "A(1)=5" then "A(2)=6"; newInitialValue supplies
                    // the starting object only for the first.
                    existingVal = record.get( assign.field );
                    if( existingVal == null )
                        existingVal = fieldSpec.newInitialValue();
                    Object newVal = assign.assign(fieldSpec, existingVal);
                    record.setValue( assign.field, newVal );
                }
            }

            return record;
        }
        else
        {
            // Reached when the assignments stop at something that is neither '/' nor a further
            // "name=", such as an unparseable value.
            throw new Exception( String.format( 
                    Intl.intl( "Record is missing its closing '/'." ) ) );
        }
    }
    
    /**
     * One dimension's subscript: render gives its text for unknown-property keys, getRange gives
     * inclusive bounds where null means keep the field's default bound.
     */
    private interface IArraySubscript {
        public String render();
        public Integer[] getRange();
    }
    
    /**
     * Parsed from "a:b"; either end may be null, as in "3:", ":5" or ":".
     */
    private static class RangeSubscript implements IArraySubscript {
        public final Integer ix1;
        public final Integer ix2;
        public RangeSubscript( Integer i1, Integer i2 )
        {
            ix1 = i1;
            ix2 = i2;
        }
        public String render()
        {
            if( ix1 != null && ix2 != null )
                return ix1 + ":" + ix2;
            else if( ix1 != null )
                return ix1+":";
            else if( ix2 != null )
                return ":" + ix2;
            else
                return ":";
        }
        public Integer[] getRange()
        {
            return new Integer[] { ix1, ix2 };
        }
    }
    
    /**
     * A single index n, treated as the inclusive range n to n.
     */
    private static class ElementSubscript implements IArraySubscript {
        public final int ix;
        public ElementSubscript( int ix )
        {
            this.ix = ix;
        }
        public String render()
        {
            return ((Integer)ix).toString();
        }
        public Integer[] getRange()
        {
            return new Integer[] { ix, ix };
        }
    }
    
    /**
     * One parsed "NAME(subscripts)=v1,v2,..." assignment; values stay raw strings, and null
     * entries mark empty slots between commas.
     */
    private static class FDSFieldAssign {
        public final String field;
        public final List<IArraySubscript> subscripts;
        public final List<String> values;
        
        public FDSFieldAssign(
                String field,
                List<IArraySubscript> subscripts,
                List<String> values )
        {
            this.field = field;
            this.subscripts = subscripts;
            this.values = values;
        }
        
        /**
         * For field "XB" with subscripts 1:3 and 2 this yields "XB(1:3,2)"; without subscripts it
         * is just "XB".
         */
        public String renderKey()
        {
            String key = field;
            if( subscripts.size() > 0 ) {
                key += "(";
                for( int i=0; i<subscripts.size(); i++ )
                {
                    if( i!=0 ) key += ",";
                    key += subscripts.get(i).render();
                }
                key += ")";
            }
            return key;
        }
        
        /**
         * Builds the element index tuples this assignment covers, then passes the i-th value with
         * the i-th tuple to fieldSpec.set, carrying the object each call returns into the next.
         */
        public <T> T assign( FDSRecordSpec.Field<T> fieldSpec, T obj ) throws Exception
        {
            int[] dimensions = fieldSpec.getDimensions();
            int[] offsets = fieldSpec.getIndexOffsets();
            
            List<int[]> ixes = new java.util.ArrayList<int[]>();
            // With no subscripts every dimension spans its full range, starting at the field's
            // index offset.
            if( subscripts.isEmpty() ) {
                // Full array span was given in input
                getIxes( ixes, 
                         values.size(),
                         new int[dimensions.length], 
                         dimensions.length-1, 
                         dimensions, 
                         offsets, 
                         null );
            }
            else
            {
                // Partial subscripting is rejected: a 2D field given "A(1)=..." throws here.
                if( subscripts.size() != dimensions.length ) {
                    // must have no values or same number as there are array dimensions
                    throw new Exception( String.format( 
                            Intl.intl("Field %1$s must have 0 or %2$d subscripts."), 
                            fieldSpec.name, 
                            dimensions.length ) );
                }
                
                getIxes( ixes, 
                         values.size(),
                         new int[dimensions.length], 
                         dimensions.length-1, 
                         dimensions, 
                         offsets, 
                         subscripts );
            }
            // getIxes stops at values.size() tuples, so values beyond the covered span are
            // dropped; a null value still takes its tuple, placing the next value one element
            // later.
            int numVals = Math.min( ixes.size(), values.size() );
            for( int i=0; i<numVals; i++ ) {
                int[] ix = ixes.get( i );
                obj = fieldSpec.set( obj, ix, values.get( i ) );
            }
            return obj;   // returns the object with the values set
        }
        
        /**
         * Starts at the last dimension and recurses down to dimension 0, so dimension 0 varies
         * fastest. For dimensions {2,2}, offsets {1,1} and no subscripts the order is
         * (1,1),(2,1),(1,2),(2,2). currIx is one scratch array rewritten at each level.
         */
        private static void getIxes( 
                List<int[]> ixes, 
                int maxNum,
                int[] currIx, 
                int dimIx, 
                int[] dimensions,
                int[] offsets,
                List<IArraySubscript> subscripts )
        {
            int min = offsets[dimIx];
            // The default upper bound is offset + length - 1, and the loops are inclusive, so a
            // full span visits length indexes per dimension unless maxNum stops it first.
            int max = offsets[dimIx] + dimensions[dimIx] - 1;
            // A subscript overrides whichever bound it gives; with offset 1 and length 10, "3:"
            // spans 3..10 and ":" spans 1..10. A max below min yields no tuples.
            if( subscripts != null ) {
                // Use subscript range
                IArraySubscript subscript = subscripts.get( dimIx );
                Integer[] range = subscript.getRange();
                if( range[0] != null ) min = range[0];
                if( range[1] != null ) max = range[1];
            }
            
            if( dimIx == 0 ) {
                for( int i=min; i<=max; i++ ) {
                    currIx[ dimIx ] = i;
                    // Cloned because currIx keeps changing; storing the array itself would leave
                    // every entry aliasing the same final indexes.
                    ixes.add( currIx.clone() );
                    if( ixes.size() >= maxNum ) return;
                }
            }
            else {
                for( int i=min; i<=max; i++ ) {
                    currIx[ dimIx ] = i;
                    getIxes(ixes, maxNum, currIx, dimIx-1, dimensions, offsets, subscripts);
                    // Checked after each recursive call so that reaching maxNum at a deeper level
                    // also stops the loops above it.
                    if( ixes.size() >= maxNum ) return;
                }
            }
        }
    }
    
    /**
     * Returns null when the next text is not an identifier with optional subscripts followed by
     * '=', which ends the record's assignment list.
     */
    private static FDSFieldAssign extractFieldAssign( FDSLexer advancer ) throws Exception
    {
        List<IArraySubscript> subscripts = new ArrayList<IArraySubscript>();
        String fieldName = advancer.matchField( subscripts, true );
        if( fieldName == null )
            return null;    // Means no more field assignments
        fieldName = fieldName.toUpperCase();
        
        // Value (or values) for this field
        List<String> values = extractAssignmentValues( advancer );
        // "NAME=" followed directly by '/' or another field gives no values and is an error.
        if( values.isEmpty() )
            throw new Exception( String.format( Intl.intl( "Invalid values specified for field, %s." ), fieldName ) );
        
        return new FDSFieldAssign( fieldName, subscripts, values );
    }
    
    /**
     * Called by matchField right after an identifier; without '(' it adds nothing. Otherwise it
     * reads comma-separated subscripts, each a range like "-2:5" or a single integer, then
     * requires ')'.
     */
    private static void extractAssignmentRanges( 
            FDSLexer advancer, 
            List<IArraySubscript> subscripts ) throws Exception
    {
        if( advancer.match( "\\(", true ) == null )
            return;
        
        try
        {
            do
            {
                if( !advancer.hasNext() ) break;
                
                // Both sides are optional, so ":" yields two empty groups and hence a range with
                // both ends null.
                String[] range = advancer.matchMultiple( "([-]?[0-9]*)\\:([-]?[0-9]*)", true );
                if( range != null ) {
                    // Found a range
                    Integer ix1 = null, ix2 = null;
                    if( range.length>0 && range[0]!=null && range[0].length()>0 )
                        ix1 = Integer.parseInt( range[0] );
                    if( range.length>1 && range[1]!=null && range[1].length()>0 )
                        ix2 = Integer.parseInt( range[1] );
                    subscripts.add( new RangeSubscript(ix1, ix2) );
                }
                else {
                    String elementIx = advancer.match( "[-]?[0-9]+", true );
                    if( elementIx != null )
                    {
                        Integer ix = Integer.parseInt( elementIx );
                        subscripts.add( new ElementSubscript(ix) );
                    }
                    else
                    {
                        throw new Exception( Intl.intl( "Array assignment is missing a subscript." ) );
                    }
                }
            }
            while( advancer.match( ',', true ) ) ;
        }
        catch( NumberFormatException e )
        {
            // A lone "-" as in "-:" matches the pattern but fails parseInt, as does an index too
            // large for int; both end up as this message.
            throw new Exception( Intl.intl( "Array subscript must be an integer." ) );
        }
        
        if( advancer.match( "\\)", true ) == null )
        {
            throw new Exception( Intl.intl( "Array subscript is missing its closing ')'." ) );
        }
    }
    
    /**
     * Reads values until the next "name=" or '/', or until no value form matches. Repeated commas
     * add null placeholders: "1,,3" gives ["1", null, "3"], since the comma after "1" is consumed
     * as a separator and the second as an empty slot.
     */
    private static List<String> extractAssignmentValues( FDSLexer advancer ) throws Exception
    {
        List<String> values = new ArrayList<String>();
        while( advancer.hasNext() )
        {
            while( advancer.match( ',', true ) )
                values.add( null );    // will just be skipped, but index will be skipped too
            
            // Don't swallow next field assignment
            if( advancer.matchField( new ArrayList<IArraySubscript>(), false ) != null || advancer.match( '/', false ) )
            {
                // Both probes leave the last-match index at the start of what they found
                // (matchField resets it to the name's start), so this rewinds to the field name or
                // the '/'; the throwaway subscript list is discarded because that assignment is
                // read again later.
                advancer.unmatchLast();
                break;
            }
            
            // Otherwise, it is an array value.
            String val = advancer.matchSingleVal();
            if( val == null )
                break; 
            values.add( val );
            
            // See is there is another value after this one
            advancer.match( ',', true );
        }
        return values;
    }
    
    /**
     * A cursor over the input. d_ix is the next unread character; d_ixLastMatch is where the
     * latest token or swallowed line began, allowing a one-step rewind; d_numLines and
     * d_ixNumLines cache the line count up to a position so counting is incremental.
     */
    private static class FDSLexer {
        
        private final CharSequence d_seq;
        private final int d_length;
        private int d_numLines = 1;
        private int d_ixNumLines = 0; // if unchanged, the line number index can be cached
        private int d_ixLastMatch = 0;
        private int d_ix = 0;
        
        public FDSLexer( CharSequence seq )
        {
            d_seq = seq;
            d_length = d_seq.length();
        }
        
        /**
         * No bounds check; callers test hasNext first.
         */
        public char peek()
        {
            return d_seq.charAt( d_ix );
        }
        
        public boolean hasNext() { 
            return d_ix < d_length;
        }
        
        /**
         * Swallows rest of current line from the current position.
         * The line terminating characters are left in place.
         * @return the contents of the swallowed line
         */
        public String swallowLine()
        {
            d_ixLastMatch = d_ix;
            // In multiline mode "$" is a zero-width match just before a line terminator or at the
            // end of input, so both offsets are equal and the terminator stays unread for
            // swallowSpace.
            int[] lix = findNext( "(?m)$" );
            String result;
            if( lix != null ) {
                result = d_seq.subSequence( d_ix, lix[0] ).toString();
                d_ix = lix[1];
            }
            else {
                result = d_seq.subSequence( d_ix, d_seq.length() ).toString();
                d_ix = d_length;
            }
            return result;
        }
        
        /**
         * Swallows whitespace from current position.
         */
        public void swallowSpace()
        {
            while( d_ix < d_length )
            {
                switch( d_seq.charAt( d_ix ) )
                {
                    case ' ':
                    case '\t':
                    {
                        d_ix++;
                        break ;
                    }
                    case '\n':
                    case '\r':
                    {
                        d_ix++;
                        break ;
                    }
                    case '!':
                    {
                        // FDS comment, continue until next line ending; the line ending
                        // itself is processed on the next pass
                        swallowLine();
                        break ;
                    }
                    default:
                    {
                        return ;
                    }
                }
            }
        }
        
        /**
         * Compares only the current character; on success the last-match index is that character's
         * position and d_ix moves past it.
         */
        public boolean match( char c, boolean swallowSpace )
        {
            if( d_seq.charAt( d_ix ) == c )
            {
                d_ixLastMatch = d_ix;
                d_ix++;
                if( swallowSpace ) swallowSpace();
                return true;
            } 
            else
            {
                return false;
            }
        }
        
        public String matchBool()
        {
            // Accepts forms such as "T", ".TRUE." or "false": optional dots, a t or f, any
            // letters, optional dots.
            return match( "([\\.]*[tT]{1}[a-zA-Z]*[\\.]*)|([\\.]*[fF]{1}[a-zA-Z]*[\\.]*)", true );
        }
        
        public String matchNumber()
        {
            // Accepts "1", "1.", ".5" and "1.5" with an optional sign and exponent, e.g.
            // "-2.5E+3".
            return match( "([-+]?(([0-9]+\\.[0-9]+)|([0-9]+\\.)|(\\.[0-9]+)|([0-9]+))([eE][-+]?[0-9]+)?)", true );
        }
        
        public String matchString()
        {
            // Double- or single-quoted text where a doubled quote stands inside; the returned text
            // keeps the outer quotes and doubled quotes as written, so 'a''b' comes back
            // unchanged.
            String match1 = match( "(\\\"([^\\\"]*(\\\"\\\"[^\\\"]*)*)\\\")", true );
            if( match1 != null )
            {
                return match1;
            } 
            else
            {
                String match2 = match( "(\\'([^\\']*(\\'\\'[^\\']*)*)\\')", true );
                if( match2 != null )
                    return match2;
            }
            return null;
        }
        
        /**
         * skipSpace only governs space after '='; the name always swallows trailing space.
         * Subscripts parsed before a failed '=' check stay in the given list even though the
         * position is rewound.
         */
        public String matchField( List<IArraySubscript> subscripts, boolean skipSpace ) throws Exception
        {
            int lastIx = d_ix;
            String field = match( REC_FIELD, true );
            if( field == null ) return null;

            // The start index was saved, in case we find out that it was not
            // a field assignment after all, so that the match can be undone.
            extractAssignmentRanges( this, subscripts );
            if( !match( '=', skipSpace ) )
            {
                d_ixLastMatch = lastIx;
                d_ix = lastIx;
                return null;
            }
            
            // It was a proper field assignment, passed ranges have been extracted
            d_ixLastMatch = lastIx;
            return field;
        }
        
        /**
         * Unlike match, this searches forward from d_ix anywhere in the input and does not move
         * the cursor.
         */
        public int[] findNext( String regex )
        {
            Matcher matcher = Pattern.compile( regex ).matcher( d_seq );
            if( matcher.find( d_ix ) ) {
                return new int[] { matcher.start(), matcher.end() };
            }
            else {
                return null;
            }
        }
        
        public String matchSingleVal() {
            // Booleans are tried before numbers and strings; the caller has already ruled out a
            // following "name=".
            String boolv = matchBool();
            if( boolv != null )
            {
                return boolv;
            } 
            else
            {
                String numv = matchNumber();
                if( numv != null )
                    return numv.replaceFirst( "^[+]", "" );
                else {
                    return matchString();
                }
            }
        }
        
        public String match( String regex,  boolean swallowSpace ) {
            // region plus lookingAt anchors the match at d_ix without searching ahead.
            Matcher matcher = Pattern.compile(regex).matcher( d_seq ).region( d_ix, d_length );
            if( matcher.lookingAt() ) 
            {
                assert( matcher.start() == d_ix );
                String match;
                // Group 1 is preferred when it took part; with the boolean pattern "F" leaves
                // group 1 unmatched, so the whole match is returned, which is the same text.
                if( matcher.groupCount()>0 && matcher.group(1)!=null ) {
                    match = matcher.group(1);
                } 
                else {
                    match = matcher.group(0);
                }
                d_ixLastMatch = d_ix;
                d_ix = matcher.end();
                if( swallowSpace )
                    swallowSpace();
                return match;
            } 
            else
            {
                return null;
            }
        }
        
        public String[] matchMultiple( String regex, boolean swallowSpace ) {
            Matcher matcher = Pattern.compile(regex).matcher( d_seq ).region( d_ix, d_length );
            if( matcher.lookingAt() ) 
            {
                assert( matcher.start() == d_ix );
                
                // Groups that did not take part give null; the range pattern's groups always take
                // part but may be empty strings.
                String[] matches = new String[ matcher.groupCount() ];
                for( int i=0; i<matcher.groupCount(); i++ )
                {
                    matches[i] = matcher.group(i+1);
                }
                
                d_ixLastMatch = d_ix;
                d_ix = matcher.end();
                if( swallowSpace )
                    swallowSpace();
                return matches;
            } 
            else
            {
                return null;
            }
        }
        
        public void unmatchLast()
        {
            // Only the latest match can be undone, since one earlier position is kept.
            d_ix = d_ixLastMatch;
        }
        
        public int getLastMatchIx()
        {
            return d_ixLastMatch;
        }
        
        /**
         * Adds the line starts between the cached index and the last match to the cached count.
         * The test end() > d_ixNumLines skips a line start exactly at the cached index, already
         * counted: for "a\nb" with the last match at 'b', the start at 0 is skipped and the one at
         * 2 raises the count from 1 to 2.
         */
        public int getLineNumberLastMatch()
        {
            if( d_ixNumLines == d_ixLastMatch ) {
                return d_numLines;
            }
            else {
                Matcher nlmatcher = Pattern.compile( "(?m)^" )
                        .matcher( d_seq );
                if( nlmatcher.find( d_ixNumLines ) ) {
                    if( nlmatcher.end() > d_ixNumLines && nlmatcher.end() <= d_ixLastMatch )
                        d_numLines++;
                    while( nlmatcher.find() && nlmatcher.end() <= d_ixLastMatch ) {
                        d_numLines++;
                    }
                    d_ixNumLines = d_ixLastMatch; // cache our work
                }
                return d_numLines;
            }
        }
        
        public String getText( int beginIx, int endIx )
        {
            // End index is exclusive.
            return d_seq.subSequence( beginIx, endIx ).toString();
        }
    }

}
