// Stand-in for the maker's thunderheadeng library (not available): ColorMgr, the application's
// color schemes and the current one; listeners hear when the current scheme or a color changes.
// Schemes are kept in properties as <prefix>.<scheme>.<color key>, plus <prefix>.DefaultScheme.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import thunderheadeng.util.IPropertySet;

public class ColorMgr
{
	private static final String DEFAULT_PREFIX = "Colors";
	/** Property (after the prefix) naming the current scheme. */
	private static final String CURR_SCHEME_KEY = "DefaultScheme";

	private String d_prefix = DEFAULT_PREFIX;
	private final Map<String, ColorScheme> d_schemes = new LinkedHashMap<String, ColorScheme>();
	private ColorScheme d_currScheme;
	private final List<ColorChangedListener> d_listeners = new ArrayList<ColorChangedListener>();

	/** Adds a scheme, replacing one of the same name. */
	public void addScheme(ColorScheme scheme)
	{
		d_schemes.put(scheme.getName(), scheme);
	}

	public void removeScheme(String schemeName)
	{
		d_schemes.remove(schemeName);
		fireColorChangedEvent();
	}

	/** Makes the named scheme current; unknown names are ignored. */
	public void setCurrentColorScheme(String schemeName)
	{
		ColorScheme scheme = d_schemes.get(schemeName);
		if(scheme != null)
		{
			d_currScheme = scheme;
			fireColorChangedEvent();
		}
	}

	/** Adds the scheme (if new) and makes it current. */
	public void setCurrentColorScheme(ColorScheme scheme)
	{
		if(scheme != null)
		{
			addScheme(scheme);
			d_currScheme = scheme;
			fireColorChangedEvent();
		}
	}

	/** The current scheme, or null if none was set. */
	public ColorScheme getCurrentColorScheme()
	{
		return d_currScheme;
	}

	/** The names of the schemes, in the order they were added. */
	public String[] getAvailableSchemes()
	{
		return d_schemes.keySet().toArray(new String[0]);
	}

	/** The color in the current scheme (its default if the scheme does not set it). */
	public Color getColor(IPropertySet.Prop<Color> prop)
	{
		return d_currScheme != null ? d_currScheme.getColor(prop) : prop.defVal;
	}

	/** Sets a color of the current scheme and tells the listeners. */
	public void setColor(IPropertySet.Prop<Color> prop, Color value)
	{
		if(d_currScheme != null)
		{
			d_currScheme.setColor(prop, value);
			fireColorChangedEvent();
		}
	}

	/** Changes the prefix of the properties read and written by load and store. */
	public void setPrefix(String prefix)
	{
		d_prefix = prefix;
	}

	public void addColorChangedListener(ColorChangedListener ccl)
	{
		if(!d_listeners.contains(ccl))
			d_listeners.add(ccl);
	}

	public void removeColorChangedListener(ColorChangedListener ccl)
	{
		d_listeners.remove(ccl);
	}

	protected void fireColorChangedEvent()
	{
		ColorChangedEvent event = new ColorChangedEvent();
		for(ColorChangedListener l : new ArrayList<ColorChangedListener>(d_listeners))
			l.colorChanged(event);
	}

	/**
	 * Reads the schemes found in the properties (into the schemes of the same names, or new ones
	 * if they hold any color) and makes the stored current scheme current.
	 */
	public void load(Properties props)
	{
		String fullPrefix = d_prefix + ColorScheme.SEPARATOR;
		List<String> loaded = new ArrayList<String>();
		for(String key : props.stringPropertyNames())
		{
			if(!key.startsWith(fullPrefix))
				continue;
			int nextSepPos = key.indexOf(ColorScheme.SEPARATOR, fullPrefix.length() + 1);
			if(nextSepPos < 0)
				continue;
			String schemeName = key.substring(fullPrefix.length(), nextSepPos);
			if(loaded.contains(schemeName))
				continue;
			loaded.add(schemeName);
			ColorScheme existing = d_schemes.get(schemeName);
			ColorScheme target = existing == null ? new ColorScheme(schemeName) : existing;
			target.load(props, fullPrefix + schemeName + ColorScheme.SEPARATOR);
			if(existing == null && target.size() > 0)
				addScheme(target);
		}

		String currScheme = props.getProperty(fullPrefix + CURR_SCHEME_KEY);
		if(currScheme != null && d_schemes.containsKey(currScheme))
			d_currScheme = d_schemes.get(currScheme);
		fireColorChangedEvent();
	}

	/** Writes all schemes and the name of the current one. */
	public void store(Properties props)
	{
		String fullPrefix = d_prefix + ColorScheme.SEPARATOR;
		for(ColorScheme scheme : d_schemes.values())
			scheme.store(props, fullPrefix);
		if(d_currScheme != null)
			props.setProperty(fullPrefix + CURR_SCHEME_KEY, d_currScheme.getName());
	}
}
