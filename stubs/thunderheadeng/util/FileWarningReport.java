// Stand-in for the maker's thunderheadeng library (not available): the report of the warnings found while reading a file, sorted by line.
package thunderheadeng.util;

/**
 * A WarningReport of FileWarnings, with columns line, warning and action taken.
 */
public class FileWarningReport extends WarningReport<FileWarning> {

	public FileWarningReport() {
		super(FileWarning.class, FileWarning.getWarningInfoTypes(), FileWarning.getWarningInfoDescriptions(),
			FileWarning.WARNINGINFO_LINE_NUMBER);
	}
}
