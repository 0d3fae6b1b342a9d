// Stand-in for the maker's thunderheadeng library (not available): guiURLLabel, a label showing a
// web address that opens it in the browser when clicked.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

/**
 * A label that is a URL: blue text, hand cursor, opens the URL (its text) on a click.
 */
public class guiURLLabel extends guiLabel
{
	private static final long serialVersionUID = -1557381111970807806L;

	private final String d_url;

	public guiURLLabel(String text)
	{
		super(text);
		d_url = text;
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me)
			{
				try
				{
					Win32.launchUrl(d_url);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
