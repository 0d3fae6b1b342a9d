/*
 * Grid display mirrored to native code, holding spacing, line and point colors and their
 * visibility. Each setter stores its value and marks the native data dirty; none checks whether
 * the value changed. It starts with black lines, white points and both visible.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

public class GridSnapperDisp extends Object3D implements IRenderable {
	private static final long serialVersionUID = -5866893643158864095L;

	private double d_spacing;
	private Color d_lineColor;
	private Color d_pointColor;
	private boolean d_linesVisible;
	private boolean d_pointsVisible;
	
	public GridSnapperDisp(double spacing) {
		d_spacing = spacing;
		d_lineColor = Color.BLACK;
		d_pointColor = Color.WHITE;
		d_pointsVisible = true;
		d_linesVisible = true;
		
		this.nativeConstructed(GridSnapperDisp.class);
	}
	
	@Override
	public void writeNativeData(INativeStream writer) {
		// Layout: spacing as a double, line color and point color as four floats each, then the
		// line and point visibility booleans.
		writer.writeDouble(d_spacing);
		writer.writeFloats(d_lineColor.getComponents(new float[4]));
		writer.writeFloats(d_pointColor.getComponents(new float[4]));
		writer.writeBooleans(d_linesVisible, d_pointsVisible);
	}

	@Override
	public Class resolveNativeClass() {
		return GridSnapperDisp.class;
	}


	public void setLineColor(Color c) {
		d_lineColor = c;
		markNativeDirty();
	}
	
	public void setPointColor(Color c) {
		d_pointColor = c;
		markNativeDirty();
	}
	
	public void setColors(Color lineColor, Color pointColor) {
		d_lineColor = lineColor;
		d_pointColor = pointColor;
		markNativeDirty();
	}
	
	public void setLinesVisible(boolean visible) {
		d_linesVisible = visible;
		markNativeDirty();
	}
	
	public void setPointsVisible(boolean visible) {
		d_pointsVisible = visible;
		markNativeDirty();
	}
	
	public void setVisibility(boolean linesVisible, boolean pointsVisible) {
		d_linesVisible = linesVisible;
		d_pointsVisible = pointsVisible;
		markNativeDirty();
	}
	
	public void setSpacing(double spacing) {
		d_spacing = spacing;
		markNativeDirty();
	}
	
	
	public double getSpacing() {
		return d_spacing;
	}
}
