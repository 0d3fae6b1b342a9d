// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the material database a material dialog shows and edits.
package thunderheadeng.scene3d.gui.materialdlg;

import java.util.Collection;

import javafx.stage.FileChooser.ExtensionFilter;

import thunderheadeng.util.FileFilters;

/**
 * The materials offered by a material dialog.
 */
public interface IMaterialDB
{
	/** Every material of the database. */
	Collection<?> flatten();

	/** The image files that can be imported as textures. */
	default ExtensionFilter[] getFileFilters()
	{
		return new ExtensionFilter[] { FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF,
				FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_TIFF,
				FileFilters.EXT_FILTER_TARGA };
	}
}
