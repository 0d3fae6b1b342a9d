/*
 * Tool bar that keeps certain child components oriented to match itself. Each add overload turns
 * an incoming nested tool bar, progress bar, separator or slider to the bar's current orientation.
 * setOrientation reorients every existing child before changing the bar itself. A static table
 * maps each of the three Swing classes to the constant it needs in a horizontal bar and in a
 * vertical bar.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Convenient toolbar implementation.<br/>
 * Allows for toolbar-specific components, such as progress bars, with convenience methods.
 */
public class guiToolBar extends JToolBar
{
    private static final long serialVersionUID = -4175449102002980944L;

    /** Storage for results of applying an orientation to a component */
    private static class guiOrient
    {
        /** Horizontal and vertical ints */
        private final int HORIZONTAL, VERTICAL;
        
        public guiOrient(int hor, int vert)
        {
            HORIZONTAL = hor;
            VERTICAL = vert;
        }
    }

    /** Storage for orientation methods */ 
    private static final Map<Class, guiOrient> s_swingOrientations = new HashMap<Class, guiOrient>();
    
    
    /**
     * Separators take the opposite constant: in a horizontal bar a separator is set VERTICAL, so
     * it draws as an upright divider between items, and the reverse holds in a vertical bar.
     */
    static
    {
        s_swingOrientations.put(JProgressBar.class, new guiOrient(JProgressBar.HORIZONTAL, JProgressBar.VERTICAL));
        s_swingOrientations.put(JSeparator.class, new guiOrient(JSeparator.VERTICAL, JSeparator.HORIZONTAL));
        s_swingOrientations.put(JSlider.class, new guiOrient(JSlider.HORIZONTAL, JSlider.VERTICAL));
    }
    
    public guiToolBar()
    {
        super();
    }

    public guiToolBar(int orientation)
    {
        super(orientation);
    }

    public guiToolBar(String name)
    {
        super(name);
    }

    public guiToolBar(String name, int orientation)
    {
        super(name, orientation);
    }

    /**
     * Each of the four add overloads orients the component first, so it joins the bar already
     * matching the bar's current orientation.
     */
    @Override
    public Component add(Component comp)
    {
        orientComponent(comp);
        return super.add(comp);
    }

    @Override
    public Component add(Component comp, int index)
    {
        orientComponent(comp);
        return super.add(comp, index);
    }

    @Override
    public void add(Component comp, Object constraints, int index)
    {
        orientComponent(comp);
        super.add(comp, constraints, index);
    }

    @Override
    public void add(Component comp, Object constraints)
    {
        orientComponent(comp);
        super.add(comp, constraints);
    }

    @Override
    public void setOrientation(int o)
    {
        // The new value is passed in explicitly because getOrientation still reports the old one
        // until the super call runs.
        for (Component c : getComponents())
            orientComponent(c, o);
        
        super.setOrientation(o);
    }

    private void orientComponent(Component c)
    {
        orientComponent(c, getOrientation());
    }

    private void orientComponent(Component c, int orient)
    {
        // Nested tool bars take the orientation value unchanged; any other component type is left
        // alone.
        if (c instanceof JToolBar)
            ((JToolBar)c).setOrientation(orient);
        else if (c instanceof JProgressBar)
            ((JProgressBar)c).setOrientation(getOrient(JProgressBar.class, orient));
        else if (c instanceof JSeparator)
            ((JSeparator)c).setOrientation(getOrient(JSeparator.class, orient));
        else
        if (c instanceof JSlider)
            ((JSlider)c).setOrientation(getOrient(JSlider.class, orient));
    }

    private int getOrient(Class type, int orient)
    {
        guiOrient orientc = s_swingOrientations.get(type);

        // Any value other than HORIZONTAL selects the vertical entry.
        if (orient == SwingConstants.HORIZONTAL)
            return orientc.HORIZONTAL;
        else
            return orientc.VERTICAL;
    }
}
