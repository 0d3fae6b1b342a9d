package eltabex.legacy_2012_1.thunderheadeng.util;

/** String pooling.
  */
public class StringPool extends HashPool<String>
{
	private static final StringPool INSTANCE = new StringPool();
	
	/**
	 * Returns the pooled instance equal to s, so equal strings can share one object.
	 */
	public static String get(String s) {return INSTANCE.getExisting(s);}
} //end of class StringPool
