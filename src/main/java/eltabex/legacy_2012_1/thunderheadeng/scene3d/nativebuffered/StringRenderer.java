/*
 * Java handle for a natively implemented text label with no Java-side fields of its own. Text,
 * location, color, the owning TextRenderer and the bounds query are each sent at once as a
 * numbered call through Native.manager.execMethod, instead of being stored and serialized.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

public class StringRenderer extends Object3D implements IRenderable
{
	private static final long serialVersionUID = -6320788811656321783L;

	/**
	 * Call indices passed to execMethod to select the native operation; each index is used by
	 * exactly one method below.
	 */
	private static final int method_setRenderer					= 0;
	private static final int method_setString					= 1;
	private static final int method_setLocation					= 2;
	private static final int method_getBounds					= 3;
	private static final int method_setColor					= 4;

	public StringRenderer()
	{
		nativeConstructed(StringRenderer.class);
	}

	@Override
	public Class resolveNativeClass()
	{
		return StringRenderer.class;
	}

	public AABox getBounds(boolean include2dText)
	{
		return getBounds(new BoundsCalculator(), include2dText).getBounds();
	}
	
	/**
	 * The caller's calculator is handed to the native call and that same instance is returned, so
	 * the convenience overload above can read its bounds directly.
	 */
	public BoundsCalculator getBounds(BoundsCalculator calculator, boolean include2dText)
	{
		Native.manager.execMethod(StringRenderer.class, this, method_getBounds, calculator, include2dText);
		return calculator;
	}
	
	/**
	 * A null color sends only a false flag. Otherwise a true flag is followed by RGBA narrowed to
	 * bytes; for example, a red of 200 becomes the signed byte -56, which keeps the same 8-bit
	 * pattern.
	 */
	public void setColor(Color color)
	{
		if( color == null )
		{
			Native.manager.execMethod(StringRenderer.class, this, method_setColor, false);
		}
		else
		{
			Native.manager.execMethod(
				StringRenderer.class, this, method_setColor, true,
				(byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue(), (byte)color.getAlpha());
		}
	}
	
	public void setRenderer(TextRenderer tr)
	{
		Native.manager.execMethod(StringRenderer.class, this, method_setRenderer, tr);
	}

	/**
	 * The point is flattened to three doubles (x, y, z) followed by the parent object.
	 */
	public void setLocation(Point3d loc, Object3D parent)
	{
		Native.manager.execMethod(StringRenderer.class, this, method_setLocation, loc.x, loc.y, loc.z, parent);
	}

	public void setString(String text)
	{
		Native.manager.execMethod(StringRenderer.class, this, method_setString, text);
	}
}
