// Stand-in for the maker's thunderheadeng library (not available): guiFrame, a top-level window
// whose closing goes through close() (which may refuse) and which can show a wait cursor.
package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Frame that asks close() before closing.
 */
public class guiFrame extends JFrame
{
	private static final long serialVersionUID = -1349034982364911457L;

	private final WaitCursorMgr d_waitCursorMgr = new WaitCursorMgr(getRootPane());

	public guiFrame(String title)
	{
		super(title);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
	}

	/**
	 * Closes (disposes) the frame. Subclasses may refuse by returning false.
	 * @return true if the frame was closed
	 */
	public boolean close()
	{
		dispose();
		return true;
	}

	/** Centers the frame on the screen. */
	public void center()
	{
		setLocationRelativeTo(null);
	}

	/** Shows the wait cursor until the matching endWaitCursor; calls nest. */
	public void beginWaitCursor()
	{
		d_waitCursorMgr.beginWaitCursor();
	}

	public void endWaitCursor()
	{
		d_waitCursorMgr.endWaitCursor();
	}
}
