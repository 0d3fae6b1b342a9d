package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.util.IdentityHashSet;

public class ColorMgr {

	private Hashtable d_schemes;
	private ColorScheme d_currScheme;
	private Set<ColorChangedListener> d_listeners;
	
	private String d_prefix = DEFAULT_PREFIX;
	
	private static final String DEFAULT_PREFIX = "Colors";
	private static final String CURR_SCHEME_KEY = "DefaultScheme";
	

	public ColorMgr() {
		d_schemes = new Hashtable();
		d_listeners = new IdentityHashSet<ColorChangedListener>();
	}



	//
	//	***** Scheme methods
	//
	private void putScheme(ColorScheme scheme) {
		// Schemes are keyed by name, so a scheme with the same name replaces the earlier one.
		d_schemes.put(scheme.getName(), scheme);
	}
	
	public void addScheme(ColorScheme scheme) {
		putScheme(scheme);
	}

	public void removeScheme(String schemeName) {
		d_schemes.remove(schemeName);
		// Listeners are told about the removal even when the name was not present, and even if the
		// removed scheme is still the current one.
		fireColorChangedEvent();
	}

	public void setCurrentColorScheme(String schemeName) {
		// An unknown name is ignored and no event is sent.
		ColorScheme scheme = (ColorScheme) d_schemes.get(schemeName);
		if (scheme!=null) {
			d_currScheme = scheme;
			fireColorChangedEvent();
		}
	}
	
	public void setCurrentColorScheme(ColorScheme scheme) {	
		if (scheme!=null) {
			putScheme(scheme);
			d_currScheme = scheme;
			fireColorChangedEvent();
		}
	}

	public ColorScheme getCurrentColorScheme() {
		return d_currScheme;
	}
	
	public String[] getAvailableSchemes() {
		String[] schemes = new String[ d_schemes.size() ];
		Enumeration e = d_schemes.keys();
		int i=0;
		while (e.hasMoreElements()) schemes[i++] = (String)e.nextElement();
		return schemes;
	}


	//
	//	***** Color methods
	//
	public Color getColor(String colorName) {
		ColorScheme cs = getCurrentColorScheme();
		if (cs == null) return null;
		return cs.getColor(colorName);
	}
	
	public void setColor(String colorName, Color value) {
		ColorScheme cs = getCurrentColorScheme();
		if (cs != null) {
			cs.setColor(colorName, value);
			fireColorChangedEvent();
		}
	}


	//
	//	***** Settings methods
	//	
	public void setPrefix(String prefix) {
		d_prefix = prefix;
	}
	
	
	
	//
	//	***** EventListener methods
	//
	public void addColorChangedListener(final ColorChangedListener ccl) {
		d_listeners.add(ccl);
	}
	
	public void removeColorChangedListener(final ColorChangedListener ccl) {
		d_listeners.remove(ccl);
	}
	
	/** Returns a read only view of the Collection of listeners that get notified of
	 * color changed events.	*/
	public Collection<ColorChangedListener> getListeners() {
		return Collections.unmodifiableCollection(d_listeners);
	}
	
	protected void fireColorChangedEvent() {
		fireColorChangedEvent(new ColorChangedEvent());
	}
	  
	protected void fireColorChangedEvent(final ColorChangedEvent event) {
		// The listener set works by identity, so each listener instance is called once per event.
		for (ColorChangedListener ccl : d_listeners) ccl.colorChanged(event);
	}


	//
	//	***** persistence methods
	//
	// load colors
	public void load(Properties props) {
		// iterate over props and wrap any complete scheme entries up into 
		// a ColorScheme object
		Enumeration keys = props.keys();
		String fullPrefix = d_prefix + ColorScheme.SEPARATOR;
		
		// Keys of the same scheme occur many times, so this set prevents loading
		// a specific scheme more than once.
		Set<ColorScheme> d_alreadyLoaded = new IdentityHashSet<ColorScheme>();
		
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(fullPrefix)) {
				// get the next key in the scheme path
				int firstSepPos = fullPrefix.length();			
				// The search starts one character past the prefix, so the scheme name must be at
				// least one character long; "Colors.Day.bg" gives the name "Day".
				int nextSepPos = key.indexOf(ColorScheme.SEPARATOR, firstSepPos + 1);
				if (nextSepPos >= 0) {
					String schemeName = key.substring(firstSepPos, nextSepPos);
					ColorScheme existingScheme = (ColorScheme) d_schemes.get(schemeName);
					// The scheme is looked up before it is loaded, so a new scheme is null here,
					// and checking for null never excludes a loaded new scheme; it can be loaded
					// again for each of its keys.
					if (!d_alreadyLoaded.contains(existingScheme)){
						ColorScheme targetScheme = 
							(existingScheme == null) ? new ColorScheme(schemeName) : existingScheme;
						// load the others as colornames
						targetScheme.load(props, fullPrefix + schemeName + ColorScheme.SEPARATOR);
						// A scheme whose colors all failed to decode is not registered.
						if (targetScheme.getColorNames().length > 0) {
							putScheme(targetScheme);
							d_alreadyLoaded.add(targetScheme);
							System.out.println("Added scheme: " + targetScheme.toString());
						}
					}
				}
			}
		}
		
		// set the current scheme to the one specified, provided none are null
		String currScheme = props.getProperty(d_prefix + ColorScheme.SEPARATOR + CURR_SCHEME_KEY);
		// The current scheme is set only when the stored name matches a scheme that was loaded or
		// already present.
		if (currScheme != null) {
			ColorScheme cs = (ColorScheme) d_schemes.get(currScheme);
			if (cs != null) {
				d_currScheme = cs;
				fireColorChangedEvent();
			}
		}
	}

	// store colors
	public void store(Properties props) {
		// store each scheme under the prefix
		Iterator schemes = d_schemes.values().iterator();
		while (schemes.hasNext()) {
			((ColorScheme)schemes.next()).store(props, d_prefix + ColorScheme.SEPARATOR);
		}

		if (d_currScheme != null) {
			// This key sits under the same prefix, but it has no second separator, so load skips
			// it when it looks for schemes.
			props.setProperty(d_prefix + ColorScheme.SEPARATOR + CURR_SCHEME_KEY, d_currScheme.getName());
		}
	}

}
