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

/**
 * This class keeps track of the list of 'schemes' that are (or can be)
 * used within an application.  Specifically, it contains:
 *  <ol>
 *   <li>a list of fully filled in 'schemes'(ColorScheme objects) 
 *   <li>the current 'actively' used 'scheme'
 *  </ol>
 * All loading and storing of ColorMgr properties is done with keys
 * that begin with the prefix stored in d_prefix, which can be changed
 * through {@link #setPrefix(String)}.
 * <p>
 * Listeners registered with {@link #addColorChangedListener(ColorChangedListener)}
 * are notified whenever the current scheme or one of its colors changes.
 */

public class ColorMgr 
{
 //
 //Class Data Definitions
 //

 /**'Prefix' prepended to the keys of the properties handled by this
  * manager.  It can be changed through {@link #setPrefix(String)}.
  */
  private String d_prefix = DEFAULT_PREFIX;

 //
 //Class Constant Definitions
 //

 /**Default 'prefix' used to prepend colors when loading properties */
  private static final String DEFAULT_PREFIX = "Colors";

 /**String constant indicating which color scheme is the current
  *scheme that should be used.*/
  private static final String CURR_SCHEME_KEY = "DefaultScheme";


 //
 //Member Variable Definitions
 //


 /**The available schemes that have been loaded, keyed by name*/
  private Hashtable d_schemes;

 /**The currently active scheme.  If this is null it indicates that it
  * hasn't been initialized and the 'colors' will generally be null pointers */
  private ColorScheme d_currScheme;

 /**The list of objects to be notified when colors change*/
  private Set<ColorChangedListener> d_listeners;
 


 //
 //Public Methods - scheme management
 //

  private void putScheme(ColorScheme scheme)
    { d_schemes.put(scheme.getName(),scheme);
    }

  public void addScheme(ColorScheme scheme)
  	{ putScheme(scheme);
  	 }

  public void removeScheme(String schemeName)
  	{ d_schemes.remove(schemeName);
  	  // Listeners are notified even if the removed scheme was the current one; d_currScheme still
  	  // points at it afterwards.
  	  fireColorChangedEvent();
  	 }

  /**
   * An unknown name is ignored silently: no change and no event.
   */
  public void setCurrentColorScheme(String schemeName)
    { ColorScheme scheme = (ColorScheme) d_schemes.get(schemeName);
      if (scheme != null)
        { d_currScheme = scheme;
          fireColorChangedEvent();
         }
     }

   /**
    * Registering first means a scheme passed here also appears in getAvailableSchemes and is
    * written by store; it replaces any scheme of the same name.
    */
   public void setCurrentColorScheme(ColorScheme scheme)
     { if (scheme != null)
          { putScheme(scheme);
            d_currScheme = scheme;
            fireColorChangedEvent();
          }
     }

 //
 //Public Methods - Constructor(s)
 //

 /**Default Constructor - Creates a new ColorMgr.
  */
  public ColorMgr()
    { d_schemes = new Hashtable();
     	// Listeners are kept by identity, so two equal but distinct listeners are both notified
     	// and adding the same instance twice notifies it once.
     	d_listeners = new IdentityHashSet<ColorChangedListener>();
     }

 //
 //Public Methods - get*/set* (including {@link #setPrefix(String)} &c.
 //

 /**Get the 'current'scheme - this is the colors that should be used
  * when actively drawin' stuff.
  * @return The 'current' colorScheme or null if no scheme
  * has been loaded yet.*/ 
  public ColorScheme getCurrentColorScheme()
    { return d_currScheme;
     }

 /**Get the names of the schemes available for use in this application
  * @return String[] list of available color schemes for use*/
  public String[] getAvailableSchemes()
    { String[] schemes = new String[d_schemes.size()];
      // Order follows the Hashtable and is not sorted or stable across loads.
      Enumeration e = d_schemes.keys();
      int i = 0;
      while(e.hasMoreElements())
        schemes[i++] = (String) e.nextElement();
      return schemes;
     }

 /**Get a color based on its name.  This uses the 'current' color
  * scheme.  If no 'current' scheme is active this fcn returns null.
  * @param colorName - name of the color to get
  * @return Appropriate color from current scheme*/
  public Color getColor(String colorName)
    { ColorScheme cs = getCurrentColorScheme();
      if (cs == null)
        return null;
      return cs.getColor(colorName);
     }

  /**Set a color based on its name in the 'current' color scheme and
   * notify the listeners.  If no 'current' scheme is active nothing happens.
   * @param colorName - name of the color to set
   * @param value - new color*/
   public void setColor(String colorName, Color value)
     { ColorScheme cs = getCurrentColorScheme();
       if (cs != null)
         { cs.setColor(colorName, value);
           fireColorChangedEvent();
         }
      }

 /**Change the 'prefix' used when loading and/or storing properties.
  * By default, this initialized to be 'Colors' indicating that all 
  * Color manager properties will be of the form 'Colors.XXXXXX' where
  * XXXXXX is the original property key.
  * @param prefix - prefix for {@link #load(Properties)} and {@link #store(Properties)}
  * @see #d_prefix */
  public void setPrefix(String prefix)
    { d_prefix = prefix;
     }

 //
 //Public Methods - Functionality
 //
 
 public void addColorChangedListener(ColorChangedListener ccl)
 	{ d_listeners.add(ccl);
 	 }
 	
 public void removeColorChangedListener(ColorChangedListener ccl)
 	{ d_listeners.remove(ccl);
 	 }
 	
 /**
  * Read-only view; it still reflects later additions and removals.
  */
 public Collection<ColorChangedListener> getListeners()
 	{ return Collections.unmodifiableCollection(d_listeners); }
 	
 protected void fireColorChangedEvent() { fireColorChangedEvent(new ColorChangedEvent()); }
 /**
  * A listener that adds or removes listeners from colorChanged may break this iteration.
  */
 protected void fireColorChangedEvent(ColorChangedEvent event)
 	{ Iterator<ColorChangedListener> it = d_listeners.iterator();
 	  while (it.hasNext())
 	  	{ it.next().colorChanged(event);
 	  	 }
 	 }


 //
 //Public Methods - load/Store
 //

 /**Loads all colors from a given properties object into the 
  * color schemes named by the property keys.  The load will read in the current
  * scheme stored in the Properties (CURR_SCHEME_KEY) and will
  * set the 'current' scheme to that if it is one of the schemes
  * available.
  * <p>
  * Loading scans the properties for keys of the form prefix.scheme.color
  * to find the color scheme names.  For each scheme found, the
  * color scheme performs a separate scan to load the actual
  * colors for that scheme.
  * @param props - properties containing the color scheme & color entries
  * @see #d_prefix*/
  public void load(Properties props)
    { Enumeration keys = props.keys();
      // The separator is part of the prefix, so "Colors.Default.background" matches but
      // "ColorsX.Default..." does not; the scheme name then starts right at fullPrefix.length().
      String fullPrefix = d_prefix + ColorScheme.SEPARATOR;
      String key;
      int firstSepPos,nextSepPos;
      // Every key of a scheme shares its name, so without this identity set the same scheme would
      // be re-scanned once per color key. A lookup miss gives null, which is never added, so
      // unknown names are never treated as done.
      Set<ColorScheme> d_alreadyLoaded = new IdentityHashSet<ColorScheme>();
      while (keys.hasMoreElements())
        { key = (String) keys.nextElement();
          if (key.startsWith(fullPrefix))
            { firstSepPos = fullPrefix.length();
              // Searching from firstSepPos + 1 means a scheme name is at least one character; a
              // key with no further separator, such as "Colors.DefaultScheme", yields -1 and is
              // skipped.
              nextSepPos = key.indexOf(ColorScheme.SEPARATOR,
                                        firstSepPos + 1);
              if (nextSepPos >= 0)
              	{ String schemeName = key.substring(firstSepPos,nextSepPos);
              	  ColorScheme existingScheme = (ColorScheme) d_schemes.get(schemeName);
                  if (!d_alreadyLoaded.contains(existingScheme))
                  	{ ColorScheme targetScheme = ((existingScheme == null) ? new ColorScheme(schemeName) : existingScheme);
                      targetScheme.load(props,fullPrefix + schemeName + ColorScheme.SEPARATOR);
                      // A scheme whose keys held no decodable color is not registered.
                      if (targetScheme.getColorNames().length > 0)
                      	{ putScheme(targetScheme);
                      	  d_alreadyLoaded.add(targetScheme);
                      	  System.out.println("Added scheme: " + targetScheme.toString());
                      	 }
                   	 }
              	 }
             }
        }

     //Lastly, set the current scheme (which should be active after this load)
      String currScheme = props.getProperty(d_prefix + ColorScheme.SEPARATOR + CURR_SCHEME_KEY);
      if (currScheme != null)
        { ColorScheme cs = (ColorScheme) d_schemes.get(currScheme);
          if (cs != null)
          	{ d_currScheme = cs; fireColorChangedEvent(); }
         }
     }

  /**Stores all schemes into a given properties object.  This is
   * accomplished by calling the method {@link ColorScheme#store(Properties,String)} for
   * each scheme in the scheme list.
   * <p>
   * The colors are stored with the prefix stored in {@link #d_prefix}. 
   * <p>
   * The current scheme is also stored in the properties, as the value 
   * of the property associated with the prefix + CURR_SCHEME_KEY
   * @param props - properties to save into. */
   public void store(Properties props)
    { //write all the schemes' color values into the props (which may or
      // may not already contain values)
      Iterator schemes = d_schemes.values().iterator();
      while (schemes.hasNext())
        ((ColorScheme) schemes.next()).store(props,d_prefix + ColorScheme.SEPARATOR);


    //Store the current scheme name in the properties too
     if (d_currScheme != null)
       props.setProperty(d_prefix + ColorScheme.SEPARATOR + CURR_SCHEME_KEY,
                          d_currScheme.getName());
    }

}
