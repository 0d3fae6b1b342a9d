package eltabex.legacy_2006_2.legacy.v17;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * A texture as the texture database held it before version 17: the image file name, the image
 * and where it was loaded from (a higher origin overrides a lower one).
 */
public class TextureInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String d_fileName;
	/**
	 * BufferedImage is not serializable, so it is skipped by default serialization and rebuilt in
	 * readObject.
	 */
	private transient BufferedImage d_image;
	private int d_origin;

	public TextureInfo(String fileName, BufferedImage image, int origin) {
		d_fileName = fileName;
		d_image = image;
		d_origin = origin;
	}

	/**
	 * The image is not a serializable object; its encoded bytes follow the fields.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Null when no registered reader recognizes the bytes, which leaves the texture without an
		// image.
		d_image = ImageIO.read(in);
	}

	public String getFileName() {
		return d_fileName;
	}

	public BufferedImage getImage() {
		return d_image;
	}

	public int getOrigin() {
		return d_origin;
	}
}
