package eltabex.legacy_2012_1;

/**
 * An object of the 2012 model format that turns itself into today's equivalent.
 */
public interface ILegacy_2012_1 {

	/**
	 * Builds today's object from this legacy one. Referenced legacy objects are resolved through
	 * dict, so objects shared in the old model stay shared in the new one.
	 */
	public Object fromLegacy(LegacyDictionary_2012_1 dict);

}
