/*
 * Turns FDS input into model changes: the text is split into typed records by FDSGrammar, and each
 * record is routed to the record parsers a subclass supplies. The file, buffer and record entry
 * points each build a parsing-info object through the subclass and then meet in parseRecords.
 * Records whose type no parser claims, and records that parsers hand back as unparsed, are
 * rendered as text into the container's unprocessed-records string. Container updates are paused
 * for the whole import and resumed, followed by a change event, even when parsing throws.
 */
package eltabex.legacy_2012_1.io.fds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

/**
 * Subclasses supply the per-format pieces: the parsing info, the ordered parser list, and the
 * record specs and finish record type handed to the grammar.
 */
public abstract class FDSParser {

	static private final String DECODER_NAME = "UTF-8";
	static private Charset CHARSET = Charset.forName(DECODER_NAME);
	static private CharsetDecoder DECODER = CHARSET.newDecoder();
	
	protected abstract FDSParsingInfo createParsingInfo(String filename, PyroMod writeModel, PyroMod readModel);
	protected abstract List<? extends IFDSRecordParser> createParsers(FDSParsingInfo pi);
	protected abstract Map<String,FDSRecordSpec> getRecordSpecs();
	protected abstract String getFinishRecType();
	
	/**
	 * The one model serves as both the model written to and the model read from.
	 */
	public FDSParseResult parseFile(String filename, PyroMod model) throws IOException, FDSParseException {
		return parseFile(filename, model, model);
	}
	
	public FDSParseResult parseFile(String filename, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException {
		CharSequence buffer = getBufferFromFile(filename);
		return parseBuffer(filename, buffer, writeModel, readModel);
	}
	
	public FDSParseResult parseBuffer(CharSequence buffer, PyroMod model) throws IOException, FDSParseException {
		return parseBuffer(buffer, model, model);
	}
	
	public FDSParseResult parseBuffer(CharSequence buffer, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException {
		// No file name exists here, so null is passed on to the grammar and to the parsing info.
		return parseBuffer(null, buffer, writeModel, readModel);
	}

	public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod model) throws IOException, FDSParseException {
		return parseRecords(recs, model, model);
	}

	public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException {
		FDSParsingInfo pi = createParsingInfo(null, writeModel, readModel);
		parseRecords(recs, (String)null, pi);
		return pi.getParseResult();
	}
	
	protected FDSParseResult parseBuffer(String filename, CharSequence buffer, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException {
		FDSParsingInfo pi = createParsingInfo(filename, writeModel, readModel);
		return parseBuffer(filename, buffer, pi);
	}

	/**
	 * Grammar warnings go into the warning report of the result being returned, so warnings from
	 * text and from records end up in one report.
	 */
	protected FDSParseResult parseBuffer(String filename, CharSequence buffer, FDSParsingInfo pi) throws IOException, FDSParseException {
		//parse text
		List<FDSParseRecord> records = FDSGrammar.parse(buffer, filename, pi.getParseResult().warningReport, getRecordSpecs(), getFinishRecType());
		parseRecords(records, (String)null, pi);
		return pi.getParseResult();
	}

	/**
	 * The file is decoded as UTF-8 and re-joined with the platform line separator, so "\r\n"
	 * endings become "\n" on a system whose separator is "\n". A separator is also added after the
	 * last line even if the file had none. An empty file yields an empty builder, and the reader
	 * is closed even when reading fails.
	 */
	protected static CharSequence getBufferFromFile(String filename) throws IOException, CharacterCodingException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), DECODER_NAME))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while( (line = br.readLine()) != null ) {
				sb.append(line);
				sb.append(System.getProperty("line.separator"));
			}
			return sb;
		}
	}

	protected void parseRecords(List<FDSParseRecord> records, String filename, FDSParsingInfo parsingInfo) throws IOException, FDSParseException {
		//Block all component events while importing
		parsingInfo.getContainer().pauseUpdates(false);
		try {
		
		//parse records
		List<FDSParseRecord> unprocessedRecs = new ArrayList<>();
		parse(parsingInfo, records, unprocessedRecs);
		
		//if any unprocessed records are left, add them to the additional records
		if( !unprocessedRecs.isEmpty() ) {
			// The container's existing unprocessed text is given to the renderer as its starting
			// text, and the new records are rendered after it.
			String unprocessedRecordsStr = parsingInfo.getContainer().getUnprocessedRecords();
			FDSStringRenderer props = new FDSStringRenderer(unprocessedRecordsStr, new FDSRenderProps());
			for (FDSParseRecord rec : unprocessedRecs) {
				FDSRenderRecord renRec = FDSRenderRecord.fromParseRecord(rec);
				props.render(renRec, null);
			}
			parsingInfo.getContainer().setUnprocessedRecords(props.toString());
		}
		
		} finally {
			//Reset the component events and fire a global change event.
			parsingInfo.getContainer().resumeUpdates();
			// This runs even if parsing throws, so the container is never left paused; the event
			// reports both a filename change and a model change.
			parsingInfo.getContainer().getEvents().changed(parsingInfo.getContainer(), PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED);
		}
	}
	
	/**
	 * Each record is first bucketed by type to every parser that claims the type. Next, each
	 * parser processes its bucket in list order. Only then are all parsers post-processed. Records
	 * no parser claims go straight to unprocessedRecs, and records the parsers report as unparsed
	 * are added after them.
	 */
	private void parse(FDSParsingInfo pi, List<FDSParseRecord> recs, List<FDSParseRecord> unprocessedRecs) throws FDSParseException {
		//get the parsers
		List<? extends IFDSRecordParser> parsers = createParsers(pi);
		
		//create map which maps parsers to records
		Map<IFDSRecordParser,List<FDSParseRecord>> parserRecMap = new IdentityHashMap<IFDSRecordParser,List<FDSParseRecord>>();
		for (IFDSRecordParser parser : parsers) {
			parserRecMap.put(parser, new ArrayList<FDSParseRecord>());
		}
		
		//create a map of FDS record types to parsers
		Map<String,List<IFDSRecordParser>> typeParserMap = new HashMap<String,List<IFDSRecordParser>>();
		Map<String,Set<String>> unsupportedFieldsMap = new HashMap<String,Set<String>>();
		for(IFDSRecordParser parser : parsers) {
			Set<String> types = new HashSet<String>();
			parser.getRecordTypes(types);
			for(String type : types) {
				List<IFDSRecordParser> typeParsers = typeParserMap.get(type);
				if( typeParsers == null ) {
					typeParsers = new ArrayList<IFDSRecordParser>();
					typeParserMap.put(type, typeParsers);
				}
				typeParsers.add(parser);

				Set<String> unsupportedFields = unsupportedFieldsMap.get(type);
				if( unsupportedFields == null ) {
					unsupportedFields = new LinkedHashSet<String>();
					unsupportedFieldsMap.put(type, unsupportedFields);
				}
				// Several parsers may claim one type; the type's unsupported-field set is the
				// union of what each of them reports.
				parser.getUnsupportedFields(type, unsupportedFields);
			}
		}

		//go through each record and add it to the parser-record map
		for (FDSParseRecord rec : recs) {
			List<IFDSRecordParser> typeParsers = typeParserMap.get(rec.getType());
			if( typeParsers == null ) {
				// The record is kept and later rendered into the unprocessed text rather than
				// dropped.
				pi.addWarning(rec, String.format(Intl.intl("%s records are not yet supported."), rec.getType()), Intl.intl("Adding to additional records section."));
				unprocessedRecs.add(rec);
			} else {
				//check for unsupported fields and add a warning listing them
				Set<String> unsupportedFields = new LinkedHashSet<String>(unsupportedFieldsMap.get(rec.getType()));
				unsupportedFields.retainAll(rec.getProperties().keySet());
				if( !unsupportedFields.isEmpty() ) {
					String fieldsStr = "";
					for (String unsupportedField : unsupportedFields) {
						if( fieldsStr.length()>0 ) {
							fieldsStr += ", ";
						}
						fieldsStr += unsupportedField;
					}
					pi.addWarning(rec, String.format(Intl.intl("These fields are not yet supported: %s"), fieldsStr), Intl.intl("Ignoring unsupported fields."));
				}
				
				//add record to each of the parsers which should process it
				for(IFDSRecordParser parser : typeParsers) {
					// A record of a type claimed by two parsers lands in both buckets.
					parserRecMap.get(parser).add(rec);
				}
			}
		}
		
		//loop through each parser and let it process its records
		Set<FDSParseRecord> unparsedRecs = new IdentityHashSet<FDSParseRecord>();
		for (IFDSRecordParser parser : parsers) {
			List<FDSParseRecord> records = parserRecMap.get(parser);
			parser.process(records, unparsedRecs);
		}
		
		//loop again and let parsers do post processing
		for (IFDSRecordParser parser : parsers) {
			// Post-processing starts only after every parser has processed, so it can see the
			// results of all parsers.
			parser.postProcess();
		}
		
		//move unparsed records to the unprocessed records
		unprocessedRecs.addAll(unparsedRecs);
	}
	
}
