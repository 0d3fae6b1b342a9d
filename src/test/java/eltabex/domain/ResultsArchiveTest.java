package eltabex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Restoring archived results. */
class ResultsArchiveTest {

	/**
	 * The archive holds a directory entry followed by a file below it, so the restore has to
	 * accept a folder entry before that folder's contents.
	 */
	@Test
	void zipWithDirectoryEntriesRestores(@TempDir Path dir) throws Exception {
		// as other zip tools write it: the folder's own entry before the files inside it
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dir.resolve("run1.zip").toFile()))) {
			// A directory entry has a name ending in "/" and no data.
			zos.putNextEntry(new ZipEntry("results/"));
			zos.closeEntry();
			zos.putNextEntry(new ZipEntry("results/run1_hrr.csv"));
			zos.write("s,kW\n".getBytes());
			zos.closeEntry();
		}
		File dst = dir.resolve("restored").toFile();

		ResultsArchive.COMPRESSED.restore(dir.toFile(), "run1", dst, true);

		// The path inside the archive is kept below dst, folder included.
		assertEquals("s,kW\n", Files.readString(dst.toPath().resolve("results/run1_hrr.csv")));
	}
}
