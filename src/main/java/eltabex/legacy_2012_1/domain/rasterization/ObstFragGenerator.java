/*
 * Creates obstruction fragments for rasterized geometry by copying the source obstruction's name,
 * visibility, option bits, texture origin, signal connection, bulk density and evac setting onto a
 * new Obstruction. Each face gets its own surface and color. Equality and hash compare sources on
 * those same properties, with the signal source compared by identity and the name skipped under
 * ignoreMergeNames. transformGeom returns the geometry unchanged, and display props pass each
 * face's color and surface straight through.
 */
package eltabex.legacy_2012_1.domain.rasterization;

import java.awt.Color;
import java.util.Set;

import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Generator of obstructions based on a source obstruction
 */
public class ObstFragGenerator implements IFragGenerator<IObstruction> {

    private final RasterizationOptions d_options;
    /**
     * The obstruction that originated this ObstFragGenerator
     */
    public final IObstruction src;

    /**
     * Constructs a new ObstFragGenerator
     * @param src	The source obstruction used in this ObstFragGenerator
     * @param options	The RasterizationOptions of this ObstFragGenerator
     */
    public ObstFragGenerator(IObstruction src, RasterizationOptions options) {
        this.src = src; d_options = options;
    }

    @Override
    public int hashCode() {
        // This sums the same properties that equals compares, so equal generators hash alike. The
        // name term is zero when names are ignored.
        return src.getSetOptions()
	    + theUtil.hashCode(src.isVisible()) + theUtil.hashCode(src.isEnabled())
	    + System.identityHashCode(getSignalSource(src))
	    + src.getTextureOrigin().hashCode() + theUtil.hashCode(src.getBulkDensity())
	    + src.getEvac().hashCode() + (d_options.ignoreMergeNames? 0 : src.getName().hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj==this)
	    return true;
        if (!(obj instanceof ObstFragGenerator))
	    return false;
        final ObstFragGenerator other = (ObstFragGenerator)obj;
        // Compared beyond what holes use: the option bitmask, texture origin and bulk density, the
        // density through theUtil.equal.
        return src.getSetOptions() == other.src.getSetOptions()
	    && src.isVisible() == other.src.isVisible() && src.isEnabled() == other.src.isEnabled()
	    && getSignalSource(src) == getSignalSource(other.src)
            && src.getTextureOrigin().equals(other.src.getTextureOrigin())
            && theUtil.equal(src.getBulkDensity(), other.src.getBulkDensity())
            && src.getEvac().equals(other.src.getEvac())
	    && (d_options.ignoreMergeNames || src.getName().equals(other.src.getName()));
    }

    @Override
    public IGeom transformGeom(IGeom geom) {
	return geom;
    }

    /**
     * These accessors read straight through to the source, so they reflect its current state, not
     * a snapshot.
     */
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

    private IOutPin getSignalSource(ISignalSink sink) {
	final Set<? extends IOutPin> srcs = sink.getInputPin().getConnections();
        return srcs.isEmpty()? null : srcs.iterator().next();
    }

    @Override
    public IObstruction generateFrag(IGeom geom, FaceProps faceProps[]) {
	// Surfaces
        Color[] colors;
        Surface[] surfs;
        // One FaceProps means a single surface and color for every face of the geometry.
        if (faceProps.length==1) {
            colors = new Color[] { faceProps[0].color };
            surfs = new Surface[] { faceProps[0].surface };
        } else {
            final int numFaces = geom.getNumPrims(1);
            // With assertions enabled, a per-face array must match the face count from
            // getNumPrims(1) exactly.
            assert faceProps.length==numFaces;
            colors = new Color[numFaces];
            surfs = new Surface[numFaces];
            for(int i=0; i<numFaces; i++) {
                final FaceProps prop = faceProps[i];
                surfs[i] = prop.surface;
                colors[i] = prop.color;
            }
            // Surfaces and colors collapse independently. For example, six faces sharing one
            // surface but using two colors give a one-element surface array and a six-element
            // color array.
            if(GeomUtil.isUniform(surfs))
                surfs = new Surface[] { surfs[0] };
            if(GeomUtil.isUniform(colors))
                colors = new Color[] { colors[0] };
        }
	// Create
        final Obstruction obst = new Obstruction(src.getName(), geom, surfs);
        obst.setColors(colors);
	// Visibility/options
        obst.setVisible(src.isVisible());
	// The set bits are passed with true and their complement with false, so every bit is covered.
	// The new obstruction therefore copies the source's options rather than keeping its own
	// defaults.
	obst.setOptions(src.getSetOptions(), true);
	obst.setOptions(~src.getSetOptions(), false);
	// Texture-origin, signal source, density, evac
        obst.setTextureOrigin(src.getTextureOrigin());
	// Only the source's first connected pin is carried over, and nothing is connected when it has
	// none.
	final IOutPin signalSrc = getSignalSource();
        if (signalSrc!=null)
	    obst.getInputPin().connect(signalSrc);
        obst.setBulkDensity(src.getBulkDensity());
	obst.setEvac(src.getEvac());
	// Finished
        return obst;
    }

    @Override
    public IPrimProps generateDisplayProps(FaceProps fprops) {
	// Unlike holes, the color is kept opaque as given, and the surface is passed along as well.
	return new IPrimProps.Face(fprops.color, fprops.surface, true);
    }
}
