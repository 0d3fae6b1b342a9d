/*
 * Forwards every tool-function call to one of a fixed set of tool functions, chosen by a mutable
 * index. The constructor stores the functions and the starting index, and setCurrentFunc changes
 * which one receives later calls. Each interface method looks up the current function through
 * getCurrentFunc at call time, so a switch takes effect on the very next event, status query or
 * animation step.
 */
package eltabex.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** Tool function which delegates to one of several tool functions, selected by index */
public class SwitchingToolFunc <T extends CursorTool> implements IToolFunction<T> {
  /**
   * The varargs array is kept as passed, so a caller that hands in an explicit array shares it
   * with this object.
   */
  private final IToolFunction<T>[] d_tools;
  /**
   * Nothing checks this index against d_tools; an index outside 0..length-1 is accepted here and
   * only fails once a delegated call reaches getCurrentFunc.
   */
  private int d_index;
  
  public SwitchingToolFunc (int initIndex, IToolFunction<T>... tools) {
    d_tools = tools;
    d_index = initIndex;
  }
  
  /** Returns current tool function */
  public IToolFunction<T> getCurrentFunc() {
    // An out-of-range index throws ArrayIndexOutOfBoundsException here, for example index 2 with
    // two functions.
    return d_tools[d_index];
  }
  
  /** Sets current tool function by index */
  public void setCurrentFunc (int index) {
    // Only the index is stored; neither deactivate on the old function nor activate on the new one
    // is called, so pairing those around a switch while the tool is active is left to the caller.
    d_index = index;
  }
  
  @Override public Cursor getCursor (T tool) {
    return getCurrentFunc().getCursor(tool);
  }

  /**
   * Activation and deactivation go to whichever function is current at that moment, so a switch in
   * between can send them to different functions.
   */
  @Override public void activate (T tool) {
    getCurrentFunc().activate(tool);
  }

  @Override public void deactivate (T tool) {
    getCurrentFunc().deactivate(tool);
  }


  @Override public boolean cancel (T tool) {
    return getCurrentFunc().cancel(tool);
  }

  @Override public boolean isDrawable (T tool) {
    return getCurrentFunc().isDrawable(tool);
  }

  @Override public boolean showDragGuides (T tool) {
    return getCurrentFunc().showDragGuides(tool);
  }

  @Override public boolean enableZoomAboutPoint (T tool) {
    return getCurrentFunc().enableZoomAboutPoint(tool);
  }

  @Override public boolean isAltMenuAccessEnabled() {
    return getCurrentFunc().isAltMenuAccessEnabled();
  }

  @Override public Pair<SnapMode,IIsectFilter> getSnapInfo (T tool) {
    return getCurrentFunc().getSnapInfo(tool);
  }

  @Override public ISnapConstraint getSnapConstraint (T tool) {
    return getCurrentFunc().getSnapConstraint(tool);
  }

  @Override public ISnapConstraint getDefaultConstraint (T tool) {
    return getCurrentFunc().getDefaultConstraint(tool);
  }

  @Override public void keyPressed (T tool, KeyEvent e) {
    getCurrentFunc().keyPressed(tool, e);
  }

  @Override public void keyReleased (T tool, KeyEvent e) {
    getCurrentFunc().keyReleased(tool, e);
  }

  @Override public void mouseEntered (T tool, MouseEvent e) {
    getCurrentFunc().mouseEntered(tool, e);
  }

  @Override public void mouseExited (T tool, MouseEvent e) {
    getCurrentFunc().mouseExited(tool, e);
  }

  @Override public void mousePressed (T tool, MouseEvent e) {
    getCurrentFunc().mousePressed(tool, e);
  }

  @Override public void mouseReleased (T tool, MouseEvent e) {
    getCurrentFunc().mouseReleased(tool, e);
  }

  @Override public void mouseDragged (T tool, MouseEvent e) {
    getCurrentFunc().mouseDragged(tool, e);
  }

  @Override public void mouseMoved (T tool, MouseEvent e) {
    getCurrentFunc().mouseMoved(tool, e);
  }

  @Override public String getStatusMessage (T tool) {
    return getCurrentFunc().getStatusMessage(tool);
  }

  /**
   * The boolean result of the current function's animate is passed back unchanged.
   */
  @Override public boolean animate (T tool, IAnimSession session) {
    return getCurrentFunc().animate(tool, session);
  }
}
