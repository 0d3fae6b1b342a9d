/*
 * Describes a natively mirrored font renderer: font file path, color, size, 2D or 3D mode, render
 * type, padding, camera, an optional 4x4 transform and a leader flag. Setters store the value and
 * call markNativeDirty; setMode, setRenderType and setLeaderEnabled return early when the value is
 * unchanged. writeNativeData serializes the state in a fixed order. The font path is resolved by
 * getDefaultFont when each instance is created. setGraphicsContext is the one operation sent
 * immediately through Native.manager.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;

import thunderheadeng.gui.Application;

public class TextRenderer extends Object3D implements IRenderable
{
	private static final long serialVersionUID = -2508195566672183971L;

	public static final int MODE_2D	= 0;
	public static final int MODE_3D	= 1;

	public static final int RENDERTYPE_PIXMAP	= 0;
	public static final int RENDERTYPE_TEXTURE	= 1;
	public static final int RENDERTYPE_BITMAP	= 2;

	private static final int method_setRenderSurface	= 0;

	/**
	 * Relative path, tried first under the install directory and then as a class resource.
	 */
	private static final String DEFAULT_FACE_NAME = "lib/Code2003Miao.ttf";

	/**
	 * This initializer runs getDefaultFont for every new instance, so Application.getApp() must
	 * already be available when a TextRenderer is constructed.
	 */
	private String d_face = getDefaultFont();
	private Color d_fontColor = Color.BLACK;
	private float d_fontSize = 12f;
	private Camera d_camera = null;
	private int[] d_padding = { 0, 0, 0, 0 };
	private Matrix4d d_xform = null;
	private boolean d_showLeader = false;
	private int d_mode = MODE_2D;
	private int d_renderType = RENDERTYPE_TEXTURE;

	/**
	 * Resolution order: the absolute path under the install directory if that file exists;
	 * otherwise the decoded path of the class resource; and if neither is found, the relative name
	 * unchanged. Because the name is relative, Class.getResource looks it up relative to this
	 * class's package.
	 */
	public static String getDefaultFont()
	{
		String installDir = Application.getApp().getInstallDir();
		File file = new File(installDir, DEFAULT_FACE_NAME);
		if( file.exists() )
			return file.getAbsolutePath();

		URL fontUrl = TextRenderer.class.getResource(DEFAULT_FACE_NAME);
		if( fontUrl == null )
			return DEFAULT_FACE_NAME;

		String rawPath = fontUrl.getFile();
		File defaultFont = null;
		try
		{
			// URL.getFile keeps percent escapes, so decoding turns a path such as "My%20Fonts"
			// into "My Fonts" before it is used as a file path.
			defaultFont = new File(URLDecoder.decode(rawPath, "UTF-8"));
			return defaultFont.getPath();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return DEFAULT_FACE_NAME;
		}
	}

	public TextRenderer()
	{
		nativeConstructed(TextRenderer.class);
	}

	public void setGraphicsContext(IRenderSurface surface)
	{
		Native.manager.execMethod(TextRenderer.class, this, method_setRenderSurface, surface);
	}

	public void setMode(int mode)
	{
		if( mode == d_mode )
			return;

		d_mode = mode;
		markNativeDirty();
	}

	public int getMode(int mode)
	{
		return d_mode;
	}

	public void setRenderType(int type)
	{
		if( type == d_renderType )
			return;

		d_renderType = type;
		markNativeDirty();
	}

	public int getRenderType()
	{
		return d_renderType;
	}

	public void setTransform(Matrix4d xform)
	{
		d_xform = xform;
		markNativeDirty();
	}

	public void setLeaderEnabled(boolean enabled)
	{
		if( d_showLeader == enabled )
			return;

		d_showLeader = enabled;
		markNativeDirty();
	}

	public boolean isLeaderEnabled()
	{
		return d_showLeader;
	}

	/**
	 * Order: face, color, size, render type, mode, padding, camera, transform flag with optional
	 * matrix, leader flag. getComponents(null) yields RGBA floats in 0 to 1; for example,
	 * Color.BLACK gives 0, 0, 0, 1.
	 */
	@Override
	public void writeNativeData(INativeStream writer)
	{
		writer.writeString(d_face);
		writer.writeFloats(d_fontColor.getComponents(null));
		writer.writeFloat(d_fontSize);
		writer.writeInt(d_renderType);
		writer.writeInt(d_mode);
		writer.writeInts(d_padding);
		writer.write(d_camera);
		// The presence flag comes before the matrix, so a reader knows whether sixteen doubles
		// follow. The matrix is written row by row, from m00 to m33.
		writer.writeBoolean(d_xform != null);
		if( d_xform != null )
		{
			writer.writeDoubles(
				d_xform.m00, d_xform.m01, d_xform.m02, d_xform.m03,
				d_xform.m10, d_xform.m11, d_xform.m12, d_xform.m13,
				d_xform.m20, d_xform.m21, d_xform.m22, d_xform.m23,
				d_xform.m30, d_xform.m31, d_xform.m32, d_xform.m33
			);
		}
		writer.writeBoolean(d_showLeader);
	}

	@Override
	public Class resolveNativeClass()
	{
		return TextRenderer.class;
	}

	public void setFace(String face)
	{
		d_face = face;
		markNativeDirty();
	}

	public void setFontColor(Color color)
	{
		d_fontColor = color;
		markNativeDirty();
	}

	public void setFontSize(float size)
	{
		d_fontSize = size;
		markNativeDirty();
	}

	public void setCamera(Camera camera)
	{
		d_camera = camera;
		markNativeDirty();
	}

	/**
	 * The array is kept by reference. The length-four check only runs when assertions are enabled,
	 * and writeNativeData writes however many ints the array holds.
	 */
	public void setPadding(int[] padding)
	{
		assert(padding.length == 4);
		d_padding = padding;
		markNativeDirty();
	}
}
