package eltabex.legacy_2006_2.domain;

import java.awt.image.BufferedImage;

/**
 * A texture image loaded into the texture database, with the id (file name) it is known by.
 * TextureDB saves the id and image itself, so this class is not serialized.
 */
public class Texture {
	private final String d_imageID;
	private final BufferedImage d_image;

	/**
	 * Neither argument is checked for null, and the image is held by reference, not copied.
	 */
	public Texture(String imageID, BufferedImage image) {
		d_imageID = imageID;
		d_image = image;
	}

	public String getImageID() {
		return d_imageID;
	}

	public BufferedImage getImage() {
		return d_image;
	}
}
