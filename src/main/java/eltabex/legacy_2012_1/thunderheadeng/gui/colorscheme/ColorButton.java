package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.Modifiable;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.util.ColorPool;

import thunderheadeng.gui.Application;

/** Button that opens up a color chooser dialog when pressed.	 */
public class ColorButton extends JButton implements Modifiable {
	private static final long serialVersionUID = -6531505849770221371L;

	/** Dialog that lets the user pick a color */
	private SimpleColorChooser d_chooser;

	private Color d_color;

	/** Flag indicating whether this component has been modified or not. */
	private boolean d_modified = false;

	/** List of observers to be notified of color changes */
	private final List d_observers;

	public ColorButton() {
    	super();
    	
    	// The swatch starts as the button's own background color until a color is chosen.
    	d_color = getBackground();
    	d_observers = new LinkedList();
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				editColor();
			}
		});
		setText("MMM");
    }

    public void editColor() {
		if (d_chooser == null) {
			d_chooser = new SimpleColorChooser(Application.getApp().getActiveFrame(), Intl.intl("Color"));
		}
		d_chooser.setColor(d_color);
		if (d_chooser.doModal() == guiDialog.OK) {
			setColor(d_chooser.getColor());
			// Observers hear only about changes made through the dialog, not about calls to
			// setColor.
			yell();
		}
	}
	
	
	/** Sets the color associated with this ColorButton. */
	public void setColor(Color c) { 
		d_color=c;
		d_modified = true;
		repaint(); 
	}

	
	/** Gets the color associated with this ColorButton. */
	public Color getColor() { 
		return d_color; 
	}

	@Override
	public void paintComponent(Graphics g) {
		Rectangle rect = getVisibleRect();

		super.paintComponent(g);
		
		final int offsetX = 6, offsetY = 5;
		// The swatch is inset 6 pixels left and right and 5 pixels top and bottom; with a width of
		// 80 the swatch is 80 - 13 = 67 pixels wide.
		rect.width -= 2*offsetX + 1;
		rect.height -= 2*offsetY + 1;
		
		// The swatch is always drawn opaque.  If alpha is not 255, then
		// convert it to 255 before doing any drawing with the chosen color.
		Color fillColor;
		// The swatch is always drawn opaque; the alpha of the stored color itself is left
		// unchanged.
		if (d_color.getAlpha() == 255) {
			fillColor = d_color;
		} else {
			fillColor = ColorPool.get(
				new Color(d_color.getRed(), d_color.getGreen(), d_color.getBlue(), 255)
			);
		}
		g.setColor(fillColor);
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
	
	/** Alerts listeners that the color for this button has changed.	*/
	public void yell() {		
		for (Object mObserver : d_observers)
			((Observer)mObserver).update(null, null);
	}
	
	/** Adds an Observer to this object that receives notices when
	 * the color for this button has changed.	*/
	public void addObserver(Observer o) {
		d_observers.add(o);
	}
	
	/** Removes an Observer from this object that receives notices when
	 * the color for this button has changed.	*/
	public void deleteObserver(Observer o) {
		d_observers.remove(o);
	}
}
