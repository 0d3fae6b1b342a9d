/*
 * Lists what Hierarchy.flatten yields for a root Composite. Each entry is indented by how many
 * parent steps separate it from the root and drawn with icons obtained from TVEntryPoints.
 * update() rebuilds the model and puts back the previous selection, and setRoot swaps the root
 * before calling it.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.guiComboBox;

public class CompositeComboBox<T extends IPyroObject> extends guiComboBox<Composite<T>> {
  private static final long serialVersionUID = 2459551803233136512L;

  private Composite<T> d_root;

  public CompositeComboBox(Composite<T> root) {
    setRenderer(new CompositeListRenderer());
    d_root = root;
    update();
  }

  public void setRoot(Composite<T> root) {
    d_root = root;
    update();
    repaint();
  }

  /**
   * The selection is read before the model is replaced and is offered back afterwards. A box that
   * has no selection stays that way.
   */
  public void update() {
    Composite<T> sel = getSelectedItem();
    Collection<Composite> newItems =
        Hierarchy.flatten(Arrays.asList(d_root), Composite.class);
    DefaultComboBoxModel newModel = new DefaultComboBoxModel<>(newItems.toArray(new Composite[newItems.size()]));
    setModel(newModel);
    if (sel != null) {
      setSelectedItem(sel);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension prefSize = super.getPreferredSize();
    // Keeps the box at least 150 pixels wide even when every name is short.
    if (prefSize.width < 150) {
      prefSize.width = 150;
    }
    return prefSize;
  }

  public void setSelectedComposite(Composite<T> comp) {
    setSelectedItem(comp);
  }

  public Composite<T> getSelectedComposite() {
    return getSelectedItem();
  }

  private class CompositeListRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 4709447998906858843L;
    private static final int OFFSET = 16;

    public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list,
        Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof Composite) {
        Composite composite = (Composite) value;
        label.setText(composite.getName());
        PyroMod domain = (PyroMod) composite.getDomain();
        // The callback repaints both the popup list and the box once icons are finished. Index 0
        // is used as the normal icon and index 1 as the disabled icon.
        Icon[] icons = TVEntryPoints.ep(composite).getIcons(domain, composite, finishedIcons -> {
          list.repaint();
          CompositeComboBox.this.repaint();
        });
        label.setIcon(icons[0]);
        label.setDisabledIcon(icons[1]);
        // The indent grows by 16 pixels per level, so a grandchild of the root, at depth 2, gets
        // the label's left inset plus 32.
        int indent = label.getInsets().left + getDepth(composite) * OFFSET;
        label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
      }
      return label;
    }
  }

  /**
   * Counts parent steps up to the root. For a composite outside the root's tree, it counts up to
   * the topmost ancestor instead.
   */
  private int getDepth(Composite group) {
    int depth = 0;
    IPyroObject parent = group;
    while (parent != d_root && parent != null) {
      depth++;
      parent = parent.getParent();
    }
    return depth;
  }
}
