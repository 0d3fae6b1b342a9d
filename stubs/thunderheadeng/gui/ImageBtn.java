// Stand-in for the maker's thunderheadeng library (not available): ImageBtn, a button that shows a
// thumbnail of the image it holds (as for a material's texture) and tracks whether it was changed.
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import thunderheadeng.image.IImage;

/**
 * Square button showing its image scaled to fit, with the image's file name as tool tip. It shows
 * nothing when it holds no image or the image cannot be decoded.
 */
public class ImageBtn extends JButton implements Modifiable
{
	private static final long serialVersionUID = 5934200171180465117L;

	/** Largest side of the thumbnail, in pixels. */
	private static final int THUMB = 64;

	private IImage d_image;

	private boolean d_modified;

	public ImageBtn()
	{
		setPreferredSize(new Dimension(THUMB + 10, THUMB + 10));
	}

	public IImage getImage()
	{
		return d_image;
	}

	public void setImage(IImage image)
	{
		d_image = image;
		setIcon(thumbnail(image));
		setToolTipText(image != null ? image.getFilename() : null);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	private static Icon thumbnail(IImage image)
	{
		if (image == null || !image.isValid())
			return null;
		try (InputStream in = image.getSource().openStream())
		{
			BufferedImage img = ImageIO.read(in);
			if (img == null)
				return null;
			double scale = Math.min(1.0, (double) THUMB / Math.max(img.getWidth(), img.getHeight()));
			int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
			int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
			return new ImageIcon(img.getScaledInstance(w, h, Image.SCALE_SMOOTH));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
