// Stand-in for the maker's thunderheadeng library (not available): CopyFile, file copying
// helpers (plain copy, and copy into a one-entry zip archive).
package thunderheadeng.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File copying helpers.
 */
public class CopyFile
{
	/**
	 * Copies src to dest, replacing dest if it exists.
	 */
	public static void copy( File src, File dest ) throws IOException
	{
		copyFileStream( src, dest );
	}

	/**
	 * Copies src to dest byte for byte, replacing dest if it exists.
	 */
	public static void copyFileStream( File src, File dest ) throws IOException
	{
		Files.copy( src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING );
	}

	/**
	 * Writes a zip archive zipFile with one entry, named after src, holding src's bytes.
	 * @param level compression level as in java.util.zip.Deflater
	 */
	public static void copyAndZipFileStream( File src, File zipFile, int level ) throws IOException
	{
		try( ZipOutputStream zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( zipFile ))))
		{
			zos.setLevel( level );
			zos.putNextEntry( new ZipEntry( src.getName()));
			Files.copy( src.toPath(), zos );
			zos.closeEntry();
		}
	}
}
