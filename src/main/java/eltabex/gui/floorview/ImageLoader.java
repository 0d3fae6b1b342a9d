/*
 * Supplies the background-image dialog with file selection and image loading. choose() opens a
 * chooser limited to six image formats and stores the picked file's folder as the open-directory
 * preference, so the next chooser starts there. load() reads the file through the image manager
 * and turns a null result or an out-of-memory failure into an IOException with a localized
 * message.
 */
package eltabex.gui.floorview;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;

import eltabex.Intl;
import eltabex.PyroPrefs;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.Image;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Pair;

public class ImageLoader implements BGImageDlg.IImageLoader {

    private static final FileChooser.ExtensionFilter FILTERS[] = { FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF, FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_TIFF, FileFilters.EXT_FILTER_TARGA };

    public ImageLoader() {
    }

    @Override
    public File choose(Component parent, final File currFile) {
        // With a current file the chooser starts on its name and path; without one it starts in
        // the remembered open directory.
        guiJFXFileChooser fileChooser = new guiJFXFileChooser(currFile != null ? currFile.getName() : null, currFile != null ? currFile.getAbsolutePath() : PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF), null, true, true, false, FILTERS);
        File f = fileChooser.showOpenDialog();

        // Cancelling returns null and leaves the preference untouched.
        if( f == null )
            return null;

        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());

        return f;
    }

    @Override
    public Pair<Image, BGImageXform> load(File file) throws IOException {
        String filename = file.getAbsolutePath();
        try {
            IImage img = ImageManager.getImage(filename);
            
            if( img == null )
                throw new IOException(Intl.intl("Could not load image."));

            // No transform is supplied; the pair's second element is always null.
            return new Pair<>((Image) img, null);
        }
        catch( OutOfMemoryError e ) {
            throw new IOException(Intl.intl("Unable to load image file, the file is too large."));
        }
    }
}
