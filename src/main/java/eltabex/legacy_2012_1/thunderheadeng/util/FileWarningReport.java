package eltabex.legacy_2012_1.thunderheadeng.util;

/**
 * A WarningReport of FileWarnings, with columns line, warning and action taken.
 */
public class FileWarningReport extends WarningReport<FileWarning> {

	public FileWarningReport() {
		// Columns and their headers both come from FileWarning, so they stay in step.
		super(FileWarning.class, FileWarning.getWarningInfoTypes(), FileWarning.getWarningInfoDescriptions(),
			FileWarning.WARNINGINFO_LINE_NUMBER);
	}
}
