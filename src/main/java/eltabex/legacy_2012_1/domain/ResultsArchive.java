/*
 * Keeps a name-keyed set of archived result records and defines the storage methods that move a
 * results directory into an archive and back. A Record names an archive and holds the IMethod that
 * wrote it; that method later reports whether the archive still exists on disk and performs the
 * restore. Directory moves or copies the folder as it is. The two zip methods share the archive,
 * restore and existence logic and differ only in how they call IOUtil.zip. Each change to the
 * record map fires changedEvt.
 */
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

public class ResultsArchive extends APyroObject {
	static final long serialVersionUID = 1L;
	
	/**
	 * Shared instances; the readResolve methods below map deserialized methods back to these, so
	 * records read back refer to the same objects.
	 */
	public static final Directory DIRECTORY = new Directory();
	public static final Compressed COMPRESSED = new Compressed();
	public static final Uncompressed UNCOMPRESSED = new Uncompressed();
	public static final List<IMethod> ALL_METHODS = Arrays.asList(DIRECTORY, UNCOMPRESSED, COMPRESSED);

	/**
	 * Keyed by Record.name, so adding a record whose name is already present replaces the earlier
	 * one.
	 */
	private final Map<String, Record> d_records = new HashMap();

	public void addArchive(Record record) {
		d_records.put(record.name, record);
		changedEvt();
		}

	public void deleteArchive(Record record) {
		d_records.remove(record.name);
		changedEvt();
		}

	/**
	 * Returns the map's live values view, not a copy, so later adds and deletes show through it.
	 */
	public Collection<Record> getAllRecords() {
		return d_records.values();
		}
	
	/**
	 * Keeps only records whose method still finds its archive in outputDir; archives gone from
	 * disk drop out here but stay in the map.
	 */
	public List<Record> getActiveArchives(File outputDir) {
		List<Record> active = new ArrayList(d_records.size());
		for (Record rec : d_records.values())
			if (rec.method.exists(outputDir, rec.name))
				active.add(rec);
		return active;
		}
	
	
	
	
	public static class Record implements Serializable {
		static final long serialVersionUID = 1L;

		public final IMethod method;
		public final String name;
		public final long dateCreated;
		
		public Record(String name, IMethod method, long dateCreated) {
			this.name = name;
			this.method = method;
			this.dateCreated = dateCreated;
			}
		}

	

	public interface IMethod extends Serializable {
		void archive(File srcDir, File dstDir, String archiveName, boolean retainCurrentResults, Object options) throws IOException;
		void restore(File srcArchiveDir, String srcArchiveName, File dstDir, boolean retainArchive) throws IOException;
		
		boolean exists(File dir, String name);
		String toString();
		}

	
	

	public static class Directory implements IMethod {
		static final long serialVersionUID = 1L;

		private Directory() {
			// empty
			}

		public String toString() {
			return Intl.intl("Store in new results directory");
			}
		
		public void archive(File srcDir, File dstDir, String archiveName, boolean retainCurrentResults, Object options) throws IOException {
			File dest = new File(dstDir, archiveName);
			exchange(srcDir, dest, retainCurrentResults);
			}

		public void restore(File srcArchiveDir, String srcArchiveName, File dstDir, boolean retainArchive) throws IOException {
			File src = new File(srcArchiveDir, srcArchiveName);
			exchange(src, dstDir, retainArchive);
			}
		
		/**
		 * Refuses to overwrite an existing destination. When the source need not be kept, a rename
		 * is tried first. If the rename fails, or the source must be retained, the tree is copied
		 * instead, and the source is deleted afterwards only when it is not retained.
		 */
		private void exchange(File source, File dest, boolean retainSource) throws IOException {
			if (dest.exists())
				throw new IOException(String.format(Intl.intl("%s already exists."), dest.getAbsolutePath()));
			if (!retainSource && source.renameTo(dest))
				return; // successful moving
			// else unsuccessful or source has to be retained: copy; delete source
			IOUtil.copyDir(source, dest);
			if (retainSource)
				return;
			// else delete and return
			IOUtil.delete(source);
			return;
			}

		/**
		 * The archive counts only if a directory of that name exists; a plain file with the name
		 * does not match.
		 */
		public boolean exists(File dir, String name) {
			File file = new File(dir, name);
			return file.exists() && file.isDirectory();
			}

		private Object readResolve() throws ObjectStreamException {
			return DIRECTORY;
			}
		}





	private static abstract class Zipped implements IMethod {
		static final long serialVersionUID = 1L;

		protected abstract void zip(File resultsDir, File zipFile, Object options) throws IOException;

		/**
		 * The source directory is deleted only after checkZippedFile returns, so a check that
		 * throws leaves the current results in place.
		 */
		public void archive(File srcDir, File dstDir, String archiveName, boolean retainCurrentResults, Object options) throws IOException {
			File outFile = getResultFile(dstDir, archiveName);
			if (outFile.exists())
				throw new IOException(String.format(Intl.intl("%s already exists."), outFile.getAbsolutePath()));
			zip(srcDir, outFile, options);
			IOUtil.checkZippedFile(srcDir, outFile); // throws
			if (!retainCurrentResults)
				IOUtil.delete(srcDir);
			}

		public boolean exists(File dir, String name) {
			File file = getResultFile(dir, name);
			return file.exists() && file.isFile();
			}
		
		/**
		 * Archives are stored as the name plus ".zip"; for example "run1" in dir becomes
		 * dir/run1.zip.
		 */
		protected static File getResultFile(File dir, String archiveName) {
			return new File(dir, archiveName + ".zip");
			}
		
		/**
		 * The archive is deleted only after the unzipped contents pass checkUnzippedFile.
		 */
		public void restore(File srcArchiveDir, String srcArchiveName, File dstDir, boolean retainArchive) throws IOException {
			File src = getResultFile(srcArchiveDir, srcArchiveName);
			IOUtil.unzip(src, dstDir);
			IOUtil.checkUnzippedFile(src, dstDir);
			
			if (!retainArchive)
				IOUtil.delete(src);
			}
		}





	public static class CompressedOptions {
		public final int compressionLevel;
		
		public CompressedOptions(int level) {
			this.compressionLevel = level;
			}
		}

	public static class Uncompressed extends Zipped {
		static final long serialVersionUID = 1L;

		public String toString() {
			return Intl.intl("Store in uncompressed ZIP");
			}

		/**
		 * Ignores options and calls IOUtil.zip with compression off and level 0.
		 */
		protected void zip(File resultsDir, File zipFile, Object options) throws IOException {
			// no compression options
			IOUtil.zip(resultsDir, zipFile, false, 0);
			}
		
		private Object readResolve() throws ObjectStreamException {
			return UNCOMPRESSED;
			}
		}

	public static class Compressed extends Zipped {
		static final long serialVersionUID = 1L;

		public String toString() {
			return Intl.intl("Store in compressed ZIP");
			}

		/**
		 * Requires options to be a CompressedOptions; its compressionLevel goes straight to
		 * IOUtil.zip with compression on.
		 */
		protected void zip(File resultsDir, File zipFile, Object options) throws IOException {
			assert options instanceof CompressedOptions;
			CompressedOptions co = (CompressedOptions) options;
			IOUtil.zip(resultsDir, zipFile, true, co.compressionLevel);
			}
		
		private Object readResolve() throws ObjectStreamException {
			return COMPRESSED;
			}
		}

	}
