package eltabex.domain.geom;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

import eltabex.domain.Composite;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * Extends FDSObject with surfaces, a geometry node and texture mapping. texMapperProp reads UV
 * maps from the node and writes them back, and texOriginProp passes the texture origin through the
 * object's getter and setter.
 */
public interface ISurfObj extends FDSObject
{
    public static final Composite.IObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>> texMapperProp = new Composite.AObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>>(ISurfObj.class) {
        
        @Override
        public void set(ISurfObj obj, Map<String, IElemSource<Point2d>> prop) {
            // Applies the same UV map to every primitive, then stores the resulting new node
            // through setGeom.
            IGeomNode newNode = obj.getGeom().applyUniformProp(Elements.UV, prop); 
            obj.setGeom(newNode);
        }

        @Override
        public Object get(ISurfObj obj) {
            // Collects each primitive's UV map and combines them with Composite.getProperty, using
            // Objects.equals to compare entries.
            final Iterator<Map<String, IElemSource<Point2d>>> uv = obj.getGeom().flatUVIterator();
            return Composite.getProperty(uv, (e1,e2)->Objects.equals(e1, e2));
        }
    };
    
    public static final Composite.IObjectProp<ISurfObj, TexOrigin> texOriginProp = new Composite.AObjectProp<ISurfObj, TexOrigin>(ISurfObj.class) {
        
        @Override
        public void set(ISurfObj obj, TexOrigin prop) {
            // Delegates to the object's own setter.
            obj.setTextureOrigin(prop);
        }
        
        @Override
        public Object get(ISurfObj obj) {
            return obj.getTextureOrigin();
        }

    };
    
    public Predicate<Surface> getSurfFilter();
    
    public Surface[] getSurfaces();
    public void setSurfaces(Surface[] surfs);
    
    @Override
    public IGeomNode getGeom();
    @Override
    public void setGeom(IGeomNode geom);
    
    public int getNumFaces();
    
    public TexOrigin getTextureOrigin();
    public void setTextureOrigin(final TexOrigin tex);
}
