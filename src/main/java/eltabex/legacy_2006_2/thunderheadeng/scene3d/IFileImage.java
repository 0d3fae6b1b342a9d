package eltabex.legacy_2006_2.thunderheadeng.scene3d;

/**
 * An image loaded from a file.
 */
public interface IFileImage
{
	/**
	 * @return the name of the file the image came from
	 */
	public String getFilename();
}
