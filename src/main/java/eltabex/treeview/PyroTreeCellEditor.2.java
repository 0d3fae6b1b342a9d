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

/**
 * Editor for tree cells; editing is allowed only when exactly one node is selected and its entry
 * point permits renaming.
 */
public class PyroTreeCellEditor extends DefaultTreeCellEditor implements
	TreeCellEditor {

	private final PyroMod d_mediator;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public PyroTreeCellEditor(PyroMod domain, PyroTreeView tree, PyroTreeCellRenderer ren) {
		super(tree, ren);
		d_mediator = domain;
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value,
		boolean isSelected, boolean expanded, boolean leaf, int row) {

		// Nodes without an entry point get no editor component.
		TVEntryPoint ep = ((PyroTreeModel)tree.getModel()).ep(value);
		if ( ep == null ) return null;

		String name = ep.getName(value);
		// The editor starts from the plain name, not the display name the renderer shows, so the
		// edited text is what setName receives.
		Component c = super.getTreeCellEditorComponent(tree, name, isSelected, expanded,
				leaf, row);

		// The callback repaints the tree once icons finish loading, so a late icon replaces the
		// placeholder.
		Icon icons[] = ep.getIcons(d_mediator, value, (finishedIcons) -> tree.repaint());
		// Use the disabled icon when the editor component is disabled and one is available
		editingIcon = ( !c.isEnabled() && (icons[1] != null) ? icons[1] : icons[0] );
		return c;
	}

	@Override
	public boolean isCellEditable(EventObject evt) {
		PyroTreeView t = (PyroTreeView)tree;
		// Renaming needs a single target; zero or several selected nodes block editing.
		if ( t.getSelectionCount() != 1 ) return false;
		Object sel = ((TreePath)t.getSelectionPath()).getLastPathComponent();
		TVEntryPoint ep = ((PyroTreeModel)t.getModel()).ep(sel);
		return super.isCellEditable(evt) && (ep != null) && ep.canRename(d_mediator, sel);
	}

	/**
	 * Returns the node under a mouse event, or null for non-mouse events and clicks outside any
	 * row.
	 */
	private Object objectFor(EventObject evt) {
		if ( evt instanceof MouseEvent ) {
			MouseEvent mEvt = (MouseEvent)evt;
			TreePath hitPath = tree.getPathForLocation(mEvt.getX(), mEvt.getY());
			if ( hitPath != null ) {
				return hitPath.getLastPathComponent();
			}
		}
		return null;
	}
}
