// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a scene seen on a surface through the scene's camera; converts between window, screen and world coordinates.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Point;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * A scene seen on a render surface. Screen coordinates are pixels from the bottom left with depth
 * 0 (near) to 1 (far); window coordinates are pixels from the top left, as in Swing.
 */
public class View
{
	private final IRenderSurface d_surface;
	private final ModelScene d_scene;

	public View(IRenderSurface surface, ModelScene scene)
	{
		d_surface = surface;
		d_scene = scene;
	}

	public ModelScene getScene()
	{
		return d_scene;
	}

	public Camera getCamera()
	{
		return d_scene.getCamera();
	}

	public IRenderSurface getSurface()
	{
		return d_surface;
	}

	/** Gives the camera the current size of the surface. */
	public void updateLayout()
	{
		Camera cam = getCamera();
		if (cam != null)
			cam.setViewportSize(d_surface.getWidth(), d_surface.getHeight());
	}

	public Point3d worldToScreen(Point3d world)
	{
		updateLayout();
		return getCamera().worldToScreen(world);
	}

	public Point3d screenToWorld(Point3d screen)
	{
		updateLayout();
		return getCamera().screenToWorld(screen);
	}

	public Point3d screenToWorld(Point2d screen, double z)
	{
		return screenToWorld(new Point3d(screen.x, screen.y, z));
	}

	public Point3d screenToCamera(Point3d screen)
	{
		updateLayout();
		return getCamera().screenToCamera(screen);
	}

	/** Zooms by factor keeping the screen point in place. */
	public void zoom(double factor, Point2d centerScreen)
	{
		Point3d c = screenToCamera(new Point3d(centerScreen.x, centerScreen.y, 0));
		getCamera().zoom(factor, new Point2d(c.x, c.y));
	}

	/** Zooms by factor about the centre of the surface. */
	public void zoom(double factor)
	{
		zoom(factor, new Point2d(0.5 * d_surface.getWidth(), 0.5 * d_surface.getHeight()));
	}

	public void zoomAboutPoint(double factor, Point2d pointScreen)
	{
		zoom(factor, pointScreen);
	}

	public Point2d windowScreenToViewScreen(Point windowScreen)
	{
		return windowScreenToViewScreen(new Point2d(windowScreen.x, windowScreen.y));
	}

	public Point2d windowScreenToViewScreen(Point2d windowScreen)
	{
		return new Point2d(windowScreen.x, d_surface.getHeight() - windowScreen.y - 1);
	}

	public Point2d viewScreenToWindowScreen(Point2d viewScreen)
	{
		return new Point2d(viewScreen.x, d_surface.getHeight() - viewScreen.y - 1);
	}
}
