// Stand-in for the maker's thunderheadeng library (not available): ColorButton, a button showing a
// color swatch; pressing it lets the user pick a new color, and observers hear of the change.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.Modifiable;

@SuppressWarnings("deprecation")
public class ColorButton extends JButton implements Modifiable
{
	private static final long serialVersionUID = -6531505849770221371L;

	private final int d_chooserOptions;
	private Color d_color;
	private boolean d_modified;
	private final List<Observer> d_observers = new ArrayList<Observer>();

	public ColorButton()
	{
		this(SimpleColorChooser.SHARED_CHOOSER);
	}

	/**
	 * @param chooserOptions the options of the SimpleColorChooser it opens
	 */
	public ColorButton(int chooserOptions)
	{
		d_chooserOptions = chooserOptions;
		d_color = getBackground();
		// the text only sizes the button; the swatch covers it
		setText("MMM");
		addActionListener(e -> editColor());
	}

	/** Lets the user pick the color; an accepted pick is set and told to the observers. */
	public void editColor()
	{
		Window owner = SwingUtilities.getWindowAncestor(this);
		SimpleColorChooser chooser = new SimpleColorChooser(owner, "Color", d_chooserOptions);
		chooser.setColor(d_color);
		if(chooser.doModal() == SimpleColorChooser.OK)
		{
			setColor(chooser.getColor());
			yell();
		}
	}

	public void setColor(Color c)
	{
		d_color = c;
		d_modified = true;
		repaint();
	}

	public Color getColor()
	{
		return d_color;
	}

	/** Paints the swatch (opaque) over the button's face. */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if(d_color == null)
			return;
		Rectangle rect = getVisibleRect();
		final int offsetX = 6, offsetY = 5;
		rect.width -= 2 * offsetX + 1;
		rect.height -= 2 * offsetY + 1;
		g.setColor(isEnabled() ? new Color(d_color.getRGB(), false) : getBackground());
		g.fillRect(offsetX, offsetY, rect.width, rect.height);
		g.setColor(isEnabled() ? Color.black : Color.gray);
		g.drawRect(offsetX, offsetY, rect.width, rect.height);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	/** Tells the observers that the user changed the color. */
	public void yell()
	{
		for(Observer o : new ArrayList<Observer>(d_observers))
			o.update(null, null);
	}

	/** Adds an observer told when the user changes the color. */
	public void addObserver(Observer o)
	{
		d_observers.add(o);
	}

	public void deleteObserver(Observer o)
	{
		d_observers.remove(o);
	}
}
