/*
 * Tracks archived result sets by name and supplies three storage methods that move a results
 * directory into or out of an archive: a plain directory, an uncompressed zip or a compressed zip.
 * Each Record names its archive and the method that made it, so getActiveArchives can ask that
 * method whether the archive still exists in a given output directory. Each concrete method class
 * has a readResolve that returns its shared constant, so records read back from a stream refer to
 * the same method instances as ALL_METHODS.
 */
package eltabex.domain;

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
 * Container for all archived result sessions, keyed by archive name.
 */
public class ResultsArchive extends APyroObject {

	static final long serialVersionUID = 0x0000000000000001L;

	public static final Directory DIRECTORY = new Directory();		// NOTE: deserialized via readResolve() to keep a single instance
	public static final Compressed COMPRESSED = new Compressed();
	public static final Uncompressed UNCOMPRESSED = new Uncompressed();

	/**
	 * Fixed-size list from Arrays.asList, in the order directory, uncompressed, compressed.
	 */
	public static final List<IMethod> ALL_METHODS = Arrays.asList(DIRECTORY, UNCOMPRESSED, COMPRESSED);

	/**
	 * Keyed by Record.name, so adding a record whose name is already present replaces the earlier
	 * record.
	 */
	private final Map<String, Record> d_records = new HashMap<String, Record>();


	public void addArchive(final Record record) {
		d_records.put(record.name, record);
		changedEvt();
	}
	public void deleteArchive(final Record record) {
		// Removal is by name only, so any stored record with that name is dropped, not just this
		// instance.
		d_records.remove(record.name);
		changedEvt();
	}
	public Collection<Record> getAllRecords() {
		// Returns the map's live values view, which reflects later adds and deletes.
		return d_records.values();
	}

	/**
	 * Get the subset of all stored archives that still exist in the given directory
	 */
	public List<Record> getActiveArchives(final File outputDir) {
		final List<Record> active = new ArrayList<>(d_records.size());
		// Each record's own method checks the file system on every call, so the result can change
		// as files are moved or deleted outside this class.
		for(Record rec : d_records.values())
			if(rec.method.exists(outputDir, rec.name))
				active.add(rec);
		return active;
	}


	// ============
	//		Util Classes
	// ============

	public static class Record implements Serializable {
		static final long serialVersionUID = 0x0000000000000001L;

		public final IMethod method;
		public final String name;
		public final long dateCreated;

		public Record(String name, IMethod method, long dateCreated) {
			this.name = name;
			this.method = method;
			this.dateCreated = dateCreated;
		}
	}

	public static interface IMethod extends Serializable {
		public void archive(final File srcDir, final File dstDir, final String archiveName, final boolean retainCurrentResults, Object options) throws IOException;
		public void restore(final File srcArchiveDir, final String srcArchiveName, final File dstDir, boolean retainArchive) throws IOException;
		public boolean exists(final File currDir, String srcArchiveName);
		public String toString();
	}


	public static class Directory implements IMethod {

		static final long serialVersionUID = 0x0000000000000001L;

		private Directory() { }
		@Override
		public String toString() {
			return Intl.intl("Store in new results directory");
		}
		@Override
		public void archive(final File srcDir, final File dstDir, final String archiveName, final boolean retainCurrentResults, Object options) throws IOException {
			final File dest = new File(dstDir, archiveName);
			exchange(srcDir, dest, retainCurrentResults);
		}
		@Override
		public void restore(final File srcArchiveDir, final String srcArchiveName, final File dstDir, final boolean retainArchive) throws IOException {
			final File src = new File(srcArchiveDir, srcArchiveName);
			exchange(src, dstDir, retainArchive);
		}
		private void exchange(final File src, final File dest, final boolean retainSrc) throws IOException {
			// Refuses to overwrite: an existing destination aborts before anything is moved or
			// copied.
			if(dest.exists()) throw new IOException(String.format(Intl.intl("%s already exists."), dest.getAbsolutePath()));
			if(!retainSrc) {
				// A rename is tried first; if it fails, the source is copied and then deleted, and
				// the delete is reached only when copyDir returns without throwing.
				if(!src.renameTo(dest)) {
					IOUtil.copyDir(src, dest);
					IOUtil.delete(src);
				}
			} else
				IOUtil.copyDir(src, dest);
		}
		@Override
		public boolean exists(final File currDir, final String srcArchiveName) {
			final File f = new File(currDir, srcArchiveName);
			// A plain file with the archive's name does not count; only a directory does.
			return f.exists() && f.isDirectory();
		}

		/**
		 * Replaces any deserialized copy with the shared DIRECTORY constant.
		 */
		private Object readResolve() throws ObjectStreamException { return DIRECTORY; }
	}


	private static abstract class Zipped implements IMethod {

		static final long serialVersionUID = 0x0000000000000001L;

		/**
		 * Hook for the two subclasses; options is passed through unchanged from archive.
		 */
		protected abstract void zip(final File sourceDir, final File zipFile, Object options) throws IOException;

		@Override
		public void archive(final File srcDir, final File dstDir, final String archiveName, final boolean retainCurrentResults, final Object options) throws IOException {
			final File outFile = getResultFile(dstDir, archiveName);
			// As with Directory, an existing target file aborts before zipping.
			if(outFile.exists()) throw new IOException(String.format(Intl.intl("%s already exists."), outFile.getAbsolutePath()));
			zip(srcDir, outFile, options);
			IOUtil.checkZippedFile(srcDir, outFile);					// always called to thoroughly check for expected files, paths, names
			// The source directory is deleted only after zip and checkZippedFile both return
			// without an exception.
			if(!retainCurrentResults) IOUtil.delete(srcDir);
		}
		@Override
		public boolean exists(final File currDir, final String srcArchiveName) {
			final File f = getResultFile(currDir, srcArchiveName);
			return f.exists() && f.isFile();
		}
		protected static File getResultFile(final File baseDir, String srcArchiveName) {
			// For example, base directory out and name run1 give out/run1.zip.
			return new File(baseDir, srcArchiveName + ".zip");
		}
		@Override
		public void restore(final File srcArchiveDir, final String srcArchiveName, final File dstDir, final boolean retainArchive) throws IOException {
			final File src = getResultFile(srcArchiveDir, srcArchiveName);			// src zip file
			IOUtil.unzip(src, dstDir);
			IOUtil.checkUnzippedFile(src, dstDir);											// always done to thoroughly check for expected files
			// The zip file is removed only after unzip and checkUnzippedFile return without an
			// exception.
			if(!retainArchive) IOUtil.delete(src);
		}
	}

	public static class Uncompressed extends Zipped {

		static final long serialVersionUID = 0x0000000000000001L;

		@Override
		public String toString() {
			return Intl.intl("Store in uncompressed ZIP");
		}
		@Override
		protected void zip(final File sourceDir, final File zipFile, Object options) throws IOException {
			// Writes without compression, passing level 0.
			IOUtil.zip(sourceDir, zipFile, false, 0);
		}

		private Object readResolve() throws ObjectStreamException { return UNCOMPRESSED; }
	}

	public static class Compressed extends Zipped {

		static final long serialVersionUID = 0x0000000000000001L;

		@Override
		public String toString() {
			return Intl.intl("Store in compressed ZIP");
		}
		@Override
		protected void zip(final File sourceDir, final File zipFile, Object options) throws IOException {
			// options must be a CompressedOptions; with assertions disabled, another type fails at
			// the cast, and null fails when compressionLevel is read.
			assert options instanceof CompressedOptions;
			final CompressedOptions co = (CompressedOptions) options;
			IOUtil.zip(sourceDir, zipFile, true, co.compressionLevel);
		}

		private Object readResolve() throws ObjectStreamException { return COMPRESSED; }
	}

	public static class CompressedOptions {
		public final int compressionLevel;
		public CompressedOptions(final int compressionLevel) {
			this.compressionLevel = compressionLevel;
		}
	}

	@Override
	public boolean isEquiv(Object obj) {
		// Equivalence is identity only; two archives with the same records are not equivalent.
		return this == obj;
	}
}
