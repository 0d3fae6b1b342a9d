// Stand-in for the maker's thunderheadeng library (not available): KeyboardAcceleratorIO, loading
// and saving the user's keyboard shortcuts (action id -> key stroke) in a properties file.
package thunderheadeng.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/**
 * Reads and writes keyboard shortcuts. Each line of the file is "actionId=keystroke", the key
 * stroke in the form of KeyStroke.getKeyStroke(String); an empty value means no shortcut.
 */
public final class KeyboardAcceleratorIO
{
	private static final Logger LOGGER = Logger.getLogger( KeyboardAcceleratorIO.class.getName());

	/**
	 * What the application provides: where the shortcuts are kept and access to its actions.
	 */
	public interface IShortcutIOHelper
	{
		/**
		 * @return the file holding the user's shortcuts
		 */
		File getHotKeyFile();

		/**
		 * @return the current shortcut of each action, by action id (null value: none)
		 */
		Map<String, KeyStroke> getKeyStrokes();

		/**
		 * Sets the shortcut of an action; ids the application does not know are ignored.
		 * @param ks the key stroke, or null for none
		 */
		void setKeyStroke( String id, KeyStroke ks );
	}

	private KeyboardAcceleratorIO()
	{
	}

	/**
	 * Applies the shortcuts stored in the helper's file, if it exists. Unreadable files and
	 * entries are logged and skipped.
	 */
	public static void loadHotKeys( IShortcutIOHelper helper )
	{
		File f = helper.getHotKeyFile();
		if( f == null || ! f.isFile())
			return;
		Properties props = new Properties();
		try( InputStream in = new FileInputStream( f ))
		{
			props.load( in );
		}
		catch( IOException e )
		{
			TeciLogging.log( LOGGER, Level.WARNING, e );
			return;
		}
		for( String id : props.stringPropertyNames())
		{
			String value = props.getProperty( id ).trim();
			KeyStroke ks = value.isEmpty() ? null : KeyStroke.getKeyStroke( value );
			if( ks == null && ! value.isEmpty())
				LOGGER.warning( "Unknown key stroke for " + id + ": " + value );
			else
				helper.setKeyStroke( id, ks );
		}
	}

	/**
	 * Writes the helper's current shortcuts to its file. Failures are logged.
	 */
	public static void exportHotKeys( IShortcutIOHelper helper )
	{
		Properties props = new Properties();
		for( Map.Entry<String, KeyStroke> e : helper.getKeyStrokes().entrySet())
			props.setProperty( e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
		File f = helper.getHotKeyFile();
		// the folder (the preferences folder) is not there before the preferences are first saved
		f.getAbsoluteFile().getParentFile().mkdirs();
		try( OutputStream out = new FileOutputStream( f ))
		{
			props.store( out, "Keyboard shortcuts" );
		}
		catch( IOException e )
		{
			TeciLogging.log( LOGGER, Level.WARNING, e );
		}
	}
}
