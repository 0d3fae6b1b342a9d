/*
 * Pans the camera by dragging. On press it records where the cursor's pick ray meets the camera's
 * reference plane, and each drag step moves the camera by the offset between that recorded point
 * and the current hit. The press point is set only in mousePressed, so every drag step measures
 * from that same anchor rather than from the previous step.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.Inter3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.Camera;

public class DragFunc extends AToolFunction<CursorTool> {

	public static final Cursor CURSOR = guiUtil.createTeciCursor("Drag", "DRAG.gif", 15, 15);
	public static final Icon ICON = guiUtil.loadTeciIcon("drag16.gif");
	
	private Point3d d_iniPickPos;
	
	@Override
	public Cursor getCursor( CursorTool tool ) {
		return CURSOR;
	}
	
	@Override
	public boolean isDrawable(CursorTool tool) {
		return false;
	}

	private Point3d getPickPos(CursorTool tool) {
		Camera c = tool.getView().getCamera();
		Plane3d refPlane = c.getRefPlane();
		
		// Compute the intersection of a line from the camera position
		// through the current mouse position with the refPlane
		CursorTool.Ray pickRay = tool.getPickRay();
		
		Point3d intersection;
		
		// 1e-9 is the tolerance handed to the intersection. A null result, checked in
		// mouseDragged, makes that drag step do nothing.
		intersection = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir, refPlane, 1e-9);
		return intersection;
	}
	
	@Override
	public void mousePressed(CursorTool tool, MouseEvent e) {
		d_iniPickPos = getPickPos(tool);
	}

	@Override
	public void mouseDragged(CursorTool tool, MouseEvent e) {
		Point3d newPickPos = getPickPos(tool);
		
		if(d_iniPickPos == null || newPickPos == null)
			return;
		
		// Compute the movement
		Vector3d moveDir = new Vector3d();
		// Initial minus current: a hit that moves from (0,0,0) to (2,0,0) gives a move of (-2,0,0)
		// for translateWorld.
		moveDir.sub(d_iniPickPos, newPickPos);
		
		Camera c = tool.getView().getCamera();
		c.translateWorld(moveDir, true);
		tool.repaintSurface();
	}

	@Override
	public void mouseReleased(CursorTool tool, MouseEvent e) {
		
	}

	@Override
	public void mouseMoved(CursorTool tool, MouseEvent e) {
		return;
	}
	
}
