package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.ObstFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.LWArray;
import eltabex.util.Util;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.BooleanOp;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.DisplayGeomBuilder;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Task;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * An FDS obstruction (OBST record): a geometry node with surfaces assigned to its faces.
 * Holes near the obstruction may be subtracted from its displayed geometry.
 */
public class Obstruction extends AFDSObject implements IObstruction {
	static final long serialVersionUID= 1;
	private Object      d_geom; ///<The obstruction's geometry node (older files may hold a plain IGeom, 
		///which is converted on load)
	private Object      d_surfaces; ///<List of Surface or Surface; materials assigned to the geometry
	private final BIMType d_bimType; ///<The building information modeling type
	/// obsolete format, removed in version 87
	@Deprecated
	private Object      d_texMapper; ///< Source of UV elements for the geometry
	
	@SkipDep 
	private TexOrigin d_texOrigin; ///<Texture origin; defaults to the world origin
	@SkipDep
	private UnitDouble d_bulkDensity; ///<Bulk density of the obstruction.

	static {
		TVEntryPoint.registerReferencedUpdateTypes(Surface.class);
	}

	public Obstruction(String name,IGeomNode geom,Surface[] surfs) {
		this(name,geom,surfs,BIMType.UNKNOWN);
	}

	public Obstruction(String name,IGeomNode geom,Surface[] surfs,BIMType bimType) {
		super(name);
		d_geom= geom;
		d_surfaces= LWArray.newArray(surfs);
		d_texOrigin= TexOrigin.defaultWorld();
		d_bimType= bimType;
		d_bulkDensity= null;
		setOptions(IObstruction.DEF_OPTIONS,true);
	}

	/** 
	 * Invoked by the object stream. For serialization versions below 87, converts the old geometry 
	 * and texture mapper into a geometry node carrying the UV elements. For versions below 130, 
	 * assigns an unknown BIM type.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The version is read after the default fields so the conversions below can rewrite fields
		// just loaded.
		in.defaultReadObject();
		int version= EltaBexObjectInputStream.getVersion(in);
		if (version < 87) {
			@SuppressWarnings("unchecked")
			IElemSource<Point2d> uvSrc= (IElemSource<Point2d>)d_texMapper;
	        d_texMapper= null;
			if (d_geom instanceof IGeom) {
				d_geom= GeomNodeUtil.newNode((IGeom)d_geom,Elements.NONE);
			} else {
				assert d_geom instanceof IGeomNode;
			}
			if (uvSrc != Elements.NO_UV) {
	            IElemSource<Point2d> uv= uvSrc;
				IGeomNode node= (IGeomNode)d_geom;
				// Each primitive takes its UV source from the old texture mapper under the uvset
				// name.
				d_geom= node.applyUVElements("uvset",(pix,oldUV) -> uv.getPrimSource(pix));
			}
			d_geom= ((IGeomNode)d_geom).prune();
		} 
		
		if (version < 130) {
			try {
				// d_bimType is final, so older streams that lack it need reflection to assign a
				// value after deserialization.
				theUtil.assignFinalField(this,Obstruction.class,"d_bimType",BIMType.UNKNOWN);
			} catch (Exception x) {
				throw new IOException(x);
			}
		}
	}

	/** 
	 * Clone object. The clone gets its own copy of the surfaces array.
	 * @return cloned object
	 */
	public Object clone() {
		Obstruction clone= (Obstruction)super.clone();
		Surface[] surfs= getSurfaces();
		clone.d_surfaces= LWArray.newArray(surfs);
		return clone;
	}

	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("OBST");
	}


	/** override from IPyroObject */
	public boolean isControllable() {
		return true;
	}

	/** Returns the bulk density for the obstruction.  Units of kg/m^3 */	
	public UnitDouble getBulkDensity() {
		return d_bulkDensity;
	}

	/** Sets the bulk density for the obstruction.  Units of kg/m^3 */
	public void setBulkDensity(UnitDouble dens) {
		if (theUtil.equal(dens,d_bulkDensity)) {
			return;
		}
		d_bulkDensity= dens;
		changedEvt();
	}

	public BIMType getBIMType() {
		return d_bimType;
	}

	/** Masks out the option bits that don't apply to obstructions. */
	private static int filterOptions(int options) {
		// Mask 0xfd drops bit 2; for example, setOptions(0xff,true) sets 0xfd and getOptions(2)
		// tests an empty mask.
		return options & 0xfd;
	}
	
	/**
	 * Sets or clears the given options.
	 * @param options The options to change.
	 * @param set True to set the options, false to clear them.
	 */
	public void setOptions(int options,boolean set) {
		setFlags(filterOptions(options),set);
	}
	
	/**
	 * Returns true if the options in the mask field are all set.
	 * @param mask The mask to select which options to test.
	 * @return True if all the queried options are set.
	 */
	public boolean getOptions(int mask) {
		return testFlags(filterOptions(mask));
	}
	
	/**
	 * Returns the options of the object.
	 * @return The options.
	 */
	public int getSetOptions() {
		return filterOptions(super.getSetFlags());
	}
	
	/**
	 * Determines the origin of the texture mapping. The origin is specified 
	 * in world coordinates.
	 * @return The origin.
	 */
	public TexOrigin getTextureOrigin() {
		return d_texOrigin;
	}
	
	/**
	 * Sets the texture mapping origin. The origin is specified in world
	 * coordinates. The default texture origin is the world origin. For an 
	 * explanation of the texture origin refer to the FDS User Guide.
	 * @param origin The origin. 
	 */
	public void setTextureOrigin(TexOrigin origin) {
		if (d_texOrigin.equals(origin)) {
			return;
		}
		d_texOrigin= origin;
		changedEvt();
	}

	/** Cached number of faces of the geometry. */
	private transient Integer d_cachedNumFaces= null;
	
	public int getNumFaces() {
		if (d_cachedNumFaces == null) {
			// Cached until setGeom replaces the geometry; the field is transient, so it is
			// recomputed after deserialization.
			d_cachedNumFaces= getGeom().getNumPrims(1);
		}
		return d_cachedNumFaces;
	}
	
	/** create fragment generator */
	public IFDSObjProps getFragGenerator() {
		return new FragGen();
	}
	
	@Override
	public List<Pair<IObstruction,IHole>> intersectHoles(
			Supplier<Collection<? extends IHole>> getNearHoles,
			Predicate<IHole> getHoleGeom,Surface fillSurf) {
		List<Pair<IObstruction,IHole>> result= new ArrayList<>();
		BiConsumer<IHole,DisplayGeom> addHole= (hole,display) -> {
			// Pieces with no faces are dropped, so a hole entirely outside the obstruction
			// produces no pair.
			int numFaces= display.node.getNumPrims(1);
			if (numFaces == 0) {
				return;
			}
			// Each piece becomes a clone of this obstruction with its own surfaces and colors
			// derived from the piece's per-face props.
			Obstruction clone= (Obstruction)clone();
			clone.setGeom(display.node);
			Pair<Surface[],Color[]> surfsAndColors= GeomUtil.getSurfsAndColors(numFaces,display.props);
			clone.setSurfaces(surfsAndColors.v1);
			clone.setColors(surfsAndColors.v2);
			result.add(new Pair<IObstruction,IHole>(clone,hole));
		};
		DisplayGeom posGeom= constructIsectDisplay(getNearHoles,getHoleGeom,addHole,
				() -> getDisplayProps(true),
				(oprops) -> getInnerProps(fillSurf,oprops,true));
		if (posGeom == null) {
			return Collections.emptyList();
		}
		// The remaining obstruction after subtraction is added last, paired with a null hole.
		addHole.accept(null,posGeom);
		return result;
	}

	/**
	 * Override from base type to return a display model of the object with any surrounding 
	 * enabled hole objects subtracted.
	 * @param drawProps Properties for drawing.
	 * @return A detailed model for drawing. The returned model is not transformed.
	 */
	public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
		IPyroDisplayProps pyroProps= drawProps instanceof IPyroDisplayProps ? (IPyroDisplayProps)drawProps : null;
		Surface fillSurf= pyroProps != null ? pyroProps.getFillSurface(this) : null;
		DisplayGeom disp= FDSUtil.getRastDisplay(pyroProps, this, getTextureOrigin());
		if (disp == null) {
			// Without Pyro display props every hole passes the filter, but the supplier below then
			// returns no holes anyway.
			Predicate<IHole> holeFilter= pyroProps != null ? pyroProps.getHoleFilter(this) : Filters.alwaysTrue();
			Supplier<Collection<? extends IHole>> getHoles;
			if (pyroProps == null || Filters.alwaysFalse(holeFilter)) {
				getHoles= () -> Collections.emptyList();
			} else {
				getHoles= () -> theUtil.filter(pyroProps.getGeomProximity(this).getNearObjs(this),IHole.class,
						Predicates.and(h -> h.isEnabled(),holeFilter));
			}
			IPropsSrc obstProps= getDisplayProps();
			// alwaysFalse means no hole intersection geometry is built; only the subtracted
			// obstruction is wanted for display.
			disp= constructIsectDisplay(getHoles,Predicates.alwaysFalse(),null,() -> obstProps,
					(oprops) -> getInnerProps(fillSurf,oprops,false));
			if (disp == null) {
				IGeomNode node= FDSUtil.finalizeUVElements(getGeom(),d_texOrigin);
				disp= new DisplayGeom(node,obstProps);
			} 
		} 
        IPrimProps innerProps= getInnerProps(fillSurf,disp.props,false);
        int options= 0;
        // Option 32 on the obstruction maps to option 1 on the display geometry.
        if (getOptions(IObstruction.OPTION_OUTLINE)) {
            options|= 1;
        }
        disp= new PyroDisplayGeom(disp,innerProps,options);
		return disp;
	}
	
	/**
	 * Get the interior (source) properties we use for drawing thickened geometry. 
	 * @param fillSurf The current "fill surface."
	 * @param obstProps The list of obstruction properties
	 * @param surfsAsMats If true, use materials, not solid colors
	 * @return The interior properties.
	 */
	protected IPrimProps getInnerProps(Surface fillSurf,IPropsSrc obstProps,boolean surfsAsMats) {
		if (obstProps instanceof UniformProps) {
			// Uniform props supply their single entry for interior faces, ignoring the fill
			// surface.
			return obstProps.get(0);
		} else if (fillSurf != null) {
			Color color= surfsAsMats ? null : fillSurf.getColor();
			return new IPrimProps.Face(color,fillSurf,0);
		} else {
			return new IPrimProps.Face(Color.BLACK,null,0);
		}
	}
	
	private DisplayGeom constructIsectDisplay(Supplier<Collection<? extends IHole>> getNearHoles,
			Predicate<IHole> getHoleGeom,BiConsumer<IHole,DisplayGeom> holeGeometry,
			Supplier<IPropsSrc> getObstProps,
			Function<IPropsSrc,IPrimProps> getInnerProps) {
		// Option 4 turns hole subtraction on; when off, the caller falls back to the plain
		// geometry.
		if (getOptions(IObstruction.OPTION_PERMIT_HOLE)) {
			try {
				Collection<? extends IHole> nearHoles= getNearHoles.get();
				if (nearHoles.isEmpty()) {
					return null;
				}
				IPropsSrc obstProps= getObstProps.get();
				IPrimProps holeProps= getInnerProps.apply(obstProps);
				List<HoleInfo> holeGeoms= new ArrayList<>(nearHoles.size());
				for (IHole hole : nearHoles) {
					holeGeoms.add(new HoleInfo(hole,GeomUtil.flatten(hole.getGeom())));
				}
				IGeomNode node= getGeom();
				DisplayGeom dispGeom= subtractHoles(getSetFlags(),node,obstProps,0,holeGeoms,holeProps,
						getHoleGeom,holeGeometry);
				if (dispGeom == null) {
					return null;
				}
				return new DisplayGeom(FDSUtil.finalizeUVElements(dispGeom.node,d_texOrigin),dispGeom.props);
			} catch (Throwable t) {
				System.err.printf("Error subtracting holes: obst=%s%n",getName());
				t.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Construct a Model from the provided parameters. 
	 * @param xform The transformation to apply.
	 * @param geom The geometry for the display.
	 * @param propIdMap The id for the face properties.
	 * @param propOffset The offset into the face properties.
	 * @param props The properties indexed by prim.
	 * @param elements The elements of the geometry.
	 * @param elemOffset The offset of the elements.
	 * @return The specified model.
	 */
	public static Model toModel(TransformInfo xform,IGeom geom,Map<IPrimProps,Integer> propIdMap,IPropsSrc props,
			int propOffset,IPropertySet elements,int elemOffset) {
		// New props get the next dense id equal to the current map size, for example 0, 1, 2 as
		// props are first seen.
		Function<IPrimProps,Integer> newPropFunc= prop -> propIdMap.size();
		BiFunction<Integer,IPrimProps,Integer> getFaceId=
				(ix,fprops) -> propIdMap.computeIfAbsent(fprops,newPropFunc);
		return GeomUtil.toModel(xform,geom,getFaceId,props,propOffset,elements,elemOffset);
	}

	/**
	 * Apply the specified holes to remove their interior from the original obstruction geometry.
	 * @param obstOptions The obstruction properties (as integer flags).
	 * @param obstGeom The original obstruction geometry.
	 * @param obstProps The original obstruction properties.
	 * @param obstPropOffset The offset into obstProps.
	 * @param holeGeoms The list of holes with their flattened geometry.
	 * @param holeProps The properties used for faces created by the holes.
	 * @param getHoleGeom The set of holes to return as geometry.
	 * @param holeGeometry If holes are to be returned, a consumer to store each hole as a key.
	 * @return A new geometry with the holes applied, or null if no actual change occurred.
	 */
	private static DisplayGeom subtractHoles(int obstOptions,IGeomNode obstGeom,IPropsSrc obstProps,int obstPropOffset,
			List<HoleInfo> holeGeoms,IPrimProps holeProps,Predicate<IHole> getHoleGeom,
			BiConsumer<IHole,DisplayGeom> holeGeometry) {
		int oPropOffset= obstPropOffset;
		// The builder slices obstProps starting at oPropOffset, so its per-piece props line up
		// with this node's own prims before any children are counted.
		DisplayBuilder builder= new DisplayBuilder(obstGeom,obstProps,oPropOffset);
		TransformInfo ti= obstGeom.getLocalTransform().getInfo();
		int obstElemOffset= 0;
		// Each flattened piece gets exactly one add or skip call in the inner subtractHoles, which
		// keeps the builder's geomIx aligned with this loop's index.
		for (IGeom geom : builder.oldGeoms) {
			subtractHoles(obstOptions,ti,geom,obstProps,obstPropOffset,builder.oldElems,
					obstElemOffset,holeGeoms,holeProps,builder,getHoleGeom,holeGeometry);
			// Prop and element offsets advance by the piece's face count, so piece m reads its
			// properties starting after all faces of pieces 0..m-1.
			int nprims= geom.getNumPrims(1);
			obstPropOffset+= nprims;
			obstElemOffset+= nprims;
		}
		
		// Number of props used by this node's own geometry; children's props follow immediately
		// after in obstProps.
		int numGeomPrims= obstPropOffset-oPropOffset;
		List<IGeomNode> tchildren= new ArrayList<>(obstGeom.getChildren().size());
		for (IGeomNode child : obstGeom.getChildren()) {
			// Children are pre-multiplied by this node's local transform because the rebuilt node
			// uses the identity transform.
			tchildren.add(child.quickTransform(ti));
		}
		List<ModifiedChild> modChildren= null;
		for (int m= 0;m < tchildren.size();m++) {
			IGeomNode child= tchildren.get(m);
			DisplayGeom mchild= subtractHoles(obstOptions,child,obstProps,obstPropOffset,holeGeoms,
					holeProps,getHoleGeom,holeGeometry);
			// Children advance the offset by getNumPrims(7), unlike the local pieces which use
			// getNumPrims(1); the props array is indexed by the 7-count for children.
			int ncprims= child.getNumPrims(7);
			if (mchild != null) {
				if (modChildren == null) {
					modChildren= new ArrayList<>();
				}
				// Records where the child's props began and how many it consumed, so the
				// unmodified prop runs between modified children can be copied through later.
				modChildren.add(new ModifiedChild(mchild.node,mchild.props,m,obstPropOffset,ncprims));
			}
			obstPropOffset+= ncprims;
		}
		
		// Returning null tells the caller nothing intersected, so it keeps the original geometry
		// and props untouched.
		if (!(builder.isModified() || modChildren != null)) {
			return null;
		}
		
		PropsBuilder newProps= new PropsBuilder();
		
		IPropertySet newElems;
		IGeom newGeom;
		if (builder.isModified()) {
			ElementsBuilder elemsBuilder= new ElementsBuilder();
			// The builder holds one entry per flattened piece, with untouched pieces already
			// transformed, so the grouped result keeps the original piece order.
			for (int m= 0;m < builder.geoms.size();m++) {
				IGeom g= builder.geoms.get(m);
				int pcount= g.getNumPrims(7);
				IPropsSrc p= builder.props.get(m);
				newProps.add(p,pcount);
				for (Map.Entry<Elements.ElemProp<?>,IElemSource<?>> entry : builder.elems.get(m).entrySet()) {
					elemsBuilder.add(entry.getKey(),entry.getValue(),pcount);
				}
				for (Map.Entry<String,IElemSource<Point2d>> entry : builder.uvElems.get(m).entrySet()) {
					elemsBuilder.addUV(entry.getKey(),entry.getValue(),pcount);
				}
				// Elements are appended piece by piece; next advances the builder past pcount
				// prims so the following piece's elements start right after.
				elemsBuilder.next(pcount);
			}
			newElems= elemsBuilder.finish();
			newGeom= thunderheadeng.geometry.objs.GeomUtil.group(builder.geoms);
		} else {
			// Unmodified local geometry must still be transformed because the new node's transform
			// is the identity.
			newGeom= obstGeom.getLocalGeom().transform(ti,0);
			newElems= Elements.transform(obstGeom.getLocalElements(),ti);
			newProps.add(obstProps.subset(oPropOffset,numGeomPrims),numGeomPrims);
		}
		if (modChildren != null) {
			List<IGeomNode> newChildren= new ArrayList<>(tchildren.size());
			// poffset walks obstProps from the first child prop; each modified child splits it
			// into an unchanged run before it, the child's new props, and a skipped run equal to
			// its old prim count.
			int poffset= oPropOffset+numGeomPrims;
			int coffset= 0;
			for (ModifiedChild mchild : modChildren) {
				newChildren.addAll(tchildren.subList(coffset,mchild.childIx));
				// Example: child props begin at 20 and poffset is 12, so props 12..19 belong to
				// unmodified children preceding it and are copied as-is.
				int nuprops= mchild.propBegin-poffset;
				newProps.add(obstProps.subset(poffset,nuprops),nuprops);
				poffset+= nuprops;
				newChildren.add(mchild.node);
				newProps.add(mchild.props,mchild.node.getNumPrims(7));
				coffset= mchild.childIx+1;
				poffset+= mchild.nSkippedProps;
			}
			newChildren.addAll(tchildren.subList(coffset,tchildren.size()));
			// Copies the props of any unmodified children after the last modified one, up to the
			// end offset reached in the child loop.
			newProps.add(obstProps.subset(poffset,obstPropOffset-poffset),obstPropOffset-poffset);
			tchildren= newChildren;
		} else {
			// add the rest of the obstruction's properties
			int numChildPrims= obstPropOffset-numGeomPrims-oPropOffset;
			newProps.add(obstProps.subset(oPropOffset+numGeomPrims,numChildPrims),numChildPrims);
		}
		IGeomNode newNode= GeomNodeUtil.newNode(TransformUtil.IDENTITY,newGeom,newElems,tchildren);
		return new DisplayGeom(newNode,newProps.finalizeProps());
	}
	
	private static void subtractHoles(int obstOptions,TransformInfo obstXform,IGeom obstGeom,IPropsSrc obstProps,
			int obstPropsOffset,IPropertySet obstElems,int obstElemsOffset,
			List<HoleInfo> holeGeoms,IPrimProps holeProps,DisplayBuilder result,Predicate<IHole> getHoleGeom,
			BiConsumer<IHole,DisplayGeom> holeGeometry) {
		// Shared between obstruction and hole models so face group ids index one combined property
		// table; insertion order makes ids 0,1,2,... match map size at insertion.
		Map<IPrimProps,Integer> propIdMap= new LinkedHashMap<>();
		boolean modified= false;
        Model obstModel= null;
		// World-space bounds of this piece, used to skip holes that cannot touch it; refreshed
		// after each successful subtraction.
		AABox obstbb= obstXform.getBounds(obstGeom,new AABox());
		boolean obstSolid= !obstGeom.isShell();
		for (HoleInfo holeInfo : holeGeoms) {
		    DisplayGeomBuilder holeGeomBuilder= (getHoleGeom.test(holeInfo.hole) && holeGeometry != null) ?
		        new DisplayGeomBuilder() : null;
		    for (GeomNodeUtil.QuickFlatten holeGeom : holeInfo.geom) {
		        // Each flattened part of a hole is tested on its own, so a multi-part hole only
		        // triggers boolean work for parts near the obstruction.
		        Containment contains= obstbb.test(holeGeom.ti.getBounds(holeGeom.geom,new AABox()));
		        if (contains == Containment.OUTSIDE) {
		            continue;
		        }
		        if (obstModel == null) {
		            // The obstruction model is built lazily, only once a hole actually overlaps,
		            // and is then reused and updated across all subsequent holes.
		            obstModel= toModel(obstXform,obstGeom,propIdMap,obstProps,obstPropsOffset,obstElems,obstElemsOffset);
		        }
		        // A closed solid needs at least four faces; once treated as a shell, the
		        // obstruction stays a shell for the rest of the holes.
		        obstSolid= obstSolid && obstModel.getFaces().size() >= 4;
		        // All hole faces share holeProps, so they map to a single group id in propIdMap.
		        Model holeModel= toModel(holeGeom.ti,holeGeom.geom,propIdMap,new UniformProps(holeProps),0,
		            holeGeom.elements,0);
		        boolean holeSolid= !holeGeom.geom.isShell() && holeModel.getFaces().size() >= 4;

		        Model newModel;
		        if (holeGeomBuilder == null) {
		            // Without a hole consumer only the difference is needed; otherwise the
		            // intersection is kept too so the filled part of the hole can be returned.
		            newModel= BooleanOp.subtract(obstModel,obstSolid,holeModel,holeSolid);
		        } else {
		            Pair<Model,Model> iresult=
		                    BooleanOp.subtractAndIntersect(obstModel,obstSolid,holeModel,holeSolid);
		            newModel= iresult.v1;
		            if (iresult.v2 != null) {
		                addDisplay(iresult.v2,obstOptions,holeSolid,propIdMap,(g,elems,props) -> {
		                    holeGeomBuilder.add(g,props,elems);
		                });
		            }
		        }
		        
		        // Identity or null means the boolean op changed nothing, so the prior model and
		        // bounds stay in effect and modified is not set.
		        if (newModel == obstModel || newModel == null) {
		            continue;
		        }
		        obstModel= newModel;
		        obstbb= obstModel.getBoundingBox();
		        modified= true;
		    }
		    if (holeGeomBuilder != null) {
		        // Called for every hole tested by getHoleGeom, even if no part overlapped, so the
		        // consumer may receive an empty display.
		        holeGeometry.accept(holeInfo.hole,holeGeomBuilder.finish().toDisplay());
		    }
		}
		if (modified) {
		    assert obstModel != null;
		    addDisplay(obstModel,obstOptions,obstSolid,propIdMap,result::add);
		} else {
		    // Unmodified pieces still advance the builder so later modified pieces are stored at
		    // the right index.
		    result.skip();
		}
	}

    private static void addDisplay(Model srcModel,int obstOptions,boolean isSolid,Map<IPrimProps,Integer> propIdMap,
            TriConsumer<IGeom,IPropertySet,IPropsSrc> result) {
        // Inverts propIdMap so a face's group id indexes directly into its props; option bit 2 is
        // cleared on every entry before use.
        IPrimProps[] props= new IPrimProps[propIdMap.size()];
        for (Map.Entry<IPrimProps,Integer> entry : propIdMap.entrySet()) {
            IPrimProps prop= entry.getKey();
            if (prop.testOptions(2)) {
                prop= prop.setOptions(prop.getOptions() & ~2);
            }
            props[entry.getValue()]= prop;
        }
        
        IPrimProps[] resultProps= new IPrimProps[srcModel.getFaces().size()];
        int ix= 0;
        for (Face face : srcModel.getFaces()) {
            // Only the first group of each face is used to pick its properties.
            int groupid= face.groups[0];
            IPrimProps prop= props[groupid];
            resultProps[ix++]= prop;
        }
        IPropsSrc fprops= new FlattenedProps(resultProps);
        // Flag 0x80 of the obstruction options is passed on to the geometry conversion.
        IGeomNode node= GeomUtil.toGeomNode(srcModel,fprops,isSolid,(obstOptions & 0x80) != 0);
        result.accept(node.getLocalGeom(),node.getLocalElements(),fprops);
    }
	
	/**
	 * Override from base type to return the pickable representation of the object's geometry.
	 * @param dprops Properties for drawing.
	 * @param validateProgress Progress method or null.
	 * @return The picking geometry.
	 */
	public DisplayGeom getPickGeom(IDisplayProps dprops,Runnable validateProgress) {
		IGeomNode pickable= getGeom().getPickable(validateProgress,dprops.isWireframe(this));
		return new DisplayGeom(pickable,IPickable.DEF_PROPS);
	}
	
	
	public IGeomNode getGeom() {
		return (IGeomNode)d_geom;
	}
	
	public void setGeom(IGeomNode geom) {
		if (d_geom == geom) {
			return;
		}
		// Prims of kind 6 must be absent; the assertion only runs with assertions enabled.
		assert geom.getNumPrims(6) == 0 : 
			"Geometry assigned to an obstruction should contain only faces.";
		d_geom= geom;
		d_cachedNumFaces= null;
		changedEvt();
	}

	public void setSurfaces(Surface[] surfs) {
		// Either one surface for all faces or exactly one per face, matching the lookup in
		// FragGen.getFace.
		assert surfs.length == 1 || surfs.length == getGeom().getNumPrims(1);
		d_surfaces= LWArray.newArray(surfs);
		changedEvt();
	}
	
	public Surface[] getSurfaces() {
		PyroMod domain= getDomain();
		// With no stored surfaces the domain's default surface is returned as a single-entry
		// array.
		if (Objects.equals(d_surfaces,null) && domain != null) {
			return LWArray.toArray(domain.getDefaultSurface(),Surface.class);
		}
		return LWArray.toArray(d_surfaces,Surface.class);
	}
	
	private static final Predicate<Surface> s_surfFilter= new Predicate<Surface>() {
		public boolean test(Surface surf) {
			// Obstructions reject these predefined surfaces; the same filter limits replacement
			// candidates in removeInvalidReplacements.
			return !(surf.isPredefined(PredefSurf.OPEN) || 
					surf.isPredefined(PredefSurf.MIRROR) || 
					surf.isPredefined(PredefSurf.HVAC) || 
					surf.isPredefined(PredefSurf.PERIODIC) ||
					surf.isPredefined(PredefSurf.PERIODIC_FLOW_ONLY));
		}
	};
	
	@Override
	public Predicate<Surface> getSurfFilter() {
		return s_surfFilter;
	}

	public static Predicate<Surface> getSurfaceFilter() {
		return s_surfFilter;
	}
	
    
	public void takeDepSnapshot(DepList deps) {
		super.takeDepSnapshot(deps);
		Surface[] surfs= getSurfaces();
		deps.add(DLink.REQUIRED,surfs);
	}
	
	public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs) {
		if (old instanceof Surface) {
			Util.keepIfNullOr(objs,o -> o instanceof Surface && s_surfFilter.test((Surface)o));
		} else {
			super.removeInvalidReplacements(old,objs);
		}
	}

	public Task taskUpdateDep(IPyroObject dep,Collection<Object> changes) {
		// Appearance, color or general events from non-surface dependencies use the base handling;
		// all others, and all surface changes, mark the geometry changed.
		if (!(dep instanceof Surface) && 
				Util.containsAny(changes,Surface.EVT_APPEARANCE,Surface.EVT_COLOR,EventChannel.EVT_GENERAL)) {
			return super.taskUpdateDep(dep,changes);
		} else {
			return GeomUtil.taskChanged(this);
		}
	}
	
	public Task taskReplaceDep(final IPyroObject old,final IPyroObject replacement) {
		if (!(old instanceof Surface)) {
			return super.taskReplaceDep(old,replacement);
		} else {
			return new AUndoableTask() {
				private IGeomNode d_oldNode= null;
				private int[] d_ixes= null;
				public void undo() {
					setData((Surface)old,d_oldNode);
					d_ixes= null;
					d_oldNode= null;
				}
				public void run() {
					// Indexes of every face using the old surface are stored so undo can restore
					// exactly those faces.
					ArrayList<Integer> ixes= new ArrayList<Integer>();
					BitSet bits= new BitSet();
					Surface[] surfs= getSurfaces();
					for (int m= 0;m < surfs.length;m++) {
						if (surfs[m] == old) {
							ixes.add(Integer.valueOf(m));
							bits.set(m);
						}
					}
					d_ixes= theUtil.toIntArray(ixes);
					d_oldNode= getGeom();
					IGeomNode newNode= d_oldNode;
					setData((Surface)replacement,newNode);
				}
				private void setData(Surface surf,IGeomNode node) {
					Surface[] surfs= getSurfaces();
					surfs= surfs.clone();
					for (int m= 0;m < d_ixes.length;m++) {
						surfs[d_ixes[m]]= surf;
					}
					// Updates are paused so the surface and geometry changes produce one change
					// notification instead of two.
					pauseUpdates();
					setSurfaces(surfs);
					setGeom(node);
					resumeUpdates();
				}
			};
		}
	}	
	
//---------------------------------------------------------------------------------------------
//
// INTERNAL CLASSES
//
//---------------------------------------------------------------------------------------------
	/**
	 * Fragment generator.
	 */
	private class FragGen implements IFDSObjProps {
		public FragGen() {
		}
		public IFragGenerator getFragGenerator(RasterizationOptions rastOptions) {
			return new ObstFragGenerator(Obstruction.this,rastOptions);
		}
		public FaceProps getFace(int ix) {
			Surface[] surfs= getSurfaces();
			// A single-surface array applies to every face index.
			Surface surf= surfs.length > 1 ? surfs[ix] : surfs[0];

			Color[] colors= getColors();
			Color color= colors.length == 1 ? colors[0] : colors[ix];
			
			return new FaceProps(surf,color);
		}
		public boolean thickenEnabled() {
			return getOptions(IObstruction.OPTION_THICKEN);
		}
	}
    
    private static class HoleInfo {
        public IHole hole;
        public final List<GeomNodeUtil.QuickFlatten> geom;
        public HoleInfo(IHole hole,List<GeomNodeUtil.QuickFlatten> geom) {
            this.hole= hole;
            this.geom= geom;
        }
    }

	private static class ModifiedChild {
		public final IGeomNode node;
		public final IPropsSrc props;
		public final int childIx;
		public final int propBegin;
		public final int nSkippedProps;
		public ModifiedChild(IGeomNode node,IPropsSrc props,int childIx,int propBegin,int nSkippedProps) {
			this.node= node;
			this.props= props;
			this.childIx= childIx;
			this.propBegin= propBegin;
			this.nSkippedProps= nSkippedProps;
		}
	}
	
	private static class DisplayBuilder {
		public final ITransform oldXform;
		public final List<IGeom> oldGeoms;
		public final IPropertySet oldElems;
		public final IPropsSrc oldProps;
		private int geomIx= 0;
		public List<IGeom> geoms= null;
		public List<Map<Elements.ElemProp<?>,IElemSource<?>>> elems= null;
		public List<Map<String,IElemSource<Point2d>>> uvElems= null;
		public List<IPropsSrc> props= null;
		public DisplayBuilder(IGeomNode node,IPropsSrc oldProps,int propOffset) {
			this.oldXform= node.getLocalTransform();
			this.oldGeoms= thunderheadeng.geometry.objs.GeomUtil.flatten(node.getLocalGeom());
			this.oldElems= node.getLocalElements();
			this.oldProps= oldProps.subset(propOffset,node.getLocalGeom().getNumPrims(7));
		}
		public void add(IGeom geom,IPropertySet elems,IPropsSrc props) {
			if (geoms == null) {
				// first modification: copy the transformed original pieces so they can be replaced by index
				geoms= new ArrayList<>(oldGeoms.size());
				assert this.elems == null && this.props == null && this.uvElems == null;
				this.elems= new ArrayList<>(oldGeoms.size());
				this.uvElems= new ArrayList<>(oldGeoms.size());
				this.props= new ArrayList<>(oldGeoms.size());
				int poffset= 0;
				TransformInfo ti= oldXform.getInfo();
				IPropertySet telems= Elements.transform(oldElems,ti);
				for (int m= 0;m < oldGeoms.size();m++) {
					IGeom g= oldGeoms.get(m).transform(ti,0);
					geoms.add(g);
					
					int numPrims= g.getNumPrims(7);
					this.props.add(oldProps.subset(poffset,numPrims));
					this.elems.add(toMap(telems,poffset,numPrims));
					this.uvElems.add(toUVMap(telems,poffset,numPrims));
					poffset+= numPrims;
				}
			}
			// geomIx tracks the piece currently being processed; add and skip each advance it by
			// one.
			geoms.set(geomIx,geom);
			this.props.set(geomIx,props);
			int numPrims= geom.getNumPrims(7);
			this.elems.set(geomIx,toMap(elems,0,numPrims));
			this.uvElems.set(geomIx,toUVMap(elems,0,numPrims));
			geomIx++;
		}
		private static Map<Elements.ElemProp<?>,IElemSource<?>> toMap(IPropertySet telems,int poffset,int numPrims) {
			Map<Elements.ElemProp<?>,IElemSource<?>> elemMap= new HashMap<>();
			for (Elements.ElemProp<?> prop : Elements.getAllElemProps()) {
				// Each element property is cut down to this piece's prim range so pieces can be
				// regrouped independently.
				elemMap.put(prop,((IElemSource<?>)telems.get(prop)).subset(poffset,numPrims));
			}
			return elemMap;
		}
		@SuppressWarnings("unchecked")
		private static Map<String,IElemSource<Point2d>> toUVMap(IPropertySet telems,int poffset,int numPrims) {
			Map<String,IElemSource<Point2d>> elemMap= new HashMap<>();
			for (Map.Entry<String,IElemSource<Point2d>> entry :
					telems.get(Elements.UV).entrySet()) {
				elemMap.put(entry.getKey(),entry.getValue().subset(poffset,numPrims));
			}
			return elemMap;
		}
		public void skip() {
			geomIx++;
		}
		public boolean isModified() {
			return geoms != null;
		}
	}
}
