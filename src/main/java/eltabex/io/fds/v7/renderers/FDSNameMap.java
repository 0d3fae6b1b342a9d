package eltabex.io.fds.v7.renderers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/*
 * Map from the thing being rendered to the name used (e.g., DEVC and CTRL
 * names). Lifetime is a single render.
 */
public class FDSNameMap {

	/**
	 * Keyed by identity, so two distinct but equal objects get separate names.
	 */
	private final Map<IPyroObject, String> d_objNameMap =
		new IdentityHashMap<>();
	private final Map<String, Set<String>> d_fdsTypeUsedNameMap =
		new HashMap<>();

	public FDSNameMap() {
		// DEVC and CTRL share one used-name set, so a device and a control can never get the same
		// name.
		Set<String> devcCtrlSet = new HashSet<>();
		d_fdsTypeUsedNameMap.put( "DEVC", devcCtrlSet );
		d_fdsTypeUsedNameMap.put( "CTRL", devcCtrlSet );
	}

	/**
	 * Uses the object's current name only when the object is first mapped.
	 */
	public String mapToName( String fdsRecordType, INamed obj ) {
		return mapToName( fdsRecordType, obj, obj.getName() );
	}

	/**
	 * Map the given Pyro object to a unique name for the given record type. If
	 * the same object (by identity) is seen again, it is assigned the same
	 * name.
	 *
	 * @param fdsRecordType
	 *            FDS record name for which to generate the name. Names will be
	 *            unique within this record type (e.g., DEVC, etc.)
	 * @param obj
	 *            Object that will get this name.
	 * @param baseName
	 *            Name to generate unique name from. Only used the first time
	 *            the given obj is seen.
	 * @return Unique name.
	 */
	public String mapToName( String fdsRecordType, IPyroObject obj,
		String baseName ) {
		return d_objNameMap.computeIfAbsent( obj,
			(o) -> generateName( fdsRecordType, baseName ) );
	}

	/**
	 * Generate a unique name for an FDS entity.
	 *
	 * @param fdsRecordType
	 *            FDS record name for which to generate the name.
	 * @param baseName
	 *            Name to generate unique name from.
	 * @return Unique name, which is not associated with any object so can't be
	 *         mapped once generated.
	 */
	public String generateName( String fdsRecordType, String baseName ) {
		return generateName( fdsRecordType, baseName, Integer.MAX_VALUE );
	}

	/**
	 * Generate a unique name for an FDS entity.
	 *
	 * @param fdsRecordType
	 *            FDS record name for which to generate the name. Names will be
	 *            unique within this record type (e.g., DEVC, etc.)
	 * @param baseName
	 *            Name to generate unique name from.
	 * @param maxChars
	 *            Maximum number of characters in the generated name. The base
	 *            name will be truncated using substring() to fit within that
	 *            many characters, including suffix.
	 * @return Unique name, which is not associated with any object so can't be
	 *         mapped once generated.
	 */
	public String generateName( String fdsRecordType, String baseName,
		int maxChars ) {
		Set<String> usedNames = d_fdsTypeUsedNameMap.get( fdsRecordType );
		if( usedNames == null ) {
			usedNames = new HashSet<>();
			d_fdsTypeUsedNameMap.put( fdsRecordType, usedNames );
		}

		// Truncation applies before any collision check, so two base names that differ only past
		// maxChars collide.
		if( baseName.length() > maxChars ) {
			baseName = baseName.substring( 0, maxChars );
		}
		String id = baseName;
		// On a collision, suffixes are tried from "-2" upward. For example, if "A" and "A-2" are
		// taken, the result is "A-3".
		if( usedNames.contains( id ) ) {
			int ix = 2;
			int nidchars = 2;
			int nextMult10 = 10;

			// Leave room for the "-N" suffix.
			if( baseName.length() + 2 > maxChars ) {
				baseName = baseName.substring( 0, maxChars - 2 );
			}

			// If truncation empties the base name, the loop stops and the colliding id is returned
			// unchanged, so the name is not unique in that case.
			while( !baseName.isEmpty() && usedNames.contains( id ) ) {
				id = baseName + "-" + ix++;

				// Shorten the base name further when the suffix gains a digit
				if( ix >= nextMult10 ) {
					nidchars += 1;
					nextMult10 *= 10;
					if( baseName.length() + nidchars > maxChars ) {
						baseName = baseName.substring( 0, maxChars - nidchars );
					}
				}
			}
		}
		usedNames.add( id );

		return id;
	}

	/**
	 * Only valid for objects already mapped through mapToName.
	 */
	public String getName( IPyroObject obj ) {
		String name = d_objNameMap.get( obj );
		assert name != null;
		return name;
	}
}
