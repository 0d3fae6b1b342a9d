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

/**
 * Base class for creating FDS parsers. This contains all required methods to
 * instantiate all of the importers needed for processing. Delegates to contained
 * importers to extract the data.
 */
public abstract class FDSParser {

  /** Creates the information to be used when parsing an FDS file. */
  protected abstract FDSParsingInfo createParsingInfo(String filename,
      PyroMod writeModel, PyroMod readModel);

  /** Creates all parsers to be used when parsing an FDS file. */
  protected abstract List<? extends IFDSRecordParser> createParsers(FDSParsingInfo pi);

  /**
   * Returns a complete list of all records that need to be parsed to
   * specifications described in the resource file. Used during the lex/parse
   * step.
   */
  protected abstract Map<String, FDSRecordSpec> getRecordSpecs();

  /** Gets the terminating record for the input data in the given group. */
  protected abstract String getFinishRecType();

  /**
   * Parses the given file for FDS records and extracts the objects.
   *
   * @param filename File to import
   * @param model Model to be modified by the import
   * @return Set of extracted objects to potentially be put in categories.
   */
  public FDSParseResult parseFile(String filename, PyroMod model) throws IOException,
      FDSParseException {
    return parseFile(filename, model, model);
  }

  /**
   * Parses the given file for FDS records and extracts the objects.
   *
   * @param filename File to import
   * @param writeModel Model to be modified by the import
   * @param readModel Model from which existing objects are also read
   * @return Set of extracted objects to potentially be put in categories.
   */
  public FDSParseResult parseFile(String filename, PyroMod writeModel, PyroMod readModel)
      throws IOException, FDSParseException {
    CharSequence buffer = getBufferFromFile(filename);
    return parseBuffer(filename, buffer, writeModel, readModel);
  }

  /**
   * Parses the given text string for FDS records and extracts the objects.
   *
   * @param buffer The buffer from which to import.
   * @param model Model to be modified by the import
   * @return Set of extracted objects to potentially be put in categories.
   */
  public FDSParseResult parseBuffer(CharSequence buffer, PyroMod model)
      throws IOException, FDSParseException {
    return parseBuffer(buffer, model, model);
  }

  /**
   * Parses the given text string for FDS records and extracts the objects.
   *
   * @param buffer The buffer from which to import.
   * @param writeModel Model to be modified by the import
   * @param readModel Model from which existing objects are also read
   * @return Set of extracted objects to potentially be put in categories.
   */
  public FDSParseResult parseBuffer(CharSequence buffer, PyroMod writeModel, PyroMod readModel)
      throws IOException, FDSParseException {
    return parseBuffer(null, buffer, writeModel, readModel);
  }

  /**
   * Parses the given records and extracts the objects.
   *
   * @param recs The list of records to import.
   * @param model Model to be modified by the import
   * @return Set of extracted objects to potentially be put in categories.
   */
  public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod model)
      throws IOException, FDSParseException {
    return parseRecords(recs, model, model);
  }

  /**
   * Parses the given records and extracts the objects.
   *
   * @param recs The list of records to import.
   * @param writeModel Model to be modified by the import
   * @param readModel Model from which existing objects are also read
   * @return Set of extracted objects to potentially be put in categories.
   */
  public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod writeModel, PyroMod readModel)
      throws IOException, FDSParseException {
    // Get a parsing info object
    FDSParsingInfo pi = createParsingInfo(null, writeModel, readModel);

    // Parse all records
    parseRecords(recs, (String) null, pi);
    return pi.getParseResult();
  }

  /**
   * Parses the given buffer for FDS records and extracts the objects.
   *
   * @param filename File to import, used for error reporting
   * @param writeMod Model to be modified by the import
   * @param readMod Model from which existing objects are also read
   * @return Set of extracted objects to potentially be put in categories.
   */
  protected FDSParseResult parseBuffer(String filename, CharSequence buffer, PyroMod writeMod, PyroMod readMod)
      throws IOException, FDSParseException {

    // Get a parsing info object
    FDSParsingInfo pi = createParsingInfo(filename, writeMod, readMod);
    return parseBuffer(filename, buffer, pi);
  }

  protected FDSParseResult parseBuffer(String filename, CharSequence buffer, FDSParsingInfo pi)
      throws IOException, FDSParseException {

    // Parse file into records
    List<FDSParseRecord> records = FDSGrammar.parse(buffer, filename, pi.getParseResult().warningReport,
        getRecordSpecs(), getFinishRecType());

    // Parse all records
    parseRecords(records, null, pi);
    return pi.getParseResult();
  }

  /**
   * Reads the file into a buffer, using the encoding given by its byte order
   * mark or UTF-8 if there is none. Line endings are normalized to the
   * platform line separator.
   */
  protected static CharSequence getBufferFromFile(String filename) throws IOException,
      UnsupportedEncodingException {

    StringBuilder builder;
    try(FileInputStream in = new FileInputStream(filename)) {
      Optional<TextFileEncoding> enc = TextFileEncoding.read(in);
      if(enc.isPresent()) {
        // Reading the encoding marker uses up those leading bytes of the stream, so the reader
        // below starts after them.
        System.out.printf("Found encoding from BOM: %s%n", enc.get().name);
      } else {
        System.out.println("No encoding found. Defaulting to UTF-8");
      }

      String encoding = enc.map(e -> e.name).orElse("UTF-8");
      try(BufferedReader br = new BufferedReader(new InputStreamReader(in, encoding))) {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
          sb.append(line);
          // readLine drops the original line endings, so each line gets the platform separator and
          // the last line always ends with one.
          sb.append(System.getProperty("line.separator"));
        }
        builder = sb;
      }
    }
    return builder;
  }

  /**
   * Parses the given records and extracts the objects.
   *
   * @param records Records to import
   * @param filename The name of the file being imported, used for error reporting
   * @param parsingInfo The shared state among all parsers
   */
  protected void parseRecords(List<FDSParseRecord> records, String filename, FDSParsingInfo parsingInfo)
      throws IOException, FDSParseException {

    // Pause updates and parse the records
    parsingInfo.getContainer().pauseUpdates(false);
    parse(parsingInfo, records);

    // Modify container's unprocessed recs
    if (!parsingInfo.getParseResult().unparsedRecords.isEmpty()) {
      String unprocessedRecordsStr = parsingInfo.getContainer().getUnprocessedRecords();
      // New unparsed records are rendered after the text already kept in the container, so earlier
      // unprocessed records are kept.
      FDSStringRenderer props = new FDSStringRenderer(unprocessedRecordsStr, new FDSRenderProps());
      for (FDSParseRecord rec : parsingInfo.getParseResult().unparsedRecords) {
        FDSRenderRecord renRec = FDSRenderRecord.fromParseRecord(rec);
        props.render(renRec, null);
      }
      parsingInfo.getContainer().setUnprocessedRecords(props.toString());
    }

    // Resume and refresh updates
    parsingInfo.getContainer().resumeUpdates();
    // Both events are fired once after resuming, so listeners refresh a single time for the whole
    // import.
    parsingInfo.getContainer().getEvents().changed(parsingInfo.getContainer(),
        new Object[] { PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED });
  }

  /**
   * Parses the given set of records with the created parsers, then warns about
   * unsupported or deprecated fields in the parsed records.
   */
  private void parse(FDSParsingInfo pi, List<FDSParseRecord> recs) throws FDSParseException {

    // Sort the record parsers by type
    List<? extends IFDSRecordParser> parsers = createParsers(pi);
    // Parsers are keyed by identity, so two parsers that compare as equal still get separate
    // record lists.
    Map<IFDSRecordParser, List<FDSParseRecord>> parserRecMap = new IdentityHashMap<>();
    for (IFDSRecordParser parser : parsers) parserRecMap.put(parser, new ArrayList<>());

    // Create a map of type => parsers.
    Map<String, List<IFDSRecordParser>> typeParserMap = new HashMap<>();
    Map<String, Map<String, String>> unsupportedFieldsMap = new HashMap<>();
    for (IFDSRecordParser parser : parsers) {
      Set<String> types = new HashSet<>();
      parser.getRecordTypes(types);
      for (String type : types) {
        List<IFDSRecordParser> typeParsers = typeParserMap.get(type);
        if (typeParsers == null) {
          typeParsers = new ArrayList<IFDSRecordParser>();
          typeParserMap.put(type, typeParsers);
        }
        typeParsers.add(parser);
        Map<String, String> unsupportedFields = unsupportedFieldsMap.get(type);
        if (unsupportedFields == null) {
          unsupportedFields = new LinkedHashMap<>();
          unsupportedFieldsMap.put(type, unsupportedFields);
        }
        // Each parser handling a type adds its unsupported fields to one shared map per type; a
        // later parser overwrites an earlier value for the same field.
        parser.getUnsupportedFields(type, unsupportedFields);
      }
    }

    // Assign each record to its appropriate importer
    for (FDSParseRecord rec : recs) {
      List<IFDSRecordParser> typeParsers = typeParserMap.get(rec.getType());
      if (typeParsers == null) {
        pi.addWarning(rec,
            String.format(Intl.intl("%s records are not yet supported."), rec.getType()),
            Intl.intl("Adding to additional records section."));
        // Records of types no parser handles are never processed and are later appended to the
        // container's unprocessed text.
        pi.getParseResult().unparsedRecords.add(rec);
      } else {
        for (IFDSRecordParser parser : typeParsers) {
          // A record whose type several parsers handle goes to each of them.
          List<FDSParseRecord> records = parserRecMap.get(parser);
          records.add(rec);
        }
      }
    }

    // Parse all records. Store any post processing actions for later processing
    Collection<Runnable> postProcessActions = new ArrayDeque<>();
    Set<FDSParseRecord> unparsedRecs = pi.getParseResult().unparsedRecords;
    for (IFDSRecordParser parser : parsers) {
      List<FDSParseRecord> records = parserRecMap.get(parser);
      // Parsers run in creation order, and each may add its records to the shared unparsed set.
      parser.process(records, unparsedRecs);

      // Collect post placement actions from before
      for (FDSParseRecord rec : records) {
        if (rec.getAdditionalRec() != null) {
          postProcessActions.add(rec.getAdditionalRec());
          // Each deferred action is cleared once collected so it cannot be queued again.
          rec.setAdditionalRecord(null);
        }
      }
    }

    // Process post process actions
    for (Runnable r : postProcessActions) {
      // Deferred actions run only after every parser has processed its records, so they can refer
      // to objects created by any parser.
      r.run();
    }

    // Process post processing
    for (IFDSRecordParser parser : parsers) {
      parser.postProcess();
    }

    // Process unsupported fields in the records
    for (FDSParseRecord rec : recs) {
      // Unparsed records are skipped here, since the record-level warning already covers them.
      if (pi.getParseResult().unparsedRecords.contains(rec)) continue;
      // The copy lets retainAll keep only fields this record actually sets without changing the
      // shared per-type map. Every parsed record's type has an entry, because it was routed
      // through a parser for that type.
      Map<String, String> unsupportedFields = new LinkedHashMap<>(unsupportedFieldsMap.get(rec
          .getType()));
      unsupportedFields.keySet().retainAll(rec.getProperties().keySet());
      if (!unsupportedFields.isEmpty()) {

        // Invert the key-value mapping to intelligently warn user
        Map<String, String> fields = new HashMap<String, String>();
        // Fields are grouped by their value, either UNSUPPORTED or the version where they became
        // deprecated, so one warning lists all the fields of a group.
        for (Map.Entry<String, String> unsupportedEntr : unsupportedFields.entrySet()) {
          if (!fields.containsKey(unsupportedEntr.getValue()))
            fields.put(unsupportedEntr.getValue(), "");
          String fieldsStr = fields.get(unsupportedEntr.getValue());
          if (fieldsStr.length() > 0) fieldsStr += ", ";
          fieldsStr += unsupportedEntr.getKey();
          fields.put(unsupportedEntr.getValue(), fieldsStr);
        }

        // Create a warning
        for (Map.Entry<String, String> warning : fields.entrySet()) {

          // Construct the warning message
          String msg;
          String action;
          if (warning.getKey().equals("UNSUPPORTED")) {
            msg = String.format(Intl.intl("These fields are not yet supported: %s"), warning
                .getValue());
            action = pi.getParseResult().extractedUnsupportedRecs.contains(rec)
                    ? "<html><p>" + Intl.intl("Adding to <b>Additional Fields</b> of extracted object.")
                            + "</p></html>"
                    : Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
          } else {
            msg = String.format(Intl.intl("These fields are deprecated as of %s: %s"), warning
                .getKey(), warning.getValue());
            action = Intl.intl("Ignoring unsupported fields. Behavior of the model may change.");
          }

          pi.addWarning(rec, msg, action);
        }
      }
    }
  }
}
