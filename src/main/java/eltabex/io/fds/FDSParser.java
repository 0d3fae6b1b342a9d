package eltabex.io.fds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;

import thunderheadeng.io.TextFileEncoding;

public abstract class FDSParser
{
	/**
	 * writeModel and readModel may be the same object; the single-model overloads pass one model
	 * as both.
	 */
	protected abstract FDSParsingInfo createParsingInfo(String filename, PyroMod writeModel, PyroMod readModel);
	protected abstract List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo);
	protected abstract Map<String, FDSRecordSpec> getRecordSpecs();
	protected abstract String getFinishRecType();


	public FDSParseResult parseFile(String filename, PyroMod model) throws IOException, FDSParseException
	{
		return parseFile(filename, model, model);
	}

	
	public FDSParseResult parseFile(String filename, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException
	{
		CharSequence buffer =getBufferFromFile(filename);
		return parseBuffer(filename, buffer, writeModel, readModel);
	}


	public FDSParseResult parseBuffer(CharSequence buffer, PyroMod model) throws IOException, FDSParseException
	{
		return parseBuffer(buffer, model, model);
	}


	public FDSParseResult parseBuffer(CharSequence buffer, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException
	{
		// A null filename is passed for in-memory buffers.
		return parseBuffer(null, buffer, writeModel, readModel);
	}



	public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod model) throws IOException, FDSParseException 
	{
		return parseRecords(recs, model, model);
	}


	public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException 
	{
		FDSParsingInfo pi = createParsingInfo(null, writeModel, readModel);
		parseRecords(recs, (String) null, pi);
		return pi.getParseResult();
	}


	protected FDSParseResult parseBuffer(String filename, CharSequence buffer, PyroMod writeModel, PyroMod readModel) throws IOException, FDSParseException
	{
		// Prepare to parse file
		FDSParsingInfo pi = createParsingInfo(filename, writeModel, readModel);

		return parseBuffer(filename, buffer, pi);
	}


	protected FDSParseResult parseBuffer(String filename, CharSequence buffer, FDSParsingInfo pi) throws IOException, FDSParseException 
	{
		// Run FDSGrammar to parse the file contents
		List<FDSParseRecord> records = FDSGrammar.parse(buffer, filename, pi.getParseResult().warningReport, getRecordSpecs(), getFinishRecType());

		parseRecords(records, null, pi);
		
		return pi.getParseResult();
	}


	protected static CharSequence getBufferFromFile(String filename) throws IOException, UnsupportedEncodingException
	{
		try (FileInputStream in = new FileInputStream(filename))
		{
			// Detect the encoding from a BOM, falling back to UTF-8
			Optional<TextFileEncoding> enc = TextFileEncoding.read(in);
			if (enc.isPresent())
				System.out.printf("Found encoding from BOM: %s%n", enc.get().name);
			else
				System.out.println("No encoding found. Defaulting to UTF-8");
			// The BOM check reads from the same stream before the reader wraps it. Reading
			// continues from the stream's current position, and UTF-8 is used when no BOM is
			// found.
			String encoding = enc.map(e -> e.name).orElse("UTF-8");

	
			// Read the rest of the file
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding)))
			{
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) !=null)
				{
					sb.append(line);
					// readLine drops the original line endings. Every line, including the last,
					// ends with the platform separator, so the buffer's line endings depend on the
					// OS.
					sb.append(System.getProperty("line.separator"));
				}
				return sb;
			}
		}
	}

	
	protected void parseRecords(List<FDSParseRecord> records, String filename, FDSParsingInfo parsingInfo) throws IOException, FDSParseException
	{
		// Updates are paused while records are parsed and resumed only after the unparsed-records
		// text is written. Listeners then get one combined filename/model change event. If parsing
		// throws, updates are still resumed but no change event is sent.
		parsingInfo.getContainer().pauseUpdates(false);
		try
		{
		
		// Read model
		parse(parsingInfo, records);

		// Unparsed records are rendered after any text already stored, so earlier unprocessed
		// records are kept.
		if (!parsingInfo.getParseResult().unparsedRecords.isEmpty())
		{
			String unprocessedRecordsStr = parsingInfo.getContainer().getUnprocessedRecords();
			FDSStringRenderer props = new FDSStringRenderer(unprocessedRecordsStr, new FDSRenderProps());
			for (FDSParseRecord rec : parsingInfo.getParseResult().unparsedRecords)
			{
				FDSRenderRecord renRec = FDSRenderRecord.fromParseRecord(rec);			
				props.render(renRec, null);
			}
					
			parsingInfo.getContainer().setUnprocessedRecords(props.toString());
		}

		}
		finally
		{
			parsingInfo.getContainer().resumeUpdates();
		}
		parsingInfo.getContainer().getEvents().changed(parsingInfo.getContainer(),
				new Object[] { PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED });
	}


	// Parse each record
	private void parse(FDSParsingInfo pi, List<FDSParseRecord> recs) throws FDSParseException
	{
		// Create parser for each record specification
		List<? extends IFDSRecordParser> parsers = createParsers(pi);

		// Construct lists of records
			// Create list of records for each parser
			Map<IFDSRecordParser, List<FDSParseRecord>> parserRecMap = new IdentityHashMap<>();	// Keyed by parser instance
			// Every parser gets an entry, even one with no records, so the later
			// parserRecMap.get(parser) lookups never return null.
			for (IFDSRecordParser parser : parsers)
				parserRecMap.put(parser, new ArrayList<>());
			// Create array of parsers for each record type
			Map<String, List<IFDSRecordParser>> typeParserMap = new HashMap<>();
			Map<String, Map<String, String>> unsupportedFieldsMap = new HashMap<>();
			// One record type can be claimed by several parsers. Each of them then receives the
			// same record, in the order the parsers were created.
			for (IFDSRecordParser parser : parsers)
			{
				Set<String> types = new HashSet<>();
				parser.getRecordTypes(types);
				for (String type : types)
				{
					List<IFDSRecordParser> typeParsers = typeParserMap.get(type);
					if (typeParsers == null)
					{
						typeParsers = new ArrayList<>();
						typeParserMap.put(type, typeParsers);
					}
					typeParsers.add(parser);
					
					// Construct unsupported fields map
					Map <String, String> unsupportedFields = unsupportedFieldsMap.get(type);
					if (unsupportedFields == null)
					{
						unsupportedFields = new LinkedHashMap<>();		// Ordered for consistent & sensible order in warnings
						unsupportedFieldsMap.put(type, unsupportedFields);
					}
					// Parsers sharing a type write into the same per-type map. If two parsers name
					// the same field, the later one's value replaces the earlier one's.
					parser.getUnsupportedFields(type, unsupportedFields);
				}
			}

			// Assign records to each parser
			for (FDSParseRecord rec : recs)
			{
				// Get parsers for this type of record
				List<IFDSRecordParser> typeParsers = typeParserMap.get(rec.getType());
				// A type that no parser claims never reaches any parser. It goes straight to
				// unparsedRecords and so is skipped by the unsupported-field warnings below.
				if (typeParsers == null)
				{
					pi.addWarning(rec, String.format(Intl.intl("%s records are not yet supported."), rec.getType()), Intl.intl("Adding to additional records section."));
					pi.getParseResult().unparsedRecords.add(rec);
					continue;
				}
				
				// Add record to parser's record list, so it will parse the record
				for (IFDSRecordParser parser : typeParsers)
					parserRecMap.get(parser).add(rec);
			}


		// Process all records
		  Collection<Runnable> postProcessActions = new ArrayDeque<>();
			// Parse all records
			Set<FDSParseRecord> unparsedRecs = pi.getParseResult().unparsedRecords;
			// Parsers run in creation order and share one unparsedRecs set. A parser can therefore
			// add records that later parsers and the warning pass treat as unparsed.
			for (IFDSRecordParser parser : parsers)
			{
				List<FDSParseRecord> records = parserRecMap.get(parser);
				parser.process(records, unparsedRecs);

				for (FDSParseRecord rec : records)
				{
					// Deferred actions are taken out and cleared as they are collected. A record
					// claimed by two parsers therefore queues its action only once, and the record
					// holds no Runnable afterwards.
					if (rec.getAdditionalRec() != null)
					{
						postProcessActions.add(rec.getAdditionalRec());
						rec.setAdditionalRecord(null);
					}
				}
			}
			// Deferred actions run only after every parser has processed its records, so they can
			// refer to objects that any parser created. They run in collection order.
			for (Runnable r : postProcessActions)
				r.run();
			
			// Post-process objects
			for (IFDSRecordParser parser : parsers)
				parser.postProcess();


		// Issue warnings
			// Warn if there are any unknown unsupported fields
			for (FDSParseRecord rec : recs)
			{
				// Records that went to the additional records section already carry their own
				// warning. They are not checked for unsupported fields.
				if (pi.getParseResult().unparsedRecords.contains(rec))
					continue;
				
				// This copies the shared per-type map. Without the copy, retainAll would strip
				// fields from it for every later record of the same type.
				Map<String, String> unsupportedFields = new LinkedHashMap<>(unsupportedFieldsMap.get(rec.getType()));		// Clone in order to prevent permanent changes to map
				
				// Remove fields which are not present
				unsupportedFields.keySet().retainAll(rec.getProperties().keySet());
				
				// If fields which are not supported are present then issue waring
				if (!unsupportedFields.isEmpty())
				{
					// Consolidate warnings so that fields which will perform the same neutralization action will be reported together
					Map<String, String> fields = new HashMap<>();
					for (Map.Entry<String, String> unsupportedEntr : unsupportedFields.entrySet())
					{
						// The map is keyed by the field's value, either "UNSUPPORTED" or a
						// deprecation version. Fields with the same value end up in one
						// comma-joined list, e.g. "A, B".
						if (!fields.containsKey(unsupportedEntr.getValue()))
							fields.put(unsupportedEntr.getValue(), "");
						String fieldsStr = fields.get(unsupportedEntr.getValue());
						
						if (fieldsStr.length() > 0)
							fieldsStr += ", ";
						
						fieldsStr += unsupportedEntr.getKey();
						fields.put(unsupportedEntr.getValue(), fieldsStr);
					}
					
					// fields is a HashMap, so when one record gets several warnings their order is
					// not fixed. The field names inside each message keep the spec's order.
					for (Map.Entry<String, String> warning : fields.entrySet())
					{
						String msg, action;
						if (warning.getKey().equals("UNSUPPORTED"))
						{
							// Support for this field does not exist
							msg = String.format(Intl.intl("These fields are not yet supported: %s"), warning.getValue());
							// This message differs only when the record is in
							// extractedUnsupportedRecs.
							action = pi.getParseResult().extractedUnsupportedRecs.contains(rec) ? "<html><p>" + Intl.intl("Adding to <b>Additional Fields</b> of extracted object.") + "</p></html>"
									: Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
						}
						else
						{
							// Support for this field has been removed
							msg = String.format(Intl.intl("These fields are deprecated as of %s: %s"), warning.getKey(), warning.getValue());
							action = Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
						}
						pi.addWarning(rec, msg, action);
					}
				}
			}
	}
}
