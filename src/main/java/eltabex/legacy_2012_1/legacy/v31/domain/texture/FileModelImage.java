package eltabex.legacy_2012_1.legacy.v31.domain.texture;

import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.image.ImageManager;

public class FileModelImage extends ModelImage 
{
    static final long serialVersionUID = 1L;

    private String d_filename;

    protected Image convertImage()
    {
        // Reuse an image already loaded for this filename,
        // otherwise load it without caching.
        Image img = ImageManager.getImage(d_filename);
        if (img == null)
            img = Image.loadUncached(d_filename);
        return img;
    }
}

// kate: indent-width 4; replace-tabs on;
