package eltabex.domain.tasks;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;

import thunderheadeng.geometry.objs.node.GeomNodesMerger;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Groups multiple geometry objects into a single object of the same type. For
 * the most part, this means this will just merge into the resultant object into
 * a geometry with multiple subtrees. If the objects are FDS objects, the
 * surface parameters will be combined. This will attempt to rebake the
 * geometry, if recommended.
 */
public class GroupGeomTask extends CompositeTask<PyroMod> {
    /** Specified the desired type of the resulting combined geometry. */
    public enum ConvertType { HOLE, OBSTRUCTION, GENERIC };
    
    /**
     * Create a new group-geometry task.
     * 
     * @param mediator the mediator
     * @param objs items to combine
     * @param convertType convert all the objects to this type
     */
    public GroupGeomTask(
            PyroMod mediator, Collection<? extends IModelObj> objs,
            ConvertType convertType)
    {
        super(mediator);
        
        IModelObj result;
        
        // merge the items
        if(convertType == ConvertType.GENERIC) {
            // generic object
            result = merge(theUtil.filter(objs, GenericGeomSrc.class));
        } else {
            // Obstruction and hole targets both go through the FDS merge; objects of other types
            // are filtered out and not merged, but all of objs are still deleted below.
            result = merge(theUtil.filter(objs, FDSObject.class), convertType);
        }
                
        // create the task
        Pair<ModelComposite, Integer> insert = getInsertInfo(objs);
        SelectTask task = new SelectTask(mediator, result);
        // Delete then insert, in that order, inside a select task so the merged result ends up
        // selected.
        task.addTask(Tasks.delete(objs));
        task.addTask(new InsertTask<>(
                insert.v1, insert.v2, result));
        addTask(task);
    }
    
    /** 
     * Determines the insertion index and parent of the objects. The insertion
     * point will update after deleting, but the parent will remain constant.
     */
    private static Pair<ModelComposite,Integer> getInsertInfo(Collection<? extends IModelObj> objs) {
        // calc index in parent at which the objects will be inserted
        IPyroObject parent = Hierarchy.getCommonParent(objs);
        assert parent instanceof ModelComposite;
        ModelComposite cparent = (ModelComposite) parent;
        
        // pre-calc indices of all children objects
        // we must do this because the indices will change after we delete later
        Map<IPyroObject,Integer> ixMap = new IdentityHashMap<IPyroObject,Integer>();
        int ix = 0;
        for(IPyroObject member : cparent.getMembers())
            ixMap.put(member, ix++);
        
        // find the insertion point as the minimum index of the children objects
        int index = cparent.getMembers().size();
        for(IPyroObject obj : objs) {
            // find child whose parent is 'cparent'
            IPyroObject oparent;
            // Walks up to the ancestor that is a direct child of the common parent, since nested
            // objects have no index of their own there.
            while((oparent = obj.getParent()) != null && oparent != cparent)
                obj = oparent;
            
            assert oparent == cparent;
            assert ixMap.containsKey(obj);
            int oix = ixMap.get(obj);
            if(oix < index)
                index = oix;
        }
        
        return new Pair<ModelComposite,Integer>(cparent, index);
    }
    
    /** Gets the (single) domain from the task. */
    private PyroMod getDomain() {
        return getDomains().iterator().next();
    }
    
    /** Merge generic geometries together. */
    private GenericGeomSrc merge(Collection<? extends GenericGeomSrc> objs) {
        assert !objs.isEmpty();
        // A single object is returned as it is, with no copy and no merge.
        if(objs.size() == 1)
            return objs.iterator().next();
        
        GeomNodesMerger builder = new GeomNodesMerger();
        PropsBuilder props = new PropsBuilder();
        for(GenericGeomSrc obj : objs) {
            IGeomNode geom = obj.getGeom();
            int numPrims = geom.getNumPrims(7);
            
            props.add(obj.getDisplayProps(), numPrims);
            builder.add(geom, numPrims);
        }
        
        IGeomNode node = builder.finish();
        // The merged object takes the name of the first object.
        return new GenericGeomSrc(objs.iterator().next().getName(), 
                node, props.finalizeProps());
    }
    
    /** Merge FDS objects together. May create a new object. */
    private FDSObject merge(
            Collection<? extends FDSObject> objs, ConvertType convertType)
    {
        // create coupled geometry and parameters
        Surface inert = getDomain().getSurfaceMgr().get(PredefSurf.INERT);
        List<Surface> surfs = new ArrayList<Surface>(objs.size());
        List<Color> colors = new ArrayList<Color>(objs.size());
        GeomNodesMerger builder = new GeomNodesMerger();
        for(FDSObject obj : objs) {
            IGeomNode objGeom = obj.getGeom();
            // The merger is fed face counts here but full prim counts in the generic merge.
            int numFaces = objGeom.getNumPrims(1);
            
            // Colors are expanded to one per prim of type 7 and surfaces to one per face, so the
            // concatenated arrays stay aligned with the merged geometry.
            Color[] subColors = flatten(Color.class, obj.getColors(), 
                                        obj.getGeom().getNumPrims(7));
            Surface[] subSurfs;
            if( obj instanceof IObstruction ) {
                IObstruction obst = (IObstruction) obj;
                subSurfs = flatten(Surface.class, obst.getSurfaces(), numFaces);
            } else {
                subSurfs = new Surface[numFaces];
                for(int m = 0; m < subSurfs.length; m++)
                    subSurfs[m] = inert;
            }
            
            surfs.addAll(Arrays.asList(subSurfs));
            colors.addAll(Arrays.asList(subColors));
            builder.add(objGeom, numFaces); 
        }
        
        // Concatenated per-prim arrays are compacted once after the merge.
        Color[] colorsArr = GeomUtil.optimize(
                colors.toArray(new Color[colors.size()]));
        Surface[] surfsArr = GeomUtil.optimize(
                surfs.toArray(new Surface[surfs.size()]));
        
        // build and bake the geometry if recommended
        IGeomNode newGeom = builder.finish().bakeIfRecommended();
        
        // Any type other than OBSTRUCTION gives a hole; surfaces are then dropped.
        return convertType == ConvertType.OBSTRUCTION ?
                convertToObst(objs, newGeom, colorsArr, surfsArr)
                : convertToHole(objs, newGeom, colorsArr);
    }
    
    /**
     * Convert into obstruction type. If the list doesn't contain an obstruction,
     * creates a new one otherwise uses one of the objects as a template.
     */
    @SneakyThrows
    private static IObstruction convertToObst(
            Collection<? extends FDSObject> objs, IGeomNode geom, 
            Color[] colors, Surface[] surfs)
    {
        // get the template object and clone, otherwise create a new one
        Collection<IObstruction> obsts = theUtil.filter(objs, IObstruction.class);
        IObstruction result;
        if(!obsts.isEmpty()) {
            IObstruction baseObst = obsts.iterator().next();
            // The first obstruction found is the template; its other settings come along through
            // the clone.
            result = (IObstruction) baseObst.clone();
            result.setGeom(geom);
            result.setSurfaces(surfs);
        } else {
            result = new Obstruction(Intl.intl("Obstruction"), geom, surfs);
        }

        result.setColors(colors);
        return result;
    }

    /**
     * Convert into a hole type. If the list doesn't contain a hole, creates a new
     * hole object. Otherwise, uses one of the holes as a template.
     */
    @SneakyThrows
    private static IHole convertToHole(
            Collection<? extends FDSObject> objs, IGeomNode geom, Color[] colors)
    {
        // get the template object and clone, otherwise create a new one
        Collection<IHole> holes = theUtil.filter(objs, IHole.class);
        IHole result;
        if(!holes.isEmpty()) {
            IHole baseHole = holes.iterator().next();
            result = (IHole) baseHole.clone();
            result.setGeom(geom);
        } else {
            result = new Hole(Intl.intl("Hole"), geom);
        }

        result.setColors(colors);
        return result;
    }
    
    /** Flattens an array, expanding out a single element to the target count. */
    private static <T> T[] flatten(Class<T> clazz, T[] baseArr, int count) {
        // A single value is expanded to fill the count; an array of 1 with a count of 1 is
        // returned as it is.
        if(baseArr.length == 1 && count != 1) {
            T[] newArr = (T[]) Array.newInstance(clazz, count);
            for(int m = 0; m < count; m++)
                newArr[m] = baseArr[0];
            return newArr;
        }
        // Otherwise the array must already have one entry per prim.
        assert baseArr.length == count;
        return baseArr;
    }
}
