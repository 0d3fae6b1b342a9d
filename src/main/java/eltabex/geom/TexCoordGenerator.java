/*
 * Creates planar texture-coordinate mappers that scale texture coordinates by the size of each
 * material. Every mapper shares MAT_SIZE, which reads width and height from a Surface's appearance
 * and falls back to a 1×1 size. A mapper's origin is either a given point, a TexOrigin resolved
 * against a geometry node, or the world origin. The default mapper and the size function are
 * singletons, and readResolve keeps them singletons after deserialization.
 */
package eltabex.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

public class TexCoordGenerator {
    static final long serialVersionUID = 1L;

    /**
     * MAT_SIZE has to be initialized before DEFAULT_OBJ: the DefaultGenerator constructor reads
     * MAT_SIZE, and it would get null if the two declarations were swapped.
     */
    public static final Function<IMaterial, Point2d> MAT_SIZE = MatSize.INSTANCE;
    public static final IElemSource<Point2d> DEFAULT_OBJ = DefaultGenerator.INSTANCE;

    public static PlanarCoordMapper newGenerator(IGeomNode geom, TexOrigin origin) {
        // Without a TexOrigin the mapper is anchored at the world origin; with one, the origin is
        // resolved into world space for this geometry and taken with Geometry.LU.
        return new PlanarCoordMapper(MAT_SIZE, (origin!=null)? origin.getWorld(geom).getValue(Geometry.LU) : GeomConstants.PNT3D_ORIGIN);
    }

    public static PlanarCoordMapper newGenerator(Point3d texOrigin) {
        return new PlanarCoordMapper(MAT_SIZE, texOrigin);
    }

    private static class MatSize implements Function<IMaterial, Point2d>, Serializable {
        static final long serialVersionUID = 1L;
        public static final MatSize INSTANCE = new MatSize();
        /**
         * When deserialized, the copy is swapped for the shared INSTANCE, so only one size
         * function exists at run time.
         */
        private Object readResolve() throws ObjectStreamException { return INSTANCE; }

        private static final Point2d ONE = new Point2d(1, 1);
        /**
         * Applies this function to the given argument.
         *
         * @param t the function argument
         * @return the function result
         */
        @Override public Point2d apply(IMaterial t) {
            // Any material that is not a Surface is mapped at a size of 1×1.
            if(!(t instanceof Surface surf)) return ONE;
            Material mat = surf.getAppearance();
            // A Surface with no appearance also returns the 1×1 size.
            if(mat == null) return ONE;
            // A fresh Point2d is built for each call from the appearance's width and height taken
            // with Geometry.LU, for example a 2×0.5 appearance gives (2, 0.5).
            return new Point2d(mat.getWidth().get(Geometry.LU), mat.getHeight().get(Geometry.LU));
        }
    }

    private static class DefaultGenerator extends PlanarCoordMapper {
        static final long serialVersionUID = 1L;
        public static final DefaultGenerator INSTANCE = new DefaultGenerator();

        /**
         * It is anchored at the world origin, just like newGenerator(null, ...).
         */
        public DefaultGenerator() { super(MAT_SIZE, GeomConstants.PNT3D_ORIGIN); }
        private Object readResolve() throws ObjectStreamException { return INSTANCE; }
    }
}
