// Stand-in for the maker's thunderheadeng library (not available): HTMLBtn, a button drawn as a
// hyperlink whose text is HTML.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Button that looks like a link: no border or background, a hand cursor, and its (HTML) text shown
 * as an underlined link. It fires its action like any button.
 */
public class HTMLBtn extends JButton
{
	private static final long serialVersionUID = -2201746025380672014L;

	public HTMLBtn(String html)
	{
		super(html);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setMargin(new Insets(0, 0, 0, 0));
		setHorizontalAlignment(SwingConstants.LEFT);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/** @param html the text, which may hold HTML markup and entities */
	@Override
	public void setText(String html)
	{
		super.setText("<html><a href=\"\">" + (html != null ? html : "") + "</a></html>");
	}
}
