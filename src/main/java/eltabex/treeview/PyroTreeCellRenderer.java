/*
 * Renders tree nodes by asking each value's TVEntryPoint for its display name, tooltip, font,
 * icons and enabled state. The static decorateLabel does the work, so any JLabel can be set up the
 * same way, and the renderer passes the tree's repaint for icons that load later.
 */
package eltabex.treeview;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import eltabex.PyroMod;

/** Custom cell renderer for TreeView */
public class PyroTreeCellRenderer extends DefaultTreeCellRenderer {
  public PyroTreeCellRenderer (PyroTreeView ptv, PyroMod mediator) {
    d_mediator = mediator;
  }
  
  @Override public Component getTreeCellRendererComponent (JTree tree, Object value, boolean sel,
      boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
    // An empty string stops the superclass from building text out of the value; decorateLabel sets
    // the real text afterwards.
    super.getTreeCellRendererComponent(tree, "", sel, expanded, leaf, row, hasFocus);
    decorateLabel(d_mediator, tree::repaint, this, value);
    return this;
  }
  
  /**
   * updateLabels runs when icons that were still loading finish, so the caller can redraw its
   * labels.
   */
  public static void decorateLabel (PyroMod domain, Runnable updateLabels, JLabel label, Object value) {
    TVEntryPoint ep = TVEntryPoints.ep(value);
    String name = ep.getDisplayName(value);
    label.setText(name);
    String tt = ep.getTooltip(value);
    // An empty tooltip clears any tooltip left from an earlier value, because this label is reused
    // for every row.
    if (!tt.isEmpty())
      label.setToolTipText(tt);
    else
      label.setToolTipText(null);
    label.setFont(ep.getFont(domain, value));
    Icon[] icons = ep.getIcons(domain, value, (finishedIcons) -> updateLabels.run());
    label.setIcon(icons[0]);
    label.setDisabledIcon(icons[1]);
    // The label is shown enabled only when the entry point reports the value as both enabled and
    // visible.
    boolean enabled = true;
    enabled &= ep.isEnabled(domain, value);
    enabled &= ep.isVisible(domain, value);
    label.setEnabled(enabled);
  }
  
  private static final long serialVersionUID = 4780035454933164803L;

  private final PyroMod d_mediator;
}
