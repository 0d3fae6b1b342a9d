package eltabex.io;

import static eltabex.Intl.intl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;

/**
 * Various IO utility functions.
 */
public class IOUtil {
	/**
	 * Creates a zipped version of <code>srcFile</code> named
	 * <code>zipFile</code>.
	 * @param srcFile The input file, which must be a file or directory that
	 * exists.
	 * @param zipFile The output zip file.
	 * @throws IOException If an IO error occurs.
	 */
	public static void zip(File srcFile, File zipFile) throws IOException {
		zip(srcFile, zipFile, true, -1);
	}

	/**
	 * Creates a zipped version of <code>srcFile</code> named
	 * <code>zipFile</code>.
	 * @param srcFile The input file, which must be a file or directory that
	 * exists.
	 * @param zipFile The output zip file.
	 * @param compress Should compression be used?
	 * @param compressionLevel If compressing, the level of compression, which
	 * should be from <code>Deflater.NO_COMPRESSION</code> (0) to
	 * <code>Deflater.BEST_COMPRESSION</code> (9). A value of
	 * <code>Deflater.DEFAULT_COMPRESSION</code> (-1) selects the default
	 * level.
	 * @throws IOException If an IO error occurs.
	 */
	public static void zip(File srcFile, File zipFile, boolean compress,
			int compressionLevel) throws IOException {
		// Null when zipFile is a bare relative name; the helpers only pass outDir along and never
		// read it.
		File outDir = zipFile.getParentFile();
		ZipOutputStream os = new ZipOutputStream(
				new BufferedOutputStream(new FileOutputStream(zipFile)));
		// STORED entries must have their size and CRC set before putNextEntry, which newZipEntry
		// does by reading each file one extra time before it is copied.
		os.setMethod(compress ? ZipOutputStream.DEFLATED
				: ZipOutputStream.STORED);
		if (compress)
			os.setLevel(compressionLevel);
		try {
			byte[] buffer = new byte[1024*16];
			// Entry names are relative to root, so zipping a directory drops the directory's own
			// name and zipping a single file stores just its name.
			File root = srcFile.isDirectory() ? srcFile : srcFile.getParentFile();
			zip(outDir, root, os, compress, buffer, srcFile);
		} finally {
			// Closing writes the central directory; a zip left unclosed after an exception is
			// incomplete.
			os.close();
		}
	}

	/**
	 * One buffer is shared across the whole recursive walk, so no call may keep data in it between
	 * entries.
	 */
	private static void zip(File outDir, File inRootDir, ZipOutputStream os,
			boolean compress, byte[] buffer, File inFile) throws IOException {
		// Empty directories get no entry of their own and so are not restored by unzip.
		if (inFile.isDirectory()) {
			for (File file : listFiles(inFile))
				zip(outDir, inRootDir, os, compress, buffer, file);
		} else {
			String relName = FilenameManager.getRelativeFilename(inRootDir,
					inFile, false);
			ZipEntry entry = newZipEntry(inFile, relName, compress);
			os.putNextEntry(entry);
			copyFile(inFile, os, buffer);
			os.closeEntry();
		}
	}

	/**
	 * For DEFLATED entries the stream fills in size and CRC itself once the entry is closed.
	 */
	private static ZipEntry newZipEntry(File file, String entryName,
			boolean compressed) throws IOException {
		ZipEntry entry = new ZipEntry(entryName);
		entry.setTime(file.lastModified());
		if (!compressed) {
			entry.setSize(file.length());
			// If the file changes between this pass and the copy, the stored CRC no longer matches
			// the data and reading the entry back fails.
			entry.setCrc(calcChecksumCRC32(file));
		}
		return entry;
	}

	private static void copyFile(File inFile, OutputStream os, byte[] buffer)
			throws IOException {
		InputStream is = new FileInputStream(inFile);
		try {
			int copied;
			while ((copied = is.read(buffer)) != -1)
				os.write(buffer, 0, copied);
		} finally {
			is.close();
		}
	}

	private static void copyFile(InputStream is, File outFile, byte[] buffer)
			throws IOException {
		OutputStream os = new FileOutputStream(outFile);
		try {
			int copied;
			while ((copied = is.read(buffer)) != -1)
				os.write(buffer, 0, copied);
		} finally {
			os.close();
		}
	}

	/**
	 * Unzips the contents of <code>zipFile</code> into <code>dstDir</code>.
	 * @param zipFile The input zip file.
	 * @param dstDir The output directory.
	 * @throws IOException If an IO error occurs.
	 */
	public static void unzip(File zipFile, File dstDir) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			byte[] buffer = new byte[1024*16];
			// A trailing separator is added so that a sibling such as "out2" cannot pass a prefix
			// test against "out".
			String dstRoot = dstDir.getCanonicalPath();
			if (!dstRoot.endsWith(File.separator))
				dstRoot += File.separator;
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File dstFile = new File(dstDir, entry.getName());
				// reject entries that would be written outside dstDir
				if (!dstFile.getCanonicalPath().startsWith(dstRoot)) {
					String msg = String.format(intl(
							"Zip entry is outside of the target directory: %s."),
							entry.getName());
					throw new IOException(msg);
				}
				File dstParent = dstFile.getParentFile();
				// mkdirs can return false when another thread created the directory first; the
				// exists check is done first, so that case counts as success only when it already
				// existed.
				if (!dstParent.exists() && !dstParent.mkdirs()) {
					String msg = String.format(intl(
							"Could not make parent directories for %s."),
							dstFile.getAbsolutePath());
					throw new IOException(msg);
				}
				if (entry.isDirectory()) {
					if (!dstFile.exists() && !dstFile.mkdirs()) {
						throw new IOException(String.format(
								intl("Could not create directory, %s."),
								dstFile.getAbsolutePath()));
					}
					continue;
				}
				InputStream eis = zf.getInputStream(entry);
				try {
					// Directory entries (names ending in a separator) are made above, so only
					// file entries reach here.
					copyFile(eis, dstFile, buffer);
				} finally {
					eis.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	/**
	 * Splits the absolute path of <code>file</code> into each successive parent
	 * directory, including <code>file</code> itself, and with the first element
	 * being its root element.
	 * @param file The file to split.
	 * @return An array with the root directory, if any, the parent
	 * directories, and the file itself.
	 */
	public static File[] split(File file) {
		try {
			// If canonicalising fails the path is split as given, so a relative file yields only
			// its relative parents, without a root.
			file = file.getCanonicalFile();
		} catch (IOException e) {
			// just ignore exception
		}
		ArrayDeque<File> files = new ArrayDeque<File>();
		while (file != null) {
			// addFirst puts the root at index 0; for "/a/b" the result is "/", "/a", "/a/b".
			files.addFirst(file);
			file = file.getParentFile();
		}
		return files.toArray(new File[files.size()]);
	}

	/**
	 * Calculates the CRC-32 checksum of the given file.
	 * @param file The file to check.
	 * @return The CRC-32 of the file.
	 * @throws IOException If an exception occurs.
	 */
	public static long calcChecksumCRC32(File file) throws IOException {
		CRC32 checksum = new CRC32();
		calcChecksum(file, checksum);
		return checksum.getValue();
	}

	/**
	 * Calculates the checksum of the given file.
	 * @param file The file to check.
	 * @param checksum The object to handle the checksum.
	 * @throws IOException If an exception occurs.
	 */
	public static void calcChecksum(File file, Checksum checksum)
			throws IOException {
		CheckedInputStream is = null;
		try {
			is = new CheckedInputStream(new FileInputStream(file), checksum);
			byte[] buffer = new byte[1024*16];
			// Reading through CheckedInputStream updates the checksum, so the loop only has to
			// drain the file.
			while (is.read(buffer) >= 0) {
				// nothing to do
			}
		} finally {
			if (is != null)
				is.close();
		}
	}

	/**
	 * Copies the directory <code>inDir</code> to <code>outDir</code> such
	 * that the contents of <code>inDir</code> end up in <code>outDir</code>.
	 * @param inDir The directory to copy.
	 * @param outDir The output directory. If it does not exist, it will be
	 * created.
	 * @throws IOException If an exception occurs.
	 */
	public static void copyDir(File inDir, File outDir) throws IOException {
		// Only checked with assertions on; otherwise a plain file makes listFiles return an empty
		// list and only outDir is created.
		assert inDir.isDirectory();
		if (!outDir.exists() && !outDir.mkdirs()) {
			throw new IOException(String.format(
					intl("Could not create directory, %s."),
					outDir.getAbsolutePath()));
		}
		for (File inFile : listFiles(inDir)) {
			File outFile = new File(outDir, inFile.getName());
			if (inFile.isFile())
				CopyFile.copyFileStream(inFile, outFile);
			else
				copyDir(inFile, outFile);
		}
	}

	/**
	 * Returns an immutable view of all files in the given directory, or the
	 * empty list if the given file does not represent a directory.
	 * @param dir The directory to list.
	 * @return A list of files in this directory.
	 * @see File#listFiles()
	 */
	public static List<File> listFiles(File dir) {
		File[] files = dir.listFiles();
		// File.listFiles returns null for a non-directory or an IO error; both are turned into an
		// empty list.
		return files == null ? Collections.<File>emptyList()
				: Arrays.asList(files);
	}

	/**
	 * Returns an immutable view of all files in the given directory that
	 * pass through the filter, or the empty list if the given file does not
	 * represent a directory.
	 * @param dir The directory to list.
	 * @param filter The filename filter.
	 * @return A list of files in this directory.
	 * @see File#listFiles(FilenameFilter)
	 */
	public static List<File> listFiles(File dir, FilenameFilter filter) {
		File[] files = dir.listFiles(filter);
		return files == null ? Collections.<File>emptyList()
				: Arrays.asList(files);
	}

	/**
	 * Returns an immutable view of all filenames in the given directory that
	 * pass through the filter, or the empty list if the given file does not
	 * represent a directory.
	 * @param dir The directory to list.
	 * @param filter The filename filter.
	 * @return A list of filenames in this directory.
	 * @see File#list(FilenameFilter)
	 */
	public static List<String> listFilenames(File dir, FilenameFilter filter) {
		String[] names = dir.list(filter);
		return names == null ? Collections.<String>emptyList()
				: Arrays.asList(names);
	}

	/**
	 * Checks that the zip file, <code>zipFile</code>, contains all unique files
	 * in <code>srcFile</code> with the correct size. This assumes that the zip
	 * file was made with recursive relative path naming; if <code>srcFile</code>
	 * is a file, then all entries are assumed to have the same name; otherwise,
	 * they are assumed to be relative to <code>srcFile</code>. Only each file
	 * with its exact size is confirmed. If there are multiple copies of the same
	 * file, then only one is counted. This method cannot identify if there are
	 * duplicate files, different files with the same size, or other entries
	 * (although if it this happens, then<code>srcFile</code> was probably
	 * modified during zip compression).
	 * @param srcFile The previously compressed top-level file.
	 * @param zipFile The compressed file.
	 * @throws IOException If the zip file does not contain all of the unique
	 * files in <code>srcFile</code> with the correct size, or if any other
	 * IO error occurs.
	 */
	public static void checkZippedFile(File srcFile, File zipFile)
			throws IOException {
		if (!zipFile.exists()) {
			throw new IOException(String.format(intl("%s does not exist."),
					zipFile.getAbsolutePath()));
		}
		ZipFile zf = new ZipFile(zipFile);
		try {
			// Directories are left out because zip writes entries only for files, so the counts
			// can match.
			List<File> files = listAllFiles(srcFile, false);
			List<ZipEntry> entries = toList(zf.entries());
			if (files.size() != entries.size()) {
				String msg = String.format(intl("Zip file does not contain " +
						"the correct number of entries: expected %1$d, " +
						"found %2$d."), files.size(), entries.size());
				throw new IOException(msg);
			}
			File commonDir = srcFile.isDirectory() ? srcFile
					: srcFile.getParentFile();
			Map<String, ZipEntry> nameMap =
					new HashMap<String, ZipEntry>(entries.size());
			for (ZipEntry entry : entries) {
				// Entry names are resolved against the same root zip used, so both sides compare
				// as canonical paths.
				File entryFile = new File(commonDir, entry.getName());
				String canonicalPath = getCanonicalPath(entryFile);
				// A repeated entry name replaces the earlier one here, so duplicates collapse to
				// one map key.
				nameMap.put(canonicalPath, entry);
			}
			for (File inputFile : files) {
				String canonicalPath = getCanonicalPath(inputFile);
				ZipEntry entry = nameMap.get(canonicalPath);
				if (entry == null) {
					String msg = String.format(intl("Zip file is missing " +
							"entry for %s."), inputFile.getAbsolutePath());
					throw new IOException(msg);
				}
				long size = entry.getSize();
				// getSize is -1 when the archive does not record the size, and then no size check
				// is done.
				if (size != -1 && size != inputFile.length()) {
					String msg = String.format(intl("Entry, %1$s, in zip " +
							"file is the wrong size: expected %2$d, found " +
							"%3$d."), entry.getName(), inputFile.length(), size);
					throw new IOException(msg);
				}
			}
		} finally {
			zf.close();
		}
	}

	private static String getCanonicalPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			// just ignore exception
			return file.getAbsolutePath();
		}
	}

	/**
	 * Checks that <code>destDir</code> contains all unique files in
	 * <code>zippedFile</code> with the correct size. Only the listed file
	 * entries are checked for containment and size; extraneous files may be
	 * in <code>destDir</code>. Each unique file's size is also checked. If
	 * there are duplicate files, then only one has its size checked. This
	 * cannot confirm if there are multiple different files with the same size,
	 * in which case these files will only be counted once.
	 * @param zippedFile The previously compressed file.
	 * @param destDir The uncompressed output directory.
	 * @throws IOException If the destination directory does not contain all
	 * the unique files in <code>zippedFile</code> with the correct size, or if
	 * any other IO error occurs.
	 */
	public static void checkUnzippedFile(File zippedFile, File destDir)
			throws IOException {
		ZipFile zf = new ZipFile(zippedFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(destDir, entry.getName());
				// Only presence and size are checked (a directory entry only for presence); content
				// and extra files in destDir are not.
				if (!outFile.exists()) {
					throw new IOException(String.format(intl("%s could not " +
							"be extracted from zip file."), entry.getName()));
				}
				long size = entry.getSize();
				if (size != -1 && !entry.isDirectory() && size != outFile.length()) {
					throw new IOException(String.format(intl("Extracted " +
							"file, %1$s, is the wrong size: expected %2$d, " +
							"found %3$d."), entry.getName(), size,
							outFile.length()));
				}
			}
		} finally {
			zf.close();
		}
	}

	private static <T> List<T> toList(Enumeration<? extends T> enumeration) {
		List<T> list = new ArrayList<T>();
		while (enumeration.hasMoreElements())
			list.add(enumeration.nextElement());
		return list;
	}

	/**
	 * Lists all files in <code>file</code>, which may be a file or directory.
	 * @param file The file to list.
	 * @param includeDirs Include directory entries as well?
	 * @return The list of files.
	 */
	public static List<File> listAllFiles(File file, boolean includeDirs) {
		List<File> files = new ArrayList<File>();
		getAllFiles(file, files, includeDirs);
		return files;
	}

	private static void getAllFiles(File file, List<File> files,
			boolean includeDirs) {
		if (file.isDirectory()) {
			for (File child : listFiles(file))
				getAllFiles(child, files, includeDirs);
			// The directory is added after its children, so a deleting loop over the list empties
			// each directory before it is reached.
			if (includeDirs)
				files.add(file);
		} else {
			files.add(file);
		}
	}

	/**
	 * Deletes <code>file</code>. If it is a directory, all files and
	 * subdirectories are recursively removed.
	 * @param file The file to remove.
	 * @throws IOException If the file could not be deleted.
	 */
	public static void delete(File file) throws IOException {
		// Children are deleted first because File.delete fails on a non-empty directory.
		if (file.isDirectory()) {
			for (File child : listFiles(file))
				delete(child);
		}
		// A failure stops the walk part way, leaving whatever has not yet been deleted.
		if (!file.delete()) {
			throw new IOException(String.format(intl("Could not delete %s."),
					file.getAbsolutePath()));
		}
	}

	/**
	 * Creates a new PrintWriter that writes to the given file with UTF-8
	 * encoding.
	 * @param filename The output file name.
	 * @return A PrintWriter using UTF-8 encoding.
	 * @throws IOException If an IO error occurs.
	 */
	public static PrintWriter newPrintWriterUTF8(String filename)
			throws IOException {
		return newPrintWriter(filename, Charset.forName("UTF-8"));
	}

	/**
	 * Creates a new PrintWriter that writes to the given file with UTF-8
	 * encoding.
	 * @param f The output file.
	 * @return A PrintWriter using UTF-8 encoding.
	 * @throws IOException If an IO error occurs.
	 */
	public static PrintWriter newPrintWriterUTF8(File f) throws IOException {
		return newPrintWriter(f, Charset.forName("UTF-8"));
	}

	/**
	 * Creates a new PrintWriter that writes to the given file with the given
	 * encoding.
	 * @param filename The output file name.
	 * @param charset The character encoding.
	 * @return A PrintWriter using the given encoding.
	 * @throws IOException If an IO error occurs.
	 */
	public static PrintWriter newPrintWriter(String filename, Charset charset)
			throws IOException {
		// The caller owns the returned writer and must close it; PrintWriter swallows write
		// errors, which are seen only through checkError.
		return new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(filename), charset));
	}

	/**
	 * Creates a new PrintWriter that writes to the given file with the given
	 * encoding.
	 * @param file The output file.
	 * @param charset The character encoding.
	 * @return A PrintWriter using the given encoding.
	 * @throws IOException If an IO error occurs.
	 */
	public static PrintWriter newPrintWriter(File file, Charset charset)
			throws IOException {
		return new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(file), charset));
	}

}
