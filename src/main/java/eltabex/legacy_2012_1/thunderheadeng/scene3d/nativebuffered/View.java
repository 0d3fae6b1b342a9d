/*
 * Pairs a render surface with a scene and converts points and lengths between window, screen,
 * view, camera, local and world coordinates, mostly by delegating to the scene's camera.
 * Camera-backed methods call updateLayout, which forwards to the surface, before the camera is
 * asked. The zoom methods first map a screen point into camera space. The frustum helpers
 * unproject a screen rectangle's corners at depths 0 and 1 into either a world-space Box3d or a
 * ConvexHull of its four side planes.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Point;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Box3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;

public class View
{
	private final Scene d_scene;
	private final IRenderSurface d_surface;

	public View(IRenderSurface surface, Scene scene)
	{
		d_scene = scene;
		d_surface = surface;
	}

	public Scene getScene()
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

	/**
	 * The screen point is taken at depth 0, and only its camera-space x and y are passed on as the
	 * zoom anchor.
	 */
	public void zoomAboutPoint(double factor, Point2d zoomPointScreen)
	{
		// convert to frustum-relative coords
		Point3d zoomPointCam3d = screenToCamera(new Point3d(zoomPointScreen.x, zoomPointScreen.y, 0));
		Point2d zoomPointCam2d = new Point2d(zoomPointCam3d.x, zoomPointCam3d.y);
		updateLayout();
		getCamera().zoomAboutPoint(factor, zoomPointCam2d);
	}

	public void zoom(double factor, Point2d zoomCenterScreen)
	{
		// convert to frustum-relative coords
		Point3d zoomCenterCam3d = screenToCamera(new Point3d(zoomCenterScreen.x, zoomCenterScreen.y, 0));
		Point2d zoomCenterCam2d = new Point2d(zoomCenterCam3d.x, zoomCenterCam3d.y);
		updateLayout();
		getCamera().zoom(factor, zoomCenterCam2d);
	}

	/**
	 * Zooms about the surface centre; for example, an 800x600 surface gives (400, 300).
	 */
	public void zoom(double factor)
	{
		double width = getSurface().getWidth();
		double height = getSurface().getHeight();
		updateLayout();
		zoom(factor, new Point2d(width * 0.5, height * 0.5));
	}

	public double calcScreenZValue(double distFromCamera)
	{
		updateLayout();
		return d_scene.getCamera().calcScreenZValue(distFromCamera);
	}

	public Point3d constrainPointToView(Point3d refPoint, Point3d desiredLocation)
	{
		updateLayout();
		return d_scene.getCamera().constrainPointToView(refPoint, desiredLocation);
	}

	public Point3d worldToView(Point3d world)
	{
		updateLayout();
		return d_scene.getCamera().worldToView(world);
	}

	public Point4d worldToView(Point4d world)
	{
		updateLayout();
		return d_scene.getCamera().worldToView(world);
	}

	public Point3d viewToWorld(Point3d view)
	{
		updateLayout();
		return d_scene.getCamera().viewToWorld(view);
	}

	public Point4d viewToWorld(Point4d view)
	{
		updateLayout();
		return d_scene.getCamera().viewToWorld(view);
	}

	public Point3d worldToLocal(Point3d world)
	{
		updateLayout();
		return d_scene.getCamera().worldToLocal(world);
	}
	
	public Point3d worldToScreen(Point3d world)
	{
		updateLayout();
		return d_scene.getCamera().worldToScreen(world);
	}
	
	public Point3d worldToScreen(Point4d world)
	{
		updateLayout();
		return d_scene.getCamera().worldToScreen(world);
	}

	public Point3d screenToWorld(Point3d screen)
	{
		updateLayout();
		return d_scene.getCamera().screenToWorld(screen);
	}
	
	public Point3d screenToWorld(Point2d screen, double z)
	{
		return screenToWorld(new Point3d(screen.x, screen.y, z));
	}
	
	public double screenToWorld(double lengthScreen, Point3d refWorld)
	{
		updateLayout();
		return d_scene.getCamera().screenToWorld(lengthScreen, refWorld);
	}

	public Point3d viewToScreen(Point4d view)
	{
		updateLayout();
		return d_scene.getCamera().viewToScreen(view);
	}

	public Point3d viewToScreen(Point3d view)
	{
		updateLayout();
		return d_scene.getCamera().viewToScreen(view);
	}

	public Point3d screenToView(Point3d screen)
	{
		updateLayout();
		return d_scene.getCamera().screenToView(screen);
	}

	public double screenToView(double lengthScreen)
	{
		updateLayout();
		return d_scene.getCamera().screenToView(lengthScreen);
	}

	/**
	 * Depth comes from the concrete surface at the pixel, using coordinates truncated to ints, or
	 * 0 when the surface is not concrete.
	 */
	public Point3d screenToWorld(Point2d p)
	{
		double z;
		if( d_surface instanceof IConcreteRenderSurface )
			z = ((IConcreteRenderSurface)d_surface).getZValue((int)p.x, (int)p.y);
		else
			z = 0.0;

		Point3d screen = new Point3d(p.x, p.y, z);
		return screenToWorld(screen);
	}

	public double screenToWorld(double lengthDisplay)
	{
		return screenToWorld(lengthDisplay, 0.0);
	}

	/**
	 * Projects (length, 0, z) and (0, 0, z) into the world and returns their distance. For
	 * example, a 10-pixel length becomes however far apart those two world points land at that
	 * depth.
	 */
	public double screenToWorld(double lengthDisplay, double z)
	{
		Point3d refWorld = screenToWorld(new Point3d(lengthDisplay, 0.0, z));
		Point3d originWorld = screenToWorld(new Point3d(0.0, 0.0, z));
		return refWorld.distance(originWorld);
	}

	public Point3d screenToCamera(Point3d screen)
	{
		updateLayout();
		return d_scene.getCamera().screenToCamera(screen);
	}

	public Point2d windowScreenToViewScreen(Point windowScreen)
	{
		return windowScreenToViewScreen(new Point2d(windowScreen.x, windowScreen.y));
	}

	/**
	 * Flips the vertical axis: with a height of 600, window y 0 becomes 599 and y 599 becomes 0.
	 * The x value is unchanged.
	 */
	public Point2d windowScreenToViewScreen(Point2d windowScreen)
	{
		double x = windowScreen.x;
		double y = d_surface.getHeight() - windowScreen.y - 1;
		return new Point2d(x, y);
	}

	/**
	 * Uses the same formula as windowScreenToViewScreen, which is its own inverse, so converting
	 * there and back returns the original point.
	 */
	public Point2d viewScreenToWindowScreen(Point2d viewScreen)
	{
		double x = viewScreen.x;
		double y = d_surface.getHeight() - viewScreen.y - 1;
		return new Point2d(x, y);
	}

	public Box3d toFrustum(Point2d center, double radius)
	{
		// Passing infinite=false always makes the helper return a Box3d, matching this cast.
		return (Box3d)toFrustum(center, radius, radius, false);
	}

	public ConvexHull toInfiniteFrustum(Point2d center, double radius)
	{
		return (ConvexHull)toFrustum(center, radius, radius, true);
	}

	/**
	 * Works from two opposite corners in any order, since the half sizes use absolute values. For
	 * example, (100, 50) and (300, 250) give centre (200, 150) and half sizes 100 and 100.
	 */
	public Box3d toFrustum(Point2d p1, Point2d p2)
	{
		Point2d center = new Point2d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5);
		double halfWidth = Math.abs(center.x - p1.x);
		double halfHeight = Math.abs(center.y - p1.y);

		return (Box3d)toFrustum(center, halfWidth, halfHeight, false);
	}

	public ConvexHull toInfiniteFrustum(Point2d p1, Point2d p2)
	{
		Point2d center = new Point2d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5);
		double halfWidth = Math.abs(center.x - p1.x);
		double halfHeight = Math.abs(center.y - p1.y);

		return (ConvexHull)toFrustum(center, halfWidth, halfHeight, true);
	}

	/**
	 * p1 to p4 are the rectangle's corners at screen depth 0, and p5 to p8 are the same corners at
	 * depth 1. Each of the eight points goes through screenToWorld, which calls updateLayout every
	 * time. The finite case builds a Box3d from all eight corners.
	 */
	private ITest<AABox> toFrustum(Point2d center, double halfWidth, double halfHeight, boolean infinite)
	{
		Point3d p1 = new Point3d(center.x - halfWidth, center.y - halfHeight, 0.0);
		Point3d p2 = new Point3d(center.x + halfWidth, center.y - halfHeight, 0.0);
		Point3d p3 = new Point3d(center.x + halfWidth, center.y + halfHeight, 0.0);
		Point3d p4 = new Point3d(center.x - halfWidth, center.y + halfHeight, 0.0);

		Point3d p5 = new Point3d(p1.x, p1.y, 1.0);
		Point3d p6 = new Point3d(p2.x, p2.y, 1.0);
		Point3d p7 = new Point3d(p3.x, p3.y, 1.0);
		Point3d p8 = new Point3d(p4.x, p4.y, 1.0);

		p1 = screenToWorld(p1);
		p2 = screenToWorld(p2);
		p3 = screenToWorld(p3);
		p4 = screenToWorld(p4);

		p5 = screenToWorld(p5);
		p6 = screenToWorld(p6);
		p7 = screenToWorld(p7);
		p8 = screenToWorld(p8);

		if( !infinite )
			return new Box3d(p1, p2, p3, p4, p5, p6, p7, p8);
		else
		{
			// only the four side planes, so the frustum is open along the view direction
			return new ConvexHull(
				new Plane3d(new Point3d[] { p1, p5, p6, p2 }),
				new Plane3d(new Point3d[] { p2, p6, p7, p3 }),
				new Plane3d(new Point3d[] { p4, p3, p7, p8 }),
				new Plane3d(new Point3d[] { p4, p8, p5, p1 })
			);
		}
	}
	/**
	 * Gets the frustum that corresponds to the visible extents of this view.
	 * @return the intersection region for frustum culling
	 */
	public Box3d getFrustum()
	{
		// Spans the whole surface from (0, 0) to (width, height).
		int width = getSurface().getWidth();
		int height = getSurface().getHeight();
		return toFrustum(new Point2d(0, 0), new Point2d(width, height));
	}


	public void updateLayout()
	{
		d_surface.updateLayout();
	}
}
