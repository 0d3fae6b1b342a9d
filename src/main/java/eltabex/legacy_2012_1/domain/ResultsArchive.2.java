package eltabex.legacy_2012_1.domain;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.io.IOUtil;

/**
 * Support class for single and multiple result-archiving operations.
 * <p>
 * General information:
 * <ul>
 *  <li>All archives names must be unique, but should be nonempty.</li>
 *  <li>Different organizational methods may be used by different archives within the
 *      same domain.</li>
 * </ul>
 *
 */
public class ResultsArchive extends APyroObject {
  static final long serialVersionUID = 1;

  /**
   * Singletons; readResolve in each class keeps deserialized methods identical to these.
   */
  public static final Directory DIRECTORY = new Directory();
  public static final Compressed COMPRESSED = new Compressed();
  public static final Uncompressed UNCOMPRESSED = new Uncompressed();
  /**
   * Order here is the order presented for choosing a method.
   */
  public static final List<IMethod> ALL_METHODS = Arrays.asList(
    DIRECTORY, UNCOMPRESSED, COMPRESSED
  );

  /**
   * Keyed by name, so a record whose name is already present replaces the old one.
   */
  private final Map<String, Record> d_records;


  public ResultsArchive() {
    d_records = new HashMap<>();
  }


  public void addArchive(final Record record) {
    d_records.put(record.name, record);
    changedEvt();
  }


  public void deleteArchive(final Record record) {
    // Removes by name only; any record with that name goes, even a different instance.
    d_records.remove(record.name);
    changedEvt();
  }


  /**
   * Returns a collection of all available result archive records.
   *
   * @return A collection of result archive records.
   */
  public Collection<Record> getAllRecords() { return d_records.values(); }


  /**
   * Keeps only records whose archive exists on disk in outputDir, checked for each call.
   */
  public List<Record> getActiveArchives(final File outputDir) {
    final List<Record> active = new ArrayList<Record>(d_records.size());
    for (final Record rec : d_records.values()) {
      if (rec.method.exists(outputDir, rec.name)) active.add(rec);
    }

    return active;
  }


  //================================================================================================
  // Public classes, interfaces, static holders
  //================================================================================================

  public static interface IMethod extends Serializable {

    public void archive(File srcDir, File dstDir, String archiveName,
                        boolean retainCurrentResults, Object options)
        throws IOException;


    public void restore(File srcArchiveDir, String archiveName, File dstDir,
                        boolean retainArchive)
        throws IOException;


    public boolean exists(File dir, String name);


    @Override
    public String toString();

  }



  /**
   * Immutable description of one archive; dateCreated is a raw long whose meaning is set by
   * callers.
   */
  public static class Record implements Serializable {
    static final long serialVersionUID = 1;

    public final long dateCreated;
    public final IMethod method;
    public final String name;


    public Record(final String name, final IMethod method, final long dateCreated) {
      this.name = name;
      this.method = method;
      this.dateCreated = dateCreated;
    }

  }



  public static class Directory implements IMethod {
    static final long serialVersionUID = 1;


    /**
     * Private so DIRECTORY stays the sole instance apart from deserialization.
     */
    private Directory() { }


    @Override
    public String toString() { return Intl.intl("Store in new results directory"); }


    @Override
    public void archive(final File srcDir, final File dstDir, final String archiveName,
                        final boolean retainCurrentResults, final Object options)
        throws IOException
    {
      final File dest = new File(dstDir, archiveName);
      exchange(srcDir, dest, retainCurrentResults);
    }


    @Override
    public void restore(final File srcArchiveDir, final String srcArchiveName,
                        final File dstDir, final boolean retainArchive)
        throws IOException
    {
      final File src = new File(srcArchiveDir, srcArchiveName);
      exchange(src, dstDir, retainArchive);
    }


    private void exchange(final File source, final File dest, final boolean retainSource)
        throws IOException
    {
      // Refuses to overwrite anything already at the destination.
      if (dest.exists()) {
        throw new IOException(String.format(Intl.intl("%s already exists."), dest.getAbsolutePath()));
      }

      if (!retainSource) {
        // Try to rename the direcory and copy if not possible.
        if (!source.renameTo(dest)) {
          IOUtil.copyDir(source, dest);
          IOUtil.delete(source);
        }
      }
      else IOUtil.copyDir(source, dest);
    }


    /**
     * A plain file with the archive name does not count.
     */
    public boolean exists(final File dir, final String name) {
      final File file = new File(dir, name);
      return file.exists() && file.isDirectory();
    }


    /**
     * Deserialization returns the shared instance so identity comparisons with DIRECTORY hold.
     */
    private Object readResolve() throws ObjectStreamException {
      return DIRECTORY;
    }

  }



  /**
   * Archives into a single name.zip file; subclasses choose the compression.
   */
  private static abstract class Zipped implements IMethod {
    static final long serialVersionUID = 1;

    /**
     * Zips the contents of the results directory to a zip file.
     *
     * @param resultsDir The directory containing the results.
     * @param zipFile The location of the zip file.
     * @param options Implementation-specific interpretation.
     * @throws IOException
     */
    protected abstract void zip(File resultsDir, File zipFile, Object options)
        throws IOException;


    public void archive(final File srcDir, final File dstDir, final String archiveName,
                        final boolean retainCurrentResults, final Object options)
        throws IOException
    {
      final File outFile = getResultFile(dstDir, archiveName);
      if (outFile.exists()) {
        throw new IOException(String.format(Intl.intl("%s already exists."), outFile.getAbsolutePath()));
      }

      zip(srcDir, outFile, options);
      // Source is deleted only after the zip is checked, so a failed check throws and the results
      // stay in place.
      IOUtil.checkZippedFile(srcDir, outFile);
      if (!retainCurrentResults) IOUtil.delete(srcDir);
    }


    public boolean exists(final File dir, final String name) {
      final File file = getResultFile(dir, name);
      return file.exists() && file.isFile();
    }


    protected static File getResultFile(File dir, String archiveName) {
      return new File(dir, archiveName + ".zip");
    }


    public void restore(final File srcArchiveDir, final String srcArchiveName,
                        final File dstDir, final boolean retainArchive)
        throws IOException
    {
      final File src = getResultFile(srcArchiveDir, srcArchiveName);
      // Unlike Directory, restoring does not check whether dstDir already exists.
      IOUtil.unzip(src, dstDir);
      IOUtil.checkUnzippedFile(src, dstDir);

      // Archive is deleted only after a successful unzip check.
      if (!retainArchive) IOUtil.delete(src);
    }

  }



  public static class Uncompressed extends Zipped {
    static final long serialVersionUID = 1;


    @Override
    public String toString() { return Intl.intl("Store in uncompressed ZIP"); }


    @Override protected void zip(final File resultsDir, final File zipFile,
                                 final Object options) throws IOException
    {
      // Level 0 with compression off stores the entries as they are.
      IOUtil.zip(resultsDir, zipFile, false, 0);
    }


    private Object readResolve() throws ObjectStreamException {
      return UNCOMPRESSED;
    }

  }



  public static class Compressed extends Zipped {
    static final long serialVersionUID = 1;


    @Override
    public String toString() { return Intl.intl("Store in compressed ZIP"); }


    @Override protected void zip(final File resultsDir, final File zipFile,
                                 final Object options) throws IOException
    {
      // Callers must pass CompressedOptions; a null or wrong type fails at the cast when
      // assertions are disabled.
      assert options instanceof CompressedOptions;

      final CompressedOptions co = (CompressedOptions)options;
      IOUtil.zip(resultsDir, zipFile, true, co.compressionLevel);
    }


    private Object readResolve() throws ObjectStreamException {
      return COMPRESSED;
    }

  }



  /**
   * Holds the level passed to IOUtil.zip; the range is not checked here.
   */
  public static class CompressedOptions {

    public final int compressionLevel;


    public CompressedOptions(final int level) { this.compressionLevel = level; }

  }

}
