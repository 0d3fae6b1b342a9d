package eltabex.legacy.v78.domain.geom;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.rasterization.IFDSObjProps;

import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class Vent extends AFDSObject implements ISurfObj {
    static final long serialVersionUID = 1;

    private Surface d_surf;
    private AARectangle d_quad;
    private Vector3d d_normal;
    private TexOrigin d_texOrigin;
    private Object d_texMapper;
    private Vector3d d_louver;
    private eltabex.domain.geom.Vent.OpenProps d_openProps;
    private FireSpread d_fireSpread;

    public Vent(String name) {
        super(name);
    }

    @Override
    public IFDSObjProps getFragGenerator() {
        return null;
    }

    @Override
    public boolean isControllable() {
        return false;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return null;
    }

    @Override
    public IGeomNode getGeom() {
        return null;
    }

    @Override
    public void setGeom(IGeomNode geom) {
    }

    @Override
    public void getCustomFDSTypes(Collection<String> recTypes) {
    }

    @Override
    public Predicate<Surface> getSurfFilter() {
        return null;
    }

    @Override
    public Surface[] getSurfaces() {
        return null;
    }

    @Override
    public void setSurfaces(Surface[] surfs) {
    }

    @Override
    public int getNumFaces() {
        return 0;
    }

    @Override
    public TexOrigin getTextureOrigin() {
        return null;
    }

    @Override
    public void setTextureOrigin(TexOrigin origin) {
    }


    /**
     * Deserialization shape of an old vent geometry; readResolve swaps it for the current VentGeom
     * as soon as it is read.
     */
    public static class VentGeom extends AARectangle {
        static final long serialVersionUID = -7721415650741267503L;

        public final Vector3d normal = null;
        public final FireSpread fireSpread = null;
        public final Vector3d louver = null;
        public final UnitDouble radius = null;

        private Object readResolve() throws ObjectStreamException {
            // Old geometry kept the whole fire spread; the current geometry takes only its source
            // point, and a missing spread gives a null point.
            UnitPoint3D p3d = (fireSpread == null ? null : fireSpread.d_source);
            return new eltabex.domain.geom.Vent.VentGeom(this, normal, p3d, louver, radius);
        }
    }

    /**
     * Rebuilds an old serialized vent as the current Vent; the stub methods above are never used
     * because this replaces the object on read.
     */
    private Object readResolve() throws ObjectStreamException {
        // The rectangle is copied field by field into a new AARectangle, so d_quad must not be
        // null or this throws.
        eltabex.domain.geom.Vent resolvedVent = new eltabex.domain.geom.Vent(getName(),
            d_surf,
            new AARectangle(d_quad.d_plane, d_quad.d_planeVal, 
                d_quad.d_minx, d_quad.d_miny, d_quad.d_maxx, d_quad.d_maxy, d_quad.flipped),
            (d_fireSpread == null ? null : d_fireSpread.d_spreadRate),
            (d_fireSpread == null ? null : d_fireSpread.d_source));

        resolvedVent.setNormal(d_normal);
        resolvedVent.setTextureOrigin(d_texOrigin);
        // The single old texture mapper is registered under the key "uvset"; a null d_texMapper
        // still makes a one-entry map with a null value.
        Map<String, IElemSource<Point2d>> texMappers = Collections.singletonMap("uvset", (IElemSource<Point2d>)d_texMapper);
        resolvedVent.setTexMappers(texMappers);
        resolvedVent.setLouver(d_louver);
        // Custom props and the enabled flag come from the inherited AFDSObject state read with
        // this object.
        resolvedVent.setCustomFDSProps(getCustomFDSProps());
        resolvedVent.setEnabled(isEnabled());

        // Open props exist only on some old vents; without them the resolved vent keeps its own
        // default.
        if (d_openProps != null) {
            resolvedVent.setOpenProps(new eltabex.domain.geom.Vent.OpenProps(d_openProps.temp, d_openProps.pressure));
        }

        return resolvedVent;   
    }
}
