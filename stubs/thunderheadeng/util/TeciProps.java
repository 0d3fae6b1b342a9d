// Stand-in for the maker's thunderheadeng library (not available): the preferences store, a Properties of text values with typed getters and setters, saved in the user's home folder.
package thunderheadeng.util;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Values are kept as text, so the store can be written as a properties file. Typed access
 * converts them by the class of the property (TypedProp.type, else the class of its default):
 * String, Integer, Long, Double, Float, Boolean, UnitDouble ("value unit"), Color (#AARRGGBB)
 * and enums (by name). A missing or unreadable value reads as the default of the property.
 */
public class TeciProps extends Properties implements IPropertySet
{
	private static final long serialVersionUID = 1L;

	/**
	 * The preferences file of the given application in the user's home folder:
	 * ~/.appName/appName.properties.
	 */
	public static File getUserFile(String appName)
	{
		return new File(new File(System.getProperty("user.home"), "." + appName), appName + ".properties");
	}

	/** Adds the values read from the given properties file; a missing file adds nothing. */
	public void load(File file) throws IOException
	{
		if (!file.isFile())
			return;
		try (InputStream in = new FileInputStream(file))
		{
			load(in);
		}
	}

	/**
	 * Writes the text values to the given properties file, creating its folder if needed. Values
	 * that are not text (put directly as objects) are not written.
	 */
	public void save(File file, String comments) throws IOException
	{
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create folder " + dir);
		Properties text = new Properties();
		for (Map.Entry<Object, Object> entry : entrySet())
		{
			if (entry.getKey() instanceof String && entry.getValue() instanceof String)
				text.put(entry.getKey(), entry.getValue());
		}
		try (OutputStream out = new FileOutputStream(file))
		{
			text.store(out, comments);
		}
	}

	// --- typed access ---------------------------------------------------------

	private static String keyOf(Prop<?> prop)
	{
		return String.valueOf(prop.key);
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> typeOf(Prop<T> prop)
	{
		if (prop instanceof TypedProp && ((TypedProp<T>) prop).type != null)
			return ((TypedProp<T>) prop).type;
		if (prop.defVal instanceof Enum)
			return (Class<T>) ((Enum<?>) prop.defVal).getDeclaringClass();
		return prop.defVal == null ? null : (Class<T>) prop.defVal.getClass();
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return containsKey(keyOf(prop));
	}

	/** The value of the property, or its default if it is not set or cannot be read. */
	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop)
	{
		Object val = get(keyOf(prop));
		if (val == null)
			return prop.defVal;
		Class<T> type = typeOf(prop);
		if (!(val instanceof String) || type == null || type == String.class)
			return (T) val;
		try
		{
			return fromText((String) val, type);
		}
		catch (RuntimeException e)
		{
			return prop.defVal;
		}
	}

	/** Sets the property; null removes it (it then reads as its default). */
	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		set(keyOf(prop), val);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		remove(keyOf(prop));
	}

	/**
	 * Sets the value of a key, as text when its class is one of the supported ones; null removes
	 * it.
	 */
	public void set(String key, Object val)
	{
		if (val == null)
			remove(key);
		else
			put(key, toText(val));
	}

	public String getString(TypedProp<String> prop) { return get(prop); }
	public int getInt(TypedProp<Integer> prop) { return get(prop); }
	public double getDouble(TypedProp<Double> prop) { return get(prop); }
	public float getFloat(TypedProp<Float> prop) { return get(prop); }
	public boolean getBoolean(TypedProp<Boolean> prop) { return get(prop); }
	public UnitDouble getUnitDouble(TypedProp<UnitDouble> prop) { return get(prop); }

	public String getString(String key, String def)
	{
		return getProperty(key, def);
	}

	public int getInt(String key, int def)
	{
		return get(new TypedProp<Integer>(key, def));
	}

	public double getDouble(String key, double def)
	{
		return get(new TypedProp<Double>(key, def));
	}

	public boolean getBoolean(String key, boolean def)
	{
		return get(new TypedProp<Boolean>(key, def));
	}

	private static Object toText(Object val)
	{
		if (val instanceof UnitDouble)
		{
			UnitDouble ud = (UnitDouble) val;
			return ud.getValueNoUnit() + " " + ud.getUnit();
		}
		if (val instanceof Color)
			return String.format("#%08X", ((Color) val).getRGB());
		if (val instanceof Enum)
			return ((Enum<?>) val).name();
		if (val instanceof String || val instanceof Number || val instanceof Boolean)
			return val.toString();
		// Other objects are kept as they are (in memory only; save() skips them).
		return val;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T fromText(String text, Class<T> type)
	{
		text = text.trim();
		Object val;
		if (type == Integer.class)
			val = Integer.valueOf(text);
		else if (type == Long.class)
			val = Long.valueOf(text);
		else if (type == Double.class)
			val = Double.valueOf(text);
		else if (type == Float.class)
			val = Float.valueOf(text);
		else if (type == Boolean.class)
			val = Boolean.valueOf(text);
		else if (type == UnitDouble.class)
		{
			int sep = text.indexOf(' ');
			double num = Double.parseDouble(sep < 0 ? text : text.substring(0, sep));
			val = new UnitDouble(num, sep < 0 ? Unit.ONE : Unit.valueOf(text.substring(sep + 1).trim()));
		}
		else if (Color.class.isAssignableFrom(type))
			val = new Color((int) Long.parseLong(text.substring(1), 16), true);
		else if (type.isEnum())
			val = Enum.valueOf((Class<Enum>) type, text);
		else
			throw new IllegalArgumentException("Unsupported preference type " + type);
		return (T) val;
	}
}
