/*
 * Renders FDS geometry objects as records, either one block per object or as axis-aligned blocks
 * produced by rasterization. When the rasterization options ask to merge identical objects, the
 * whole collection is handled in one pass. Objects that need no rasterization are rendered one at
 * a time, and the rest are rasterized together, so each resulting block carries every source
 * object it came from. Otherwise the inherited collection rendering is used, and the per-object
 * override rasterizes each object alone. Subclasses supply both renderBlock variants, and their
 * results are ORed into the returned modified flag.
 */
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

public abstract class AFDSObjRenderer<T extends FDSObject> extends AFDS6Renderer {

	private final FDSRasterization d_raster;

	public AFDSObjRenderer(FDSRasterization raster) {
		d_raster = raster;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		RasterizationOptions options = d_raster.getRastOptions();
		if (options.mergeIdentical)
			return renderMerged(props, objs);
		return super.render(props, objs);
	}

	protected abstract boolean renderBlock(IFDSRecordRenderer props, T fdsobj);

	protected abstract boolean renderBlock(IFDSRecordRenderer props, AABoxGeom block, Collection<T> srcs,
			FaceProps[] faces);

	@SuppressWarnings("unchecked")
	private boolean renderMerged(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs) {
		boolean modified = false;
		ArrayList<T> toRast = new ArrayList<>();

		for (IPyroObject obj : objs) {
			T fdsobj = (T) obj;
			if (!d_raster.shouldRasterize(fdsobj)) {
				modified |= renderBlock(props, fdsobj);
				continue;
			}

			toRast.add(fdsobj);
		}

		// A single rasterize call over all collected objects lets one rasterization group several
		// sources.
		FDSObjectRasterization[] rasts = d_raster.rasterize(toRast);

		for (FDSObjectRasterization rast : rasts) {
			// One typed source list is built per rasterization and shared by all of its blocks.
			List<T> srcs = rast.sources.stream().map(o -> (T) o).collect(Collectors.toList());
			for (Pair<IGeom, FaceProps[]> pair : rast.geoms)
				modified |= renderBlock(props, toBlock(pair.v1), srcs, pair.v2);
		}

		return modified;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean render(IFDSRecordRenderer props, IPyroObject obj) {
		T fdsobj = (T) obj;
		if (!d_raster.shouldRasterize(fdsobj))
			return renderBlock(props, fdsobj);

		boolean modified = false;

		FDSObjectRasterization rast = d_raster.rasterize(fdsobj);
		// A single-element source collection is enough here because the object is rasterized
		// alone.
		final Collection<T> srcs = Collections.singleton(fdsobj);
		for (Pair<IGeom, FaceProps[]> pair : rast.geoms)
			modified |= renderBlock(props, toBlock(pair.v1), srcs, pair.v2);

		return modified;
	}

	/**
	 * Any geometry that is not already a box is replaced by its bounding box, so the block can
	 * cover more space than the shape does.
	 */
	protected static AABoxGeom toBlock(IGeom geom) {
		if (geom instanceof AABoxGeom)
			return (AABoxGeom) geom;
		AABox bb = geom.getBoundingBox(new AABox());
		return new AABoxGeom(bb.getMin(), bb.getMax());
	}

}
