// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the Swing component views are drawn on; paints its background only (no 3D drawing).
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Dimension;

import javax.swing.JPanel;

/** A Swing panel that views draw on. There is no 3D renderer: it paints its background only. */
public class RenderComponent extends JPanel implements IRenderSurface
{
	private static final long serialVersionUID = 1L;

	private int d_pauseCount = 0;
	private boolean d_renderPending = false;

	public RenderComponent()
	{
		this(null);
	}

	/** @param sharingSurface a surface to share display resources with (none are held here) */
	public RenderComponent(IRenderSurface sharingSurface)
	{
		setOpaque(true);
		setMinimumSize(new Dimension(0, 0));
	}

	@Override
	public void render()
	{
		if (d_pauseCount > 0)
			d_renderPending = true;
		else
			repaint();
	}

	@Override
	public void pauseRender()
	{
		++d_pauseCount;
	}

	@Override
	public void resumeRender()
	{
		resumeRender(true);
	}

	@Override
	public void resumeRender(boolean isRepaintRequired)
	{
		if (d_pauseCount > 0 && --d_pauseCount == 0) {
			if (d_renderPending && isRepaintRequired)
				repaint();
			d_renderPending = false;
		}
	}

	@Override
	public OpenGLInfo getOpenGLInfo()
	{
		return new OpenGLInfo(System.getProperty("java.vendor"), "Swing, no 3D drawing",
			System.getProperty("java.version"));
	}
}
