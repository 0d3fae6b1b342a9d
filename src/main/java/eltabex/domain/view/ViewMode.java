/*
 * View modes: MV_2D and MV_3D are model views, RECORD is not, and MV_3D is the default.
 */
package eltabex.domain.view;

public enum ViewMode
{
	MV_2D(true), MV_3D(true),
	RECORD( false);
	
	public final boolean isModelView;
	
	private ViewMode(boolean modelView) { isModelView = modelView; }
	
	public static ViewMode getDefault() { return MV_3D; }
}
