// Stand-in for the outside viewer's loader API (not available): options the viewer gives for a load.
package pyroloader;

import javax.swing.JFrame;

public class PyroLoadOptions
{
	private final String d_appName;
	private final String d_installDir;
	private final JFrame d_activeFrame;
	private final boolean d_cutHoles;
	private final boolean d_includeDisabled;
	private final int[] d_supportedGeomTypes;

	/**
	 * @param supportedGeomTypes geometry types the viewer can take (see IPyroGeom): 1 group,
	 *        2 transformed, 3 mesh, 4 box, 5 polygon, 6 polyline, 7 point
	 */
	public PyroLoadOptions(String appName, String installDir, JFrame activeFrame, boolean cutHoles,
			boolean includeDisabled, int[] supportedGeomTypes)
	{
		d_appName = appName;
		d_installDir = installDir;
		d_activeFrame = activeFrame;
		d_cutHoles = cutHoles;
		d_includeDisabled = includeDisabled;
		d_supportedGeomTypes = supportedGeomTypes;
	}

	public String getAppName()
	{
		return d_appName;
	}

	public String getInstallDir()
	{
		return d_installDir;
	}

	public JFrame getActiveFrame()
	{
		return d_activeFrame;
	}

	/** True to cut holes out of obstructions. */
	public boolean cutHoles()
	{
		return d_cutHoles;
	}

	/** True to load disabled objects too. */
	public boolean includeDisabled()
	{
		return d_includeDisabled;
	}

	public int[] getSupportedGeomTypes()
	{
		return d_supportedGeomTypes;
	}
}
