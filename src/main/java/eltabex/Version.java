/*
 * Holds the application's version constants. getDocsVersion keeps the first two dot-separated
 * parts of REVISION and joins them with a hyphen, so "2023.3.1206" gives "2023-3".
 */
package eltabex;

public class Version
{

	public static final String REVISION = "2023.3.1206";
	public static final String LM_VERSION = "2023.12";
	public static final FDSVersion FDS_DESIGN = FDSVersion.V6_8_0;

	public static final String APP_NAME = "EltaBex";
	public static final String FULL_APP_NAME = APP_NAME + " " + REVISION;


	public static final String getDocsVersion()
	{
		final String[] versionParts = REVISION.split( "\\." );
		return String.format( "%s-%s", versionParts[0], versionParts[1] );
	}

}
