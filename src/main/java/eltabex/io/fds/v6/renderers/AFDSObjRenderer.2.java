package eltabex.io.fds.v6.renderers;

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

/**
 * Renders FDS objects either directly or as the blocks produced by rasterization.
 */
public abstract class AFDSObjRenderer<T extends FDSObject> extends AFDS6Renderer {

    private final FDSRasterization d_raster;

    public AFDSObjRenderer(FDSRasterization raster) {
        d_raster = raster;
    }

    @Override
    public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        RasterizationOptions options = d_raster.getRastOptions();
        // With merging on, the whole collection is rasterized together so identical objects can
        // share blocks.
        if (options.mergeIdentical) {
            return renderMerged(props, objs);
        }
        // Without merging, each object is rendered on its own.
        return super.render(props, objs);
    }

    protected abstract boolean renderBlock(IFDSRecordRenderer props, T obj);

    protected abstract boolean renderBlock(IFDSRecordRenderer props, AABoxGeom block, Collection<T> srcs,
            FaceProps[] faceProps);

    private boolean renderMerged(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
        boolean modified = false;

        ArrayList<T> toRast = new ArrayList<>();
        for (IPyroObject obj : objs) {
            // Unchecked cast; callers must pass only objects of this renderer's type.
            T fdsobj = (T) obj; // this is always the renderer's obligation
            // Objects that need no rasterization are rendered directly and left out of the merged
            // pass.
            if (!d_raster.shouldRasterize(fdsobj)) {
                modified |= renderBlock(props, fdsobj);
                continue;
            }
            toRast.add(fdsobj);
        }

        FDSObjectRasterization[] rasts = d_raster.rasterize(toRast);
        for (FDSObjectRasterization rast : rasts) {
            // Each merged block is attributed to every source object that produced it.
            List<T> srcs = rast.sources.stream().map(o -> (T) o).collect(Collectors.toList());
            for (Pair<IGeom, FaceProps[]> pair : rast.geoms) {
                modified |= renderBlock(props, toBlock(pair.v1), srcs, pair.v2);
            }
        }

        return modified;
    }

    @Override
    protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
        T fdsobj = (T) obj; // this is always the renderer's obligation
        if (!d_raster.shouldRasterize(fdsobj)) {
            return renderBlock(props, fdsobj);
        }

        boolean modified = false;

        FDSObjectRasterization rast = d_raster.rasterize(fdsobj);
        Collection<T> srcs = Collections.singleton(fdsobj);
        for (Pair<IGeom, FaceProps[]> pair : rast.geoms) {
            modified |= renderBlock(props, toBlock(pair.v1), srcs, pair.v2);
        }

        return modified;
    }

    /**
     * Geometry that is not already a box is replaced by its axis-aligned bounding box.
     */
    protected static AABoxGeom toBlock(IGeom geom) {
        if (geom instanceof AABoxGeom) {
            return (AABoxGeom) geom;
        }
        AABox bb = geom.getBoundingBox(new AABox());
        return new AABoxGeom(bb.getMin(), bb.getMax());
    }
}
