// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a surface views are drawn on, with its size and redraw control.
package thunderheadeng.scene3d.nativebuffered;

/** A surface views are drawn on. */
public interface IRenderSurface
{
	/** What draws on the surface (for the user's information). */
	public static class OpenGLInfo
	{
		public final String vendor;
		public final String renderer;
		public final String version;

		public OpenGLInfo(String vendor, String renderer, String version)
		{
			this.vendor = vendor;
			this.renderer = renderer;
			this.version = version;
		}

		@Override
		public String toString()
		{
			return vendor + ", " + renderer + ", " + version;
		}
	}

	int getWidth();

	int getHeight();

	/** Asks for a redraw. */
	void repaint();

	/** Redraws now, or when rendering is resumed. */
	void render();

	/** Holds back redraws until the matching resumeRender; pauses nest. */
	void pauseRender();

	/** Ends one pause, redrawing if a redraw was asked for meanwhile. */
	void resumeRender();

	/** Ends one pause; redraws only if isRepaintRequired. */
	void resumeRender(boolean isRepaintRequired);

	OpenGLInfo getOpenGLInfo();
}
