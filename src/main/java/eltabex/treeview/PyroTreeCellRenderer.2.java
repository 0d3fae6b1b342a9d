package eltabex.treeview;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import eltabex.PyroMod;

/**
 * Renderer that takes text, tooltip, font, icons and enabled state from each node's entry point.
 */
public class PyroTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 4780035454933164803L;

	private final PyroMod d_mediator;

	public PyroTreeCellRenderer(PyroTreeView ptv, PyroMod mediator) {
		d_mediator = mediator;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
		boolean selected, boolean expanded, boolean leaf, int row,
		boolean hasFocus) {

		// An empty string is passed so the superclass sets colors and selection state only;
		// decorateLabel sets the text.
		super.getTreeCellRendererComponent(tree, "", selected, expanded, leaf, row, hasFocus);
		decorateLabel(d_mediator, tree::repaint, this, value);
		return this;
	}

	/**
	 * Shared by other labels; updateLabels runs when icons finish loading so the caller can
	 * repaint.
	 */
	public static void decorateLabel(PyroMod domain, Runnable updateLabels, JLabel label, Object value) {
		TVEntryPoint ep = TVEntryPoints.ep(value);
		String name = ep.getDisplayName(value);
		label.setText(name);
		String tt = ep.getTooltip(value);
		// An empty tooltip is cleared to null so Swing shows no tooltip.
		if ( !tt.isEmpty() ) label.setToolTipText(tt);
		else label.setToolTipText(null);
		label.setFont(ep.getFont(domain, value));
		Icon[] icons = ep.getIcons(domain, value, (finishedIcons) -> updateLabels.run());
		label.setIcon(icons[0]);
		label.setDisabledIcon(icons[1]);
		// A node is drawn enabled only if it is both enabled and visible.
		boolean enabled = true;
		enabled &= ep.isEnabled(domain, value);
		enabled &= ep.isVisible(domain, value);
		label.setEnabled(enabled);
	}
}
