// Stand-in for the maker's thunderheadeng library (not available): guiToolBar, a tool bar that
// turns the separators, progress bars and sliders put in it to its orientation.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Tool bar that orients the components added to it.
 */
public class guiToolBar extends JToolBar
{
	private static final long serialVersionUID = -4175449102002980944L;

	public guiToolBar()
	{
		super();
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		orientComponent(comp, getOrientation());
		super.addImpl(comp, constraints, index);
	}

	@Override
	public void setOrientation(int o)
	{
		for(Component c : getComponents())
			orientComponent(c, o);
		super.setOrientation(o);
	}

	/** A separator runs across the bar; progress bars and sliders run along it. */
	private static void orientComponent(Component c, int orient)
	{
		boolean horizontal = orient == SwingConstants.HORIZONTAL;
		if(c instanceof JToolBar)
			((JToolBar) c).setOrientation(orient);
		else if(c instanceof JProgressBar)
			((JProgressBar) c).setOrientation(orient);
		else if(c instanceof JSeparator)
			((JSeparator) c).setOrientation(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
		else if(c instanceof JSlider)
			((JSlider) c).setOrientation(orient);
	}
}
