/*
 * Turns geometry into Hole fragments that take the source hole's name, visibility, first signal
 * connection and evac settings, with per-face colors from FaceProps. Its equals and hashCode
 * decide which source holes yield interchangeable fragments: same visibility, enabled state,
 * identical first signal pin, equal evac, and equal names unless the options ignore names.
 * Geometry passes through transformGeom unchanged.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.theUtil;

@SuppressWarnings({"rawtypes","unchecked"})
public class HoleFragGenerator implements IFragGenerator<IHole> {

	private final RasterizationOptions d_options;

	public final IHole src;
	
	public HoleFragGenerator(IHole src, RasterizationOptions options) {
		d_options = options;
		this.src = src;
	}
	
	@Override
	public int hashCode() {
		return theUtil.hashCode(src.isVisible())
			+ theUtil.hashCode(src.isEnabled())
			+ System.identityHashCode(getSignalSource(src))
			+ src.getEvac().hashCode()
			+ (d_options.ignoreMergeNames ? 0 : src.getName().hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this )
			return true;
		if( !(obj instanceof HoleFragGenerator) )
			return false;
		
		HoleFragGenerator hash = (HoleFragGenerator) obj;
		return
			src.isVisible() == hash.src.isVisible()
			&& src.isEnabled() == hash.src.isEnabled()
			&& getSignalSource(src) == getSignalSource(hash.src)
			&& src.getEvac().equals(hash.src.getEvac())
			&& (d_options.ignoreMergeNames ? true :
				src.getName().equals(hash.src.getName()));
	}

	@Override
	public IGeom transformGeom(IGeom geom) {
		return geom;
	}

	@Override
	public IPrimProps generateDisplayProps(FaceProps fprops) {
		Color c = fprops.color;
		// Without a color the hole gets its default color; otherwise the face color keeps its RGB
		// with alpha set to 0x66, so opaque red becomes translucent red.
		if( c == null )
			c = Hole.DEF_COLOR;
		else
			c = new Color(
				c.getRed(), c.getGreen(), c.getBlue(), 0x66);
		return new IPrimProps.Face(c, null, 2);
	}
	
	public IOutPin getSignalSource() {
		return getSignalSource(src);
	}
	
	private IOutPin getSignalSource(ISignalSink sink) {
		Set<? extends IOutPin> srcs = sink.getInputPin().getConnections();
		// Uses the first pin among the input's connections, or null when unconnected; equals and
		// hashCode compare this pin by identity.
		return srcs.isEmpty() ? null : srcs.iterator().next();
	}

	@Override
	public IHole generateFrag(IGeom geom, FaceProps[] faceProps) {
		// note: src not included!
		Hole ah = new Hole(
			src.getName(), GeomNodeUtil.newNode(geom));

		Color[] colors;
		
		// A single FaceProps applies to every face; otherwise one color is read per face, and a
		// uniform array collapses to one entry, e.g. four faces all blue store just blue.
		if( faceProps.length == 1 ) {
			colors = new Color[] {faceProps[0].color};
		} else {
			int numFaces = geom.getNumPrims(1);
			colors = new Color[numFaces];
			for( int m=0; m<numFaces; ++m ) {
				FaceProps prop = faceProps[m];
				colors[m] = prop.color;
			}
			if( GeomUtil.isUniform(colors) )
				colors = new Color[] {colors[0]};
		}
		
		ah.setColors(colors);
		ah.setVisible(src.isVisible());

		IOutPin srcPin = getSignalSource();
		if( srcPin != null )
			ah.getInputPin().connect(srcPin);
		
		ah.setEvac(src.getEvac());
		return ah;
	}
	
}
