// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): chooses the image of a texture button in the material dialog.
package thunderheadeng.scene3d.gui.materialdlg;

import thunderheadeng.gui.ImageBtn;

/**
 * Called when the user clicks an image button of the material dialog.
 */
public interface IImageBtnListener
{
	/**
	 * Lets the user choose a new image for btn and sets it there.
	 *
	 * @param name what the image is for (e.g. "Diffuse")
	 * @return false if nothing was chosen
	 */
	boolean chooseNewImage(ImageBtn btn, String name);
}
