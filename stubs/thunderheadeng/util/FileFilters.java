// Stand-in for the maker's thunderheadeng library (not available): the file-chooser extension filters of the file types the program reads and writes.
package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Shared extension filters for file choosers.
 */
public class FileFilters
{
	public static final ExtensionFilter EXT_FILTER_ELTABEX = new ExtensionFilter("EltaBex Model Files (*.psm)", "*.psm");
	public static final ExtensionFilter EXT_FILTER_PSLIB = new ExtensionFilter("Model Check Library Files (*.pslib)", "*.pslib");
	public static final ExtensionFilter EXT_FILTER_ELTABEX_RESULTS_VISUALIZATION = new ExtensionFilter("Results Visualization Files (*.viz)", "*.viz");

	public static final ExtensionFilter EXT_FILTER_FDS6 = new ExtensionFilter("FDS Files (*.fds, *.txt)", "*.fds", "*.txt");
	public static final ExtensionFilter EXT_FILTER_FDS4 = new ExtensionFilter("FDS 4 Files (*.data)", "*.data");
	public static final ExtensionFilter EXT_FILTER_FDS6_DATABASE = new ExtensionFilter("FDS Database Files (*.fds)", "*.fds");
	public static final ExtensionFilter EXT_FILTER_SMOKEVIEW = new ExtensionFilter("Smokeview Files (*.smv)", "*.smv");
	public static final ExtensionFilter EXT_FILTER_SMOKEVIEW_INI = new ExtensionFilter("Smokeview INI Files (*.ini)", "*.ini");
	public static final ExtensionFilter EXT_FILTER_STL = new ExtensionFilter("STL Files (*.stl)", "*.stl");

	public static final ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter("Text Files (*.txt)", "*.txt");
	public static final ExtensionFilter EXT_FILTER_CSV = new ExtensionFilter("CSV Files (*.csv)", "*.csv");
	/** Programs: *.exe on Windows; other systems mark programs without an extension. */
	public static final ExtensionFilter EXT_FILTER_EXE = System.getProperty("os.name", "").startsWith("Windows")
		? new ExtensionFilter("Programs (*.exe)", "*.exe")
		: new ExtensionFilter("Programs", "*");

	public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter("BMP Images (*.bmp)", "*.bmp");
	public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter("GIF Images (*.gif)", "*.gif");
	public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter("JPEG Images (*.jpg, *.jpeg)", "*.jpg", "*.jpeg");
	public static final ExtensionFilter EXT_FILTER_JPEG_SINGLE = new ExtensionFilter("JPEG Images (*.jpg)", "*.jpg");
	public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter("PNG Images (*.png)", "*.png");
	public static final ExtensionFilter EXT_FILTER_PPM = new ExtensionFilter("PPM Images (*.ppm)", "*.ppm");
	public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter("TIFF Images (*.tif, *.tiff)", "*.tif", "*.tiff");
	public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter("Targa Images (*.tga)", "*.tga");
}
