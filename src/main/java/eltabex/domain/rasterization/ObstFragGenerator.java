/*
 * Turns geometry into Obstruction fragments that take the source obstruction's name, visibility,
 * option bits, texture origin, first signal connection, bulk density and evac settings, with
 * per-face surfaces and colors from FaceProps. Its equals and hashCode decide which sources yield
 * interchangeable fragments by comparing those properties plus enabled state, and names too unless
 * the options ignore them. Geometry passes through transformGeom unchanged.
 */
package eltabex.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.theUtil;

public class ObstFragGenerator implements IFragGenerator<IObstruction> {
	
	private final RasterizationOptions d_options;

	public final IObstruction src;
	
	public ObstFragGenerator(IObstruction src, RasterizationOptions options) {
		this.src = src;
		d_options = options;
	}
	
	@Override
	public int hashCode() {
		return src.getSetOptions()
			+ theUtil.hashCode(src.isVisible())
			+ theUtil.hashCode(src.isEnabled())
			+ System.identityHashCode(getSignalSource(src))
			+ src.getTextureOrigin().hashCode()
			+ theUtil.hashCode(src.getBulkDensity())
			+ src.getEvac().hashCode()
			+ (d_options.ignoreMergeNames ? 0 : src.getName().hashCode());
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this )
			return true;
		if( !(obj instanceof ObstFragGenerator) )
			return false;
		
		ObstFragGenerator hash = (ObstFragGenerator) obj;
		// Signal pins compare by identity to match identityHashCode in hashCode; option bits
		// compare as one whole int.
		return src.getSetOptions() == hash.src.getSetOptions()
			&& src.isVisible() == hash.src.isVisible()
			&& src.isEnabled() == hash.src.isEnabled()
			&& getSignalSource(src) == getSignalSource(hash.src)
			&& src.getTextureOrigin().equals(hash.src.getTextureOrigin())
			&& theUtil.equal(src.getBulkDensity(), hash.src.getBulkDensity())
			&& src.getEvac().equals(hash.src.getEvac())
			&& (d_options.ignoreMergeNames ? true :
				src.getName().equals(hash.src.getName()));
	}

	@Override
	public IGeom transformGeom(IGeom geom) {
		return geom;
	}

	public IObstruction getOriginatingObj() {
		return src;
	}
	
	public int getOptions() {
		return src.getSetOptions();
	}
	
	public TexOrigin getTextureOrigin() {
		return src.getTextureOrigin();
	}
	
	public IOutPin getSignalSource() {
		return getSignalSource(src);
	}
	
	/**
	 * First connected pin, or null when the input pin has no connections.
	 */
	private IOutPin getSignalSource(ISignalSink sink) {
		Set<? extends IOutPin> srcs = sink.getInputPin().getConnections();
		return srcs.isEmpty() ? null : srcs.iterator().next();
	}

	@Override
	public IObstruction generateFrag(IGeom geom, FaceProps[] faceProps) {
		Color[] colors;
		Surface[] surfs;
		if( faceProps.length == 1 ) {
			colors = new Color[] {faceProps[0].color};
			surfs = new Surface[] {faceProps[0].surface};
		} else {
			int numFaces = geom.getNumPrims(1);
			// With more than one FaceProps there must be exactly one per face, indexed by face
			// number.
			assert faceProps.length == numFaces;
			colors = new Color[numFaces];
			surfs = new Surface[numFaces];
			for( int m=0; m<numFaces; ++m ) {
				FaceProps prop = faceProps[m];
				surfs[m] = prop.surface;
				colors[m] = prop.color;
			}
			// Surfaces and colors collapse separately: six faces sharing one surface but using two
			// colors keep one surface and six colors.
			if( GeomUtil.isUniform(surfs) )
				surfs = new Surface[] {surfs[0]};
			if( GeomUtil.isUniform(colors) )
				colors = new Color[] {colors[0]};
		}
		
		// note: src not included!
		Obstruction ab = new Obstruction(
			src.getName(), GeomNodeUtil.newNode(geom), surfs);
		
		ab.setColors(colors);
		ab.setVisible(src.isVisible());

		ab.setOptions(src.getSetOptions(), true);
		// Setting the source's bits true and then their complement false gives every option bit
		// its value from the source, not from whatever the new obstruction started with.
		ab.setOptions(~src.getSetOptions(), false);
		
		ab.setTextureOrigin(src.getTextureOrigin());
		
		IOutPin signalSrc = getSignalSource();
		if( signalSrc != null )
			ab.getInputPin().connect(signalSrc);
		ab.setBulkDensity(src.getBulkDensity());
		ab.setEvac(src.getEvac());
		
		return ab;
	}

	@Override
	public IPrimProps generateDisplayProps(FaceProps fprops) {
		// Display props come from the face's color and surface together, unlike holes, which use
		// color alone.
		return FDSUtil.newObstFaceProps(fprops.color, fprops.surface, 2);
	}
	
}
