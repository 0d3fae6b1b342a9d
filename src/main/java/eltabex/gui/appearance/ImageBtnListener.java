/*
 * Picks image files for material image buttons through one shared instance, and remembers the last
 * file picked so the next chooser starts from there. The chooser starts at the button's current
 * image file if that file exists on disk, otherwise at the remembered file, otherwise at the saved
 * open-directory preference. A successful pick updates both the preference and the remembered file
 * before the image is loaded, so even a failed load moves the next starting point.
 */
package eltabex.gui.appearance;

import java.io.File;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.appearance.MaterialDB;

import thunderheadeng.gui.ImageBtn;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.gui.materialdlg.IImageBtnListener;

/**
 * ImageBtnListener for Material image buttons. Keeps track of default location for future button choices.
 */
public class ImageBtnListener implements IImageBtnListener {

    /**
     * Shared by every caller, so the remembered file carries over from one button to the next.
     */
    public static final ImageBtnListener INSTANCE = new ImageBtnListener();

    /**
     * Null until the first pick or setDefaultFile call; while it is null, the chooser falls back
     * to the open-directory preference.
     */
    private File d_defaultFile;

    /**
     * set the default file from which to import textures
     *
     * @param file the file to start the next image choice from
     */
    public void setDefaultFile(final File file) {
        d_defaultFile = file;
    }

    @Override
    public boolean chooseNewImage(final ImageBtn btn, final String name) {

        final IImage currImg = btn.getImage();
        final File defFile = currImg != null && new File(currImg.getFilename()).exists() ?
                new File(currImg.getFilename()) : d_defaultFile;

        final guiJFXFileChooser chooser = new guiJFXFileChooser(defFile != null ? defFile.getName() : null,
                                                     defFile != null ? defFile.getAbsolutePath() : PyroPrefs.get(PyroPrefs.OPEN_DIR_PREF),
                                                String.format(Intl.intl("Choose %s Image"), name),true,true,false,
                                                     EltaBex.getApp().getMediator().getAppearances().getFileFilters());

        final File f = chooser.showOpenDialog();
        // A cancelled dialog leaves the preference, the remembered file and the button unchanged.
        if (f == null) return false;

        PyroPrefs.set(PyroPrefs.OPEN_DIR_PREF, f.getParent());
        d_defaultFile = f;

        final IImage img = MaterialDB.loadImage(f.getAbsolutePath());
        if (img == null) return false;  // Something went wrong.

        // The button is changed and marked modified only when the loaded image is a different
        // object from its current one.
        if (img != btn.getImage()) {
            btn.setImage(img);
            btn.setModified(true);
        }

        return true;
    }

}
