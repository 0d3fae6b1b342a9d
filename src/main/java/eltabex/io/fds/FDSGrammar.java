/*
 * Parses the text of an FDS input file into FDSParseRecord objects using a small hand-written
 * lexer. parse calls readNextRecord again and again. Each call skips to the next '&', reads the
 * record type, gathers field assignments through extractFieldAssign until the closing '/', and
 * applies them to a record built from the matching FDSRecordSpec. Values reach array fields
 * through index tuples that getIxes builds from the field's dimensions, offsets and optional
 * subscripts. One FDSLexer holds all scanning state and is shared by every helper: the current
 * position, the start of the last token, and a cached line count.
 */
package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;

public class FDSGrammar {

	/**
	 * Extracts the FDS records from the text of an FDS file.  Parsing stops
	 * after a record of type {@code finishRecType} has been read.
	 *
	 * @param data Text of an FDS file.
	 * @return The list of parsed records.
	 * @throws FDSParseException
	 */
	public static List<FDSParseRecord> parse(
			CharSequence data,
			String sourceFile,
			FDSWarningReport warnings,
			Map<String, FDSRecordSpec> recordSpecs,
			String finishRecType) throws FDSParseException {

		List<FDSParseRecord> records = new ArrayList<>();

		FDSLexer advancer = new FDSLexer(data);
		FDSParseRecord record;
		FDSParseException caughtExc = null;
		try {
			// The loop ends when input runs out, when readNextRecord returns null because no
			// further '&' exists, or after adding a record whose type equals finishRecType, so
			// that finishing record is part of the result.
			do {
				if (!advancer.hasNext()) {
					break;
				}
				record = readNextRecord(sourceFile, warnings, advancer, recordSpecs);
				if (record == null) {
					break;
				}
				records.add(record);

			} while (!record.getType().equals(finishRecType));

		} catch (FDSParseException e) {
			caughtExc = e;
		} catch (Exception e) {
			// Other exceptions, including the plain Exceptions thrown by the helpers below, are
			// wrapped with the line of the lexer's last matched token so the report points near
			// the failure.
			caughtExc = new FDSParseException(
					sourceFile,
					advancer.getLineNumberLastMatch(),
					e.getMessage(),
					e.getStackTrace());
		}

		if (caughtExc != null) {
			throw caughtExc;
		}
		return records;
	}

	private static FDSParseRecord readNextRecord(
			String filename,
			FDSWarningReport warnings,
			FDSLexer advancer,
			Map<String, FDSRecordSpec> recordSpecs) throws Exception {

		boolean recBeginFound = false;
		// Skips whitespace, '!' comments and any line not beginning with '&', so text between
		// records is ignored.
		while (advancer.hasNext()) {
			advancer.swallowSpace();
			if (!advancer.hasNext()) {
				break;
			}
			if (advancer.match('&', true)) {
				recBeginFound = true;
				break;
			}
			advancer.swallowLine();
		}

		if (!recBeginFound) {
			return null;
		}

		// The '&' position and its line mark the start of the record's source text and its debug
		// line.
		int recBeginIx = advancer.getLastMatchIx();
		int beginLine = advancer.getLineNumberLastMatch();

		String type = advancer.match(REC_FIELD, true);
		if (type == null) {
			throw new Exception(Intl.intl("Record has no type."));
		}
		// Record types are looked up in upper case
		type = type.toUpperCase();

		// An unknown type still parses, against a spec built from the type name alone;
		// recordRecognized then suppresses the per-property warnings below.
		boolean recordRecognized = true;
		FDSRecordSpec recSpec = recordSpecs.get(type);
		if (recSpec == null) {
			recSpec = new FDSRecordSpec(type);
			recordRecognized = false;
		}

		List<FDSFieldAssign> fieldAssigns = new ArrayList<>();
		// Each pass consumes one NAME(subscripts)=values assignment. extractFieldAssign returns
		// null when the next token is not a name followed by '=', which ends the loop and leaves
		// the '/' check below to raise the error.
		while (advancer.hasNext() && advancer.peek() != '/') {
			FDSFieldAssign assign =  extractFieldAssign(advancer);
			if (assign == null) {
				break;
			}
			fieldAssigns.add(assign);
		}

		if (advancer.match('/', false)) {
			// Text after the closing '/' on the same line is kept as the record's comment
			String comment = advancer.swallowLine();
			if (comment == null) {
				comment = "";
			} else {
				comment = comment.trim();
			}

			// swallowLine set the last match to just after '/', so for "&HEAD CHID='x' / note"
			// recText is "&HEAD CHID='x' /" and the comment is "note".
			int recEndIx = advancer.getLastMatchIx();
			String recText = advancer.getText(recBeginIx, recEndIx);

			FDSRecordDebugInfo debugInfo = new FDSRecordDebugInfo(filename, recText, beginLine);
			FDSParseRecord record = new FDSParseRecord(recSpec, false);
			record.setDebugInfo(debugInfo);
			record.setComment(comment);

			for (FDSFieldAssign assign : fieldAssigns) {
				FDSRecordSpec.Field fieldSpec = recSpec.fields.get(assign.field);
				// Properties missing from the spec give a warning only for recognized types,
				// worded by supportsAdvancedRecords; in every case the raw strings are kept under
				// the rendered key, e.g. XB(1:2).
				if (fieldSpec == null) {
					if (recordRecognized
							&& !FDSParseUtil.supportsAdvancedRecords(record.getType())) {
						warnings.addWarning(new FDSParseWarning(
								record,
								String.format(Intl.intl("Unknown property, %1$s, for record %2$s."), assign.field, type),
								Intl.intl("Property ignored for imported object.")));
					} else if (recordRecognized
							&& FDSParseUtil.supportsAdvancedRecords(record.getType())) {
						warnings.addWarning(new FDSParseWarning(
								record,
								String.format(Intl.intl("Unknown property, %1$s, for record %2$s."), assign.field, type),
								Intl.intl("Property added to additional fields for imported object.")));
					}
					record.addUnknownProp(assign.renderKey(), assign.values);
					continue;
				}
				// Starting from the stored value lets several assignments to one field, such as
				// A(1)=... and A(2)=..., merge into the same array instead of replacing each
				// other.
				Object existingVal = record.get(assign.field);
				if (existingVal == null) {
					existingVal = fieldSpec.newInitialValue();
				}

				Object newVal = assign.assign(fieldSpec, existingVal);
				record.setValue(assign.field, newVal);
			}
			return record;
		} else {
			throw new Exception(String.format(Intl.intl("Record is missing its closing '/'.")));
		}
	}

	/**
	 * A subscript for one dimension, reduced by getRange to inclusive bounds where null means that
	 * dimension's own limit.
	 */
	private static interface IArraySubscript {
		public String render();
		public Integer[] getRange();
	}

	private static class RangeSubscript implements IArraySubscript {
		// Null coordinates correspond to natural extremum
		// Range is inclusive on both ends
		// Single element ranges can be specified as [n]:[n]
		// Empty ranges ':'
		public final Integer ix1, ix2;
		public RangeSubscript(Integer start, Integer end) {
			this.ix1 = start;
			this.ix2 = end;
		}
		@Override
		public String render() {
			if (ix1 != null && ix2 != null) {
				return ix1 + ":" + ix2;
			} else if (ix1 != null) {
				return ix1 + ":";
			} else if (ix2 != null) {
				return ":" + ix2;
			} else {
				return ":";
			}
		}
		@Override
		public Integer[] getRange() {
			return new Integer[] { ix1, ix2 };
		}
	}

	/**
	 * A single index n that behaves as the range n:n but renders without a colon.
	 */
	private static class ElementSubscript implements IArraySubscript {
		public final int ix;
		public ElementSubscript(int ix) {
			this.ix = ix;
		}
		@Override
		public String render() {
			return ((Integer)ix).toString();
		}
		@Override
		public Integer[] getRange() {
			return new Integer[] { ix, ix };
		}
	}

	private static class FDSFieldAssign {
		public final String field;
		public final List<IArraySubscript> subscripts;
		public final List<String> values;

		public FDSFieldAssign(String field, List<IArraySubscript> subscripts, List<String> values) {
			this.field = field;
			this.subscripts = subscripts;
			this.values = values;
		}

		/**
		 * Rebuilds the left side of the assignment for storage as an unknown property; with
		 * subscripts 2 and 1: it yields "XB(2,1:)".
		 */
		public String renderKey() {
			String key = field;
			if (subscripts.size() > 0) {
				key += "(";
				for (int i = 0; i < subscripts.size(); i++) {
					if (i != 0) {
						key += ",";
					}
					key += subscripts.get(i).render();
				}
				key += ")";
			}
			return key;
		}

		/**
		 * Maps the values in order onto index tuples and writes each one through fieldSpec.set,
		 * passing the returned value on to the next call; a null entry from an empty comma slot is
		 * passed on like any other value.
		 */
		public <T> T assign(FDSRecordSpec.Field<T> fieldSpec, T value)
				throws Exception {
			int[] dimensions = fieldSpec.getDimensions();
			int[] offsets = fieldSpec.getIndexOffsets();
			List<int[]> ixes = new ArrayList<>();
			if (subscripts.isEmpty()) {
				getIxes(ixes,
						values.size(),
						new int[dimensions.length],
						dimensions.length-1,
						dimensions,
						offsets,
						null);
			} else {
				// Partial subscripts are rejected: a 2-D field takes either none or exactly two.
				if (subscripts.size() != dimensions.length) {
					throw new Exception(String.format(
							Intl.intl("Field %1$s must have 0 or %2$d subscripts."),
							fieldSpec.name,
							dimensions.length));
				}
				getIxes(ixes,
						values.size(),
						new int[dimensions.length],
						dimensions.length-1,
						dimensions,
						offsets,
						subscripts);
			}

			// getIxes stops at values.size() tuples, but a subscript range can yield fewer, and
			// then the extra values are dropped; A(1:2)=5,6,7 sets only two elements.
			int numVals = Math.min(ixes.size(), values.size());
			for (int i = 0; i < numVals; i++) {
				int[] ix = ixes.get(i);
				value = fieldSpec.set(value, ix, values.get(i));
			}

			return value;
		}
	}

	/**
	 * Enumerates index tuples with dimension 0 varying fastest, stopping once maxNum tuples exist.
	 * With offsets {1,1}, dimensions {2,2} and no subscripts the loops run 1..2 on each axis (max
	 * is offset plus size minus one, inclusive), giving (1,1),(2,1),(1,2),(2,2).
	 */
	private static void getIxes(
			List<int[]> ixes,
			int maxNum,
			int[] currIx,
			int dimIx,
			int[] dimensions,
			int[] offsets,
			List<IArraySubscript> subscripts) {

		int min = offsets[dimIx];
		int max = offsets[dimIx] + dimensions[dimIx] - 1;

		// Subscript bounds replace the spec's default bounds for each dimension, so a bare ':'
		// keeps the full extent and an inverted range such as 3:1 yields no tuples.
		if (subscripts != null) {
			IArraySubscript subscript = subscripts.get(dimIx);
			Integer[] range = subscript.getRange();
			if (range[0] != null) {
				min = range[0];
			}
			if (range[1] != null) {
				max = range[1];
			}
		}

		// Dimension 0 is the innermost loop. currIx is shared across the recursion, so each tuple
		// is cloned before it is stored. With dimensions {3,2}, offsets {1,1}, subscripts (2:3,1)
		// and two values, the result is (2,1),(3,1).
		if (dimIx == 0) {
			for (int i = min; i <= max; i++) {
				currIx[dimIx] = i;
				ixes.add(currIx.clone());
				if (ixes.size() >= maxNum) {
					return;
				}
			}
		} else {
			for (int i = min; i <= max; i++) {
				currIx[dimIx] = i;
				getIxes(ixes, maxNum, currIx, dimIx-1, dimensions, offsets, subscripts);
				// Checking the size after each recursive call carries the early stop up through
				// the outer dimensions.
				if (ixes.size() >= maxNum) {
					return;
				}

			}
		}
	}

	/**
	 * Returns null only when no NAME= is at the current position; a name with '=' but no parsable
	 * value is an error, not the end of the record.
	 */
	private static FDSFieldAssign extractFieldAssign(FDSLexer advancer) throws Exception {
		List<IArraySubscript> subscripts = new ArrayList<>();

		String fieldName = advancer.matchField(subscripts, true);

		if (fieldName == null) {
			return null;
		}
		// Field names are upper-cased, like record types, before lookup in the spec.
		fieldName = fieldName.toUpperCase();

		List<String> values = extractAssignmentValues(advancer);
		if (values.isEmpty()) {
			throw new Exception(String.format(Intl.intl("Invalid values specified for field, %s."),fieldName));
		}

		return new FDSFieldAssign(fieldName, subscripts, values);
	}

	private static final String REC_FIELD = "[a-zA-Z_]+[a-zA-Z_0-9]*";

	private static void extractAssignmentRanges(FDSLexer advancer, List<IArraySubscript> subscripts)
			throws Exception {

		// A field without '(' has no subscripts and leaves the list empty.
		if (advancer.match("\\(", true) == null) {
			return;
		}

		try {
			do {
				if (!advancer.hasNext()) {
					break;
				}

				// The range form is tried first, since its pattern also begins with digits; either
				// side may be empty, as in ':' or '2:'.
				String[] range = advancer.matchMultiple("([-]?[0-9]*)\\:([-]?[0-9]*)", true);
				if (range != null) {
					Integer ix1 = null, ix2 = null;
					if (range.length > 0 && range[0] != null && range[0].length() > 0) {
						ix1 = Integer.parseInt(range[0]);
					}
					if (range.length > 1 && range[1] != null && range[1].length() > 0) {
						ix2 = Integer.parseInt(range[1]);
					}
					subscripts.add(new RangeSubscript(ix1, ix2));

				} else {
					// An empty "()" reaches this point and fails, because no index follows the
					// '('.
					String elementIx = advancer.match("[-]?[0-9]+", true);
					if (elementIx == null) {
						throw new Exception(Intl.intl("Array assignment is missing a subscript."));
					}
					Integer ix = Integer.parseInt(elementIx);
					subscripts.add(new ElementSubscript(ix));
				}

			} while (advancer.match(',', true));

		} catch (NumberFormatException e) {
			// A lone '-' matched as one side of a range, or an index too large for an int, raises
			// NumberFormatException and is reported here as a non-integer subscript.
			throw new Exception(Intl.intl("Array subscript must be an integer."));
		}

		if (advancer.match("\\)", true) == null) {
			throw new Exception(Intl.intl("Array subscript is missing its closing ')'."));
		}
	}

	private static List<String> extractAssignmentValues(FDSLexer advancer)
			throws Exception {

		List<String> values = new ArrayList<>();
		while (advancer.hasNext()) {
			// Each comma not preceded by a value records an empty slot, so "1,,2" gives ["1",
			// null, "2"], because the comma after a value is consumed at the end of the loop body.
			while (advancer.match(',', true)) {
				values.add(null);
			}
			// matchField rewinds by itself when no '=' follows, so a bare word such as T is left
			// for matchSingleVal; on success its last match is the start of the name, so
			// unmatchLast returns there.
			if (advancer.matchField(new ArrayList<>(), false) != null
					|| advancer.match('/', false)) {
				// Stops at the next field assignment or the record's closing '/'
				advancer.unmatchLast();
				break;
			}
			String val = advancer.matchSingleVal();
			if (val == null) {
				break;
			}
			values.add(val);
			advancer.match(',', true);
		}
		return values;
	}


	/**
	 * A cursor over the whole text. d_ix is the next unread position, and d_ixLastMatch is the
	 * start of the latest token, used by unmatchLast, getLastMatchIx and line numbering.
	 * d_numLines caches the line count up to d_ixNumLines.
	 */
	private static class FDSLexer {

		private final CharSequence d_seq;
		private final int d_length;

		private int d_numLines = 1;
		private int d_ixNumLines = 0;
		private int d_ixLastMatch = 0;
		private int d_ix = 0;

		public FDSLexer(CharSequence seq) {
			d_seq = seq;
			d_length = d_seq.length();
		}

		public char peek() {
			return d_seq.charAt(d_ix);
		}

		public boolean hasNext() {
			return d_ix < d_length;
		}

		/**
		 * Swallows the remainder of the line.
		 * @return The swallowed text.
		 */
		public String swallowLine() {
			d_ixLastMatch = d_ix;
			// With (?m), $ matches with zero width before a line terminator, so d_ix stops on the
			// terminator itself and the returned text excludes it; a later swallowSpace skips it.
			int[] bounds = findNext("(?m)$");
			String result;
			if (bounds != null) {
				result = d_seq.subSequence(d_ix, bounds[0]).toString();
				d_ix = bounds[1];
			} else {
				result = d_seq.subSequence(d_ix, d_seq.length()).toString();
				d_ix = d_length;
			}
			return result;
		}

		public void swallowSpace() {
			while (d_ix < d_length) {
				char c = d_seq.charAt(d_ix);
				if (Character.isWhitespace(c)) {
					d_ix++;
				} else if (c == '!') {
					swallowLine();
				} else {
					break;
				}
			}
		}

		public boolean match(char expected, boolean swallowSpace) {
			if (d_seq.charAt(d_ix) == expected) {
				d_ixLastMatch = d_ix;
				d_ix++;
				if (swallowSpace) {
					swallowSpace();
				}
				return true;
			}
			return false;
		}

		public String matchBool() {
			// Any word starting with T or F, optionally wrapped in dots as in .TRUE., counts as a
			// boolean and is returned with its dots; matchSingleVal tries this before numbers and
			// strings.
			return match("([\\.]*[tT]{1}[a-zA-Z]*[\\.]*)|([\\.]*[fF]{1}[a-zA-Z]*[\\.]*)", true);
		}

		public String matchNumber() {
			return match("([-+]?(([0-9]+\\.[0-9]+)|([0-9]+\\.)|(\\.[0-9]+)|([0-9]+))([eE][-+]?[0-9]+)?)", true);
		}

		public String matchString() {
			// Group 1 includes the quotes, so the value is returned quoted; a doubled quote
			// inside, as in 'it''s', does not end the string.
			String match1 = match("(\\\"([^\\\"]*(\\\"\\\"[^\\\"]*)*)\\\")", true);
			if (match1 != null) {
				return match1;
			}
			String match2 = match("(\\'([^\\']*(\\'\\'[^\\']*)*)\\')", true);
			if (match2 != null) {
				return match2;
			}
			return null;
		}

		/**
		 * Matches a field name with optional array subscripts followed by
		 * {@code '='}.  If no {@code '='} follows, the position is restored.
		 * @param subscripts Receives the parsed subscripts.
		 * @param skipSpace Whether to swallow space after the {@code '='}.
		 * @return The field name, or null if no field assignment is found.
		 * @throws Exception
		 */
		public String matchField(List<IArraySubscript> subscripts, boolean skipSpace)
				throws Exception {

			int lastIx = d_ix;
			String field = match(REC_FIELD, true);
			if (field == null) {
				return null;
			}
			extractAssignmentRanges(this, subscripts);
			if (!match('=', skipSpace)) {
				d_ixLastMatch = lastIx;
				d_ix = lastIx;
				return null;
			}
			d_ixLastMatch = lastIx;
			return field;
		}

		public int[] findNext(String regex) {
			Matcher matcher = Pattern.compile(regex).matcher(d_seq);
			if (!matcher.find(d_ix)) {
				return null;
			}
			return new int[] { matcher.start(), matcher.end() };
		}

		public String matchSingleVal() {
			String boolv = matchBool();
			if (boolv != null) {
				return boolv;
			}
			String numv = matchNumber();
			if (numv != null) {
				// A leading plus sign is dropped, so +1.5E3 becomes 1.5E3.
				return numv.replaceFirst("^[+]", "");
			}
			return matchString();
		}

		/**
		 * Matches the regex at the current index.  Returns capture group 1 if
		 * it matched, otherwise the whole match, or null if there is no match.
		 * @param regex
		 * @param swallowSpace
		 * @return
		 */
		public String match(String regex, boolean swallowSpace) {
			// The region together with lookingAt anchors the match at d_ix instead of scanning
			// ahead for a later match.
			Matcher matcher = Pattern.compile(regex).matcher(d_seq).region(d_ix, d_length);
			if (!matcher.lookingAt()) {
				return null;
			}
			assert matcher.start() == d_ix;
			String match;
			if (matcher.groupCount() > 0 && matcher.group(1) != null) {
				match = matcher.group(1);
			} else {
				match = matcher.group(0);
			}

			d_ixLastMatch = d_ix;
			d_ix = matcher.end();
			if (swallowSpace) {
				swallowSpace();
			}
			return match;
		}

		public String[] matchMultiple(String regex, boolean swallowSpace) {
			Matcher matcher = Pattern.compile(regex).matcher(d_seq).region(d_ix, d_length);
			if (!matcher.lookingAt()) {
				return null;
			}
			assert matcher.start() == d_ix;
			// Optional groups that did not take part in the match come back as null entries.
			String[] matches = new String[matcher.groupCount()];
			// Ignores capture group 0
			for (int i = 0; i < matcher.groupCount(); i++) {
				matches[i] = matcher.group(i+1);
			}

			d_ixLastMatch = d_ix;
			d_ix = matcher.end();
			if (swallowSpace) {
				swallowSpace();
			}
			return matches;
		}

		public void unmatchLast() {
			d_ix = d_ixLastMatch;
		}

		public int getLastMatchIx() {
			return d_ixLastMatch;
		}

		public int getLineNumberLastMatch() {
			if (d_ixNumLines == d_ixLastMatch) {
				return d_numLines;
			}
			Matcher nlmatcher = Pattern.compile("(?m)^").matcher(d_seq);
			if (nlmatcher.find(d_ixNumLines)) {
				if (nlmatcher.end() > d_ixNumLines && nlmatcher.end() <= d_ixLastMatch)
					d_numLines++;
				while (nlmatcher.find() && nlmatcher.end() <= d_ixLastMatch) {
					d_numLines++;
				}
				d_ixNumLines = d_ixLastMatch;
			}
			return d_numLines;
		}

		public String getText(int beginIx, int endIx) {
			return d_seq.subSequence(beginIx, endIx).toString();
		}
	}
}
