/*
 * An integer rectangle (x, y, width, height) mirrored to native code as four ints. add grows it in
 * place to the bounding rectangle of itself and another viewport.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.ANativelyMirrored;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

public class Viewport extends ANativelyMirrored
{
	private static final long serialVersionUID = -8216857638256023688L;

	private int d_x, d_y;
	private int d_w, d_h;

	public Viewport(int cx, int cy, int cw, int ch)
	{
		d_x = cx;
		d_y = cy;
		d_w = cw;
		d_h = ch;
		markNativeDirty();
	}

	@Override
	public void writeNativeData(INativeStream writer)
	{
		writer.writeInts(d_x, d_y, d_w, d_h);
	}

	@Override
	public Class resolveNativeClass()
	{
		return Viewport.class;
	}

	public int x()
	{
		return d_x;
	}

	public int y()
	{
		return d_y;
	}

	public int w()
	{
		return d_w;
	}

	public int h()
	{
		return d_h;
	}

	/**
	 * Takes the union of the two extents. For example, (0, 0, 10, 10) added to (5, -5, 10, 10)
	 * gives min (0, -5) and max (15, 10), so the result is (0, -5, 15, 15).
	 */
	public void add(Viewport vp)
	{
		int minx = d_x;
		int miny = d_y;
		int maxx = d_x + d_w;
		int maxy = d_y + d_h;
		int minx2 = vp.d_x;
		int miny2 = vp.d_y;
		int maxx2 = vp.d_x + vp.d_w;
		int maxy2 = vp.d_y + vp.d_h;

		if( minx2 < minx )
			minx = minx2;

		if( miny2 < miny )
			miny = miny2;

		if( maxx2 > maxx )
			maxx = maxx2;

		if( maxy2 > maxy )
			maxy = maxy2;

		d_x = minx;
		d_y = miny;
		d_w = maxx - minx;
		d_h = maxy - miny;
	}
}
