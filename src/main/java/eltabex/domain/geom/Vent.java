/*
 * Models a rectangular, plane-aligned vent with a surface, an optional outward normal, a louver,
 * open-boundary properties, a fire spread rate, a centre point and a radius. The plain rectangle
 * and the vent-only fields are stored apart. getVentGeom joins them into an immutable VentGeom for
 * transforms, manipulation handles and display, and setGeom copies an edited VentGeom back and
 * fires changedEvt. getDisplayGeom builds a textured face plus an optional normal line, then may
 * flip each face's winding so its orientation follows the vent normal or a merged mesh face.
 * Surface references feed dependency tracking, replacement and change tasks.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.GeomUtil;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;
import eltabex.geom.IPyroDisplayProps;
import eltabex.treeview.TVEntryPoint;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/* todo: texturing options should be moved into one composite so that adding a new texturing option (eg fleck)
 * only affects one place */
public class Vent extends AFDSObject implements ISurfObj
{
	static final long serialVersionUID = 1L;
	/**
	 * if set, the vent is drawn as an outline
	 */
	public static final int OPTION_OUTLINE = 1;
	/**
	 * filterOptions ANDs with this mask, so only the outline bit reaches the base flags; for
	 * example 3 & 1 = 1, and any other base flag bits are neither set nor reported.
	 */
	public static final int ALL_OPTIONS = OPTION_OUTLINE;
	public static final int DEF_OPTIONS = 0;

	/**
	 * Kept as a plain AARectangle, never a VentGeom; the vent-only fields live in the fields below
	 * and are joined to it again in getVentGeom.
	 */
	private AARectangle d_quad; // must be plane aligned (ie axis aligned and arbitrary elevation)
	/**
	 * May be null; getCullOrient then falls back to merged meshes, and no normal line is drawn.
	 */
	private Vector3d d_normal;
	private Surface d_surf;
	private TexOrigin d_texOrigin;
	/* map of uv set name to uv source; older files hold a single uv source */ private Object d_texMapper;
	/**
	 * May be null; VentGeom.transform transforms it without normalising.
	 */
	private Vector3d d_louver;
	/**
	 * Null until setOpenProps is called.
	 */
	private OpenProps d_openProps;
	/**
	 * Kept even when the surface cannot use it; getFireSpreadRate hides it in that case.
	 */
	private UnitDouble d_spreadRate;
	private UnitPoint3D d_centerPoint;
	private UnitDouble d_radius;
	
	/**
	 * Runs once when the class loads, so Surface is registered with TVEntryPoint before any vent
	 * exists.
	 */
	static /* section */
	{
		TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
	}
	
	/**
	 * Writes go through setSurface, so setting the same surface instance fires no change event.
	 */
	public static final Composite.AObjectProp<Vent, Surface> surfProp = new Composite.AObjectProp<Vent, Surface>(Vent.class)
	{
		@Override
		public void set(Vent obj, Surface prop)
		{
			obj.setSurface(prop);
		}
		
		@Override
		public Object get(Vent obj)
		{
			return obj.getSurface();
		}
	};

	public Vent(String name, Surface mat)
	{
		// Default geometry is a 1×1 rectangle from (0,0) to (1,1) at plane value 0, with no spread
		// rate or centre point.
		this(name, mat, new AARectangle((byte) 2, 0.0, 0.0, 0.0, 1.0, 1.0, false), null, null);
	}
	
	public Vent(String name, Surface mat, AARectangle geom)
	{
		this(name, mat, geom, null, null);
	}
	
	public Vent(String name, Surface mat, AARectangle geom, UnitDouble spreadRate, UnitPoint3D centerPoint)
	{
		super(name);
		// Copying the fields into a fresh AARectangle keeps d_quad a plain rectangle even when
		// geom is a VentGeom, which the assert checks.
		d_quad = new AARectangle(geom.d_plane, geom.d_planeVal, geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy, geom.flipped);
		assert !(d_quad instanceof VentGeom);
		d_surf = mat;
		// The normal and radius are read only from a VentGeom argument; for a plain rectangle both
		// stay null.
		d_normal = geom instanceof VentGeom ? ((VentGeom) geom).normal : null;
		d_spreadRate = spreadRate;
		d_centerPoint = centerPoint;
		d_radius = geom instanceof VentGeom ? ((VentGeom) geom).radius : null;
		d_texOrigin = TexOrigin.defaultWorld();
		d_texMapper = FDSUtil.getDefaultTexMapperSets();

		setOptions(DEF_OPTIONS, true);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Older streams stored one uv source here; it becomes an empty map when it is NO_UV,
		// otherwise a one-entry map under "uvset", so getTexMappers' cast holds.
		if(d_texMapper instanceof IElemSource)
		{
			@SuppressWarnings("unchecked")
			IElemSource<Point2d> uv = (IElemSource<Point2d>) d_texMapper;
			d_texMapper = uv == Elements.NO_UV ? Collections.emptyMap() : Collections.singletonMap("uvset", uv);
		}
	}

	/**
	 * @return a predicate accepting all surfaces - obst and vent
	 */
	public static Predicate<Surface> getSurfaceFilter()
	{
		return Filters.acceptAll();
	}
	
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("VENT");
	}
	
	public boolean isControllable()
	{
		return isControllableSurf(d_surf);
	}

	/**
	 * Calls methods on surf, so surf must not be null; only the predefined OPEN, MIRROR and HVAC
	 * surfaces make a vent uncontrollable.
	 */
	public static boolean isControllableSurf(Surface surf)
	{
		return !surf.isPredefined(PredefSurf.OPEN) &&
		!surf.isPredefined(PredefSurf.MIRROR) &&
		!surf.isPredefined(PredefSurf.HVAC);
	}

	private static int filterOptions(int options)
	{
		return options & ALL_OPTIONS;
	}
	
	public void setOptions(int options, boolean set)
	{
		setFlags(filterOptions(options), set);
	}
	
	public boolean getOptions(int options)
	{
		return testFlags(filterOptions(options));
	}
	
	public int getSetOptions()
	{
		return filterOptions(super.getSetFlags());
	}
	
	public Vector3d getLouver()
	{
		return d_louver;
	}
	
	public void setLouver(Vector3d louver)
	{
		// Equal louvers skip the event; setNormal, setTextureOrigin and setOpenProps below fire it
		// on every call.
		if(theUtil.equal(d_louver, louver)) return;
		d_louver = louver;
		changedEvt();
	}
	
	public void setNormal(Vector3d normal)
	{
		d_normal = normal;
		changedEvt();
	}
	
	public Vector3d getNormal()
	{
		return d_normal;
	}

	public TexOrigin getTextureOrigin()
	{
		return d_texOrigin;
	}
	
	public void setTextureOrigin(TexOrigin origin)
	{
		d_texOrigin = origin;
		changedEvt();
	}
	
	public void setOpenProps(OpenProps props)
	{
		d_openProps = props;
		changedEvt();
	}
	
	public OpenProps getOpenProps()
	{
		return d_openProps;
	}
	
	/**
	 * One face, matching the one-element array from getSurfaces.
	 */
	public int getNumFaces()
	{
		return 1;
	}

	public Surface[] getSurfaces() {
		return new Surface[]{getSurface()};
	}

	public void setSurfaces(Surface[] surfs) {
		// Only the first element is used.
		assert surfs.length == 1;
		setSurface(surfs[0]);
	}

	public Predicate<Surface> getSurfFilter() {
		// An HVAC vent may only keep its current surface; other vents accept every surface.
		if(d_surf.isPredefined(PredefSurf.HVAC)) return Filters.accept(d_surf);
		return getSurfaceFilter();
	}

	public Surface getSurface() {
		return d_surf;
	}
	
	public void setSurface(Surface surf)
	{
		if(d_surf == surf) return;
		d_surf = surf;
		changedEvt();
	}
	
	public IFDSObjProps getFragGenerator() {
		return null;
	}
	
	/**
	 * Immutable rectangle snapshot that carries a vent's normal, louver, radius and centre point
	 * through geometry transforms and manipulation back to Vent.setGeom.
	 */
	public static class VentGeom extends AARectangle
	{
		static final long serialVersionUID = -7721415650741267503L;

		public final Vector3d normal;
		public final Vector3d louver;
		public final UnitDouble radius;
		public final UnitPoint3D centerPoint;

		public VentGeom(Vent vent)
		{
			this(vent.d_quad, vent.d_normal, vent.d_centerPoint, vent.d_louver, vent.d_radius);
		}

		public VentGeom(AARectangle rect, Vector3d normal, UnitPoint3D centerPoint, Vector3d louver, UnitDouble radius)
		{
			super(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny, rect.d_maxx, rect.d_maxy, rect.flipped);
			this.normal = normal;
			this.louver = louver;
			this.radius = radius;
			this.centerPoint = centerPoint;
		}

		/**
		 * Returns itself unchanged, so the vent-only fields stay attached.
		 */
		public AARectangle optimize(HashPool<Point3d> pool)
		{
			return this;
		}

		public IDOF getDOF()
		{
			return IDOF.ALIGNED; // a vent with a normal isn't just any plane aligned rect
		}

		@Override
		public IPolygon transform(TransformInfo ti, int options)
		{
			// Transforms the bounding box corners and rebuilds the rectangle from them. Normal,
			// centre point and louver are transformed with the same matrix, while the radius is
			// kept as is.
			if(ti.isIdentity()) return this;
			Matrix4d xform = ti.getMatrix();
			AABox bounds = new AABox();
			super.getBoundingBox(bounds);
			Point3d newMin = Util3D.xform(xform, bounds.getMin());
			Point3d newMax = Util3D.xform(xform, bounds.getMax());
			// for plane aligned vents this different from previous, hence the rectify
			Rectifier.rectify(newMin, newMax);
			AARectangle rect = AARectangle.construct(newMin, newMax, 1e-9, false/* flip isn't of interest */);
			// if transform made vent perpendicular to normal it can't be
			// represented, leave this vent as is
			if(rect == null) return this;
			Vector3d newNormal = normal;
			if(normal != null)
			{
				newNormal = Util3D.xform(xform, normal);
				// Renormalised so the stored normal stays unit length after a scaling matrix.
				newNormal.normalize();
			}
			UnitPoint3D newCenterPoint = centerPoint;
			if(centerPoint != null) newCenterPoint = Geometry.xform(xform, centerPoint);
			Vector3d newLouver = louver == null ? null : Util3D.xform(xform, louver);
			return new VentGeom(rect, newNormal, newCenterPoint, newLouver, radius);
		}

		// todo: add mirror handle (manip stress test)
		public void generateManipHandles(Consumer<? super IHandle> handles)
		{
			// The normal handle is added after the rectangle's own handles.
			super.generateManipHandles(handles);
			handles.accept(new NormalHandle(this));
		}

		/**
		 * Handle drawn past the rectangle midpoint along the vent normal; dragging it along the
		 * plane normal sets, flips or clears the normal.
		 */
		private static class NormalHandle implements IHandle
		{
			private VentGeom geom;

			public NormalHandle(VentGeom geom)
			{
				this.geom = geom;
			}

			@Override
			public boolean equals(Object obj)
			{
				// Any two normal handles compare equal, whatever geometry they hold.
				return obj instanceof NormalHandle;
			}

			@Override
			public Pair<SnapMode, IIsectFilter> getPickFilter()
			{
				return null;
			}

			protected Point3d getMidPoint()
			{
				AABox bb = geom.getBoundingBox(new AABox());
				Point3d min = bb.getMin();
				Point3d max = bb.getMax();
				return Util3D.getMidPoint(min, max);
			}
			
			@Override
			public IGeomNode getGeom()
			{
				return GeomNodeUtil.newNode(new Point(getLocation()));
			}

			protected Point3d getLocation()
			{
				// With no normal the handle sits at the midpoint; otherwise it is offset by a
				// quarter of the largest box extent.
				Point3d mid = getMidPoint();
				Vector3d normalU = geom.normal;
				if (normalU != null) {
					Vector3d normal = new Vector3d(normalU);
					normal.scale(getNormalDistFromCenter());
					mid.add(normal);
				}
				return mid;
			}

			@Override
			public ISnapConstraint getConstraint(Point3d handleLoc)
			{
				// Constrains dragging to the rectangle's plane normal, not the vent normal, so a
				// cleared normal can be set again.
				return new LineConstraint(handleLoc, geom.getNormal(true));
			}

			@Override
			public void begin(Point3d handleLoc, ISnapConstraint constraint)
			{
			}

			@Override
			public VentGeom modify(Point3d newLoc) throws ManipException
			{
				// The drag is measured as a parameter along the plane normal from the midpoint.
				// Below half the handle distance the normal is cleared; otherwise it takes the
				// drag's sign. For example, a 4×2 vent gives distance 1 and threshold 0.5: t =
				// -0.8 gives the negated plane normal, and t = 0.3 gives null.
				Vector3d normal = geom.getNormal(true);
				Point3d mid = getMidPoint();
				double dist = Util3D.tOnLine(mid, normal, newLoc);
				Vector3d newNormal;
				if(Math.abs(dist) < getNormalDistFromCenter() * 0.5) newNormal = null;
				else newNormal = Util3D.scale(normal, Math.signum(dist));
				// geom is replaced so end returns the result of the last modify.
				geom = new VentGeom(geom, newNormal, geom.centerPoint, geom.louver, geom.radius);
				return geom;
			}

			@Override
			public Object end()
			{
				return geom;
			}

			public double getNormalDistFromCenter() {
				return Vent.getNormalDistFromCenter(geom.getBoundingBox(new AABox()));
			}
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dispProps)
	{
		Vent d_vent = this;
		// Built from the base geometry and, only when at least one face changes orientation,
		// rebuilt primitive by primitive.
		DisplayGeom dg = getBaseDisplayGeom(dispProps);
		// Outline vents and display props without EltaBex settings keep the base geometry with no
		// cull orientation change.
		if(d_vent.getOptions(OPTION_OUTLINE) || !(dispProps instanceof IPyroDisplayProps)) return dg;
		boolean modified = false;
		IPyroDisplayProps pyroProps = (IPyroDisplayProps) dispProps;
		IGeomNode node = dg.node;
		IGeomNode fnode = node.flatten();
		List<IPrimitive> prims = GeomUtil.explodeToTypes(fnode.getLocalGeom(), 7);
		DisplayGeomBuilder dgbuilder = new DisplayGeomBuilder();
		for(int m = 0; m < prims.size(); m++)
		{
			IPrimitive prim = prims.get(m);
			// Assumes dg.props is in the same order as the exploded primitives.
			IPrimProps pp = dg.props.get(m);
			IPropertySet elements = Elements.getPrimElements(fnode.getLocalElements(), m);
			if(prim instanceof IFace)
			{
				Elements.Orient currOrient =
					(Elements.Orient) ((IElemSource<?>) elements.get(Elements.ORIENT)).getPrimElement(0);
				Elements.Orient newOrient = getCullOrient(pyroProps, (IFace) prim, currOrient);
				if(newOrient != null)
				{
					modified = true;
					// Option bit 2 is added to the primitive's props together with the new
					// orientation.
					int options = pp.getOptions() | 2;
					pp = pp.setOptions(options);
					/* mutable copy */ elements = Elements.copyOf(elements);
					elements.setIfNotDefault(
						Elements.ORIENT,
						newOrient == Elements.Orient.CCW ? Elements.CCW : Elements.CW);
					elements = Elements.finalizeElements(elements);
				}
			}
			dgbuilder.add(prim, new UniformProps(pp), elements);
		}
		// With no face changed, the builder is discarded and the base geometry returned.
		if(!modified) return dg;
		return dgbuilder.finish().toDisplay();
	}

	/**
	 * Returns the winding whose polygon normal equals the vent normal, or null when there is no
	 * polygon or no direction can be found. For example, vent normal (0,0,1) and polygon normal
	 * (0,0,-1) under the current winding return the flipped winding.
	 */
	private Elements.Orient getCullOrient(IPyroDisplayProps pyroProps, IFace face, Elements.Orient orient)
	{
		Vent d_vent = this;
		if(d_vent.getOptions(OPTION_OUTLINE)) return null;
		if(!(face instanceof IPolygon)) return null;
		Vector3d ventNorm = d_vent.getNormal();
		if(ventNorm == null)
		{
			GridMergeUtil.MergeResult mr = pyroProps.getMergedMeshes();
			if(mr == null) return null;
			Point3d center = face.getBoundingBox(new AABox()).getCenter();
			// The search box is the face centre point; only the first grid face found is used, and
			// its normal is negated.
			Collection<Face> faces = mr.model.findFaces(new AABox(center));
			for(Face gridFace: faces)
			{
				// cull only if vent opens into some geometry
				ventNorm = Util3D.negate(gridFace.plane.getNormal());
				break;
			}
			if(ventNorm == null) return null;
		}
		assert ventNorm != null;
		IPolygon poly = (IPolygon) face;
		Vector3d polyNorm = poly.getNormal(orient.isCCW());
		// Exact match within 1e-9; any other direction, including a non-opposite one, flips the
		// winding.
		if(ventNorm.epsilonEquals(polyNorm, 1e-9)) return orient;
		return orient.flip();
	}
	
	private DisplayGeom getBaseDisplayGeom(IDisplayProps drawProps)
	{
		// Face props come from the first colour and the surface; UVs are finalised against the
		// texture origin, which getGeom does not do.
		IPyroDisplayProps pyroProps = drawProps instanceof IPyroDisplayProps ? (IPyroDisplayProps) drawProps : null;
		DisplayGeomBuilder dgbuilder = new DisplayGeomBuilder();
		VentGeom vgeom = getVentGeom();
		IGeomNode node = GeomNodeUtil.newNode(vgeom, Elements.newElements(Elements.UV, getTexMappers()));
		node = FDSUtil.finalizeUVElements(node, d_texOrigin);
		Color color = getColors()[0];
		IPrimProps faceProps = FDSUtil.newObstFaceProps(color, getSurface(), 0);
		dgbuilder.add(node.getLocalGeom(), faceProps, node.getLocalElements());
		// The normal line is drawn when there are no EltaBex display props or when they ask for
		// vent orientation to be shown.
		if(vgeom.normal != null && (pyroProps == null || /* if no pyro props, draw normal */
			pyroProps.getVentOrientVisible()))
		{
			AABox bb = vgeom.getBoundingBox(new AABox());
			Point3d mid = Util3D.getMidPoint(bb.getMin(), bb.getMax());
			Point3d normalEndpoint = new Point3d(vgeom.normal);
			// The normal line runs from the box midpoint for a quarter of the largest extent,
			// matching the NormalHandle's position.
			normalEndpoint.scale(getNormalDistFromCenter(bb));
			normalEndpoint.add(mid);
			LineSeg seg = new LineSeg(mid, normalEndpoint);
			dgbuilder.add(seg, new UniformProps(new IPrimProps.Edge(Color.BLACK, 1.0, IPrimProps.DEF_STIPPLE, 0)),/* todo: other options */Elements.NONE);
		}
		DisplayGeom dispGeom = dgbuilder.finish().toDisplay();
		// Outline conversion runs last, so it applies to the face and the normal line alike.
		if(getOptions(OPTION_OUTLINE)) dispGeom = GeomUtil.convertToOutline(dispGeom);
		return dispGeom;
	}

	/**
	 * Returns a quarter of the largest of width, depth and height. For a 4×2×0 box that is 1.0;
	 * starting from Double.MIN_VALUE makes a fully flat box give a tiny positive value rather than
	 * zero.
	 */
	public static double getNormalDistFromCenter(AABox bounds) {
		double xdiff = bounds.getWidth();
		double ydiff = bounds.getDepth();
		double zdiff = bounds.getHeight();
		double largest = Double.MIN_VALUE;
		if (xdiff > largest)
			largest = xdiff;
		if (ydiff > largest)
			largest = ydiff;
		if (zdiff > largest && zdiff > 0.0)
			largest = zdiff;
		return largest * 0.25;
	}

	@Override
	public IGeomNode getGeom()
	{
		// The UV sets pass unfinalised here; only the display path applies the texture origin.
		IPropertySet elems = Elements.newElements(Elements.UV, getTexMappers());
		return GeomNodeUtil.newNode(getVentGeom(), elems);
	}
	
	public VentGeom getVentGeom()
	{
		return new VentGeom(this);
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		// Both the geometry and the UV change happen between pauseUpdates and resumeUpdates; the
		// UV element is cast to a map in setTexMappers' signature.
		geom = geom.flatten();
		pauseUpdates();
		setGeom(geom.getLocalGeom());
		setTexMappers(geom.getLocalElements().get(Elements.UV));
		resumeUpdates();
	}
	
	public void setTexMappers(Map<String, IElemSource<Point2d>> uvSets)
	{
		// Equal maps skip the event.
		if(Objects.equals(uvSets, d_texMapper)) return;
		d_texMapper = uvSets;
		changedEvt();
	}
	
	public Map<String, IElemSource<Point2d>> getTexMappers()
	{
		@SuppressWarnings("unchecked")
		Map<String, IElemSource<Point2d>> texMappers = (Map<String, IElemSource<Point2d>>) d_texMapper;
		return texMappers;
	}

	public void setGeom(IGeom geom)
	{
		// A VentGeom replaces every vent-only field, including nulls; a plain rectangle replaces
		// only d_quad and keeps the rest. Other geometry types are ignored.
		if(geom instanceof VentGeom)
		{
			VentGeom vg = (VentGeom) geom;
			d_quad = new AARectangle(vg.d_plane, vg.d_planeVal, vg.d_minx, vg.d_miny, vg.d_maxx, vg.d_maxy, vg.flipped);
			d_normal = vg.normal;
			d_centerPoint = vg.centerPoint;
			d_radius = vg.radius;
			d_louver = vg.louver;
			changedEvt();
		}
		else if(geom instanceof AARectangle)
		{
			pauseUpdates();
			d_quad = (AARectangle) geom;
			changedEvt();
			resumeUpdates();
		}
	}
	
	public UnitPoint3D getDefaultCenterPoint() {
		AABox bounds = new AABox();
		getGeom().getBoundingBox(bounds);

		// Midpoint of the geometry's bounding box in the application's length unit; x from 0 to 2
		// gives 1.
		return new UnitPoint3D((bounds.getMaxX() + bounds.getMinX()) / 2.0,
				(bounds.getMaxY() + bounds.getMinY()) / 2.0,
				(bounds.getMaxZ() + bounds.getMinZ()) / 2.0,
				EltaBex.getApp().getUnitSystem().getLengthUnit());
	}
	
	/**
	 * @return null if not applicable (ie surface doesn't have burner properties)
	 */
	public UnitDouble getFireSpreadRate()
	{
		// Null when the surface cannot spread fire, even if a rate was stored.
		if(!isValidFireSpreadSurf(d_surf)) return null;
		return d_spreadRate;
	}
	
	public void setFireSpreadRate(UnitDouble spread)
	{
		d_spreadRate = spread;
		changedEvt();
	}
	
	//line vent doesnt (currently) have its own class. dont want the extra complication. hence the main line veent
	//fields and misc methods will be here
	public UnitPoint3D getCenterPoint()
	{
		return d_centerPoint;
	}

	public void setCenterPoint(UnitPoint3D p3d)
	{
		d_centerPoint = p3d;
		changedEvt();
	}

	public UnitDouble getRadius() {
		return d_radius;
	}

	public void setRadius(UnitDouble radius) {
		d_radius = radius;
		changedEvt();
	}

	public static boolean isValidFireSpreadSurf(Surface surf)
	{
		// Valid for a burner surface, or a layered surface whose reaction is a manual fuel
		// reaction; null is invalid.
		if(surf == null) return false;
		if(surf.getSurfDesc() instanceof BurnerSurfDesc) return true;
		if(surf.getSurfDesc() instanceof LayeredSurfDesc)
		{
			LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
			return desc.d_iReac instanceof Fuel.ManualReac;
		}
		return false;
	}
	
	public void takeDepSnapshot(DepList deps)
	{
        super.takeDepSnapshot(deps);
		// The surface is recorded as a required dependency.
		deps.add(DLink.REQUIRED/* surf can't be null */, d_surf);
	}
	
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// When the current surface is replaced, candidates are limited to null or surfaces; for an
		// ExSpec, to null or ExSpecs.
		if(old == d_surf) Util.keepIfNullOr(objs, Surface.class);
		else if(old instanceof ExSpec) Util.keepIfNullOr(objs, ExSpec.class);
	}

	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// A geometry change task is returned when the dependency is a surface, or when the changes
		// contain none of the appearance, colour or general events; otherwise the base class
		// decides.
		if(dep instanceof Surface ||
		  !Util.containsAny(changes, Surface.EVT_APPEARANCE, Surface.EVT_COLOR, EventChannel.EVT_GENERAL))
			return GeomUtil.taskChanged(this);
		return super.taskUpdateDep(dep, changes);
	}

	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		// Surface replacement goes through setSurface, so an identical replacement fires no event.
		if(old instanceof Surface) return new AReplaceRefTask<Surface>(old, replacement)
		{
			protected void set(Surface obj)
			{
				Vent.this.setSurface(obj);
			}
		};
		return super.taskReplaceDep(old, replacement);
	}
	
	/**
	 * Exposes one option bit as a Boolean property; the bit passes through filterOptions like any
	 * other.
	 */
	public static class OptionProp extends Composite.AObjectProp<Vent, Boolean>
	{
		private final int d_option;

		public OptionProp(int option)
		{
			super(Vent.class);
			d_option = option;
		}

		@Override
		public void set(Vent obj, Boolean prop)
		{
			obj.setOptions(d_option, prop);
		}
		
		@Override
		public Object get(Vent obj)
		{
			return obj.getOptions(d_option);
		}
	}

	/**
	 * Immutable pair of an optional temperature and a time-based pressure.
	 */
	public static class OpenProps implements Serializable
	{
		static final long serialVersionUID = 1L;

		/**
		 * Default: no temperature and zero pressure under a default time function.
		 */
		public static final OpenProps DEFAULT = new OpenProps(
			null, // no temperature
			new TimeBasedValue<UnitDouble>(
				new UnitDouble(0.0, SIUS.unit(UnitSystem.PRESSURE)),
				TimeFunction.newDefault()));

		public final UnitDouble temp; // null if not set
		public final TimeBasedValue<UnitDouble> pressure;

		public OpenProps(UnitDouble temp, TimeBasedValue<UnitDouble> pressure)
		{
			this.temp = temp;
			this.pressure = pressure;
		}
	}
}
