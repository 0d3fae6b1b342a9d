/*
 * Creates hole fragments for a piece of rasterized geometry by copying the source hole's name,
 * visibility, evac setting and first signal connection onto a new Hole with per-face colors. Two
 * generators are equal when their sources match in visibility, enabled state, first signal source
 * (by identity), evac setting, and name unless the options' ignoreMergeNames is set. hashCode adds
 * up hashes of the same properties so it stays consistent with equals. Geometry passes through
 * transformGeom unchanged, and display props turn face colors translucent.
 */
package eltabex.legacy_2012_1.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.IHole;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Generator of holes based on a source hole
 */
public class HoleFragGenerator implements IFragGenerator<IHole> {
    
    /**
     * Read only for ignoreMergeNames when comparing and hashing.
     */
    private final RasterizationOptions d_options;
    /**
     * The hole that originated this HoleFragGenerator
     */
    public final IHole src;
    
    /**
     * Constructs a new HoleFragGenerator
     * @param src	The hole that originates the fragments made by this HoleFragGenerator
     * @param options	RasterizationOptions for this HoleFragGenerator
     */
    public HoleFragGenerator(IHole src, RasterizationOptions options) {
        d_options = options;
        this.src = src;
    }
    
    /**
     * Returns a hash code value, consistent with this object's {@link #equals(Object)} method
     */
    @Override
    public int hashCode() {
        // The signal source is hashed by identity because equals compares it with ==, and a null
        // source hashes to 0. The name term drops out when names are ignored, so differently named
        // sources can still collide.
        return theUtil.hashCode(src.isVisible()) + theUtil.hashCode(src.isEnabled())
	    + System.identityHashCode(getSignalSource(src))
	    + src.getEvac().hashCode() + (!d_options.ignoreMergeNames ? src.getName().hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
	    return true;
        if (!(obj instanceof HoleFragGenerator))
	    return false;
        final HoleFragGenerator other = (HoleFragGenerator)obj;
        return src.isVisible() == other.src.isVisible() && src.isEnabled() == other.src.isEnabled()
	    && getSignalSource(src) == getSignalSource(other.src)
	    && src.getEvac().equals(other.src.getEvac())
	    && (d_options.ignoreMergeNames || src.getName().equals(other.src.getName()));
    }

    @Override
    public IGeom transformGeom(IGeom geom) {
	return geom;
    }

    @Override
    public IPrimProps generateDisplayProps(FaceProps fprops) {
	Color c = fprops.color;
	// A face with no color takes the hole default; otherwise the RGB is kept and alpha is set to
	// 102 of 255, about 40% opaque.
	if (c==null)
	    c = Hole.DEF_COLOR;
	else
	    c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 102);
	return new IPrimProps.Face(c, null, true);
    }

    public IOutPin getSignalSource() {
	return getSignalSource(src);
    }

    /**
     * Only the first connection the input pin's set iterator returns counts, and the result is
     * null when the pin has none.
     */
    private IOutPin getSignalSource(ISignalSink sink) {
	final Set<? extends IOutPin> srcs = sink.getInputPin().getConnections();
        return srcs.isEmpty()? null : srcs.iterator().next();
    }

    @Override
    public IHole generateFrag(IGeom geom, FaceProps[] faceProps) {
	final Hole hole = new Hole(src.getName(), geom);
        // Set colors
        Color[] colors;
        // A single FaceProps covers the whole geometry. Otherwise one entry per face is read,
        // counted by getNumPrims(1), so faceProps must be at least that long.
        if (faceProps.length==1)
            colors = new Color[] { faceProps[0].color };
        else {
            final int numFaces = geom.getNumPrims(1);
            colors = new Color[numFaces];
            for(int i=0; i<numFaces; i++) {
                final FaceProps prop = faceProps[i];
                colors[i] = prop.color;
            }
            // Six faces all of the same color collapse to a one-element array, so a uniform hole
            // stores a single color.
            if (GeomUtil.isUniform(colors))
                colors = new Color[] { colors[0] };
        }
        hole.setColors(colors);
        // Remaining attributes
        hole.setVisible(src.isVisible());
	// Connecting the new hole to the same pin gives it the source's signal input; nothing is
	// connected when the source has none.
	final IOutPin srcPin = getSignalSource();
        if (srcPin!=null) {
	    hole.getInputPin().connect(srcPin);
	}
        hole.setEvac(src.getEvac());
        return hole;
    }
}
