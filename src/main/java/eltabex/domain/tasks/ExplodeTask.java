/*
 * Builds a composite task that replaces each explodable model object with the pieces of its
 * geometry. For each object, explodeGeom splits the geometry node into the pieces of its local
 * group and its transformed children. Each piece becomes a clone of the source object. The clone's
 * colours, display properties or surfaces are cut from the source arrays by a running primitive
 * offset, so pieces must come out in the same order as those arrays. A single piece replaces its
 * object directly, while several pieces are wrapped in a ModelComposite named after it. Every
 * replacement is queued together in one SelectTask.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementsBuilder;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.IPropertySet;

/**
 * Splits the specified objects into compositions of objects along their
 * internal primitive boundaries.
 */
public class ExplodeTask extends CompositeTask<PyroMod> {
    
    /**
     * Create from the specified list of objects.
     */
    public ExplodeTask(PyroMod mediator, Collection<? extends IModelObj> objs) {
        super(mediator);
        
        // analyze the set of objects, constructing the set of delete and 
        // add tasks
        ObstDecorator obstDec = new ObstDecorator();
        // Holes carry no per-piece data beyond geometry and colours, so their decorator does
        // nothing.
        EmptyDecorator holeDec = new EmptyDecorator();
        // addObjs and delObjs stay index-aligned: entry i of addObjs replaces entry i of delObjs.
        List<IPyroObject> addObjs = new ArrayList<IPyroObject>();
        List<IPyroObject> delObjs = new ArrayList<IPyroObject>();
        for(IModelObj obj : objs) {
            // Null means the local geometry cannot be exploded and there are no children, so the
            // object is left in place.
            List<IGeomNode> explodedGeom = explodeGeom(obj);
            if( explodedGeom == null ) continue;

            // An object of any other type keeps this empty list, so it is replaced by an empty
            // ModelComposite carrying its name.
            List<? extends IPyroObject> newObjs = Collections.emptyList();
            if( obj instanceof IObstruction ) {
                newObjs = explodeFDSObject((IObstruction) obj, explodedGeom, 
                                           obstDec);
            } else if( obj instanceof IHole ) {
                newObjs = explodeFDSObject((IHole) obj, explodedGeom, holeDec);
            } else if( obj instanceof GenericGeomSrc ) {
                newObjs = explode((GenericGeomSrc) obj, explodedGeom);
            }
            
            IPyroObject toAdd;
            // A lone piece is added as it is, without a wrapping group.
            if(newObjs.size() == 1)
                toAdd = newObjs.get(0);
            else {
                ModelComposite group = new ModelComposite(obj.getName());
                group.addAll(newObjs);
                toAdd = group;
            }
            
            delObjs.add(obj);
            addObjs.add(toAdd);
        }
        
        // if some objects were exploded, replace them
        if(!addObjs.isEmpty()) {
            // The replace runs as a child of a SelectTask built on the new objects, and only when
            // at least one object was exploded.
            SelectTask task = new SelectTask(mediator, addObjs);
            task.addTask(Tasks.replace(delObjs, addObjs, true));
            addTask(task);
        }
    }
    
    /** Exploded out a generic geometry source. */
    private static List<GenericGeomSrc> explode(
            GenericGeomSrc obj, List<IGeomNode> explodedGeoms)
    {
        IPropsSrc masterProps = obj.getDisplayProps();
        List<GenericGeomSrc> result = new ArrayList<GenericGeomSrc>(
                explodedGeoms.size());
        // primOffset walks through the master props, so pieces with 4 and 6 primitives take
        // subsets starting at 0 and 4.
        int primOffset = 0;
        for(IGeomNode geom : explodedGeoms) {
            // get props for this piece
            int numPrims = geom.getNumPrims(7);
            PropsBuilder props = new PropsBuilder();
            props.add(masterProps.subset(primOffset, numPrims), numPrims);
            IPropsSrc newProps = props.finalizeProps();
            primOffset += numPrims;
            
            // The clone keeps every other setting of the source; only the geometry and display
            // props are replaced.
            GenericGeomSrc newObj = (GenericGeomSrc) obj.clone();
            newObj.setGeom(geom.bakeIfRecommended());
            newObj.setDisplayProps(newProps);
            result.add(newObj);
        }
        
        return result;
    }

    /** Exploded out an FDS object. */
    @SneakyThrows
    private static <T extends FDSObject> List<T> explodeFDSObject(
            T obj, List<IGeomNode> explodedGeoms, Decorator<T> decorator)
    {
        // colorIx advances by each piece's primitive count, giving consecutive slices; a one-entry
        // colour array is shared whole by every piece through subArray.
        Color[] colors = obj.getColors();
        int colorIx = 0;
        
        // begin must run before any decorateNext, because ObstDecorator keeps a surface cursor
        // that has to restart for each source object.
        decorator.begin(obj);
        List<T> newObjs = new ArrayList<T>(explodedGeoms.size());
        for(IGeomNode geomObj : explodedGeoms) {
            // get props for this piece
            int numColors = geomObj.getNumPrims(7);
            Color[] subColors = subArray(colors, colorIx, numColors);
            subColors = GeomUtil.optimize(subColors);
            colorIx += numColors;

            // The unchecked cast relies on clone returning the same runtime type, and
            // @SneakyThrows lets clone's checked exception escape undeclared.
            T newObj = (T) obj.clone();
            newObj.setGeom(geomObj.bakeIfRecommended());
            newObj.setColors(subColors);
            decorator.decorateNext(newObj);
            
            newObjs.add(newObj);
        }

        return newObjs;
    }
    
    /** 
     * If possible, exploded the geometry of the specified object into multiple
     * geometry descriptions.
     * 
     * @return the list of geometry descriptions
     */
    private static List<IGeomNode> explodeGeom(IPyroGeomSrc obj) {
        IGeomNode node = obj.getGeom();
        boolean canExplodeGeom = (node.getLocalGeom() instanceof GeomGroup) && 
                node.getLocalGeom().canExplode();
        // A node whose local geometry cannot explode but which has children still explodes into
        // just those children.
        if(!canExplodeGeom && node.getChildren().isEmpty())
            return null;
        
        List<IGeomNode> result = new ArrayList<IGeomNode>();
            
        // The local transform is read once and applied to both local pieces and children, so every
        // piece keeps its world placement.
        TransformInfo xform = node.getLocalTransform().getInfo();
        IPropertySet elements = node.getLocalElements();
        
        // explode the local geometry
        if(canExplodeGeom) {
            List<IGeom> resultGeom = new ArrayList<IGeom>();
            node.getLocalGeom().explode(resultGeom);
            
            // poffset slices the local elements the same way, so pieces of 3 and 5 primitives get
            // element ranges starting at 0 and 3.
            int poffset = 0;
            for(IGeom geom : resultGeom) {
                int numPrims = geom.getNumPrims(7);
                
                ElementsBuilder elBuilder = new ElementsBuilder();
                elBuilder.addRange(elements, poffset, numPrims);
                IGeomNode rnode = GeomNodeUtil.newNode(
                        xform.xform, geom, elBuilder.finish());
                result.add(rnode);
                poffset += numPrims;
            }
        }
        
        // wrap the children with the transform
        for(IGeomNode child : node.getChildren())
            result.add(child.transform(xform));

        return result;
    }
    
    /**
     * Cuts the obstruction's surfaces per piece using a primitive count separate from the colour
     * slicing, so it keeps its own cursor.
     */
    private static class ObstDecorator implements Decorator<IObstruction> {
        private Surface[] d_surfs;
        private int d_surfIx;
        
        @Override
        public void begin(IObstruction obj) {
            // One instance is reused for every obstruction in the constructor, so the cursor is
            // reset here.
            d_surfs = obj.getSurfaces();
            d_surfIx = 0;
        }
        
        @Override
        public void decorateNext(IObstruction newObj) {
            int numSurfs = newObj.getGeom().getNumPrims(1);
            Surface[] subSurfs = subArray(d_surfs, d_surfIx, numSurfs);
            subSurfs = GeomUtil.optimize(subSurfs);
            d_surfIx += numSurfs;

            newObj.setSurfaces(subSurfs);
        }
    }
    
    private static class EmptyDecorator<T extends FDSObject> implements Decorator<T>
    {
        @Override
        public void begin(T obj) {
        }
        
        @Override
        public void decorateNext(T newObj) {
        }
    }
    
    /** Constructs a new sub array. */
    private static <T> T[] subArray(T[] baseArray, int offset, int count) {
        // A single-element array is returned as the same instance for any offset and count, so
        // uniform values stay one entry; otherwise elements offset to offset+count-1 are copied.
        if(baseArray.length == 1)
            return baseArray;
        return Arrays.copyOfRange(baseArray, offset, offset + count);
    }
    
    /**
     * Hooks that let explodeFDSObject attach type-specific per-piece data after geometry and
     * colours are set.
     */
    private interface Decorator<T extends FDSObject> {
        /** Called once at the beginning of the explode. */
        void begin(T obj);
        
        /** Called for each piece. */
        void decorateNext(T newObj);
    }
}
