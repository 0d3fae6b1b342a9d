package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A button which acts as a normal button,
 * except that it has a drop down menu attached to it on
 * the right of the button label. Clicking on this arrow
 * would "drop down" a menu (actually a JPopupMenu) of choices.
 */
public class SplitButton extends JButton 
{
  private static final long serialVersionUID = -8868284652560095900L;
  private JPopupMenu dropDownMenu;
  private int d_orient;
  private boolean d_mouseInside = false;
  /**
   * Holds the location of the mouse event being processed, so fireActionPerformed can tell which
   * part was clicked; null outside mouse handling.
   */
  private Point d_mouseEvtLoc = null;

  public SplitButton() {
    this(" ");
  }

  public SplitButton(String str) {
    this(str, SwingConstants.SOUTH);
  }

  /** Orientation is the direction in which the arrow points. */
  public SplitButton(String str, int orient) {
    super(str);
    d_orient = orient;

    // Left-align the label.
    setHorizontalAlignment(SwingConstants.LEFT);
    addMouseListener(new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {
        d_mouseInside = true;
        repaint();
      }

      public void mouseExited(MouseEvent e) {
        d_mouseInside = false;
        repaint();
      }
    });
  }
  
  public void setArrowOrient(int orient) {
    d_orient = orient;
  }
  
  public int getArrowOrient() {
    return d_orient;
  }

  /**
   * Sets the menu to be attached to this button.
   */
  public void setMenu(JPopupMenu menu){
    dropDownMenu = menu;
  }
  
  public JPopupMenu getMenu(){
    return dropDownMenu;
  }
  
  protected void processMouseEvent(MouseEvent e) {
    d_mouseEvtLoc = e.getPoint();
    super.processMouseEvent(e);
    // Cleared again, so actions fired by keyboard or doClick always take the normal path.
    d_mouseEvtLoc = null;
  }
  
  /**
   * Catch the clicking of the arrow and toggle the popup below the button.
   */
  protected void fireActionPerformed(ActionEvent event) {
    // A click in the arrow area toggles the menu and fires no action; with no menu it does
    // nothing.
    if (isOverDropdownBtn(d_mouseEvtLoc)){
      if(dropDownMenu == null) return;
      if (!dropDownMenu.isVisible()){
        int x = 0;
        // The menu opens just under the button, aligned with its left edge.
        int y = getPreferredSize().height;
        dropDownMenu.show(this, x, y);
      } else {
        dropDownMenu.setVisible(false);
      }
      return;
    } else {
      super.fireActionPerformed(event);
    }
  }
  
  private boolean isOverDropdownBtn(Point p){
    if(d_mouseEvtLoc == null) return false;
    // The arrow area starts 3 pixels before the plain button's right edge, matching the overlap
    // used in painting and sizing.
    return p.x > getActionPreferredSize().width - 3;
  }

  public void addActionListener(ActionListener al) {
    super.addActionListener(al);
  }

  /**
   * Vertical separator painted between the label and the arrow.
   */
  private static class CustomSep extends JSeparator {
    private static final long serialVersionUID = -3599408847522726590L;

    public CustomSep() {
      super(SwingConstants.VERTICAL);
    }

    public void paintComponent(Graphics g) {
      super.paintComponent(g);
    }
  }

  /**
   * Custom arrow that paints only the triangle, leaving the background transparent.
   */
  private static class CustomArrow extends BasicArrowButton {
    private static final long serialVersionUID = 4360551273472906899L;

    public CustomArrow(int i) {
      super(i);
    }
    public void paintComponent(Graphics g) {
      int w = this.getSize().width+2;
      int h = this.getSize().height;
      // The triangle is a third of the smaller inset dimension, never under 2 pixels; the extra 2
      // in width nudges it right.
      int size = Math.min((h-4)/3, (w-4)/3);
      size = Math.max(size, 2);
      paintTriangle(g, (w-size)/2, (h-size)/2, size, direction, isEnabled());
    }
  }

  protected void paintComponent(Graphics g0) {
    // Painting on a copy, so the translations below do not leak to the caller's Graphics.
    Graphics g = g0.create();
    super.paintComponent(g);

    // Move to the right edge of the label area.
    g.translate(getActionPreferredSize().width-3, 0);

    // Skip past the separator.
    CustomSep sep = new CustomSep();
    g.translate(sep.getPreferredSize().width-3, 0);

    // Paint the arrow.
    CustomArrow arrow = new CustomArrow(d_orient);
    arrow.setEnabled(isEnabled());
    arrow.setSize(new Dimension(arrow.getPreferredSize().width, getSize().height));
    arrow.paintComponent(g);

    // Paint the separator just before the arrow when the cursor hovers over the button.
    if (d_mouseInside) {
      // Steps back so the separator lands just before the arrow, offset down to sit inside the top
      // inset.
      g.translate(-(sep.getPreferredSize().width-3), 0);
      sep.setSize(new Dimension(sep.getPreferredSize().width, getSize().height-getInsets().top-getInsets().bottom+1));
      sep.setEnabled(isEnabled());
      int yoffset = getInsets().top-1;
      g.translate(0, yoffset);
      sep.paintComponent(g);
      g.translate(0, -yoffset);
    }

    g.dispose();
  }

  private Dimension getActionPreferredSize() {
    return super.getPreferredSize();
  }

  public Dimension getPreferredSize() {
    Dimension d1 = getActionPreferredSize();
    Dimension d2 = new JSeparator(SwingConstants.VERTICAL).getPreferredSize();
    Dimension d3 = new BasicArrowButton(d_orient).getPreferredSize();
    // Label, separator and arrow widths are summed, less 3 pixels of overlap at each of two joins,
    // e.g. 60 + 2 + 16 - 6 = 72.
    int width = d1.width + d2.width + d3.width - 6;
    int height = d1.height;
    return new Dimension(width, height);
  }

  public Dimension getMinimumSize() {
    // Without an explicit setting, minimum and maximum equal the preferred size, so layouts never
    // squeeze or stretch the button.
    return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
  }

  public Dimension getMaximumSize() {
    return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
  }
}
