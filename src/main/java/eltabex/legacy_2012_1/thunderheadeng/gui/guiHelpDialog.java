/*
 * A non-modal help browser that shows HTML pages in a read-only JEditorPane, with back and forward
 * toolbar buttons over a history of URLs. The constructor puts the starting page in the history,
 * builds the toolbar, an OK button and an Escape binding that both close the dialog, then loads
 * the page. A link click drops any history entries after the current position, appends the new URL
 * and moves the position to the end, while back and forward only move the position and reload. A
 * page that fails to load is replaced by the not-found resource, or by empty text if that resource
 * is absent or also fails.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import eltabex.Intl;

public class guiHelpDialog extends JDialog implements Validateable {
	private static final long serialVersionUID = -3700437934151841702L;
	private static String PAGE_NOT_FOUND = "/eltabex.legacy_2012_1.thunderheadeng/gui/pageNotFound.html";
	private guiPanel             d_btnPanel;
	private guiPanel             d_dialogPane;
	private Window             d_owner;
	/**
	 * Pages visited in this session, in order; d_historyPos indexes the one on display.
	 */
	private Vector<URL>            d_history;
	private int             d_historyPos;
	private JEditorPane  d_htmlView;
	private CmdButton            d_forward;
	private CmdButton            d_back;
	private URL		d_notFoundURL;

	public guiHelpDialog(Dialog owner, URL helpFile) {
		super(owner, Intl.intl("Help"));
		
		d_owner = owner;
		d_history = new Vector<URL>(1);
		d_history.add(helpFile);
		// The history holds one entry here, so the position always starts at 0, even when helpFile
		// is null, since Vector stores and finds null.
		d_historyPos = d_history.indexOf(helpFile);
		// getResource returns null when the page is not on the classpath, which is why every
		// fallback checks this field before using it.
		d_notFoundURL = getClass().getResource(PAGE_NOT_FOUND);
		// Content pane.
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		d_btnPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		JPanel btnGrid = new JPanel(new GridLayout(1, 0, 5, 5));
		d_btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
		d_btnPanel.add(btnGrid);
		final guiHelpDialog dialog = this;
		JButton sizer = new JButton(Intl.intl("Cancel"));
		JButton button = new JButton(Intl.intl("OK"));
		// The Cancel button is never added; it only gives the OK button the same preferred size.
		button.setPreferredSize(sizer.getPreferredSize());
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog closes on OK only if the content panel validates, with warnings shown
				// and changes allowed.
				if (!dialog.validateData(true, true)) return;
				dialog.dispose();
			}
		});
		btnGrid.add(button);
		getRootPane().setDefaultButton(button);
		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(8, 2, 12, 2));
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(d_btnPanel, BorderLayout.SOUTH);
		
		getRootPane().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		d_dialogPane.add(getToolBar(), BorderLayout.NORTH);
		
		// With a null helpFile no view or scroll pane is added, so the dialog shows only the
		// toolbar and the OK button.
		if ( helpFile != null ) {
			try {	
				d_htmlView = new JEditorPane(helpFile);
				d_htmlView.addHyperlinkListener(new Hyperactive());
				d_htmlView.setEditable(false);
				JScrollPane scroll = new JScrollPane(d_htmlView);
				scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
				scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
				scroll.setPreferredSize(new Dimension(600,500));
				d_dialogPane.add(scroll, BorderLayout.CENTER);
			} catch (IOException e) {
				e.printStackTrace(); 
				dispose();
			}
		}
	}
	
	private JToolBar getToolBar() {
		JToolBar bar = new JToolBar(SwingConstants.VERTICAL);
		bar.setFloatable(false);
		bar.setLayout(new GridBagLayout());
		d_back = new CmdButton(new HelpBackCmd());
		d_forward = new CmdButton(new HelpForwardCmd());
		d_back.setToolTipText("Back");
		d_forward.setToolTipText("Forward");
		// With one entry at position 0, the back command's isEnabled and the forward command's
		// isEnabled both return false at this point.
		d_back.updateEnabled();
		d_forward.updateEnabled();
		GridBagUtil.add(bar, d_back,    0, 0, 1, 1, 2, 0, 2, 2, 0, 0d, 0d);
		GridBagUtil.add(bar, d_forward, 1, 0, 1, 1, 2, 0, 2, 12, 0, 0d, 0d);
		GridBagUtil.add(bar, Box.createGlue(), 10, 0, 1, 1, 0, 0, 0, 0, 1, 1d, 1d);
		return bar;
	}
	
	/**
	 * Centers the dialog on its owner's bounds, or on the screen when there is no owner; for
	 * example, an owner at (100,50) of size 800x600 and a 400x300 dialog give (100+400-200,
	 * 50+300-150) = (300,200).
	 */
	public void center() {
		// Center over owner.
		
		Dimension dialogSize = getSize();
		Dimension screenSize;
		Point     location;
		
		if (d_owner == null) {
			screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			location = new Point(0, 0);
		} else {
			screenSize = d_owner.getSize();
			location = d_owner.getLocation();
		}
		setLocation(location.x + screenSize.width/2 - dialogSize.width/2,
				location.y + screenSize.height/2 - dialogSize.height/2);
	}
	
	public void showHelp() {
		// pack must come before center, because center reads the current size.
		pack();
		center();
		setResizable(true);
		setModal(false);
		setVisible(true);
	}
	
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Validation is delegated to the content panel, which walks its components.
		return(d_dialogPane.validateData(showWarn, allowModify));	
	}
	
	// Execute previous help file in session
	private class HelpBackCmd extends AbstractCommand {
		public HelpBackCmd() {
			super("", "/eltabex.legacy_2012_1.thunderheadeng/gui/graphics/left.gif");
		}
		
		public boolean isEnabled() {
			// Enabled whenever an earlier page exists.
			return(d_historyPos > 0);
		}
		
		public void execute() {
			if ( d_historyPos <= 0)
				return;
			// The position moves before the load, so even if the load fails, the failed entry
			// stays current and forward can return past it.
			d_historyPos--;
			
			try {
				d_htmlView.setPage(d_history.get(d_historyPos));
			} catch (Throwable t) {
				if ( d_notFoundURL != null ) {
					try {
						d_htmlView.setPage(d_notFoundURL);
					}
					catch (IOException ioe) {
						d_htmlView.setText("");
					}
				} else {
					d_htmlView.setText("");
				}
			}
			
			// Both buttons are refreshed, because moving the position can change whether each one
			// applies.
			d_back.updateEnabled();
			d_forward.updateEnabled();
		}
	}
	
	// Execute next help file in session
	private class HelpForwardCmd extends AbstractCommand {
		public HelpForwardCmd() {
			super("", "/eltabex.legacy_2012_1.thunderheadeng/gui/graphics/right.gif");
		}
		
		public boolean isEnabled() {
			// Enabled while an entry exists after the position; for example, size 3 and position 1
			// give 2 > 1.
			return((d_history.size()-1) > d_historyPos);
		}

		public void execute() {
			if ( (d_history.size()-1) <= d_historyPos )
				return;
			d_historyPos++;
			
			try {
				d_htmlView.setPage(d_history.get(d_historyPos));
			} catch (Throwable t) {
				if ( d_notFoundURL != null ) {
					try {
						d_htmlView.setPage(d_notFoundURL);
					}
					catch (IOException ioe) {
						d_htmlView.setText("");
					}
				} else {
					d_htmlView.setText("");
				}
			}
			d_back.updateEnabled();
			d_forward.updateEnabled();
		}
	}
	
	// Redisplay when hyperlink listed in pane is selected.
	private class Hyperactive implements HyperlinkListener {
		public void hyperlinkUpdate(HyperlinkEvent e) {
			// Only clicks count; hover enter and exit events are ignored.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				JEditorPane pane = (JEditorPane) e.getSource();
				// A link inside a frame set is handed to the HTML document, which loads the target
				// into its frame.
				if (e instanceof HTMLFrameHyperlinkEvent) {
					HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
					HTMLDocument doc = (HTMLDocument)pane.getDocument();
					doc.processHTMLFrameHyperlinkEvent(evt);
					

				} else {
					try {
						pane.setPage(e.getURL());
					} catch (Throwable t) {
						if ( d_notFoundURL != null ) {
							try {
							d_htmlView.setPage(d_notFoundURL);
							}
						catch (IOException ioe) {
							d_htmlView.setText("");
							}
						} else {
							d_htmlView.setText("");
			}
					}
				}
				// The history is updated even after a frame link or a failed load; for example,
				// [A,B,C] at position 1 plus a click to D becomes [A,B,D] at position 2.
				d_history = truncate(d_history,d_historyPos);
				d_history.add(e.getURL());
				d_historyPos = d_history.size() - 1;
				d_back.updateEnabled();
				d_forward.updateEnabled();
			}
		}
		
	}
	
	//Truncate session history
	private Vector<URL> truncate(Vector<URL> v, int pos) {
		// An out-of-range position leaves the vector unchanged; otherwise it is shortened in place
		// so that pos is the last index, and the same object is returned.
		if ( (pos < 0) ||  (pos >= v.size()) ) return v;
		while (v.size() > pos + 1)
			v.removeElementAt(pos + 1);
		return v;
	}
}
