/*
 * Lays out status panes left to right in one GridBagLayout row, with a vertical separator between
 * neighbours, and writes text into them by pane index. Each width either fixes a pane's preferred
 * width or, when negative, makes the pane stretch. The pane height comes from one line of label
 * text. When bound to a guiStatusMessage, the bar mirrors that message into pane 0.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class guiStatusBar extends JPanel implements guiStatusMessageListener {
	public guiStatusBar() {
		super(new GridBagLayout());
		init(new double[] { -1 });
	}
	
	/**
	 * Builds the same single stretching pane as the no-argument constructor.
	 */
	public guiStatusBar(String[] exampleValues) {
		super(new GridBagLayout());
		init(new double[]{-1});
	}
	
	public guiStatusBar(double[] widths) {
		super(new GridBagLayout());
		init(widths);
	}
	
	private void init(double[] widths) {
		d_labels = new ArrayList<JComponent>();
		d_nextX = 0;
		JLabel lab = new JLabel(" ");
		// Height of one line of label text, used for fixed-width panes and for separators.
		d_paneHeight = lab.getPreferredSize().height; 
		
		for(int i = 0; i < widths.length; i++) {
			addPane(lab, widths[i]);
			lab = new JLabel(" ");
		}
	}
	
	/**
	 * Returns the pane's index for setMessage. Separators also take grid columns, so pane i sits
	 * in column 2i. Example with widths {-1, 80}: pane 0 stretches with weight 1 in column 0, a
	 * separator goes in column 1, and pane 1 is 80 pixels wide in column 2.
	 */
	public int addPane(JComponent pane, double width) {
		int index = d_labels.size();
		
		if ( index > 0 )
			addSeparator();
		
		d_labels.add(pane);

		Border oldBorder = pane.getBorder();
		// d_border goes outside the pane's own border.
		pane.setBorder(BorderFactory.createCompoundBorder(d_border, oldBorder));
		
		int fill = GridBagConstraints.VERTICAL;
		double weight = 0;
		
		// a negative width means the pane stretches, with -width as its weight
		if ( width < 0 ) {
			fill = GridBagConstraints.BOTH;
			weight = -width;
		} else {
			pane.setPreferredSize(new Dimension((int)width, d_paneHeight));
		}
		
		GridBagUtil.add(this, pane, d_nextX++, 0, 1, 1, 0, 0, 0, 0, fill, weight, 1.0);
		return index;
	}
	
	protected void addSeparator() {
		JSeparator separator = new JSeparator(SwingConstants.VERTICAL) {
			private static final long serialVersionUID = -8434096832730239730L;

			public Dimension getPreferredSize() {
				// The height is 1.1 times the pane height, rounded, so a 16-pixel pane gives an
				// 18-pixel separator.
				return new Dimension(super.getPreferredSize().width, (int)Math.round(d_paneHeight * SEPARATOR_HEIGHT_SCALE));
			}
		};
		GridBagUtil.add(this, separator, d_nextX++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.SOUTH);
	}
	
	public void setLabelBorder(Border border) {
		// Existing panes get the border alone, replacing the compound border that addPane set.
		// Panes added later get it wrapped around their own border.
		d_border = border;
		for(JComponent comp : d_labels )  
			comp.setBorder(border);
	}
	
	public void setStatusMessage(guiStatusMessage message) {
		// throwaway button, never added to the bar
		JButton b = new JButton();
		b.addActionListener(null);
			
		// The old message is detached first, so it stops writing to this bar.
		if ( d_message != null )
			d_message.removeStatusListener(this);
		
		d_message = message;
		
		if ( d_message != null )
			d_message.addStatusListener(this);
	}
	
	public guiStatusMessage getStatusMessage() { return d_message; }
	
	public void setMessage(String message) {
		setMessage(0, message);
	}
	
	public void setMessage(int panelIndex, String message) {
		// A space keeps an emptied label one line high. Panes that are not JLabels only get the
		// text as their component name.
		if ( message == null || message.equals("") )
			message = " ";
		
		JComponent c = d_labels.get(panelIndex);
		
		if ( c instanceof JLabel )
			((JLabel)c).setText(message);
		else
			c.setName(message);
	}
	
	public void clearMessages() {
		for(int i = 0; i < d_labels.size(); i++)
			setMessage(i, "");
	}
	
	public void statusMessageChanged(String oldMessage, String newMessage) {
		setMessage(newMessage);
	}
	
	private static final long serialVersionUID = -5906246783055426440L;
	public static Border BEVEL_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	public static final double SEPARATOR_HEIGHT_SCALE = 1.1;
	private ArrayList<JComponent> d_labels;
	private int d_paneHeight;
	private int d_nextX;
	private Border d_border = EMPTY_BORDER;
	private guiStatusMessage d_message;
}
