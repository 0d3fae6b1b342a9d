/*
 * Edits the name of a tree node in place, using the node's TVEntryPoint from the PyroTreeModel for
 * the editing text, the icon and the rename permission. Editing is allowed only when exactly one
 * node is selected and that node's entry point permits renaming.
 */
package eltabex.treeview;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

import eltabex.PyroMod;

public class PyroTreeCellEditor extends DefaultTreeCellEditor implements TreeCellEditor {
  public PyroTreeCellEditor (PyroMod domain, PyroTreeView tree, PyroTreeCellRenderer ren) {
    super(tree, ren);
    d_mediator = domain;
  }
  
  @Override public Component getTreeCellEditorComponent (JTree tree, Object value, boolean isSelected,
    boolean expanded, boolean leaf, int row)
  {
    TVEntryPoint ep = ((PyroTreeModel)tree.getModel()).ep(value);
    // A value with no entry point gets no editor component.
    if (ep == null)
      return null;
    String name = ep.getName(value);
    // The editor receives the entry point's name rather than the node object, so it edits the
    // plain name text.
    Component c = super.getTreeCellEditorComponent(tree, name, isSelected, expanded, leaf, row);
    
    // update the editing icon
    Icon[] icons = ep.getIcons(d_mediator, value, (finishedIcons) -> tree.repaint());   
    // The disabled icon is used only when the component is disabled and such an icon exists; the
    // callback repaints the tree once icons finish loading.
    editingIcon = !c.isEnabled() && icons[1] != null ? icons[1] : icons[0];
    
    return c;
  }
  
  /**
   * This checks the selected node rather than the clicked one, and it also needs the default
   * editor rules in super.isCellEditable to pass.
   */
  @Override public boolean isCellEditable (EventObject evt) {
    PyroTreeView t = (PyroTreeView)tree;
    if (t.getSelectionCount() != 1)
      return false;
    // With exactly one node selected, the selection path is present.
    Object sel = t.getSelectionPath().getLastPathComponent();
    TVEntryPoint ep = ((PyroTreeModel)t.getModel()).ep(sel);   
    return
      super.isCellEditable(evt) &&
      ep != null &&
      ep.canRename(d_mediator, sel);
  }
  
  private Object objectFor (EventObject evt) {
    if (evt instanceof MouseEvent) {
      MouseEvent mEvt = (MouseEvent)evt;
      TreePath hitPath = tree.getPathForLocation(mEvt.getX(), mEvt.getY());
      if (hitPath != null)
        return hitPath.getLastPathComponent();
    }
    return null;
  }
  
  private final PyroMod d_mediator;
}
