package eltabex.legacy_2006_2.thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

/**
 * An image handed to the native renderer, saved as raw pixel rows. The fields are filled only by
 * deserialization; the 2006 converter reads them to rebuild today's image.
 */
public class Image implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Pixel rows of d_pitch bytes each, three bytes per pixel. */
	public byte[] d_bytes;
	/**
	 * The red byte of pixel (x, y) is at y * d_pitch + 3 * x + d_redOffset. Green and blue are
	 * found the same way.
	 */
	public int d_width;
	public int d_height;
	/** Bytes per row, including any padding. */
	public int d_pitch;
	/** Offsets of the red, green and blue bytes within a pixel. */
	public int d_redOffset;
	public int d_greenOffset;
	public int d_blueOffset;
}
