/*
 * Carries a vent's stored fields through deserialization, where readResolve returns an
 * eltabex.domain.geom.Vent built from them, copying name, surface, rectangle, fire spread rate and
 * source, normal, texture origin and mapper, louver, custom properties, enabled flag and open
 * properties. The nested VentGeom likewise resolves into the current VentGeom. The ISurfObj
 * members give null, false or 0 and ignore what they are given; readResolve uses only fields and
 * inherited state.
 */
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

/**
 * Old vent shape kept only for reading stored files; readResolve turns each one into the current
 * eltabex.domain.geom.Vent.
 */
public class Vent extends AFDSObject implements ISurfObj {
	static final long serialVersionUID = 1L;
	public static class VentGeom extends AARectangle {
		/**
		 * Must equal the value recorded in the stream, or reading a VentGeom fails.
		 */
		static final long serialVersionUID = -7721415650741267503L;
        /**
         * Default deserialization writes stream values into these final fields; the null
         * initializers apply only when an instance is constructed.
         */
        public final Vector3d normal = null;
        public final FireSpread fireSpread = null;
        public final Vector3d louver = null;
        public final UnitDouble radius = null;
        private Object readResolve() throws ObjectStreamException {
            // The spread source is taken only if a fire spread was stored; otherwise the new
            // VentGeom gets null.
            final UnitPoint3D p3d =
                    (fireSpread == null) ? null : fireSpread.d_source;
            return new eltabex.domain.geom.Vent.VentGeom(
                    this, normal, p3d, louver, radius);
        }
    }
	
	private Surface d_surf;
    private AARectangle d_quad;
    private Vector3d d_normal;
    private TexOrigin d_texOrigin;
    /**
     * Held as Object and cast without a check to IElemSource<Point2d> when readResolve builds the
     * mapper map.
     */
    private Object d_texMapper;
    private Vector3d d_louver;
    private eltabex.domain.geom.Vent.OpenProps d_openProps;
    private FireSpread d_fireSpread;
    
    public Vent(String origName) {
        super(origName);
    }
    // Replaces the legacy vent with the current Vent on deserialization.
    @SuppressWarnings("unused")
	private Object readResolve() throws ObjectStreamException {
        // A fresh AARectangle is built field by field from d_quad, which therefore must be
        // non-null; spread rate and source both become null when no fire spread was stored.
        final eltabex.domain.geom.Vent ret = new eltabex.domain.geom.Vent(getName(), d_surf,
                new AARectangle(
                d_quad.d_plane,
                d_quad.d_planeVal,
                d_quad.d_minx,
                d_quad.d_miny,
                d_quad.d_maxx,
                d_quad.d_maxy,
                d_quad.flipped),
                (d_fireSpread == null) ? null : d_fireSpread.d_spreadRate,
                (d_fireSpread == null) ? null : d_fireSpread.d_source);
        ret.setNormal(d_normal);
        ret.setTextureOrigin(d_texOrigin);
        // The map always has the single key "uvset", even when d_texMapper is null, since
        // singletonMap allows null values.
        final Map<String, IElemSource<Point2d>> texMappers =
                Collections.<String, IElemSource<Point2d>>singletonMap(
                    "uvset", (IElemSource<Point2d>)d_texMapper);
        ret.setTexMappers(texMappers);
        ret.setLouver(d_louver);
        // Custom properties and the enabled flag come from state inherited from AFDSObject.
        ret.setCustomFDSProps(getCustomFDSProps());
        ret.setEnabled(isEnabled());
        // Without stored open properties the new vent keeps what its constructor set; otherwise
        // new ones are built from temp and pressure.
        if(d_openProps != null)
        {
            ret.setOpenProps(new eltabex.domain.geom.Vent.OpenProps(d_openProps.temp, d_openProps.pressure));
        }
        return(ret);
    }
	@Override
	public Surface[] getSurfaces() {
		return null;
	}
	@Override
	public void setSurfaces(Surface[] p_surfaces) {
		
	}
	@Override
	public void getCustomFDSTypes(Collection<String> o_types) {
		
	}
	@Override
	public IGeomNode getGeom() {
		return null;
	}
	@Override
	public void setGeom(IGeomNode p_geom) {
		
	}
	@Override
	public boolean isControllable() {
		return false;
	}
	@Override
	public IFDSObjProps getFragGenerator() {
		return null;
	}
	@Override
	public TexOrigin getTextureOrigin() {
		return null;
	}
	@Override
	public void setTextureOrigin(TexOrigin p_tex) {
		
	}
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps p_props) {
		return null;
	}
	@Override
	public Predicate<Surface> getSurfFilter() {
		return null;
	}
	@Override
	public int getNumFaces() {
		return 0;
	}
}
