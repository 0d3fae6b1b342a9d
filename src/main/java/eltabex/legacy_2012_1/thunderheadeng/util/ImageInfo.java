package eltabex.legacy_2012_1.thunderheadeng.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image from the start of its data, without decoding the image.
 */
public class ImageInfo
{
	private InputStream d_in;
	private int d_width;
	private int d_height;

	public void setInput(InputStream in)
	{
		d_in = in;
	}

	/**
	 * Reads the image header.
	 * @return false if the data is not an image of a known format
	 */
	public boolean check()
	{
		try (ImageInputStream iis = ImageIO.createImageInputStream(d_in)) {
			if (iis == null)
				return false;
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext())
				return false;
			ImageReader reader = readers.next();
			try {
				// Forward-only, with metadata ignored: only the header needed for the size is
				// read.
				reader.setInput(iis, true, true);
				// Index 0 is the first image; in multi-image data only its size is reported.
				d_width = reader.getWidth(0);
				d_height = reader.getHeight(0);
				return true;
			} finally {
				// Releases the reader even if reading the size fails.
				reader.dispose();
			}
		} catch (IOException e) {
			// Read failures count as not an image; width and height then keep their earlier
			// values.
			return false;
		}
	}

	public int getWidth()
	{
		return d_width;
	}

	public int getHeight()
	{
		return d_height;
	}
}
