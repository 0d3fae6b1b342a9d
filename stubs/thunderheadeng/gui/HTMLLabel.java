// Stand-in for the maker's thunderheadeng library (not available): HTMLLabel, a read-only label
// that shows HTML text and opens its links in the system browser.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.net.URI;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.View;

/**
 * Label of HTML text in the label font. Clicking a link opens it in the browser. When a width is
 * given, the text wraps at that width and the label is as tall as the wrapped text.
 */
public class HTMLLabel extends JEditorPane
{
	private static final long serialVersionUID = 3871021546502873261L;

	/** The wrap width in pixels, or 0 to lay the text out on its own lines. */
	private final int d_width;

	public HTMLLabel(String html)
	{
		this(html, 0);
	}

	public HTMLLabel(String html, int width)
	{
		super("text/html", "");
		d_width = width;
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
		setEditable(false);
		setOpaque(false);
		setBorder(null);
		setText(html);
		addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				browse(e);
		});
	}

	private void browse(HyperlinkEvent e)
	{
		try
		{
			URI uri = e.getURL() != null ? e.getURL().toURI() : URI.create(e.getDescription());
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(uri);
		}
		catch (Exception ex)
		{
			UIManager.getLookAndFeel().provideErrorFeedback(this);
		}
	}

	@Override
	public Dimension getPreferredSize()
	{
		if (d_width <= 0 || isPreferredSizeSet())
			return super.getPreferredSize();
		Insets in = getInsets();
		View root = getUI().getRootView(this);
		root.setSize(Math.max(1, d_width - in.left - in.right), Integer.MAX_VALUE);
		int height = (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS));
		return new Dimension(d_width, height + in.top + in.bottom);
	}
}
