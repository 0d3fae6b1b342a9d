/*
 * Holds an owner window, a dialog title and one shared color, and hands out buttons that edit that
 * color. Each button from createEditorButton reads and writes the outer d_color directly, so every
 * button from the same chooser, and getColor, see the same value. Pressing a button opens one
 * lazily built SimpleColorChooser that all of this chooser's buttons reuse. The dialog is seeded
 * with the current color, and only an OK result stores the picked color back. Each button keeps
 * its own modified flag.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.legacy_2012_1.thunderheadeng.gui.Modifiable;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;

public class ColorChooser {
	private Window d_owner;
	private String d_title;
	private Color d_color;
	
	/** Dialog that lets the user pick a color */
	private SimpleColorChooser d_chooser;
	
	public ColorChooser(Window owner, String title) {
		// The default color is a fresh JButton's background, so it follows the current look and
		// feel.
		this(owner, title, new JButton().getBackground() );
	}
	
	public ColorChooser(Window owner, String title, Color initialColor) {
		d_owner = owner;
		d_title = title;
		if (initialColor == null) d_color = Color.GRAY;
		else d_color = initialColor;
	}
	
	public JButton createEditorButton() {
		ColorButton btn = new ColorButton();
		// Calling setColor here also sets the button's modified flag, so a new button reports
		// modified until setModified(false) is called.
		btn.setColor(d_color);
		return btn;
	}
	
	public Color getColor() {
		return d_color;
	}
	
	public void setColor(Color c) {
		d_color = c;
	}
	
	class ColorButton extends JButton implements Modifiable {
		private static final long serialVersionUID = 6914609526722247896L;

		/** Flag indicating whether this component has been modified or not. */
		private boolean d_modified = false;
		
	    public ColorButton() {
	    	super();
	    	
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					if (d_chooser == null) {
						// The dialog is built on the first press and then reused by every button
						// of this chooser.
						d_chooser = new SimpleColorChooser(d_owner, d_title);
					}
					d_chooser.setColor(d_color);
					if (d_chooser.doModal() == guiDialog.OK) {
						// A cancelled dialog leaves the color and the modified flag unchanged.
						setColor(d_chooser.getColor());
					}
				}
			});
			setText("MMM");
	    }
	    
	    
		/** Sets the color associated with this ColorButton. */
		public void setColor(Color c) { 
			d_color=c; 
			d_modified = true;
			repaint(); 
		}
	
		/** Gets the color associated with this ColorButton. */
		public Color getColor() { return d_color; }
	
		@Override
		public void paintComponent(Graphics g) {
			Rectangle rect = getVisibleRect();
	
			// Only the background and the border are painted, never JButton's own content, so the
			// "MMM" text is not drawn.
			g.setColor(getBackground());
			g.fillRect(0,0,rect.width,rect.height);
			super.paintBorder(g);
			
			final int offsetX = 6, offsetY = 5;
			// The extra 1 allows for drawRect covering width+1 pixels. For a 60x25 button the
			// swatch spans x 6..53 and y 5..19, which leaves margins of 6 and 5.
			rect.width -= 2*offsetX + 1;
			rect.height -= 2*offsetY + 1;
			g.setColor(d_color);
			g.fillRect(offsetX,offsetY,rect.width,rect.height);
			
			g.setColor(Color.black);
			g.drawRect(offsetX,offsetY,rect.width,rect.height);
		}
		
		
		/** Returns whether this component has a been modified or not. */
		@Override
		public boolean isModified() { return d_modified; }
		
		/** Sets the "modified" flag to the given value. */
		@Override
		public void setModified(boolean modified) { d_modified = modified; }
		
	}

}
