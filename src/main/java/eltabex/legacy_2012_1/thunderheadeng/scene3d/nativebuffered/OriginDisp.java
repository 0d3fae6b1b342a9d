/*
 * Renders an origin marker whose transform, colour and visibility are held in Java and written as
 * one block by writeNativeData. Each setter replaces its value and marks the object dirty instead
 * of calling a native method.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

public class OriginDisp extends Object3D implements IRenderable
{
	private static final long serialVersionUID = 1729539435366880972L;
	
	private Matrix4d d_xform;
	private Color d_color;
	/**
	 * This flag is separate from Object3D's private flag, and the setVisible override below
	 * changes only this one.
	 */
	private boolean d_visible = true;
	
	public OriginDisp(){ this(identityMat()); }
	public OriginDisp(Matrix4d xform)
	{
		d_color = Color.BLACK;
		d_xform = new Matrix4d(xform);
		nativeConstructed(OriginDisp.class);
	}
	
	private static Matrix4d identityMat()
	{
		Matrix4d mat = new Matrix4d();
		mat.setIdentity();
		return mat;
	}
	
	@Override public void writeNativeData(INativeStream writer)
	{
		nb3dUtil.write(writer,d_xform);
		
		// Writes the colour components plus alpha as four floats in the Color's own colour space.
		float[] color = d_color.getComponents(new float[4]);
		writer.writeFloats(color);
		
		writer.writeBoolean(d_visible);
	}
	@Override public Class resolveNativeClass(){ return OriginDisp.class; }
	
	public void setTransform(Matrix4d xform)
	{
		// Null resets to identity; otherwise a copy is stored, as in the constructor.
		if(xform == null)
			d_xform = identityMat();
		else
			d_xform = new Matrix4d(xform);
		
		markNativeDirty();
	}
	public Matrix4d getTransform(){ return d_xform; }
	
	public void setColor(Color color)
	{
		d_color = color;
		markNativeDirty();
	}
	public Color getColor(){ return d_color; }
	
	@Override public void setVisible(boolean visible){ d_visible = visible; markNativeDirty(); }
	@Override public boolean isVisible(){ return d_visible; }
}
