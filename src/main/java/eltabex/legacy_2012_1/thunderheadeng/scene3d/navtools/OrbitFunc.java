/*
 * Orbits the camera like a virtual trackball. Each mouse position is projected onto a sphere
 * centred on the render surface, and the rotation between the previous and current sphere points
 * drives the camera's orbit. The last point carries over between drag events and is cleared on
 * release, so the next drag starts from its own first position.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;

/**
 * Provides basic functionality to orbit around the center of the picture
 */
public class OrbitFunc extends AToolFunction<CursorTool> {
	public static final Cursor CURSOR = guiUtil.createTeciCursor("Orbit", "orbit32.png", 15, 15);
	public static final Icon ICON = guiUtil.loadTeciIcon("orbit16.png");
	
	private Vector3d d_vLast;
	
	@Override
	public Cursor getCursor(CursorTool tool) {
		return tool.isDragging() ? CURSOR : null;
	}
	
	@Override
	public boolean isDrawable(CursorTool tool) {
		return false;
	}
	
	/**
	 * Places the point on a sphere of radius width/2.5 around the surface centre, with y pointing
	 * up; points outside the sphere get z = 0. For example, a width of 500 gives r = 200, and the
	 * centre maps to (0,0,200).
	 */
	private void turnMEIntoVec( CursorTool tool, MouseEvent e, Vector3d v ) {
		double x = e.getX() - (tool.getView().getSurface().getWidth() / 2.0);
		double y = -(e.getY() - (tool.getView().getSurface().getHeight() / 2.0));
		double r = tool.getView().getSurface().getWidth() / 2.5;
		
		v.x = x;
		v.y = y;
		v.z = r*r <= x*x+y*y ? 0 : Math.sqrt(r*r - x*x - y*y);
	}
	
	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
		
	}
	
	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		d_vLast = null;
	}
	
	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
		
	}
	
	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		if(d_vLast == null) {
			d_vLast = new Vector3d();
			turnMEIntoVec(tool, e, d_vLast);
		}
		
		Vector3d vNew = new Vector3d();
		Vector3d vRotate = new Vector3d();
		turnMEIntoVec( tool, e, vNew );
		Vector3d diff = new Vector3d();
		diff.sub(vNew, d_vLast);
		vRotate.cross(d_vLast, vNew);
		// Small moves return without updating d_vLast, so they add up until the axis is long
		// enough.
		if(vRotate.length() < 0.1)
			return;
		
		double angle;
		// The cross length over both lengths is the sine of the angle. (0,0,200) to (200,0,0)
		// gives 1, so 90 degrees and an orbit of -135 about (0,1,0).
		double asinArg = vRotate.length() / (d_vLast.length() * vNew.length());
		if(asinArg > 1.0)
			asinArg = 1.0;
		else if(asinArg < -1.0)
			asinArg = -1.0;
		angle = Math.asin(asinArg)*180.0/Math.PI;
		vRotate.normalize();
		tool.getView().getCamera().orbit(-1.5*angle, vRotate.x, vRotate.y, vRotate.z);
		d_vLast.set(vNew);
		tool.repaintSurface();
	}
}
