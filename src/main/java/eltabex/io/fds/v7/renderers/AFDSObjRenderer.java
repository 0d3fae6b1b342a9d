/*
 * Renders FDS geometry objects as blocks, either as written or after rasterization. Objects the
 * rasterization does not need to touch go to the single-object renderBlock. The others are
 * rasterized, and each resulting geometry goes to the four-argument renderBlock as an axis-aligned
 * box, together with its source objects and face properties. When the options ask to merge
 * identical objects, the whole collection is handled in one pass. Otherwise each object is
 * rasterized alone through the base class loop.
 */
package eltabex.io.fds.v7.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.io.fds.IFDSRecordRenderer;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.Pair;

public abstract class AFDSObjRenderer<T extends FDSObject> extends AFDS7Renderer {

    private final FDSRasterization d_raster;

    public AFDSObjRenderer(FDSRasterization raster) {
        d_raster = raster;
    }

    /**
     * The options are read on every call, so the merge choice follows the options in force at
     * render time.
     */
    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        RasterizationOptions options = d_raster.getRastOptions();
        if (options.mergeIdentical)
            return renderMerged(props, objs);
        else
            return super.render(props, objs);
    }

    protected abstract boolean renderBlock(IFDSRecordRenderer props, T obj);

    protected abstract boolean renderBlock(IFDSRecordRenderer props, AABoxGeom block, Collection<T> srcs, FaceProps[] faceProps);

    private boolean renderMerged(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        boolean modified = false;
        ArrayList<T> toRast = new ArrayList<>();
        for (IPyroObject obj: objs) {
            // The cast is unchecked; callers must pass only objects of this renderer's type T.
            T fdsobj = (T) obj;
            if (!d_raster.shouldRasterize(fdsobj))
                modified |= renderBlock(props, fdsobj);
            else
                toRast.add(fdsobj);
        }
        // All objects that need rasterizing go through one call, and each result carries the list
        // of source objects behind its geometry.
        FDSObjectRasterization[] rasts = d_raster.rasterize(toRast);
        for (FDSObjectRasterization rast: rasts) {
            List<T> srcs = rast.sources.stream().map(o -> (T) o).collect(Collectors.toList());
            // Every geometry in a result shares the same source list but has its own face
            // properties; the OR keeps modified true once any block wrote a record.
            for (Pair<IGeom, FaceProps[]> pair: rast.geoms)
                modified |= renderBlock(props, toBlock(pair.v1), srcs, pair.v2);
        }
        return modified;
    }

    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
        T fdsobj = (T) obj;
        if (!d_raster.shouldRasterize(fdsobj))
            return renderBlock(props, fdsobj);
        else {
            boolean modified = false;
            // Here the sources are always the single object being rendered.
            FDSObjectRasterization rast = d_raster.rasterize(fdsobj);
            Collection<T> srcs = Collections.singleton(fdsobj);
            for (Pair<IGeom, FaceProps[]> pair: rast.geoms)
                modified |= renderBlock(props, toBlock(pair.v1), srcs, pair.v2);
            return modified;
        }
    }

    /**
     * Box geometries are returned unchanged; any other geometry is replaced by the smallest
     * axis-aligned box that encloses it.
     */
    protected static AABoxGeom toBlock(IGeom geom) {
        if (geom instanceof AABoxGeom)
            return (AABoxGeom) geom;
        else {
            AABox bb = geom.getBoundingBox(new AABox());
            return new AABoxGeom(bb.getMin(), bb.getMax());
        }
    }
}
