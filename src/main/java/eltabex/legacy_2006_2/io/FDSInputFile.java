/*
 * Reads FDS input text into a PyroMod model and writes the model back out as FDS text. On the read
 * path, a file is loaded into one buffer and its comments are stripped. The text is then split
 * into "&TYPE ... /" records that carry line-number debug info. Record processors are ordered so
 * that dependencies run first, and each one is offered every record. Records that no processor
 * accepts are appended to the model's unprocessed-record text. On the write path, a .ge1 and an
 * .ini file are produced next to the output, followed by a header, that unprocessed text as a user
 * section, and the generated records grouped by FDS type name. The number format and the easy-read
 * flag are static, so all instances share them.
 */
package eltabex.legacy_2006_2.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import eltabex.io.IOUtil;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.TextureDB;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.events.PyroModDomainEvent;
import eltabex.legacy_2006_2.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2006_2.thunderheadeng.util.VectorFromArray;

import thunderheadeng.io.CopyFile;

@SuppressWarnings("nls")
public class FDSInputFile {
  /**
   * Record delimiters used only when rendering; the parsing regexes in parse() spell the same
   * characters out literally.
   */
  private static final String REC_END_CHAR = "/";

  private static final String REC_START_CHAR = "&";

  private static final String DECODER_NAME = "ISO-8859-15";

  private static Charset CHARSET = Charset.forName(DECODER_NAME);

  private static CharsetDecoder DECODER = CHARSET.newDecoder();

  /**
   * Shared formatter whose pattern renderValue reapplies before every Double it formats, so the
   * pattern left by one call never decides the next.
   */
  private static DecimalFormat d_doubleFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
  static {
    d_doubleFormat.applyPattern("0.000000E000");
  }

  /**
   * Static, so setting it through any instance changes the number format for every later render in
   * the process.
   */
  private static boolean d_easyReadFormat = false;

  public void setEasyReadFormat(boolean yesNo) {
    if (d_easyReadFormat != yesNo) {
      d_easyReadFormat = yesNo;
    }
  }

  public boolean getEasyReadFormat() {
    return d_easyReadFormat;
  }

  /**
   * Used as the default set of types to parse, and by parseRecords to tell known-but-unrequested
   * leftovers from unknown ones.
   */
  public static Set<String> collectAllKnownFDSRecordTypes() {
    String[] types = {"BNDF", "GRID", "HEAD", "HEAT", "HOLE", "ISOF", "MISC", "RADI", "OBST",
        "PART", "PDIM", "PIPE", "PL3D", "RAMP", "REAC", "SLCF", "SPRK", "SURF", "THCP", "TIME",
        "TRNX", "TRNY", "TRNZ", "VENT", "SMOD"};
    return new HashSet<String>(new VectorFromArray(types));
  }

  /**
   * Parses every known type with an empty list of reference models and prints the collected
   * warning report to standard error.
   */
  public Set<Class> parseFile(String filename, PyroMod container) throws IOException,
      FDSRecordFormatException {
    return parseFile(filename, collectAllKnownFDSRecordTypes(), container);
  }

  /* returns the set of pyromod object classes that had a change due to the record parser
   */
  private Set<Class> parseFile(String filename,
      Set<String> fdsRecTypesToParse,
      PyroMod container) throws IOException, FDSRecordFormatException {
    FDSParsingInfo parseInfo = new FDSParsingInfo(fdsRecTypesToParse, container,
        new LinkedList<PyroMod>());
    Set<Class> affectedTypes = parseFile(filename, parseInfo);
    String report = parseInfo.getWarningReport().prepareReport();
    System.err.println(report);
    return affectedTypes;
  }

  /**
   * Loads the whole file into memory first, so parsing works on a single CharSequence.
   */
  public Set<Class> parseFile(String filename, FDSParsingInfo parsingInfo) throws IOException,
      FDSRecordFormatException {
    // load up the file's data
    CharSequence cb = getBufferFromFile(filename);
    return parseRecords(cb, filename, parsingInfo);
  }

  /* Returns a character buffer containing the contents of a file. The line
   * separators are put back in after BufferedReader strips them out.
   */
  private CharSequence getBufferFromFile(String filename) throws IOException {
    // Reads the file as UTF-8 line by line and re-appends the platform line separator after each
    // line, even a final line that had none. parse() counts that same separator, so its line
    // numbers hold whatever line endings the file used.
    try (BufferedReader br =
        new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"))) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
        sb.append(System.getProperty("line.separator"));
      }
      return sb;
    }
  }

  /**
   * Same as the file path, but for text already in memory and with caller-supplied reference
   * models; unlike the public filename overload, it prints no warning report.
   */
  public Set<Class> parseRecords(CharSequence recordText, String filename, PyroMod container,
      Collection<PyroMod> referenceMods) throws IOException, FDSRecordFormatException {
    FDSParsingInfo pi = new FDSParsingInfo(collectAllKnownFDSRecordTypes(), container, referenceMods);
    Set<Class> affectedTypes = parseRecords(recordText, filename, pi);
    return affectedTypes;
  }

  public Set<Class> parseRecords(CharSequence recordText, String filename, FDSParsingInfo parsingInfo)
      throws IOException, FDSRecordFormatException {
    // Updates stay paused for the whole parse and are resumed once at the end with an open event,
    // even if an exception is thrown.
    parsingInfo.getContainer().pauseUpdates(false);
    try {
    // part 1: divide up the FDS data into input records
    FDSInputRecord[] records = parse(recordText, filename);
    // part 2: track which records have not been processed yet
    HashSet<FDSInputRecord> unprocessedRecs = new HashSet<FDSInputRecord>(records.length);
    // Every record starts as unprocessed; process() removes each one that some processor accepts.
    for (int i = 0; i < records.length; i++) {
      unprocessedRecs.add(records[i]);
    }
    parsingInfo.fileParsingStarted(filename);
    // part 3: process the records of interest into their desired domain objects
    Queue processorQueue = queueNecessaryProcessors(parsingInfo);
    // Processors run in the dependency order built by queueNecessaryProcessors, and each scans the
    // whole array. A record can therefore be seen by several processors, and it counts as
    // processed once any one of them accepts it.
    Iterator processorIt = processorQueue.iterator();
    while (processorIt.hasNext()) {
      FDSRecordProcessor processor = (FDSRecordProcessor) processorIt.next();
      process(records, processor, unprocessedRecs);
    }
    if (unprocessedRecs.size() > 0) {
      Collection<FDSInputRecord> unprocessableRecs;
      // When the flag is false, all leftovers are kept. When it is true, records of a known type
      // outside the requested set are dropped silently, while unknown types and requested types
      // that no processor took are kept. For example, parsing only GRID would drop a leftover HEAT
      // record but keep a leftover FOO record.
      if (!parsingInfo.markRecsAsUnprocessedOnlyIfTrulyUnprocessable()) {
        unprocessableRecs = unprocessedRecs;
      } else {
        unprocessableRecs = new LinkedList<FDSInputRecord>();
        Set<String> knownFDSTypes = collectAllKnownFDSRecordTypes();
        for (FDSInputRecord nextUnproc : unprocessedRecs) {
          if (knownFDSTypes.contains(nextUnproc.getType())
              && !parsingInfo.getParsingTypes().contains(nextUnproc.getType())) {
            // skip these records which are known but are
            // not set to be parsed by the client
          } else {
            unprocessableRecs.add(nextUnproc);
          }
        }
      }
      if (!unprocessableRecs.isEmpty()) {
        // The leftovers are appended to any text already stored, so parsing several files into one
        // model accumulates them. They are re-rendered by renderRecords, not copied verbatim.
        String unprocessedRecordsStr = parsingInfo.getContainer().getUnprocessedRecords();
        String nl = System.getProperty("line.separator");
        unprocessedRecordsStr += renderRecords(unprocessableRecs) + nl;
        parsingInfo.getContainer().setUnprocessedRecords(unprocessedRecordsStr);
      }
    }
    // Runs only when no exception occurred; the finally block below still resumes updates either
    // way.
    parsingInfo.fileParsingFinished();
    } finally {
      parsingInfo.getContainer().resumeUpdates(PyroModDomainEvent.newOpenInstance());
    }
    return parsingInfo.getPyroObjectTypesAffected();
  }

  /* Orders the processors so that types which others depend on are processed first
   */
  private Queue<FDSRecordProcessor> queueNecessaryProcessors(FDSParsingInfo parsingInfo) {
    // The TreeSet removes duplicate type names coming from overlapping dependency chains and gives
    // the sort a fixed starting order.
    Set<String> typesNeeded = new TreeSet<String>();
    collectNeededFDSTypesForProcessingRecursive(parsingInfo.getParsingTypes(),
        typesNeeded, parsingInfo);
    String[] types = typesNeeded.toArray(new String[typesNeeded.size()]);
    // A type whose processor depends on another sorts after it. Unrelated types are ordered by how
    // many types they depend on, fewest first. For example, if A depends on B, compare(A, B)
    // returns 1 and B's processor is queued first.
    Arrays.sort(types, new Comparator<String>() {
      @Override
      public int compare(String type1, String type2) {
        if (type1.equals(type2)) {
          return 0;
        } else if (FDSRecordProcessorFactory
            .type1ProcessorDependsOnType2Processor(type1, type2)) {
          return 1;
        } else if (FDSRecordProcessorFactory
            .type1ProcessorDependsOnType2Processor(type2, type1)) {
          return -1;
        } else {
          // compare # of dependencies to priortize order in which records get processed
          return Integer.compare(
            FDSRecordProcessorFactory.getFDSTypesDependendedOn(type1).size(),
            FDSRecordProcessorFactory.getFDSTypesDependendedOn(type2).size());
        }
      }
    });
    Queue<FDSRecordProcessor> processorQueue = new LinkedList<FDSRecordProcessor>();
    for (int i = 0; i < types.length; i++) {
      // The factory can return null for a type; such a type gets no processor, and its records
      // stay unprocessed unless another processor accepts them.
      FDSRecordProcessor processor =
          FDSRecordProcessorFactory.getProcessor(types[i], parsingInfo);
      if (processor != null) {
        processorQueue.add(processor);
      }
    }
    return processorQueue;
  }

  /**
   * Adds each type and then recurses into the types it depends on, so typesNeeded ends up holding
   * the transitive closure. For example, a desired {A} where A needs B and B needs C yields {A, B,
   * C}.
   */
  private void collectNeededFDSTypesForProcessingRecursive(Set<String> desiredTypes,
      Set<String> typesNeeded,
      FDSParsingInfo parsingInfo) {
    for (String type : desiredTypes) {
      typesNeeded.add(type);
      Set<String> dependedOnTypes =
          FDSRecordProcessorFactory.getFDSTypesDependendedOn(type);
      collectNeededFDSTypesForProcessingRecursive(dependedOnTypes, typesNeeded, parsingInfo);
    }
  }

  /* Strips comments and splits the data into input records, tracking line numbers for debugging
   */
  private static FDSInputRecord[] parse(CharSequence data, String sourceFile)
      throws FDSRecordFormatException {
    StringBuffer newData = new StringBuffer();
    Vector<FDSInputRecord> records = new Vector<FDSInputRecord>();
    // Matches from "//" or "!" up to, but not including, the next line break, so the line
    // structure of the text survives removal.
    String regex = new String("(?://|!)[^\\r\\n]*");
    Pattern commentPat = Pattern.compile(regex);
    Matcher matcher = commentPat.matcher(data);
    int start = 0;
    int end = 0;
    // Copies the text between comment matches, with end marking where the last comment stopped.
    // For example, "a // x\nb" becomes "a \nb".
    while (matcher.find()) {
      start = matcher.start();
      newData.append(data.subSequence(end, start).toString());
      end = matcher.end();
    } // end of while()
    newData.append(data.subSequence(end, data.length()).toString());
    // regex to detect records
    regex = new String("&([^/]*)/([^&\\n]*)");
    Pattern recordPattern = Pattern.compile(regex);
    matcher = recordPattern.matcher(newData.toString());
    int lastIndex = 0;
    // Line numbers are computed against the original data, comments included, by searching for
    // each record's stripped text after the previous match.
    String dataString = data.toString();
    int totalNL = 0;
    String nl = System.getProperty("line.separator");
    while (matcher.find()) {
      String text = matcher.group(1);
      String comment = matcher.group(2).trim();
      // deal with debug info
      int nlSearchBegin = lastIndex;
      int beginLineNum = -1, endLineNum = -1;
      // If a comment sat inside a record, its stripped text no longer occurs in the original, so
      // index is -1. Both line numbers then stay -1, and lastIndex and the running total do not
      // advance.
      int index = dataString.indexOf(text, lastIndex);
      if (index >= 0) {
        lastIndex = index + text.length();
        String trimmedDataString = dataString.substring(nlSearchBegin, index);
        int lastNLIndex = 0, nlIndex, numNL = 0;
        // Counts the separators between the end of the previous record and the start of this one,
        // and adds them to the running total.
        while ((nlIndex = trimmedDataString.indexOf(nl, lastNLIndex)) >= 0) {
          numNL++;
          lastNLIndex = nlIndex + 1;
        } // end of while
        totalNL += numNL;
        // For example, with two line breaks before the record and one inside it, beginLineNum is 3
        // and endLineNum is 4.
        beginLineNum = totalNL + 1;
        lastNLIndex = 0;
        numNL = 0;
        while ((nlIndex = text.indexOf(nl, lastNLIndex)) >= 0) {
          numNL++;
          lastNLIndex = nlIndex + 1;
        } // end of while
        totalNL += numNL;
        endLineNum = totalNL + 1;
      }
      FDSInputRecord r = new FDSInputRecord(text, comment,
          new FDSInputRecordDebugInfo(sourceFile, text, beginLineNum, endLineNum));
      // Records whose type comes back null are dropped here, so they reach neither the processors
      // nor the unprocessed text.
      if (r.getType() != null) {
        records.add(r);
      } // end of if
    }
    return records.toArray(new FDSInputRecord[records.size()]);
  }

  private void process(FDSInputRecord[] records,
      FDSRecordProcessor recProcessor,
      HashSet<FDSInputRecord> unprocessedRecs) throws FDSRecordFormatException {
    for (int i = 0; i < records.length; i++) {
      // A true return marks the record as handled for the whole parse, not just for this
      // processor.
      if (recProcessor.process(records[i])) {
        unprocessedRecs.remove(records[i]);
      } // end of if
    }
    // call done method
    recProcessor.done();
  }

  /*
   * @return a collection of collections of pyromanager objects. the internal collections are of the
   * same pyromanager class
   */
  private static Collection<Collection<IFDSRenderable>> collectAllFDSRenderableObjectsByType(PyroMod model,
      String filename, Set<Class> types) {
    // rasterize any non-rasterized objects so they can be exported to an
    // FDS file properly
    model.getRasterizations().rasterizeObjects();
    // The rasterized fragments are filtered per class below, so each class picks up only its own
    // fragments.
    Collection<?> frags = model.getRasterizations().getFrags(true);
    Collection<Collection<IFDSRenderable>> pyroObjectsByType =
        new Vector<Collection<IFDSRenderable>>(types.size());
    // Each class contributes exactly one inner collection, which may be empty. Managers of
    // FDSObject subclasses contribute their fragments together with their objects, other
    // IFDSRenderable classes contribute only the manager's objects, and any other class
    // contributes nothing.
    for (Class c : types) {
      IPyroManager man = model.getEltaBexManager(c);
      if (FDSObject.class.isAssignableFrom(man.getVClass())) {
        Collection<FDSObject> fdsTypefrags = new FilteredCollection<FDSObject>(frags, c);
        Collection<IFDSRenderable> objs = new ArrayList<IFDSRenderable>(frags.size() + man
            .toCollection().size());
        // add both the rasterized fragments of this type and the manager's objects
        objs.addAll(fdsTypefrags);
        objs.addAll(man.toCollection());
        pyroObjectsByType.add(objs);
      } else if (IFDSRenderable.class.isAssignableFrom(c)) {
        pyroObjectsByType.add(man.toCollection());
      }
    }
    return pyroObjectsByType;
  }

  /* Writes the default texture of each texture used by the materials into the output directory.
   */
  public static void copyTextures(TextureDB texDB, File outDir, MaterialList mats) {
    // The TreeSet collapses materials that share a texture ID, so each texture is written once.
    Set<String> needed = new TreeSet<String>();
    for (Material mat : mats) {
      TextureInfo ti = mat.getTextureInfo();
      if (ti != null) {
        String texname = ti.getTexID();
        needed.add(texname);
      }
    }

    for (String texname : needed) {
      // Checked only when assertions are enabled; otherwise an unknown name simply yields whatever
      // getDefaultInfo returns.
      assert (texDB.names().contains(texname));
      TextureInfo texinfo = texDB.getDefaultInfo(texname);
      if (texinfo != null) {
        String texID = texinfo.getTexID();
        Texture tex = texDB.getTexture(texID);
        // The output file is named after the default info's texture ID, which can differ from the
        // material's ID collected above.
        File texFile = new File(outDir, texID);
        try {
          texFile.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
          continue;
        }
        // The text after the last dot is the ImageIO format name, so "brick.jpg" gives "jpg". An
        // ID without a dot passes the whole ID.
        String extn = texID.substring(texID.lastIndexOf('.') + 1);
        ImageOutputStream fios = null;
        try {
          fios = new FileImageOutputStream(texFile);
          ImageIO.write(tex.getImage(), extn, fios);
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          try {
            if (fios != null) {
              fios.close();
            }
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      }
    }
  }

  public static void copySprinklers(File sprkDir, File outDir, SprkList inUse) {
    for (SprkRecord sprk : inUse) {
      // The sprinkler file name is built from the make, so records that share a make copy the same
      // file again.
      String fn = sprk.getMake() + ".spk";
      FilenameFilter filt = createFilter(sprkDir, fn);
      List<File> srcArr = IOUtil.listFiles(sprkDir, filt);
      // Exactly one matching file is required; both zero and several matches print a message and
      // skip this sprinkler.
      if (srcArr.size() != 1) {
        System.err.println("unable to find sprinkler db file: " + fn);
        continue;
      }
      File src = srcArr.get(0);
      File dest = new File(outDir, fn);
      try {
        // The destination is created only when it does not exist yet, and failing to create it
        // skips the copy for this sprinkler.
        if (!dest.exists() && !dest.createNewFile()) {
          IOException e = new IOException("unable to create destination file" + fn);
          throw e;
        }
      } catch (IOException e) {
        e.printStackTrace();
        continue;
      }
      try {
        copyFile(src, dest);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private static FilenameFilter createFilter(final File dir, final String fn) {
    return (new FilenameFilter() {
      @Override
      public boolean accept(File ckDir, String ckFn) {
        // Accepts only entries directly in the given directory whose names match, ignoring case.
        return ckDir.equals(dir) && ckFn.equalsIgnoreCase(fn);
      }
    });
  }

  private static void copyFile(File src, File dest) throws IOException {
    CopyFile.copy(src, dest);
  }

  /* only write those records which should roundtrip */
  public static final Set<Class> WRITE_RECS;
  static {
    // These classes form the type set that writeFile and renderAllPyroRecords pass to
    // collectAllFDSRenderableObjectsByType.
    WRITE_RECS = new HashSet<Class>();
    WRITE_RECS.add(FDSComposite.class);
    WRITE_RECS.add(AlignedBlock.class);
    WRITE_RECS.add(FDSConvexPoly.class);
    WRITE_RECS.add(Wall.class);
    WRITE_RECS.add(AlignedHole.class);
    WRITE_RECS.add(Hole.class);
    WRITE_RECS.add(Vent.class);
    WRITE_RECS.add(Slab.class);
    WRITE_RECS.add(BNDFRecord.class);
    WRITE_RECS.add(Grid.class);
    WRITE_RECS.add(HeadRecord.class);
    WRITE_RECS.add(IsofRecord.class);
    WRITE_RECS.add(PyroMod.MiscRecord.class);
    WRITE_RECS.add(RadiRecord.class);
    WRITE_RECS.add(PipeRecord.class);
    WRITE_RECS.add(PL3DRecord.class);
    WRITE_RECS.add(SlcfRecord.class);
    WRITE_RECS.add(SprkRecord.class);
    WRITE_RECS.add(ThcpRecord.class);
    WRITE_RECS.add(PyroMod.TimeRecord.class);
    WRITE_RECS.add(Floor.class);
    WRITE_RECS.add(SmodRecord.class);
    WRITE_RECS.add(HeatDetector.class);
  }

  public static void writeFile(String filename, PyroMod model) throws IOException {
    writeFile(filename, model, collectAllFDSRenderableObjectsByType(model, filename, WRITE_RECS));
  }

  /* @param pyroObjectsByType an unsorted/unsynchronized collection of collections of pyromanager objects
   */
  public static void writeFile(String filename,
      PyroMod model,
      Collection<Collection<IFDSRenderable>> pyroObjectsByType) throws IOException {
    File file = new File(filename);
    // The CHID derived from the output name names both the .ge1 and .ini files, which are placed
    // in the output file's directory.
    String chid = HeadRecord.getProperCHID(filename);
    String ge1Name = chid + ".ge1";
    File ge1File = new File(file.getParentFile(), ge1Name);
    boolean ge1Written = GE1File.writeFile(ge1File.getAbsolutePath(), model);
    String oldGE1 = null;
    // While the file is written, the MISC record's render file points at the new .ge1 name; the
    // old value is restored once writing is done.
    if (ge1Written) {
      model.pauseUpdates(false);
      oldGE1 = model.getMiscManager().getMiscRecord().getRenderFile();
      model.getMiscManager().getMiscRecord().setRenderFile(ge1Name);
      model.resumeUpdates();
    }
    String sviniName = chid + ".ini";
    File sviniFile = new File(file.getParentFile(), sviniName);
    // The .ini file is always written, with BLOCKLOCATION included only when a .ge1 file was
    // produced.
    writeSmokeViewIni(sviniFile, ge1Written);
    PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
    writer.println(file.getName());
    writer.println("Generated by EltaBex (c) 2002-2006");
    writer.println(DateFormat.getDateTimeInstance().format(new Date()));
    writer.println();
    // Holds the records that parseRecords could not process, so they are written back ahead of the
    // generated section.
    String userText = model.getUnprocessedRecords();
    if (userText != null && userText.length() > 0) {
      writer.println("-------------User Section (not generated by EltaBex)-------------");
      writer.println();
      writer.print(userText); // already has newlines at end of strings so don't println
      writer.println();
      writer.println();
    }
    writer.println("--------------------EltaBex-generated Section--------------------");
    writer.println();
    writer.println(renderPyroRecords(model, filename, pyroObjectsByType));
    writer.println();
    writer.close();
    if (ge1Written) {
      model.pauseUpdates(false);
      model.getMiscManager().getMiscRecord().setRenderFile(oldGE1);
      model.resumeUpdates();
    }
  }

  private static void writeSmokeViewIni(File file, boolean writeGE1) throws IOException {
    // Each preference takes two lines, the name and then the value; for example, "BLOCKLOCATION"
    // followed by "5".
    PrintWriter iniWriter = new PrintWriter(new BufferedWriter(new FileWriter(file)));
    if (writeGE1) {
      // specify blocks for geom files
      writeSVINIPref(iniWriter, "BLOCKLOCATION", 5);
    }
    writeSVINIPref(iniWriter, "SHOWNORMALWHENSMOOTH", 1);
    iniWriter.close();
  }

  private static void writeSVINIPref(PrintWriter writer, String pref, Object value) {
    writer.println(pref);
    writer.println(value.toString());
  }

  private static void writeGE1File(String filename, PyroMod model) throws IOException {}

  public static String renderAllPyroRecords(PyroMod mod, String filename) {
    return renderPyroRecords(mod, filename, collectAllFDSRenderableObjectsByType(mod,
        filename, WRITE_RECS));
  }

  /* @param objectsByType an unsorted collection of collections of pyromanagers. Each constituent
   * collection is of the same IPyroManager type.
   */
  public static String renderPyroRecords(PyroMod mod, String filename,
      Collection<Collection<IFDSRenderable>> objectsByType) {
    // temporarily set the CHID so rasterized records pick it up
    mod.pauseUpdates(false);
    // The head record's CHID is set to the filename exactly as passed in and restored at the end.
    // Each change is wrapped in pauseUpdates and resumeUpdates.
    String oldCHID = mod.getHeadManager().getHeadRecord().getCHID();
    mod.getHeadManager().getHeadRecord().setCHID(filename);
    mod.resumeUpdates();
    // collect dependencies so all objects needed for rendering are included
    Collection<Collection<IFDSRenderable>> objectsToWrite = mod
        .getDependencyManager().collectObjects(objectsByType);
    // re-sort objectsToWrite so they are grouped by FDS name
    Map<String, Collection<IFDSRenderable>> sortedObjectsToWrite =
        new TreeMap<String, Collection<IFDSRenderable>>();
    for (Collection<? extends IFDSRenderable> objects : objectsToWrite) {
      // Empty groups are skipped because the FDS type is read from a group's first object.
      if (objects.size() == 0) {
        continue;
      }
      IFDSRenderable firstObject = objects.iterator().next();
      // Groups that share an FDS type name are merged. The TreeMap then writes the types in
      // alphabetical order.
      Collection<IFDSRenderable> existingOfType =
          sortedObjectsToWrite.get(firstObject.getFDSType());
      if (existingOfType == null) {
        existingOfType = new Vector<IFDSRenderable>(objects.size());
        sortedObjectsToWrite.put(firstObject.getFDSType(), existingOfType);
      }
      existingOfType.addAll(objects);
    }
    StringBuffer text = new StringBuffer();
    // Collect all FDS records from each manager and serialize
    Iterator<String> fdsNameIt = sortedObjectsToWrite.keySet().iterator();
    for (Collection<IFDSRenderable> values : sortedObjectsToWrite.values()) {
      String fdsType = fdsNameIt.next();
      Vector<FDSInputRecord> recordsToWrite = new Vector<FDSInputRecord>();
      collectInputRecords(values, recordsToWrite);
      renderPyroRecords(recordsToWrite, fdsType, text);
    }
    // restore the original CHID
    mod.pauseUpdates(false);
    mod.getHeadManager().getHeadRecord().setCHID(oldCHID);
    mod.resumeUpdates();
    return text.toString();
  }

  private static void collectInputRecords(Collection<IFDSRenderable> fdsRenderableObjects,
      Collection<FDSInputRecord> inputRecords) {
    for (IFDSRenderable o : fdsRenderableObjects) {
      // Each object appends its own records, which may be zero or several.
      o.getInputRecords(inputRecords);
    }
  }

  /* @param inputRecords all the input records of an FDS Type
   */
  private static void renderPyroRecords(Collection<FDSInputRecord> inputRecords,
      String fdsType,
      StringBuffer text) {
    // A type with no records writes no text at all, not even the blank separator line.
    if (inputRecords.isEmpty()) {
      // nothing to print for this FDS type
      return; // SKIP
    }
    String nl = System.getProperty("line.separator");
    for (FDSInputRecord rec : inputRecords) {
      text.append(renderRecord(rec));
    }
    // A blank line follows each type's group of records.
    text.append(nl);
  }

  /* @param rec an FDS input record @return the String representation of the record: the record
   * type followed by all key/value pairs, the end character and the comment, if any.
   */
  public static String renderRecord(FDSInputRecord rec) {
    StringBuffer text = new StringBuffer();
    // Any DISABLED value, whatever it holds, prefixes the line with "//". Because the record is
    // rendered on a single line, parse() strips the whole record as a comment when it is read
    // back.
    if (rec.getValue("DISABLED") != null) {
      // disabled record
      text.append("//");
    }
    text.append(REC_START_CHAR);
    text.append(rec.getType());
    // get all keys in order of insertion
    String[] keys = rec.getKeys();
    for (int i = 0; i < keys.length; i++) {
      text.append(" ");
      String keyStr = keys[i];
      // For example, type GRID with key IBAR holding Integer 10 and comment "main" renders as
      // "&GRID IBAR=10/ main" followed by a line separator.
      text.append(keyStr + "=");
      text.append(renderValue(rec.getValue(keys[i])));
    }
    // append record end character
    text.append(REC_END_CHAR);
    // append comment if any
    String comment = rec.getComment();
    if (comment != null) {
      text.append(" " + comment);
    }
    // newline
    text.append(System.getProperty("line.separator"));
    return text.toString();
  }

  /* Serializes the specified collection of records using the text in each input record unprocessed.
   */
  private static String renderUnprocessedRecords(Collection<FDSInputRecord> recs) {
    StringBuffer text = new StringBuffer();
    for (FDSInputRecord rec : recs) {
      text.append(renderUnprocRecord(rec));
    }
    return text.toString();
  }

  /* Renders the specified record normally if it lacks debug info, otherwise
   * renders it as it was originally. */
  private static String renderUnprocRecord(FDSInputRecord rec) {
    if (rec.getDebugInfo() == null) {
      return renderRecord(rec);
    }
    // Wraps the stored original text back in "&" and "/". Any trailing comment after the original
    // slash is not included.
    return REC_START_CHAR
        + rec.getDebugInfo().getOriginalText()
        + REC_END_CHAR
        + System.getProperty("line.separator");
  }

  public static String renderRecords(FDSInputRecord[] recs) {
    return renderRecords(Arrays.asList(recs));
  }

  /**
   * Re-renders each record through renderRecord, so the output reflects the parsed keys and values
   * rather than the original layout.
   */
  public static String renderRecords(Collection<FDSInputRecord> recs) {
    StringBuffer text = new StringBuffer();
    for (FDSInputRecord rec : recs) {
      text.append(renderRecord(rec));
    }
    return text.toString();
  }

  /* @param obj @return the FDS text form of the value; handles booleans, strings,
   * doubles, integers and Vectors of same.
   */
  private static String renderValue(Object obj) {
    StringBuffer text = new StringBuffer();
    // Elements are rendered recursively and joined with ", ", so nested Vectors flatten into one
    // list. For example, [1, 2.5] gives "1, 2.500000E000".
    if (obj instanceof Vector) {
      Vector v = (Vector) obj;
      for (int i = 0; i < v.size(); i++) {
        if (i > 0) {
          text.append(", ");
        }
        text.append(renderValue(v.get(i)));
      } // end of for()
    } else if (obj instanceof Boolean) {
      if (((Boolean) obj).booleanValue()) {
        text.append(".TRUE.");
      } else {
        text.append(".FALSE.");
      } // end of if()
    } else if (obj instanceof String) {
      // The string is wrapped in single quotes exactly as it is.
      text.append("'" + obj.toString() + "'");
    } else if (obj instanceof Double) {
      // insure that all double's are in the # format recognized by
      // FDS
      // x.xxxxxxExyyy
      if (!d_easyReadFormat) {
        d_doubleFormat.applyPattern("0.000000E000");
      } else {
        double doubleNum = ((Double) obj).doubleValue();
        // For magnitudes from 0.01 to 0.4999, four decimals are used; 0.25 gives "0.2500".
        // Magnitudes from 0.5 to 999, and exactly 0, use two decimals; 12.5 gives "12.50".
        // Anything else, such as 0.45 or 1500, falls back to scientific notation, so 1500 gives
        // "1.500000E003".
        if ((Math.abs(doubleNum) >= 0.01) && (Math.abs(doubleNum) <= 0.4999)) {
          d_doubleFormat.applyPattern("0.0000");
        } else if (((Math.abs(doubleNum) >= 0.5) && (Math.abs(doubleNum) <= 999))
            || doubleNum == 0) {
          d_doubleFormat.applyPattern("0.00");
        } else {
          d_doubleFormat.applyPattern("0.000000E000");
        }
      }
      String doubleTxt = d_doubleFormat.format(((Double) obj).doubleValue());
      text.append(doubleTxt);
    } else if (obj instanceof Integer) {
      text.append(obj.toString());
    } else {
      // Any other type, such as Long or Float, throws here. A null value throws
      // NullPointerException from getClass() instead.
      throw new IllegalArgumentException("Unknown value type: " + obj.getClass().getName());
    } // end of if
    return text.toString();
  }
}
