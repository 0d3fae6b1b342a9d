/*
 * Background layer mirrored to native code, with two colors, an orientation and a stripe location.
 * The second color can be derived from the first by subtracting a variation from each RGB
 * component. The variation is used only on the Java side and is never written to the stream.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

public class GradientBG extends ANativelyMirrored implements ILayer {
	private static final long serialVersionUID = 2372908796345547036L;

	/** The gradient orientation parameter. */
	public static final int GBORIENT_HORIZONTAL = 0;
	public static final int GBORIENT_VERTICAL = 1;
	/** The gradient stripe location parameter. */
	public static final int GBLOC_SIDE = 0;
	public static final int GBLOC_MIDDLE = 1;

	/**
	 * The colors, orientation and stripe location are written to the native side; d_variation is
	 * not.
	 */
	private Color d_c1;
	private Color d_c2;
	private int d_orientation;
	private int d_stripeLoc;
	private float d_variation;

	/**
	 * @param variation brightness scalar, from 0.0f to 1.0f
	 */
	public GradientBG(float variation) {
		// Defaults to a vertical gradient with its stripe in the middle.
		this(GradientBG.GBORIENT_VERTICAL, GradientBG.GBLOC_MIDDLE, variation);
	}

	/**
	 * @param variation brightness scalar, from 0.0f to 1.0f
	 */
	public GradientBG(int orientation, int stripeLoc, float variation) {
		// Both colors start white until setColor or setColors changes them.
		this(Color.WHITE, Color.WHITE, orientation, stripeLoc);
		d_variation = variation;
	}
	
	public GradientBG(Color c1, Color c2, int orientation, int stripeLoc) {
		d_c1 = c1;
		d_c2 = c2;
		// With variation 0, setColor makes the second color equal to the first.
		d_variation = 0;
		d_orientation = orientation;
		d_stripeLoc = stripeLoc;
		
		nativeConstructed(resolveNativeClass());
	}
	
	@Override
	public Class resolveNativeClass() {
		return GradientBG.class;
	}

	private static float getBGComp(float color, float variation) {
		 // The absolute difference keeps the result in [0, 1]: 1.0 with 0.2 gives 0.8, and 0.1
		 // with 0.3 gives 0.2.
		 return Math.abs(color - variation);
	}

	/**
	 * @param variation brightness scalar, from 0.0f to 1.0f
	 */
	public static Color getColor2(Color color1, float variation) {
		float[] c = new float[4];
		color1.getComponents(c);
		// Only red, green and blue are shifted; alpha is copied unchanged.
		return new Color(getBGComp(c[0], variation),
		                 getBGComp(c[1], variation),
		                 getBGComp(c[2], variation),
		                 c[3]);
	}

	public void setColor(Color c) {
		d_c1 = c;
		d_c2 = getColor2(c, d_variation);
		markNativeDirty();
	}
	
	public void setColors(Color c1, Color c2) {
		d_c1 = c1;
		d_c2 = c2;
		markNativeDirty();
	}
	
	@Override
	public void writeNativeData(INativeStream writer) {
		float[] color = new float[4];
		nb3dUtil.writeFloats(writer, d_c1, color);
		nb3dUtil.writeFloats(writer, d_c2, color);
		// Layout: the first color's floats, the second color's floats, then orientation and stripe
		// location as ints.
		writer.writeInts(d_orientation, d_stripeLoc);
	}
}
