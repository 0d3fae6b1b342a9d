package eltabex.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalBorders;

/**
 *  This class represents a window with a border that can be dragged to resize
 *  this window.  Simply add this as the parent window (for example, instead of
 *  using a JWindow, use a ResizableWindow) and the window will be resizable
 *  by dragging the edges.
 */
public class ResizableWindow extends JWindow {

  private static final long serialVersionUID = -2161231002898733963L;

  /**
   * The direction codes are separate bits so that a corner is the OR of two edges, for example
   * RZ_NORTH | RZ_WEST = 3.
   */
  private static final int RZ_NORTH = 1;
  private static final int RZ_WEST  = 2;
  private static final int RZ_SOUTH = 4;
  private static final int RZ_EAST  = 8;


  /**
   *  Constructor to make a plain resizable window with no parent frame
   */
  public ResizableWindow() {
    this(null);
  }//constructor()


  /**
   *  Constructor to make a resizable window with a specified parent
   *
   *@param  parent  The parent window of this window
   */
  public ResizableWindow(Window parent) {
    super(parent);

    Border border = UIManager.getBorder("RootPane.border");
    // The border's insets set how wide the grab zone is along each edge, so a border is always
    // installed, with the Metal frame border as the fallback.
    if (border == null) border = new MetalBorders.InternalFrameBorder();
    getRootPane().setBorder(border);
    ResizeListener mouseList = new ResizeListener();
    addMouseListener(mouseList);
    addMouseMotionListener(mouseList);
  }//constructor(Window)




  /**
   *  This method gets the cursor that is appropriate for the current mouse
   *  position.
   *
   *@return    The  appropriate  cursor for the current mouse position
   */
  @Override
  public Cursor getCursor() {
    // The pointer is given in screen coordinates. Subtracting the window's own location turns it
    // into window coordinates: a pointer at (510, 300) over a window at (500, 200) gives (10,
    // 100).
    Point cursorLoc = MouseInfo.getPointerInfo().getLocation();
    Point windowLoc = getLocation();
    // This works on a copy rather than the Point returned by the pointer info.
    cursorLoc = (Point)cursorLoc.clone();
    cursorLoc.x -= windowLoc.x;
    cursorLoc.y -= windowLoc.y;

    int resize = getResize(cursorLoc);

    int cursor;
    switch (resize) {
      case (RZ_NORTH | RZ_WEST):
        cursor = Cursor.NW_RESIZE_CURSOR;
        break;
      case (RZ_NORTH | RZ_EAST):
        cursor = Cursor.NE_RESIZE_CURSOR;
        break;
      case (RZ_NORTH):
        cursor = Cursor.N_RESIZE_CURSOR;
        break;
      case (RZ_SOUTH | RZ_WEST):
        cursor = Cursor.SW_RESIZE_CURSOR;
        break;
      case (RZ_SOUTH | RZ_EAST):
        cursor = Cursor.SE_RESIZE_CURSOR;
        break;
      case (RZ_SOUTH):
        cursor = Cursor.S_RESIZE_CURSOR;
        break;
      case RZ_EAST:
        cursor = Cursor.E_RESIZE_CURSOR;
        break;
      case RZ_WEST:
        cursor = Cursor.W_RESIZE_CURSOR;
        break;
      default:
        // This covers the interior (code 0). It also covers points outside the window, which
        // getResize never flags.
        cursor = Cursor.DEFAULT_CURSOR;
        break;
    }//switch
    return Cursor.getPredefinedCursor(cursor);
  }//getCursor()




  /**
   *  This method gets the resize code for the current mouse position
   *
   *@param  mloc  The current mouse position
   *@return       The resize code to use.
   */
  private int getResize(Point mloc) {
    Dimension windowSize = getSize();
    Border border = getRootPane().getBorder();
    Insets binsets = border.getBorderInsets(this);
    int resize = 0;

    // Each zone includes both of its ends and is limited to the window. With width 300 and a right
    // inset of 5, x from 295 to 300 is east. West is tested first, so it wins when the window is
    // narrower than both insets together.
    if (mloc.getX() <= binsets.left && mloc.getX() >= 0.0) resize = resize | RZ_WEST;
    else if (mloc.getX() >= windowSize.width - binsets.right && mloc.getX() <= windowSize.width)
      resize = resize | RZ_EAST;

    // North and south are exclusive in the same way, so a code never holds both.
    if (mloc.getY() <= binsets.top && mloc.getY() >= 0.0) resize = resize | RZ_NORTH;
    else if (mloc.getY() >= windowSize.height - binsets.bottom && mloc.getY() <= windowSize.height)
      resize = resize | RZ_SOUTH;
    return resize;
  }//getResize(Point)




  /**
   *  A mouse adapter for resizing this window
   */
  private class ResizeListener extends MouseAdapter {

    /**
     * Drag state is set only by a left-button press on the border and cleared on release.
     * d_originalBounds being non-null marks a drag in progress.
     */
    private int d_resizeFlags = 0;
    private Point d_resizeLoc = null;
    private Rectangle d_originalBounds = null;


    /**
     *  {@inheritDoc}
     */
    @Override
    //-----------------------------------------------------------------------
    // mouseMoved
    //-----------------------------------------------------------------------
    public void mouseMoved(MouseEvent e) {
      // getCursor is overridden to recompute from the pointer, so this refreshes the stored cursor
      // on every move.
      setCursor(getCursor());
    }//mouseMoved(MouseEvent)


    /**
     *  {@inheritDoc}
     */
    @Override
    //-----------------------------------------------------------------------
    // mouseExited
    //-----------------------------------------------------------------------
    public void mouseExited(MouseEvent e) {
      // While a border drag is active, the resize cursor is kept even though the pointer has left
      // the window.
      if (!isClicked()) {
        setCursor(Cursor.getDefaultCursor());
      }
    }//mouseExited(MouseEvent)


    /**
     *  {@inheritDoc}
     */
    @Override
    //-----------------------------------------------------------------------
    // mousePressed
    //-----------------------------------------------------------------------
    public void mousePressed(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        d_resizeFlags = getResize(e.getPoint());
        if (d_resizeFlags != 0) {
          // A snapshot is taken because every drag step is computed from the bounds at press time,
          // not from the current bounds.
          d_originalBounds = (Rectangle)getBounds().clone();
          // Screen coordinates are used because a north or west drag moves the window, which would
          // shift any point relative to the window.
          d_resizeLoc = e.getLocationOnScreen();
        }
      }
    }//mousePressed(MouseEvent)


    /**
     *  {@inheritDoc}
     */
    @Override
    //-----------------------------------------------------------------------
    // mouseReleased
    //-----------------------------------------------------------------------
    public void mouseReleased(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        d_resizeFlags = 0;
        d_originalBounds = null;
        d_resizeLoc = null;
      }
    }//mouseReleased(MouseEvent)


    /**
     *  Convenience method to test if a flag is set
     *
     *@param  flags  The current flags that may contain the flag
     *@param  flag   The flag to test for
     *@return        True if the flag is set; false otherwise
     */
    //-----------------------------------------------------------------------
    // testFlag
    //-----------------------------------------------------------------------
    private boolean testFlag(int flags, int flag) {
      return (flags & flag) == flag;
    }//testFlag(int, int)


    /**
     *  Convenience method that determines if the mouse is in a clicked state.
     *
     *@return    True if the mouse is a pressed state; false otherwise
     */
    //-----------------------------------------------------------------------
    // isClicked
    //-----------------------------------------------------------------------
    private boolean isClicked() {
      // This is true only between a border press and the matching release, since a press in the
      // interior never sets the bounds.
      return d_originalBounds != null;
    }//isClicked()


    /**
     *  {@inheritDoc}
     */
    @Override
    //-----------------------------------------------------------------------
    // mouseDragged
    //-----------------------------------------------------------------------
    public void mouseDragged(MouseEvent e) {

      if (d_originalBounds != null && d_resizeFlags != 0) {

        Insets binsets = getRootPane().getBorder().getBorderInsets(ResizableWindow.this);
        // The minimum size is the border itself, so opposite edges cannot cross. With 4-pixel
        // insets, for example, the minimum is 8 x 8.
        int minWidth = binsets.left + binsets.right;
        int minHeight = binsets.bottom + binsets.top;

        int x1 = d_originalBounds.x;
        int x2 = d_originalBounds.x + d_originalBounds.width;
        int y1 = d_originalBounds.y;
        int y2 = d_originalBounds.y + d_originalBounds.height;

        Point newpt = e.getLocationOnScreen();
        // This is the total offset from the press point, applied to the original edges, so
        // rounding does not accumulate over many events.
        int dx = newpt.x - d_resizeLoc.x;
        int dy = newpt.y - d_resizeLoc.y;
        if (testFlag(d_resizeFlags, RZ_NORTH)) {
          y1 += dy;
          // Clamping moves only the dragged edge and leaves the opposite edge fixed. With y2 = 400
          // and minHeight 8, y1 stops at 392.
          if (y2 - y1 < minHeight) y1 = y2 - minHeight;
        }
        if (testFlag(d_resizeFlags, RZ_SOUTH)) {
          y2 += dy;
          if (y2 - y1 < minHeight) y2 = y1 + minHeight;
        }
        if (testFlag(d_resizeFlags, RZ_WEST)) {
          x1 += dx;
          if (x2 - x1 < minWidth) x1 = x2 - minWidth;
        }
        if (testFlag(d_resizeFlags, RZ_EAST)) {
          x2 += dx;
          if (x2 - x1 < minWidth) x2 = x1 + minWidth;
        }

        //resize the window
        setBounds(new Rectangle(x1, y1, x2 - x1, y2 - y1));
      }
    }//mouseDragged(MouseEvent)

  }//ResizeListener

}//ResizableWindow
