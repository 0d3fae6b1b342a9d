package eltabex.legacy_2012_1.legacy.v31.domain.texture;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.legacy_2012_1.thunderheadeng.image.Image;

public class BufferModelImage extends ModelImage
{
    static final long serialVersionUID = 1L;

    private Image d_baseImage;
    private String d_id;

    /**
     * Restores fields, then names nameless images after d_id so every converted image has a
     * filename.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // local images did not used to have names, but still need filenames
        if (d_baseImage.getFilename() == null)
            d_baseImage = Image.legacySetName(d_id, d_baseImage);
    }

    protected Image convertImage() 
    {
        return d_baseImage;
    }
}

// kate: indent-width 4; replace-tabs on;
