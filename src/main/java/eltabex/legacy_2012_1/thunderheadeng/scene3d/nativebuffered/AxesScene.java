/*
 * Controls a native axes overlay layer. Each setter forwards its argument to a numbered native
 * method on this object through Native.manager, and no state is kept on the Java side. Colors are
 * sent as a four-float component array from Color.getComponents, so alpha travels with the color
 * channels. The constructor applies the default font face as soon as the object is created.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativeObject;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

/**
 * Provides a simple way to add axis data to a render surface
 * 
 */
public class AxesScene extends ANativeObject implements ILayer {

	private static final long serialVersionUID = -9029668177274556484L;

	/**
	 * Read from TextRenderer once, when the class loads, and reused by every constructor call.
	 */
	public static final String DEFAULT_FACE = TextRenderer.getDefaultFont();

	public AxesScene() {
		setFontFace(DEFAULT_FACE);
	}

	/**
	 * Return the native class that represents this object
	 */
	@Override
	public Class resolveNativeClass() {
		return AxesScene.class;
	}

	private static final int method_setAxesAxisColor = 0;

	public void setAxisColor(Color c) {
		// getComponents with a 4-element array fills the color's components plus alpha; opaque red
		// in sRGB gives {1, 0, 0, 1}.
		Native.manager.execMethod(AxesScene.class, this,
				method_setAxesAxisColor, new Object[] {
					c.getComponents(new float[4])
				});
	}

	private static final int method_setAxesBoxColor = 1;

	public void setBoxColor(Color c) {
		Native.manager.execMethod(AxesScene.class, this,
				method_setAxesBoxColor, new Object[] {
					c.getComponents(new float[4])
				});
	}

	private static final int method_setAxesTextColor = 2;

	public void setTextColor(Color c) {
		Native.manager.execMethod(AxesScene.class, this,
				method_setAxesTextColor, new Object[] {
					c.getComponents(new float[4])
				});
	}

	private static final int method_setAxesBackgroundColor = 3;

	public void setBackgroundColor(Color c) {
		Native.manager.execMethod(AxesScene.class, this,
				method_setAxesBackgroundColor, new Object[] {
					c.getComponents(new float[4])});
	}

	private static final int method_setFontFace = 4;

	/**
	 * Sets the font to use to draw the axes scene
	 * @param filename
	 */
	public void setFontFace(String filename) {
		Native.manager.execMethod(AxesScene.class, this, method_setFontFace,
				filename);
	}


	private static final int method_setBaseCamera = 5;

	public void setBaseCamera(Camera c) {
		Native.manager.execMethod(AxesScene.class, this,
				method_setBaseCamera, c);
	}

}
