// Stand-in for the maker's thunderheadeng library (not available): TeciIO, the library's part in
// reading model files written by older versions: class name remapping and object upgrades.
package thunderheadeng;

import java.io.IOException;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.Pair;

/**
 * Class resolution and object upgrades for a stream written with a given library (TECI) version.
 * <ul>
 * <li>Classes whose old layout the library keeps in a package thunderheadeng.legacy.vN (the layout
 * of version N) are read as that copy from streams of version N or older: for example
 * thunderheadeng.scene3d.geom.UVUniform becomes thunderheadeng.legacy.v13.scene3d.geom.UVUniform.</li>
 * <li>Units that changed are replaced: each deserialized unit equal to an old unit of a
 * replacement is read as its new unit (the numbers that use it are kept).</li>
 * </ul>
 */
public class TeciIO
{
	/** Versions N for which a package thunderheadeng.legacy.vN exists, in increasing order. */
	private static final int[] LEGACY_VERSIONS = { 13 };

	private static final String PKG = "thunderheadeng.";

	private final int d_version;
	private final List<Pair<Unit, Unit>> d_unitReplacements = new ArrayList<>();

	/**
	 * @param version library version the stream was written with
	 * @param unitReplacements (old unit, new unit) pairs to apply, in order
	 */
	public TeciIO( int version, Collection<? extends List<Pair<Unit, Unit>>> unitReplacements )
	{
		d_version = version;
		for( List<Pair<Unit, Unit>> list : unitReplacements )
			d_unitReplacements.addAll( list );
	}

	/**
	 * @return the class to read for the stream's class osc, or null if no remap applies (the
	 *   caller then resolves it as usual)
	 */
	public Class resolveClass( ObjectStreamClass osc ) throws IOException, ClassNotFoundException
	{
		String name = osc.getName();
		String prefix;
		String rest;
		if( name.startsWith( PKG ))
		{
			prefix = "";
			rest = name.substring( PKG.length());
		}
		else if( name.startsWith( "[L" + PKG ))
		{
			prefix = "[L";
			rest = name.substring( 2 + PKG.length());
		}
		else
			return null;
		if( rest.startsWith( "legacy." ))
			return null;

		// The oldest layout still newer than or equal to the stream's version wins.
		for( int v : LEGACY_VERSIONS )
		{
			if( d_version > v )
				continue;
			String legName = prefix + PKG + "legacy.v" + v + "." + rest;
			try
			{
				return Class.forName( legName, false, TeciIO.class.getClassLoader());
			}
			catch( ClassNotFoundException e )
			{
				// this class kept its layout in version v
			}
		}
		return null;
	}

	/**
	 * @return the upgraded form of obj, or obj itself
	 */
	public Object resolveObject( Object obj )
	{
		if( obj instanceof Unit )
		{
			Object result = obj;
			for( Pair<Unit, Unit> p : d_unitReplacements )
				if( p.v1.equals( result ))
					result = p.v2;
			return result;
		}
		return obj;
	}
}
