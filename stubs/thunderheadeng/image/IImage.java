// Stand-in for the maker's thunderheadeng library (not available): IImage, an encoded image file
// (PNG, JPEG, ...) known by its file name, whose bytes may be held in memory ("cached").
package thunderheadeng.image;

import thunderheadeng.io.streamsrc.IStreamSrc;

/**
 * Encoded image, read from its file or held in memory.
 */
public interface IImage
{
	/**
	 * @return the file the image comes from
	 */
	String getFilename();

	int getWidth();

	int getHeight();

	/**
	 * @return true if the encoded bytes are held in memory
	 */
	boolean isCached();

	/**
	 * @return true if the image data can be had (held in memory, or its file exists)
	 */
	boolean isValid();

	/**
	 * @return a source of the encoded bytes
	 */
	IStreamSrc getSource();

	/**
	 * Writes the encoded bytes, unchanged, to a file.
	 * @param options save options of the image library
	 * @return true on success
	 */
	boolean save( String filename, int options );

	/**
	 * @return this image with its bytes held in memory (this if already so, or if its file
	 *   cannot be read)
	 */
	IImage cacheImage();

	/**
	 * @return an image equal to this one that compares and hashes by content cheaply
	 */
	IImage makeHashable();
}
