/*
 * Lets the user steer a 3D camera with the mouse: a middle-button click without a drag toggles
 * roam mode, and outside roam mode a plain click is passed to the selector. In roam mode, mouse
 * motion turns or moves the camera while a java.awt.Robot warps the pointer back to a fixed point
 * after each event. Both mouseDragged and mouseMoved (the latter only in roam mode) feed
 * respondToMouse. That method first re-derives pitch and yaw from the camera, then either
 * translates or rotates the camera according to modifier masks. d_lastMouseLocation is the
 * reference point for mouse deltas and is cleared on release and on Escape, so the next event
 * starts from a zero delta.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.Camera;

/**************************************************************************
 * Navigation function which allows keyboard and mouse interaction with 3D scenes.
 *
 * 1)  Click middle mouse button to switch to roam mode.
 * 2)  Mouse control of pitch and yaw of camera.
 * 3)  Modifier keys and mouse buttons translate the camera.
 * 4)  Middle mouse button or Escape key to exit roam mode.
 * 5)  Call setModelBounds to scale the movement speed to the model.
 * 6)  Does NOT produce a graphics overlay.
 * 7)  Selection is delegated to an ISelector when not in roam mode.
 */
public class RoamFunc<T extends CursorTool> extends AToolFunction<T> {

    /**
     * Set on the attached component while roam mode is active and replaced by restoreSystemCursor
     * when roam mode ends.
     */
    public static final Cursor CURSOR = guiUtil.createTeciCursor("Freelook",
                                                                 "blank16.gif",
                                                                 15,
                                                                 16);

    public static final Icon ICON = guiUtil.loadTeciIcon("running_man.gif");


    /**
     * Receives the release event of a click that had no drag, but only while roam mode is off.
     */
    private final ISelector<T> d_selectionTool;

    /**
     * Stays null if the Robot cannot be created, and respondToMouse then forces roam mode off.
     */
    private Robot d_robot;

    private boolean d_roamMode = false;

    /**
     * Null means there is no reference yet, so the first event adopts its own point and gives dx =
     * dy = 0.
     */
    private Point d_lastMouseLocation;

    private AABox d_modelBounds;

    /**
     * Camera pitch about x in degrees, clamped to ±89 when orbiting; d_rotZ is the yaw about z in
     * degrees.
     */
    private double d_rotX = 0;
    private double d_rotZ = 0;


    public RoamFunc(ISelector<T> selectionTool) {        
        d_selectionTool = selectionTool;

        try {
            // The Robot constructor throws AWTException when the platform does not allow low-level
            // input control.
            d_robot = new Robot();
        }
        catch (AWTException ex) {
            // Roam mode is unavailable without a Robot.
        }
    }

    public void setModelBounds(AABox modelBounds) {
        d_modelBounds = modelBounds;
    }


    /**
     * Uses 0.1% of the box diagonal per pixel; for example, a box from (0,0,0) to (100,0,0) gives
     * 0.1 per pixel, and with no bounds set the speed is 0.05.
     */
    protected double getMovementSpeed(T tool) {
        return d_modelBounds == null ? 0.05 : 0.001 * d_modelBounds.getMin().distance(d_modelBounds.getMax());
    }


    @Override
	public boolean isAltMenuAccessEnabled() {
		return false;
	}

	@Override
    public boolean isDrawable(T tool) {
        return false;
    }

    @Override
    public boolean enableZoomAboutPoint(T tool) {
        return false;
    }

    @Override
    public Cursor getCursor(T tool) {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    @Override
    public void keyReleased(T tool, KeyEvent e) {
        // Only Escape is handled: it leaves roam mode and drops the reference point.
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ESCAPE:
                tool.restoreSystemCursor();
                d_roamMode = false;
                d_lastMouseLocation = null;
                tool.repaintSurface();
                break;
        }
    }

    @Override
    public void mousePressed(T tool, MouseEvent e) {
    }


    @Override
    public void mouseDragged(T tool, MouseEvent e) {
        respondToMouse(tool, e);
    }


    @Override
    public void mouseMoved(T tool, MouseEvent e) {
        if (d_roamMode) {
            tool.getAttachedComponent().setCursor(CURSOR);
            respondToMouse(tool, e);
        }
    }


    @Override
    public void mouseReleased(T tool, MouseEvent e) {
        // A release counts as a click only when there was no drag. A middle click swaps the cursor
        // according to the old state before flipping d_roamMode.
        if (!tool.dragAboveTolerance(0)) {
            if (e.getButton() == MouseEvent.BUTTON2) {
                if (d_roamMode) {
                    tool.restoreSystemCursor();
                }
                else {
                    tool.getAttachedComponent().setCursor(CURSOR);
                }
                d_roamMode = !d_roamMode;
            }

            if (d_roamMode == false) {
                // This can't be done in the initial press because we need to wait and see
                //  if the user is going to perform a drag.
                d_selectionTool.select(tool, e);
            }
        }

        // Cleared after every release so the next drag does not jump by the distance moved between
        // gestures.
        d_lastMouseLocation = null;
    }


    public void respondToMouse(T tool, MouseEvent e) {
        // Without a Robot the pointer cannot be recentred, so roam mode is dropped before any mask
        // is chosen.
        if (d_robot == null) {
            d_roamMode = false;
        }

        // Overwrites d_rotX and d_rotZ from the camera, so orbiting continues from the camera's
        // current orientation even if something else has moved it.
        calculateRotation(tool);

        if (d_lastMouseLocation == null) {
            d_lastMouseLocation = e.getPoint();
        }

        int dx = (e.getX() - d_lastMouseLocation.x);
        int dy = (e.getY() - d_lastMouseLocation.y);

        // A mask of 0 always passes the masked test, so orbiting happens whenever no translate
        // combination matches.
        int orbitMod = 0;
        int translateModForward;
        int translateModForward2;
        int translateModRight;
        int translateModRight2;
        int translateModVertical;
        int translateModVertical2;

        // The pointer is sent back to the reference point, so each event's dx and dy measure
        // movement from that fixed point, which is never updated while in roam mode.
        if (d_roamMode) {
            Point windowLocation = tool.getAttachedComponent().getLocationOnScreen();
            d_robot.mouseMove(windowLocation.x + d_lastMouseLocation.x,
                                 windowLocation.y + d_lastMouseLocation.y);

            // In roam mode, Ctrl alone or button 1 alone moves the camera forward and sideways
            // together, and Alt or button 3 moves it vertically. Outside roam mode these need
            // Ctrl+button 1 and Alt+button 1.
            translateModForward     = InputEvent.CTRL_DOWN_MASK;
            translateModForward2    = InputEvent.BUTTON1_DOWN_MASK;
            translateModRight       = translateModForward;
            translateModRight2      = translateModForward2;
            translateModVertical    = InputEvent.ALT_DOWN_MASK;
            translateModVertical2   = InputEvent.BUTTON3_DOWN_MASK;
        }
        else {
            translateModForward     = InputEvent.CTRL_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
            translateModForward2    = translateModForward;
            translateModRight       = translateModForward;
            translateModRight2      = translateModRight;
            translateModVertical    = InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
            translateModVertical2   = translateModVertical;
        }
        
        boolean shouldTranslateVert = (e.getModifiersEx() & translateModVertical)  == translateModVertical
                                      || (e.getModifiersEx() & translateModVertical2) == translateModVertical2;

        boolean shouldTranslateForward = (e.getModifiersEx() & translateModForward) == translateModForward
                                         || (e.getModifiersEx() & translateModForward2) == translateModForward2;

        boolean shouldTranslateRight = (e.getModifiersEx() & translateModRight) == translateModRight
                                       || (e.getModifiersEx() & translateModRight2) == translateModRight2;

        boolean shouldTranslate = shouldTranslateVert || shouldTranslateForward || shouldTranslateRight;
        boolean shouldOrbit     = shouldTranslate == false && 
                                  (e.getModifiersEx() & orbitMod) == orbitMod;

        Camera c = tool.getView().getCamera();

        if (shouldTranslate) {
            double speed = getMovementSpeed(tool);
            double paramX = speed * dx;
            // Screen y grows downward, so the sign is flipped; with speed 0.05, moving up 10
            // pixels (dy = -10) gives paramY = 0.5.
            double paramY = speed * -dy;

            if (shouldTranslateVert) {
                c.translateWorld(new Vector3d(0, 0, paramY), true);
            }
                
            if (shouldTranslateForward) {
                Vector3d right = c.getRightVector();
                Vector3d forward = new Vector3d();
                // The cross product of +z with the right vector lies in the horizontal plane, so
                // forward motion stays level whatever the pitch.
                forward.cross(new Vector3d(0, 0, 1.0), right);
                forward.normalize();
                forward.scale(paramY);
                
                c.translateWorld(forward, true);
            }

            if (shouldTranslateRight) {
                c.translateEye(paramX, 0, 0, true);
            }
        }
        else if (shouldOrbit) {
            // Turns 0.175 degrees per pixel; for example, dx = 20 lowers the yaw by 3.5 degrees.
            d_rotX -= (double)dy * 0.175;
            d_rotZ -= dx * 0.175;
            
            // Angles beyond ±360 keep only their fractional turn; for example, 400 gives 400/360 =
            // 1.111, and 0.111 × 360 = 40.
            double overRotX = d_rotX / 360.0;
            if (overRotX > 1) {
                d_rotX = (overRotX - Math.floor(overRotX)) * 360.0;
            }
            else if (overRotX < -1) {
                d_rotX = (overRotX - Math.ceil(overRotX)) * 360.0;
            }
            
            double overRotY = d_rotZ / 360.0;
            if (overRotY > 1) {
                d_rotZ = (overRotY - Math.floor(overRotY)) * 360.0;
            }
            else if (overRotY < -1) {
                d_rotZ = (overRotY - Math.ceil(overRotY)) * 360.0;
            }
                     
            // Pitch is clamped after the wrap so the view never reaches straight up or straight
            // down.
            if (d_rotX > 89.0) {
                d_rotX = 89.0;
            }
            else if (d_rotX < -89.0) {
                d_rotX = -89.0;
            }
          
            // Rotation is rebuilt from scratch each event: pitch about x is applied first, then
            // yaw about z.
            c.resetRotation();
            c.rotate(d_rotX, 1.0, 0, 0);
            c.rotate(d_rotZ, 0, 0, 1.0);
        }

		tool.repaintSurface();
        
        if (d_roamMode == false) {
            // In roam mode the mouse is moved back to the last location, so it stays fixed.
            d_lastMouseLocation = e.getPoint();
        }
    }


    /**
     * Yaw is the signed angle from +y to the view direction projected onto the xy plane. The view
     * is then rotated back by that yaw into the yz plane, and pitch is the signed angle from +y
     * there. For example, view (1,0,0) gives a yaw of -90° and is rotated to (0,1,0), which gives
     * a pitch of 0.
     */
    private void calculateRotation(T tool) {
        Camera c = tool.getView().getCamera();

        Point3d pos = new Point3d(c.getPosition());
        Point3d ref = new Point3d(c.getReference());
        Vector3d view = new Vector3d();

        view.sub(ref, pos);

        Vector3d y = new Vector3d(0,1.0,0);
        Vector3d xy = new Vector3d(view.x, view.y, 0);

        double zAngleR = y.angle(xy);

        Vector3d zSign = new Vector3d();

        zSign.cross(y, xy);
        
        // The z component of y × xy tells left from right, because angle() alone is never
        // negative.
        if (zSign.z < 0) {
            zAngleR = -zAngleR;
        }
        
        // A zero-length projection, such as a view along z, makes angle() return NaN, so the yaw
        // is taken as 0.
        if (Double.valueOf(zAngleR).isNaN()) {
            zAngleR = 0.0;
        }

        AxisAngle4d axisAngle = new AxisAngle4d(0, 0, 1.0, -zAngleR);
        Matrix3d rot = new Matrix3d();
        rot.set(axisAngle);

        rot.transform(view);

        Vector3d yz = new Vector3d(0,view.y, view.z);

        double xAngleR = y.angle(yz);

        Vector3d xSign = new Vector3d();

        xSign.cross(y, yz);

        if (xSign.x < 0) {
            xAngleR = -xAngleR;
        }

        if (Double.valueOf(xAngleR).isNaN()) {
            xAngleR = 0.0;
        }

        d_rotZ = zAngleR * 180 / Math.PI;
        d_rotX = xAngleR * 180 / Math.PI;
    }
}
