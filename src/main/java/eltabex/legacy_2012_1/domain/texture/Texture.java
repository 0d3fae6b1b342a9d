package eltabex.legacy_2012_1.domain.texture;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;

/**
 * A texture of the model: an image under the ID that surfaces refer to through their
 * {@link TextureInfo}.
 */
public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String d_imageID;
    private final Image d_image;

    public Texture(String imageID, Image image) {
        d_imageID = imageID;
        d_image = image;
    }

    public String getImageID() {
        return d_imageID;
    }

    public Image getImage() {
        return d_image;
    }

    public BufferedImage getBufferedImage() {
        // Throws NullPointerException when there is no image; isValid reports that case.
        return d_image.toBufferedImage();
    }

    /**
     * Whether the image could be loaded.
     */
    public boolean isValid() {
        return d_image != null && d_image.isValid();
    }

    /**
     * Whether a surface of the given model refers to this texture.
     */
    public boolean usedIn(PyroMod domain) {
        for (Surface surf : domain.getSurfaceMgr().flatten()) {
            final TextureInfo ti = surf.getTextureInfo();
            // Surfaces without TextureInfo are passed over; the first surface with a matching ID
            // ends the scan.
            if (ti != null && d_imageID.equals(ti.getTexID()))
                return true;
        }
        return false;
    }
}
