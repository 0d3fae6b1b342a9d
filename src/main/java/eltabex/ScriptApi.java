/*
 * Gives scripts a way to create the shared test instance of the app and to open a model file. Its
 * callbacks accept every backup or unsupported-version prompt, and they ignore errors, snapping
 * settings and view filters.
 */
package eltabex;

import java.io.File;

import eltabex.mv.ModelView;

public class ScriptApi
{

	public EltaBex create( String[] args )
	{
		// Create the shared test instance.
		EltaBex.initSharedTestInstance();
		return EltaBex.getApp();
	}

	public void open( PyroMod pyMod, String fn )
	{
		final OpenModel.Callbacks stub = new OpenModel.Callbacks()
		{
			public boolean doBackup() { return true; }
			public boolean confirmOpenUnsupported( int ver) { return true; }
			public void setSnapToSpacing(double snapToSpacing) { }

			@Override
			public void setActiveSnapper(int vertexOrMesh) { }

			public void setError( Throwable error ) {}

			public void setModelViewFilters( ModelView.ModelViewFilterProps mvProps ) {}
		};
		OpenModel.openModel(pyMod, new File(fn), false, stub);
	}

}
