// Stand-in for the maker's thunderheadeng library (not available): SecondClickRenameListener, a
// mouse listener that starts renaming a tree node when it is clicked a second time (slowly, not as
// a double-click).
package thunderheadeng.gui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

/**
 * Remembers the path and button of each single click. When the next single click follows, the
 * listener waits one double-click interval (a double-click cancels), then asks canRename and, if
 * allowed, runs the rename action of the path.
 */
public abstract class SecondClickRenameListener extends MouseAdapter
{
	private final JTree d_tree;

	private final Timer d_timer;

	private TreePath d_lastPath;

	private int d_lastButton;

	/** The second click, waiting for the timer. */
	private MouseEvent d_pending;

	private TreePath d_pendingFirstPath;

	private int d_pendingFirstButton;

	public SecondClickRenameListener(JTree tree)
	{
		d_tree = tree;
		Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		d_timer = new Timer(interval instanceof Integer ? (Integer) interval : 500, e -> fire());
		d_timer.setRepeats(false);
	}

	/**
	 * @param evt the second click
	 * @param mouseButtonNumber the button of the first click
	 * @param clickPath the path under the first click
	 * @param secondClickPath the path under the second click
	 * @return true if the second click should start renaming
	 */
	protected abstract boolean canRename(MouseEvent evt, int mouseButtonNumber, TreePath clickPath,
		TreePath secondClickPath);

	/** @return the action that renames the node of the path, or null if it cannot be renamed */
	protected abstract Action getRenameAction(TreePath path);

	@Override
	public void mouseClicked(MouseEvent evt)
	{
		TreePath path = d_tree.getPathForLocation(evt.getX(), evt.getY());
		if (evt.getClickCount() != 1)
		{
			// A double-click is not a second click.
			d_timer.stop();
			d_pending = null;
			d_lastPath = null;
			return;
		}
		if (d_lastPath != null && path != null)
		{
			d_pending = evt;
			d_pendingFirstPath = d_lastPath;
			d_pendingFirstButton = d_lastButton;
			d_timer.restart();
		}
		d_lastPath = path;
		d_lastButton = evt.getButton();
	}

	private void fire()
	{
		MouseEvent evt = d_pending;
		d_pending = null;
		if (evt == null)
			return;
		TreePath secondPath = d_tree.getPathForLocation(evt.getX(), evt.getY());
		if (secondPath == null || !canRename(evt, d_pendingFirstButton, d_pendingFirstPath, secondPath))
			return;
		Action action = getRenameAction(secondPath);
		if (action == null)
			return;
		// The click that renamed does not count as the first click of another rename.
		d_lastPath = null;
		action.actionPerformed(new ActionEvent(d_tree, ActionEvent.ACTION_PERFORMED, "Rename"));
	}
}
