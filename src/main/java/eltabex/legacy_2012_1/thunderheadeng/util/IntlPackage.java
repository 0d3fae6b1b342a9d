/*
 * Loads one resource bundle when the object is built, for the default locale through the system
 * class loader, and getText maps keys through it.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized text in a resource bundle, falling back to the key itself.
 */
public class IntlPackage {

   private final ResourceBundle d_localBndl;

   public IntlPackage(String resourceFile) {
      ResourceBundle bundle;
      try {
         bundle = ResourceBundle.getBundle(resourceFile, Locale.getDefault(), ClassLoader.getSystemClassLoader());
      } catch (MissingResourceException e) {
         // A missing bundle is kept as null, so getText returns every key unchanged instead of
         // throwing.
         bundle = null;
      }
      d_localBndl = bundle;
   }

   public String getText(String str) {
      if (d_localBndl == null) return str;
      try {
         return d_localBndl.getString(str);
      } catch (MissingResourceException e) {
         return str;
      }
   }

}
