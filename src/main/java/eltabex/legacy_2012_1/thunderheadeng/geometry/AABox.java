package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.search.ITest;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
axis aligned bounding box.
*/
public class AABox implements Serializable,Cloneable, ISearchVol, ITest<AABox> {
	
	/**
	 * Serialized form is the six double fields; changing them breaks reading of older streams
	 * unless this id is bumped.
	 */
	static final long serialVersionUID=1L;
	//minimum volume used to eliminate near zero volume boxes
	public static final double VOL_EPS =
		Math.ulp( 1.0 );
	
	private double d_minx;
	private double d_miny;
	private double d_minz;
	
	private double d_maxx;
	private double d_maxy;
	private double d_maxz;
	
	/**
	 * Starts inverted (min at MAX_VALUE, max at -MAX_VALUE) so the first add() sets both bounds;
	 * isValid() is false until then.
	 */
	public AABox(){
		this(
				Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE,
				-Double.MAX_VALUE,-Double.MAX_VALUE, -Double.MAX_VALUE
		);
	}
	
	/**
	copy ctor
	*/
	public AABox( final AABox box ){
		this(
			box.d_minx, box.d_miny, box.d_minz,
			box.d_maxx, box.d_maxy, box.d_maxz
		);
	}
	
	/**
	ctor from min and max vertices.
	Does not clip them if inappropriate.
	*/
	public AABox( final Point3d min, final Point3d max ){
		set( min,max );
	}
	
	public AABox(
		final double minx, final double miny, final double minz,
		final double maxx, final double maxy, final double maxz
	){
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}
	
	/**
	 * With no points the box stays inverted and isValid() returns false.
	 */
	public AABox( final Point3d... points ){
		this();
		this.add( points );
	}
	
	public double getWidth(){ return d_maxx - d_minx; }
	public double getDepth(){ return d_maxy - d_miny; }
	public double getHeight(){ return d_maxz - d_minz; }
	
	
	/**
	Get an infinite bounding box
	@return
	*/
	public static AABox infinite(){
		return new AABox(
				new Point3d( 
						Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
				),
				new Point3d( 
						Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
				)
		); 
	}
	
	/**
	is this an infinite box?
	@return
	*/
	public boolean isInfinite(){
		// True if any single bound is infinite, not only for boxes made by infinite().
		return Double.isInfinite( d_minx ) ||
			Double.isInfinite( d_miny ) ||
			Double.isInfinite( d_minz ) ||
			Double.isInfinite( d_maxx ) ||
			Double.isInfinite( d_maxy ) ||
			Double.isInfinite( d_maxz ) ;
	}
	
	
	/**
	 * Same inverted state as the no-argument constructor, so add() can rebuild the bounds from
	 * scratch.
	 */
	public void reset(){
		d_minx = Double.MAX_VALUE;
		d_miny = Double.MAX_VALUE;
		d_minz = Double.MAX_VALUE;
		d_maxx = -Double.MAX_VALUE;
		d_maxy = -Double.MAX_VALUE;
		d_maxz = -Double.MAX_VALUE;
	}
	
	@Override
	public boolean isValid(){
		return
			d_minx <= d_maxx &&
			d_miny <= d_maxy &&
			d_minz <= d_maxz
		;
	}
	
	/**
	will not clip if inappropriate.
	*/
	public void set( final Point3d min, final Point3d max ){
		d_minx = min.x;
		d_miny = min.y;
		d_minz = min.z;
		d_maxx = max.x;
		d_maxy = max.y;
		d_maxz = max.z;
	}
	
	public void set(
		final double minx, final double miny, final double minz,
		final double maxx, final double maxy, final double maxz
	){
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}
	
	public String toString(){
		final StringBuffer sb = new StringBuffer( "AABox{" );
		sb.append( getMin().toString() + " --> " );
		sb.append( getMax().toString() +"}" );
		return sb.toString();
	}
	
	public Point3d getCenter(){
		return new Point3d(
			( d_minx + d_maxx )*0.5,
			( d_miny + d_maxy )*0.5,
			( d_minz + d_maxz )*0.5
			);
	}
	
	//TODO: This should not have to allocate the points every time it is called!!
	
	public Point3d getMin(){
		return new Point3d( d_minx, d_miny, d_minz );
	}
	
	public Point3d getMax(){
		return new Point3d( d_maxx, d_maxy, d_maxz );
	}
	
	/**
	@return consistently ordered verts
	*/
	public Point3d[] getVerts(){
		final Point3d[] verts = new Point3d[ 8 ];
		verts[ 0 ] = this.mmm();
		verts[ 1 ] = this.mmM();
		verts[ 2 ] = this.mMm();
		verts[ 3 ] = this.mMM();
		verts[ 4 ] = this.Mmm();
		verts[ 5 ] = this.MmM();
		verts[ 6 ] = this.MMm();
		verts[ 7 ] = this.MMM();
		return verts;
	}
	
	public double getMinX(){ return d_minx; }
	public double getMinY(){ return d_miny; }
	public double getMinZ(){ return d_minz; }
	
	public double getMaxX(){ return d_maxx; }
	public double getMaxY(){ return d_maxy; }
	public double getMaxZ(){ return d_maxz; }
	
	@Override
	public void add( final ISearchVol simm ){
		// Volumes of any other type are ignored silently.
		if( simm instanceof AABox )add( (AABox)simm );
	}
	
	public void add( final AABox box ){
		if( box.d_minx <d_minx )d_minx = box.d_minx;
		if( box.d_maxx >d_maxx )d_maxx = box.d_maxx;
		if( box.d_miny <d_miny )d_miny = box.d_miny;
		if( box.d_maxy >d_maxy )d_maxy = box.d_maxy;
		if( box.d_minz <d_minz )d_minz = box.d_minz;
		if( box.d_maxz >d_maxz )d_maxz = box.d_maxz;
	}
	
	public void add( final Point3d ... points ){
		for( final Point3d p : points )add( p );
	}
	
	public void add( final Point3d p ){
		final double x = p.x;
		final double y = p.y;
		final double z = p.z;
		addPoint(x, y, z);
	}
	
	public void addPoint(double x, double y, double z) {
		if (x < d_minx) {
			d_minx = x;
		}
		if (x > d_maxx) {
			d_maxx = x;
		}
		if (y < d_miny) {
			d_miny = y;
		}
		if (y > d_maxy) {
			d_maxy = y;
		}
		if (z < d_minz) {
			d_minz = z;
		}
		if (z > d_maxz) {
			d_maxz = z;
		}
	}
	
	/**
	 * An inverted box has negative extents, so the product can be negative or positive; check
	 * isValid() first.
	 */
	public double volume(){
		return
			( d_maxx - d_minx ) *
			( d_maxy - d_miny ) *
			( d_maxz - d_minz );
	}
	
	/**
	 * Pads each extent, so a flat 2x3x0 box with epsilon 1 gives 3*4*1 = 12 instead of 0.
	 */
	public double volume( final double epsilon ){
		double dx = d_maxx - d_minx + epsilon;
		double dy = d_maxy - d_miny + epsilon;
		double dz = d_maxz - d_minz + epsilon;
		
		return dx*dy*dz;
	}
	
	/**
	This returns volume with every dimension padded by VOL_EPS.
	This prevents collapsed boxes from having 0 volume.
	*/
	@Override
	public double volumeEps(){ return volume( VOL_EPS ); }
	
	/**
	this makes sure that min is < max, to prevent null volume boxes.
	*/
	public AABox ensureValidSize( final double unsetVal, final double offsetVal ){
		final Point3d min = getMin();
		final Point3d max = getMax();
		
		// An inverted or unset box is replaced by a cube of half-size unsetVal around the origin;
		// offsetVal is not used here.
		if( !isValid() ){
			set(
				new Point3d( -unsetVal,-unsetVal,-unsetVal ),
				new Point3d( unsetVal, unsetVal, unsetVal )
			);
			return this;
		}
		
		//equal points need to be adjusted.
		if( min.equals( max ) ){
			set(
				new Point3d(
					min.x - unsetVal,
					min.y - unsetVal,
					min.z - unsetVal
				),
				new Point3d(
					max.x + unsetVal,
					max.y + unsetVal,
					max.z + unsetVal
				)
			);
			return this;
		}
		
		//widen each collapsed axis by offsetVal
		if( min.x == max.x ){
			min.x -= offsetVal;
			max.x += offsetVal;
		}
		if( min.y == max.y ){
			min.y -= offsetVal;
			max.y += offsetVal;
		}
		if( min.z == max.z ){
			min.z -= offsetVal;
			max.z += offsetVal;
		}
		
		set( min, max );
		return this;
	}
	
	/**
	 * Returns true only when the point is strictly inside; points on a face or outside give false.
	 */
	public boolean cull( final Point3d point ){
		if(
			point.x <= d_minx || point.x >= d_maxx ||
			point.y <= d_miny || point.y >= d_maxy ||
			point.z <= d_minz || point.z >= d_maxz
		){
			return false;
		}
		return true;
	}
	
	/**
	exact comparison of all ords.
	 */
	@Override
	public boolean equals( final Object obj ){
		if( !( obj instanceof AABox ) ) return false;
		final AABox box = (AABox)obj;
		// Uses ==, so NaN fields never compare equal and 0.0 equals -0.0.
		return
			d_minx == box.d_minx && d_miny == box.d_miny && d_minz == box.d_minz &&
			d_maxx == box.d_maxx && d_maxy == box.d_maxy && d_maxz == box.d_maxz
		;
	}
	
	/**
	make a hashcode that considers all of the ords.
	*/
	@Override
	public int hashCode(){
		// Hashes the sum of the bounds, so equal boxes get equal hashes, and mirrored or shifted
		// boxes with the same sum collide.
		return theUtil.hashCode(
				d_minx + d_miny + d_minz +
				d_maxx + d_maxy + d_maxz
		);
	}
	
	@Override
	public Object clone(){
		return new AABox( this );
	}
	
	/**
	@return does this box contain the point?
	*/
	public boolean contains( final Point3d p ){
		return
			d_minx <= p.x && p.x <= d_maxx &&
			d_miny <= p.y && p.y <= d_maxy &&
			d_minz <= p.z && p.z <= d_maxz;
	}
	
	public boolean containsOneOf( final Point3d...points ){
		for( final Point3d p : points ){
			if( contains( p ) ) return true;
		}
		return false;
	}
	
	public boolean contains( final Point3d p, final double tolerance ){
		return
			d_minx -tolerance <= p.x && p.x <= d_maxx +tolerance &&
			d_miny -tolerance <= p.y && p.y <= d_maxy +tolerance &&
			d_minz -tolerance <= p.z && p.z <= d_maxz +tolerance
		;
	}
	
	/**
	does the point lie within the box?
	is it strictly inside?
	*/
	public boolean innerPt( final Point3d p ){
		return
			d_minx < p.x && p.x < d_maxx &&
			d_miny < p.y && p.y < d_maxy &&
			d_minz < p.z && p.z < d_maxz;
	}
	
	
	@Override
	public eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment test( final AABox bb ){
		// Containment describes bb relative to this box: INSIDE means bb lies fully within this
		// box.
		return contains(
				d_minx, d_miny, d_minz,
				d_maxx, d_maxy, d_maxz,
				bb.d_minx, bb.d_miny, bb.d_minz,
				bb.d_maxx, bb.d_maxy, bb.d_maxz
		);
	}
	
	/**
	does that box bb fit within our box?
	both boxes are grown by tol before testing.
	*/
	public eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment test( final AABox bb, final double tol ){
		// Growing both boxes by tol leaves the INSIDE test unchanged, because the same offset is
		// added to both sides; only the overlap test gains a 2*tol margin.
		return  contains( 
				d_minx -tol, d_miny -tol, d_minz -tol,
				d_maxx +tol, d_maxy +tol, d_maxz +tol,
				bb.d_minx -tol, bb.d_miny -tol, bb.d_minz -tol,
				bb.d_maxx +tol, bb.d_maxy +tol, bb.d_maxz +tol
		);
	}
	
	private static final eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment contains(
		final double minx1, final double miny1, final double minz1,
		final double maxx1, final double maxy1, final double maxz1,
		final double minx2, final double miny2, final double minz2,
		final double maxx2, final double maxy2, final double maxz2
	){
		//the boxes overlap only if they overlap on every axis
		if(
			( minx1 <= maxx2 && minx2 <= maxx1 )
			&&
			( miny1 <= maxy2 && miny2 <= maxy1 )
			&&
			( minz1 <= maxz2 && minz2 <= maxz1 )
		){
			// Checked only after overlap is known, so INSIDE always implies the boxes overlap.
			if(
				(minx1 <= minx2 && maxx2 <= maxx1)
				&&
				(miny1 <= miny2 && maxy2 <= maxy1)
				&&
				(minz1 <= minz2 && maxz2 <= maxz1)
			){
				return eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.INSIDE;
			}
			return eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.INTERSECTS;
		}
		return eltabex.legacy_2012_1.thunderheadeng.geometry.search.Containment.OUTSIDE;
	}
	
	/**
	 please don't use this. It is for legacy purposes only. 
	*/
	@Deprecated
	public int contains( final AABox bb ){
		return Containment.convert( test( bb ) );
	}
	
	/**
	please don't use this. It is for legacy purposes only. 
	*/
	@Deprecated
	public int contains( final AABox bb, final double tol ){
		return Containment.convert( test( bb, tol ) );
	}
	
	/**
	bb is the box that we are trying to intersect with.
	*/
	public boolean intersects( final AABox bb ){
		final Point3d p1Min = getMin();
		final Point3d p1Max = getMax();
		final Point3d p2Min = bb.getMin();
		final Point3d p2Max = bb.getMax();
		
		// Inclusive, so boxes that only share a face or edge still intersect.
		return p1Min.x <= p2Max.x && p1Max.x >= p2Min.x &&
		p1Min.y <= p2Max.y && p1Max.y >= p2Min.y &&
		p1Min.z <= p2Max.z && p1Max.z >= p2Min.z;
	}
	
	public boolean intersects( final AABox bb, final double tol ){
		final double minx1 = d_minx -tol;
		final double miny1 = d_miny -tol;
		final double minz1 = d_minz -tol;
		
		final double minx2 = bb.d_minx -tol;
		final double miny2 = bb.d_miny -tol;
		final double minz2 = bb.d_minz -tol;
		
		final double maxx1 = d_maxx +tol;
		final double maxy1 = d_maxy +tol;
		final double maxz1 = d_maxz +tol;
		
		final double maxx2 = bb.d_maxx +tol;
		final double maxy2 = bb.d_maxy +tol;
		final double maxz2 = bb.d_maxz +tol;
		
		// Each box is grown by tol, so boxes up to 2*tol apart still intersect.
		return minx2 <= maxx1 && maxx2 >= minx1 &&
		miny2 <= maxy1 && maxy2 >= miny1 &&
		minz2 <= maxz1 && maxz2 >= minz1;
	}
	
	/**
	This is the min.min.min corner
	*/
	public Point3d mmm(){
		return getMin();
	}
	
	/**
	This is the min.min.max corner
	*/
	public Point3d mmM(){
		return new Point3d( d_minx, d_miny, d_maxz );
	}
	
	public Point3d mMm(){
		return new Point3d( d_minx, d_maxy, d_minz );
	}
	
	public Point3d mMM(){
		return new Point3d( d_minx, d_maxy, d_maxz );
	}
	
	/**
	This is the max.min.min corner
	*/
	public Point3d Mmm(){
		return new Point3d( d_maxx, d_miny, d_minz );
	}
	
	public Point3d MmM(){
		return new Point3d( d_maxx, d_miny, d_maxz );
	}
	
	public Point3d MMm(){
		return new Point3d( d_maxx, d_maxy, d_minz );
	}
	
	/**
	This is the max.max.max corner
	*/
	public Point3d MMM(){
		return getMax();
	}
	
	/**
	Parameterized versions of the above,
	to avoid the many allocations.
	WARNING!
	The passed in point is overwritten, so reusing
	one point across calls is dangerous.
	*/
	public Point3d mmm( final Point3d p ){
		// The same instance is returned, so a caller that keeps it sees later overwrites.
		p.set( d_minx, d_miny, d_minz );
		return p;
	}
	
	public Point3d mmM( final Point3d p ){
		p.set( d_minx, d_miny, d_maxz );
		return p;
	}
	
	/**
	TODO: its possible that we could speed this up with some
	bit operations to compute these..
	*/
	public Point3d mMm( final Point3d p ){
		p.set( d_minx, d_maxy, d_minz );
		return p;
	}
	
	/**
	 @return the passed in parameterized point
	*/
	public Point3d mMM( final Point3d p ){
		p.set( d_minx, d_maxy, d_maxz );
		return p;
	}
	
	/**
	@return the passed in parameterized point
	*/
	public Point3d Mmm( final Point3d p ){
		p.set( d_maxx, d_miny, d_minz );
		return p;
	}
	
	/**
	@return the passed in parameterized point
	*/
	public Point3d MmM( final Point3d p ){
		p.set( d_maxx, d_miny, d_maxz );
		return p;
	}
	
	/**
	 @return the passed in parameterized point
	*/
	public Point3d MMm( final Point3d p ){
		p.set( d_maxx, d_maxy, d_minz );
		return p;
	}
	
	/**
	 @return the passed in parameterized point
	*/
	public Point3d MMM( final Point3d p ){
		p.set( d_maxx, d_maxy, d_maxz );
		return p;
	}
	
	/**
	@return the faces of the box.  Each face is a quad
	ordered CCW. (when viewed from the outside of the box.)
	index is face num
	*/
	public Point3d[][] getFaces(){
		// Each corner is allocated once and shared by three faces, so changing a point in one face
		// changes the matching vertex in the other faces.
		final Point3d mmm = mmm();
		final Point3d mmM = mmM();
		final Point3d mMm = mMm();
		final Point3d mMM = mMM();
		final Point3d Mmm = Mmm();
		final Point3d MmM = MmM();
		final Point3d MMm = MMm();
		final Point3d MMM = MMM();
		
		final Point3d[][] faces = new Point3d[ 6 ][];
		// Faces 0 and 1 are the min-x and max-x sides, 2 and 3 are min-y and max-y, and 4 and 5
		// are min-z and max-z.
		faces[ 0 ] = new Point3d[]{ mMm, mmm, mmM, mMM };
		faces[ 1 ] = new Point3d[]{ Mmm, MMm, MMM, MmM };
		
		faces[ 2 ] = new Point3d[]{ mmm, Mmm, MmM, mmM };
		faces[ 3 ] = new Point3d[]{ MMm, mMm, mMM, MMM };
		
		faces[ 4 ] = new Point3d[]{ mmm, mMm, MMm, Mmm };
		faces[ 5 ] = new Point3d[]{ mmM, MmM, MMM, mMM };
		
		return faces;
	}
	
	/**
	 convert to boxf for render opts
	*/
	public AABoxf toAABoxf(){
		// Narrowing to float can round the bounds, so the result may be slightly smaller or larger
		// than this box.
		return new AABoxf(
			(float)d_minx, (float)d_miny, (float)d_minz,
			(float)d_maxx, (float)d_maxy, (float)d_maxz
		);
	}
	
	/**
	since we don't have that in vecmath..
	WARNING!  This will not produce a rotated box!
	The result is the axis aligned box around the transformed corners.
	Rotated boxes need to be rotated OBNs!
	(Object bounding boxes)
	Buyer beware!!
	*/
	public void transformEq( final Matrix4d xform ){
		final Point3d[] verts = getVerts();
		for( final Point3d vert : verts ){
			xform.transform( vert );
		}
		// The corners are copies taken before reset, so the box can be cleared safely and then
		// rebuilt from them.
		reset();
		add( verts );
	}
	
	/**
	 * Transformed non-equal. This will always create a new box.
	 */
	public AABox transform( final Matrix4d xform ){
		// An inverted box transforms its sentinel corners, so the result depends on how the matrix
		// maps MAX_VALUE.
		final AABox result = new AABox();
		final Point3d[] verts = getVerts();
		for( final Point3d vert : verts ){
			xform.transform( vert );
			result.add( vert );
		}
		
		return result;
	}

	public AABox scale(final double s) {
		Point3d center = getCenter();
		// Half-extents around the center; a 2-wide box with s=3 becomes 6 wide about the same
		// center.
		double width = getWidth() * s * 0.5;
		double height = getHeight() * s * 0.5;
		double depth = getDepth() * s * 0.5;
		// Depth is the y extent and height is the z extent, which matches getDepth and getHeight.
		return new AABox(center.x - width, center.y - depth, center.z - height, 
				center.x + width, center.y + depth, center.z + height);
	}
}//end class AABox
