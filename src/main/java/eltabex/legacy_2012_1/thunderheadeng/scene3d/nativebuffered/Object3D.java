/*
 * Serves as the base for natively mirrored scene items and serializes no data of its own. Bounds
 * queries and visibility changes go out as native method calls. A local visibility flag suppresses
 * redundant calls.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

/**
 * Common base class for scene items in 3D scene.
 */
public class Object3D extends ANativelyMirrored
{
	private static final long serialVersionUID = 8887929971532071049L;
	
	private static final int method_getBounds	= 0;
	private static final int method_setVisible	= 1;
	
	/**
	 * Starts true, so a first setVisible(true) sends nothing.
	 */
	private boolean d_visible = true;
	
	@Override public void writeNativeData(INativeStream writer){}
	@Override public Class resolveNativeClass(){ return Object3D.class; }
	
	/**
	 * @return Calculated bounding box for the item.
	 */
	public AABox getBoundingBox()
	{
		return getBounds(new BoundsCalculator()).getBounds();
	}
	
	public BoundsCalculator getBounds(BoundsCalculator bc){
		// The caller's calculator is handed to the native call and returned as is; getBoundingBox
		// passes a fresh one each time.
		Native.manager.execMethod(Object3D.class,this,method_getBounds,bc);
		return bc;
	}
	
	public void setVisible(boolean vis) {
		if (d_visible == vis) return;
		d_visible = vis;
		Native.manager.execMethod(Object3D.class,this,method_setVisible,vis);
	}
	public boolean isVisible() {
		return d_visible;
	}
}
