package eltabex.legacy_2012_1.domain.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**
 * Holds the geometry pieces from the source objects with their face properties, ready for turning
 * into fragments.
 */
public class FDSObjectRasterization {
	public final IFragGenerator fragGen;
	public final List<FDSObject> sources;
	public final Pair<IGeom,FaceProps[]>[] geoms;

	@SuppressWarnings("unchecked")
	public FDSObjectRasterization(
			IFragGenerator fragGen,
			List<FDSObject> sources,
			Pair<IGeom,FaceProps[]>[] geoms) {
		this.fragGen = fragGen;
		this.sources = sources;
		// Each geometry is passed through the generator's transform; the original pair is reused
		// when the transform returns the same object.
		this.geoms = new Pair[geoms.length];
		for( int m=0; m<geoms.length; ++m ) {
			IGeom oldGeom = geoms[m].v1;
			IGeom newGeom = fragGen.transformGeom(oldGeom);
			// The face props are carried over unchanged, so transformGeom has to keep each
			// geometry's face count and order.
			this.geoms[m] = newGeom == oldGeom ? geoms[m] :
				new Pair<IGeom,FaceProps[]>(newGeom, geoms[m].v2);
		}
	}

	/**
	 * If asGeomGroup is false, the single fragment, a {@link ModelComposite} of the fragments when
	 * there are several, or null when there are none. If asGeomGroup is true, all of the geometry
	 * is passed to the fragment generator at once and the single resulting fragment is returned,
	 * or null if there are no faces.
	 */
	public IPyroObject getFrags(boolean asGeomGroup) {
		// Both branches return null when nothing is produced. Only this branch can return a
		// ModelComposite.
		if( !asGeomGroup ) {
			Collection<FDSObject> coll = getFragsAsCollection();
			if( coll.isEmpty() ) {
				return null;
			} else if( coll.size() == 1 ) {
				return coll.iterator().next();
			} else {
				// Several fragments are grouped under the first source's name.
				ModelComposite group = new ModelComposite(sources.get(0).getName());
				// This branch reads sources.get(0), so it needs at least one source.
				group.addAll(coll);
				return group;
			}
		} else {
			return getFragsAsComposite();
		}
	}

	@SuppressWarnings("unchecked")
	public Collection<FDSObject> getFragsAsCollection() {
		// One fragment per geometry piece, kept in the piece order.
		ArrayList<FDSObject> frags = new ArrayList<FDSObject>(geoms.length);
		for( Pair<IGeom, FaceProps[]> pair : geoms )
			frags.add(fragGen.generateFrag(pair.v1, pair.v2));
		// A lone fragment keeps its plain name; several get a segment suffix.
		if( frags.size() > 1 )
			for( FDSObject obj : frags )
				obj.setName(String.format(Intl.intl("%s [Segment]"), obj.getName()));
		// A single fragment keeps the name that generateFrag gave it.
		return frags;
	}

	/**
	 * Merges the geometry into one object and calls generateFrag once on the merged geometry.
	 */
	public FDSObject getFragsAsComposite() {
		int totalNumFaces = 0;
		for( Pair<IGeom, FaceProps[]> pair : geoms )
			totalNumFaces += pair.v1.getNumPrims(1);
		// Returning here means generateFrag is never called with an empty props array.
		if( totalNumFaces == 0 )
			return null;	// no faces!

		List<IGeom> allGeom = new ArrayList<IGeom>(geoms.length);
		FaceProps[] allProps = new FaceProps[totalNumFaces];
		int faceix = 0;
		// Example: a piece with 6 faces and one props entry, plus a piece with 2 faces and two
		// entries, fill 8 slots. The first six hold the single entry and the last two hold the
		// per-face entries.
		for( Pair<IGeom, FaceProps[]> pair : geoms ) {
			allGeom.add(pair.v1);
			int numFaces = pair.v1.getNumPrims(1);
			if( pair.v2.length == 1 ) {
				// a single entry applies to every face
				for( int m=0; m<numFaces; ++m )
					allProps[faceix++] = pair.v2[0];
			} else {
				// A per-face array needs at least numFaces entries. Any extra entries are ignored.
				for( int m=0; m<numFaces; ++m )
					allProps[faceix++] = pair.v2[m];
			}
		}
		// A single piece is passed as it is rather than wrapped in a one-member group.
		IGeom groupGeom = allGeom.size() == 1 ? allGeom.get(0) : new GeomGroup(allGeom);
		return fragGen.generateFrag(groupGeom, allProps);
	}
}
