/*
 * Maps an older serialized texture-coordinate primitive onto the newer
 * eltabex.geom.TexCoordGenerator. An ordinary instance keeps only a texture origin point, and
 * convert() builds the newer generator from it. DEFAULT_PRIM skips the origin and hands back the
 * newer class's shared default. DEFAULT_OBJ, when read from a stream, is replaced by that same
 * shared default.
 */
package eltabex.legacy.v86.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.legacy.v13.scene3d.geom.IUVPrim;
import thunderheadeng.legacy.v13.scene3d.geom.UVUniform;

public class TexCoordGenerator implements IUVPrim, Serializable {
    static final long serialVersionUID = 1;

    private Point3d d_texOrigin;

    public IElemSource<Point2d> convert() {
        // The raw cast lets whatever newGenerator returns be handed out as IElemSource<Point2d>;
        // the origin is passed as read, including null.
        return (IElemSource) eltabex.geom.TexCoordGenerator.newGenerator(d_texOrigin);
    }

    public static final TexCoordGenerator DEFAULT_PRIM = new TexCoordGenerator() {
        static final long serialVersionUID = -8184088928483074446L;

        @Override
        public IElemSource<Point2d> convert() {
            return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
        }
    };

    public static final UVUniform DEFAULT_OBJ = new UVUniform() {
        static final long serialVersionUID = -8184088928483074446L;

        // Serialization calls readResolve after reading, so each stream copy of this anonymous
        // type becomes the one shared default object.
        private Object readResolve() throws ObjectStreamException {
            return eltabex.geom.TexCoordGenerator.DEFAULT_OBJ;
        }
    };
}
