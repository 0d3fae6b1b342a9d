/*
 * Holds a geometry node together with per-primitive drawing props, a visibility flag, a
 * description and a BIM type, and setters report changes through changedEvt. Deserialization
 * upgrades older streams: raw geometry is wrapped into a node, the separately stored UV source
 * becomes "uvset" UV elements, and a missing BIM type or description gets a default. Material
 * references found in the geometry and props are recorded as weak dependencies. Replacing a
 * Material rebuilds the props and resets texture coordinates of affected primitives inside one
 * undoable task. A Material change yields a changed task.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.PropsUtil;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.util.AUndoableTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.theUtil;

/**
 * A basic geometry which doesn't fit into any other category
 */
public class GenericGeomSrc extends NamedPyroObject implements IModelObj, IDirectDependent {   
	
    static final long serialVersionUID = 1L;
    
    /**
     * Typed as Object because streams before version 87 may hold a plain IGeom here; readObject
     * turns it into an IGeomNode so the cast in getGeom holds.
     */
    private Object d_geom;
    
    /** Deprecated. Converted to UV elements on the geometry when reading old files. */
    @Deprecated
    private Object d_texMapper;
    
    /**
     * Material references inside these props are still gathered explicitly in takeDepSnapshot.
     */
    @SkipDep
    private IPropsSrc d_props;
    
    private boolean d_visible;
    
    private String d_description;
    
    /**
     * Final, yet readObject assigns it reflectively for streams older than version 130.
     */
    private final BIMType d_bimType;
    
    static {
        // register reference changes so changes to Materials reach this object
        TVEntryPoint.registerReferencedUpdateTypes(Material.class);
    }
    
    // supports material propagation
    public static final Composite.IObjectProp colorProp = new Composite.AObjectProp<GenericGeomSrc, Color[]>(GenericGeomSrc.class) {
        @Override
        public void set(GenericGeomSrc obj, Color[] colors) {
            // Builds a fresh props source with one entry per primitive, starting from each
            // primitive's current props and changing only the color.
            PropsBuilder props = new PropsBuilder();
            
            // The same getNumPrims argument is used in get and in taskReplaceDep, so the counts
            // line up with the props indices.
            int count = obj.getGeom().getNumPrims(7);
            // Accepts a single color applied to every primitive or one color per primitive; with 3
            // primitives, {red} paints all three red, while {red, null, blue} leaves the middle
            // one unchanged.
            assert colors.length == 1 || colors.length == count;
            
            for (int m=0;m<count;++m) {
                IPrimProps primProp = obj.getDisplayProps().get(m);
                Color newColor = colors.length==1?colors[0]:colors[m];
                if (newColor != null) {
                    primProp = primProp.setColor(newColor);
                }
                props.add(primProp);
            }
            // setDisplayProps fires the change event.
            obj.setDisplayProps(props.finalizeProps());
        }
        @Override
        public Object get(GenericGeomSrc obj) {
            // Returns one entry per primitive, even when all primitives share a color.
            int count = obj.getGeom().getNumPrims(7);
            Color[] colors = new Color[count];
            for (int m=0;m<count;++m) {
                colors[m] = obj.getDisplayProps().get(m).getColor();
            }
            return colors;
        }
        @Override
        public boolean equal(Color[] c1, Color[] c2) {
            // Element-wise comparison, so two distinct arrays holding the same colors count as
            // equal.
            return Arrays.equals(c1, c2);
        }
    };
    
    /**
     * Delegates with BIMType.UNKNOWN.
     */
    public GenericGeomSrc(String name, IGeomNode geom,final IPropsSrc props) {
    	this(name, geom, props, BIMType.UNKNOWN);
    }
    
    /**
     * Constructs a new generic geometry
     * 
     * @param name This object's name
     * @param geom The geometry
     * @param props Properties for drawing the geometry
     */
    public GenericGeomSrc(String name, IGeomNode geom,final IPropsSrc props, BIMType bimType) {
        super(name);
        
        // The object starts visible with an empty description.
        d_geom = geom;
        d_props = props;
        d_bimType = bimType;
        d_visible = true;
        d_description = "";
    }
    
    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
    	in.defaultReadObject();
    	// The stream's file version selects which upgrade steps below run.
    	int version = EltaBexObjectInputStream.getVersion(in);
    	
        // Before version 87 the UV source lived in d_texMapper. It is cleared, the geometry is
        // wrapped in a node without elements, the UVs are applied under "uvset" unless the source
        // is NO_UV, and the node is pruned.
        if (version < 87) {
            IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_texMapper;
            d_texMapper = null;
            if (d_geom instanceof IGeom) {
                d_geom = GeomNodeUtil.newNode((IGeom)d_geom, Elements.NONE);
            } else {
                assert d_geom instanceof IGeomNode;
            }

            if (uvSrc != Elements.NO_UV) {
                IElemSource<Point2d> uv = uvSrc;
                // Each primitive's UVs come from the old source by primitive index; the node's
                // existing UVs are ignored.
                d_geom = ((IGeomNode) d_geom).applyUVElements("uvset",
                        (pix, oldUV) -> uv.getPrimSource(pix));
            }
            
            //remove the IUVElem if no mapping
            d_geom = ((IGeomNode)d_geom).prune();
        }

        // The BIM type is absent from these streams, so it is set to UNKNOWN; a reflection failure
        // is rethrown as IOException so the read fails.
        if (version < 130) {
            try {
                theUtil.assignFinalField(this, GenericGeomSrc.class, "d_bimType", BIMType.UNKNOWN);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        
        // older files may not contain a description
        if (d_description == null) {
        	d_description = "";
        }
    }
    
    @Override
    public DisplayGeom getPickGeom(IDisplayProps dprops, Runnable validateProgress) {
        // Picking uses the geometry's pickable form, honoring wireframe mode for this object, with
        // the default pick props instead of this object's display props.
        IGeomNode pickable = getGeom().getPickable(validateProgress, dprops.isWireframe(this));
        return new DisplayGeom(pickable, IPickable.DEF_PROPS);
    }

    @Override
    public IGeomNode getGeom() {
        // TODO DRAWING- not sure if this is always safe
        return (IGeomNode)d_geom;
    }
    
    @Override
    public void setGeom(IGeomNode geom) {
        // Identity check: setting the same node again fires no change event.
        if (d_geom==geom) {
            return;
        }
        
        d_geom = geom;
        changedEvt();
    }
    
    @Override
    public String getDesc() {
        return d_description;
    }
    
    @Override
    public void setDesc(String desc) {
        // Unlike setGeom and setVisible, this fires a change event even when the text is
        // unchanged.
        d_description = desc;
        changedEvt();
    }

    public IPropsSrc getDisplayProps() {
        return d_props;
    }
    
    public void setDisplayProps(IPropsSrc src) {
        d_props = src;
        changedEvt();
    }

    @Override
    public BIMType getBIMType() {
    	return d_bimType;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {	
        // The props argument is not used; the geometry is always drawn with this object's own
        // props.
        return new DisplayGeom(getGeom(), d_props);
    }
    
    @Override
    public boolean isVisible() {
        return d_visible;
    }
    
    @Override
    public void setVisible(boolean visible) {    
        if (d_visible==visible) {
            return;
        }
        
        d_visible = visible;
        // Fires the specific visibility event rather than a plain change event.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }

    @Override
    public void takeDepSnapshot(DepList deps) {
        Set<IMaterial> refedMats = new LinkedIdentityHashSet<>();
        //collect the Material references from the geometry & props into refedMats
        PropsUtil.getReferencedMaterials(getGeom(), d_props, refedMats); 
        // Only the Material instances among the collected materials become dependencies, as weak
        // links.
        deps.add(DLink.WEAK, theUtil.filter(refedMats, Material.class));
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        // The candidate set is filtered only when the old object is a Material; otherwise it is
        // left as is.
        if (old instanceof Material) {
            Util.keepIfNullOr(objs, Material.class);
        }
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        if (old instanceof Material) { 
            
            return new AUndoableTask() {
                
                // Old props and node are captured when run executes, so undo restores the state
                // from just before the replacement.
                private IPropsSrc d_props;
                private IGeomNode d_node;

                @Override
                public void run() {
                    IGeomNode geom = getGeom();
                    this.d_props = getDisplayProps();
                    this.d_node = geom;
                    int numPrims = geom.getNumPrims(7);
                    
                    BitSet replacedMats = new BitSet(numPrims);
                    
                    PropsBuilder props = new PropsBuilder();
                    
                    // Walks primitives in runs that share props. getUniformCount returns the run
                    // length from m, capped at the remaining count. With 10 primitives in runs of
                    // 4 and 6, the loop runs twice, with m=0 and then m=4.
                    for (int m=0;m<numPrims;) {    
                        int ucount = d_props.getUniformCount(m, numPrims-m);
                        IPrimProps pprops = d_props.get(m);
                        // Identity match on the old material. Matching runs get the replacement,
                        // and their primitive indices are marked in replacedMats for the UV step.
                        if (pprops.getMaterial() == old) {
                            pprops = pprops.setMaterial((Material)replacement);
                            replacedMats.set(m,m+ucount);
                        }
                        props.add(pprops, ucount);
                        m+=ucount;
                    }
                    
                    Material newMat = (Material)replacement;
                    IPropsSrc newProps =  props.finalizeProps();
                    IGeomNode newNode = this.d_node;
                    
                    // With a null replacement, texture coordinates are left untouched.
                    if (newMat != null) {
                        // we need to update texture coordinates to default if
                        // old texture doesn't have them
                        for (String uvSet : newMat.getAttributes().getUVSets()) {
                            // For each UV set the new material uses, marked primitives get default
                            // object texture coordinates and all others keep their current ones.
                            newNode = newNode.applyUVElements(uvSet, 
                                    (prim,oldEl) -> replacedMats.get(prim) ? TexCoordGenerator.DEFAULT_OBJ : oldEl);
                        }
                    }
                    
                    setData(newProps, newNode);
                }

                @Override
                public void undo() {
                    setData(d_props, d_node);
                }
                
                private void setData(IPropsSrc props, IGeomNode node) {
                    // Both setters fire change events; they run between pauseUpdates and
                    // resumeUpdates, with props set before geometry.
                    GenericGeomSrc.this.pauseUpdates();
                    GenericGeomSrc.this.setDisplayProps(props);
                    GenericGeomSrc.this.setGeom(node);
                    GenericGeomSrc.this.resumeUpdates();
                }
            };
        }
        
        // Dependencies other than Material have nothing to replace.
        return EmptyTask.INSTANCE;
    }
    
    @Override
    public Task taskUpdateDep(final IPyroObject dep, Collection<Object> changes) {
        // material changes affect how this geometry is drawn
        if (dep instanceof Material) {
            // Any change to a referenced Material yields a changed task for this object, because
            // the material affects how the geometry is drawn.
            return GeomUtil.taskChanged(this);
        } else {
            return EmptyTask.INSTANCE;
        }
    }
       
}
