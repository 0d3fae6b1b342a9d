/*
 * Pairs the surface and color of one face; equality and hash treat the surface by identity and the
 * color through theUtil, so equal colors with distinct Surface objects still differ.
 */
package eltabex.domain.rasterization;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.util.theUtil;

public class FaceProps {
	
	public final Surface surface;
	public final Color color;
	
	public FaceProps(Color color) {
		this(null, color);
	}
	
	public FaceProps(Surface surf, Color color) {
		surface = surf;
		this.color = color;
	}
	
	@Override
	public int hashCode() {
		return System.identityHashCode(surface)
			+ theUtil.hashCode(color);
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this )
			return true;
		if( !(obj instanceof FaceProps) )
			return false;
		FaceProps props = (FaceProps) obj;
		return theUtil.equal(color, props.color)
			&& surface == props.surface;
	}
	
}
