package eltabex.legacy_2012_1.thunderheadeng.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * One object takes key, mouse, motion and wheel input, so a single registration covers all four.
 */
public interface Tool extends KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/** The tool became the current one. */
	void activate();

	/** The tool stopped being the current one. */
	void deactivate();

	/** Abandons the work in progress; listeners are told the tool ended, cancelled. */
	void cancel();

	/** Repaints what the tool draws on. */
	void repaintSurface();

	/**
	 * Listeners registered here get toolEnded when the tool finishes or is cancelled.
	 */
	void addToolListener(IToolListener listener);

	void removeToolListener(IToolListener listener);
}
