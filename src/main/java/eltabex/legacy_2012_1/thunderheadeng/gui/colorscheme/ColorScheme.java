package eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This is a simple class used to facilitate saving/loading a collection
 * of 'colors' in the application's properties file(s).
 */
public class ColorScheme implements Cloneable
{
 /**the name that identifies this Color Scheme*/
  private String d_name;

 /**hashtable containg colors that have been loaded already*/
  private Hashtable d_colors;

  public static final String SEPARATOR = ".";

 /**Creates an empty scheme with the given name.
  */
  public ColorScheme(String name)
    { d_name = name;
      d_colors = new Hashtable();
     }

   /**returns a clone with a different name
    * @param name - name of the clone*/
   public Object clone(String name)
  	{ try
  		{ ColorScheme cs = (ColorScheme) super.clone(); cs.d_name = name;
  		  cs.d_colors = (Hashtable) d_colors.clone();
  		  return cs;
  		 }
  	  catch (CloneNotSupportedException e)
  	  	{ return null; }
  	  }


 /**The name that identifies this scheme
  * @return name of this ColorScheme*/
  public String getName()
    { return d_name;
     }

   /**@return The color scheme's name (as encapsulated in the scheme) and the number of colors recorded*/
   @Override
   public String toString()
     { return "ColorScheme: " + getName() + " (" + d_colors.size() + " colors)"; }

 /**Given the name of a color, this function
  * returns the corresponding color
  * @param colorName - color name (or key) found in the properties
  * @return The color with that name, or null if there is none*/
  public Color getColor(String colorName)
    { return (Color) d_colors.get(colorName);
     }

  public void setColor(String colorName, Color value)
    { d_colors.put(colorName,value);
     }

   /**
    * Empty array when the scheme holds no colors; ColorMgr.load uses that to drop empty schemes.
    */
   public String[] getColorNames()
     { return (String[]) d_colors.keySet().toArray(new String[d_colors.size()]); }

 /**Loads the colors specified by the properties given.  Values that
  * can't be decoded as colors are skipped.
  * @param props - properties from which to load the colors and the
  * names of the colors to be used.
  * @param prefix - string used to prepend to color names to find it*/
  public void load(Properties props,String prefix)
    { Enumeration keys = props.keys();
      String key,colorName;
      while (keys.hasMoreElements())
	{ key = (String) keys.nextElement();
          if (key.startsWith(prefix))
            { colorName = key.substring(prefix.length());
              try
                { Color color = Color.decode((String) props.get(key));
	          d_colors.put(colorName,color);
                 }
              catch (NumberFormatException e) { }
             }
         }
     }

  public void store(Properties props,String prefix)
    { Enumeration colors = d_colors.keys();
      String colorName;
      while (colors.hasMoreElements())
        { colorName = (String) colors.nextElement();
          // The prefix is expected to end with the separator; the scheme name is added here, while
          // load receives a prefix that already includes it.
          props.setProperty(prefix + d_name + SEPARATOR + colorName,
                             encodeColor((Color) d_colors.get(colorName)));
         }
     }

  private String encodeColor(Color c)
    { int val = (c.getRed()<<16) + (c.getGreen()<<8) + c.getBlue();
      return "0x" + Integer.toHexString(val);
     }

}
