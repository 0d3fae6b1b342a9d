package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.Pair;

/**
 * Holds the geometry pieces from the source objects with their face properties, ready for turning
 * into fragments.
 */
public class FDSObjectRasterization {
	
	public final IFragGenerator fragGen;

	public final List<FDSObject> sources;
	public final Pair<IGeom,FaceProps[]>[] geoms;
	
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
			this.geoms[m] = newGeom == oldGeom ? geoms[m] :
				new Pair(newGeom, geoms[m].v2);
		}
	}
	
	/**
	 * <p>
	 *  Generates a fragment from source.  The exact behavior of this method depends
	 *  on the value of <code>asGeomGroup</code>.
	 * </p><p>
	 *  If asGeomGroup is false, and only 1 fragment was generated here, then that
	 *  exact fragment is returned.  If more than 1 fragment was generated, the
	 *  generated fragment(s) are returned in a {@link ModelComposite}.  If no
	 *  fragments were generated, null is returned.
	 * </p><p>
	 *  If asGeomGroup is true, then all of the geometry is passed to the fragment
	 *  generator at once and the single resulting fragment is returned, or null
	 *  if there are no faces.
	 * </p>
	 */
	public IPyroObject getFrags(boolean asGeomGroup) {
		if( !asGeomGroup ) {
			Collection<FDSObject> coll = getFragsAsCollection();
			if( coll.isEmpty() ) {
				return null;
			} else if( coll.size() == 1 ) {
				return coll.iterator().next();
			} else {
				// Several fragments are grouped under the first source's name, so sources must not
				// be empty here.
				ModelComposite group = new ModelComposite(
					sources.get(0).getName());
				group.addAll(coll);
				return group;
			}
		} else {
			return getFragsAsComposite();
		}
	}
	
	public Collection<FDSObject> getFragsAsCollection() {
		ArrayList<FDSObject> frags = new ArrayList<>(geoms.length);
			
		for( Pair<IGeom, FaceProps[]> pair : geoms ) {
			FDSObject frag = fragGen.generateFrag(pair.v1, pair.v2);
			frags.add(frag);
		}
		
		// A lone fragment keeps its plain name; several get a segment suffix.
		if( frags.size() > 1 )
			for( FDSObject obj : frags )
				obj.setName(String.format(Intl.intl("%s [Segment]"), obj.getName()));
		
		return frags;
	}
	
	
	public FDSObject getFragsAsComposite() {
		
		// the composite object is constructed by merging the geometry into one
		// object and calling generateFrag once on the merged geometry.
		
		int totalNumFaces = 0;
		// Counts faces over all pieces so the merged property array can be sized; for example
		// pieces of 6 and 4 faces give 10 entries.
		for( Pair<IGeom, FaceProps[]> pair : geoms )
			totalNumFaces += pair.v1.getNumPrims(1);
		if( totalNumFaces == 0 )
			return null;	// no faces!

		// merge all of the props into a FaceProps array and all of the geometry into
		// one IGeom
		List<IGeom> allGeom = new ArrayList<>(geoms.length);
		FaceProps[] allProps = new FaceProps[totalNumFaces];
		int faceix = 0;
		for( Pair<IGeom, FaceProps[]> pair : geoms ) {
			allGeom.add(pair.v1);
			int numFaces = pair.v1.getNumPrims(1);
			// Otherwise one entry per face is expected, in face order.
			if( pair.v2.length == 1 ) {
				// a single entry applies to every face
				for( int m=0; m<numFaces; ++m )
					allProps[faceix++] = pair.v2[0];
			} else {
				for( int m=0; m<numFaces; ++m )
					allProps[faceix++] = pair.v2[m];
			}
		}
		
		// A single piece is used as is instead of being wrapped in a group.
		IGeom groupGeom = allGeom.size() == 1 ? allGeom.get(0) : new GeomGroup(allGeom);
		return fragGen.generateFrag(groupGeom, allProps);
	}
	
}
