package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Represents the props tied to some primitive
 */
public interface IPrimProps extends Serializable, ILegacy_2012_1 {

    @Override
    public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 dict);

    /**
     * @return Whether faces should be culled based on their normal
     *  directions.
     */
    public boolean      getCullFace();

    /**
     * @return The material, if any.
     */
    public IMaterial    getMaterial();

    /**
     * @return The width to draw edges with.
     */
    public double       getEdgeWidth();

    /**
     * @return The size to draw points with.
     */
    public double       getPointSize();

    /**
     * @return The color.
     */
    public Color        getColor();

    /**
     * In order to merge effects, the hash code needs to be sensitive to
     * all information about the props.
     */
    public int          hashCode();

    /**
     * It's good custom to implement this both in a COMMUTATIVE and
     * SYMMETRIC way, since that helps with merging.
     */
    public boolean      equals(Object obj);

    /**
     * Carries every property explicitly; {@link #optimize(int)} narrows it
     * down to the props of a single prim type.
     */
    static class GenericProps extends AProps {
        /**
         * Every property is stored in its own field, so the getters here override the fixed
         * defaults that AProps returns.
         */
        static final long           serialVersionUID = 1;
        public final IMaterial      material;
        public final boolean        cullFace;
        public final double         edgeWidth;
        public final double         pointSize;

        public GenericProps(
                    Color       color,
                    IMaterial   material,
                    boolean     cullface,
                    double      edgeWidth,
                    double      pointSize)
        {
            super(color);

            this.cullFace = cullface;
            this.material = material;
            this.edgeWidth = edgeWidth;
            this.pointSize = pointSize;
        }

        public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 dict) {
            // Only material-free props are converted, and the converted props are always built
            // with a null material.
            assert( material==null );
            // The current form keeps culling as bit value 2 of an options word; any other bit
            // stays clear.
            int options = cullFace ? 2 : 0;
            return new thunderheadeng.scene3d.geom.IPrimProps.GenericProps(color, null, edgeWidth,
                    thunderheadeng.scene3d.geom.IPrimProps.DEF_STIPPLE, pointSize, options);
        }

        public boolean getCullFace() {
            return cullFace;
        }

        public IMaterial getMaterial() {
            return material;
        }

        public double getEdgeWidth() {
            return edgeWidth;
        }

        public double getPointSize() {
            return pointSize;
        }

        /**
         * @param primTypes The type of prims to tune down to.
         */
        public IPrimProps optimize(int primTypes) {
            return optimize(this, primTypes);
        }

        // 1: faces, 2: edges, 4: vertices; anything else is left as is
        public static IPrimProps optimize(IPrimProps p, int primTypes) {
            // The cases are single values, not a bit test, so a mask such as 3 (faces and edges)
            // falls through and returns p unchanged.
            switch( primTypes ) {
                case 1:
                    // Props that already have the target type are returned as is, so calling this
                    // again does not allocate.
                    if( !(p instanceof Face) )
                        p = new Face(p.getColor(), p.getMaterial(), p.getCullFace());
                    break;
                case 2:
                    if( !(p instanceof Edge) )
                        p = new Edge(p.getColor(), p.getEdgeWidth());
                    break;
                case 4:
                    if( !(p instanceof Vertex) )
                        p = new Vertex(p.getColor(), p.getPointSize());
                    break;
            }
            return p;
        }
    }

    /**
     * Different primtivite parameters that can be drawn with. 
     */
    static abstract class AProps implements IPrimProps {
        static final long   serialVersionUID = 1;
        public final Color  color;

        public AProps(Color color) {
            this.color = color;
        }

        /**
         * The hash is built from the getters, not the fields, so a Face and a GenericProps that
         * report the same values hash alike. Summing keeps the result independent of which
         * subclass computes it.
         */
        public int hashCode() {
            return 5387087 +
                    theUtil.hashCode(getCullFace()) +
                    theUtil.hashCode(getEdgeWidth()) +
                    theUtil.hashCode(getPointSize()) +
                    theUtil.hashCode(getColor()) +
                    theUtil.hashCode(getMaterial());
        }

        public boolean      equals(Object obj) {
            if( obj==this ) return true;
            if( !(obj instanceof IPrimProps) )
                return false;

            final IPrimProps o = (IPrimProps)obj;

            // Comparing through the getters makes equality hold across subclasses: a GenericProps
            // with width 1, point size 1 and no culling equals an Edge of width 1 and the same
            // color. Doubles are compared with ==, so NaN never equals itself.
            return getCullFace() == o.getCullFace() &&
                    getEdgeWidth() == o.getEdgeWidth() &&
                    getPointSize() == o.getPointSize() &&
                    theUtil.equal(getColor(), o.getColor()) &&
                    theUtil.equal(getMaterial(),o.getMaterial());
        }

        public int getNumRepresentedPrims() {
            return 1;
        }
        
        public Color        getColor() {
            return color;
        }
        /**
         * These defaults stand for properties a subclass does not carry; hashCode and equals see
         * them like any stored value.
         */
        public IMaterial    getMaterial() {
            return null;
        }
        public boolean      getCullFace() {
            return false;
        }
        public double       getEdgeWidth() {
            return 1d;
        }
        public double       getPointSize() {
            return 1d;
        }
    }

    /** Props for faces: color, material and culling. */
    public static class Face extends AProps {
        static final long serialVersionUID = 1;
        public final IMaterial  material;
        public final boolean    cullFace;

        public Face(
                    Color       color,
                    IMaterial   material,
                    boolean     cullFace)
        {
            super(color);

            this.material = material;
            this.cullFace = cullFace;
        }

        public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 dict) {
            assert( material==null );
            // Culling goes into bit value 2 of the options word, the same encoding GenericProps
            // uses.
            int options = cullFace ? 2 : 0;
            return new thunderheadeng.scene3d.geom.IPrimProps.Face(color, null, options);
        }

        public IMaterial getMaterial() {
            return material;
        }

        public boolean getCullFace() {
            return cullFace;
        }
    }

    /** Props for edges: color and edge width. */
    static class Edge extends AProps {
        static final long serialVersionUID = 1;
        public final double edgeWidth;

        public Edge(Color color, double edgeWidth) {
            super(color);
            this.edgeWidth = edgeWidth;
        }

        public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 dict) {
            return new thunderheadeng.scene3d.geom.IPrimProps.Edge(color, edgeWidth,
                    thunderheadeng.scene3d.geom.IPrimProps.DEF_STIPPLE, 0);
        }

        public double getEdgeWidth() {
            return edgeWidth;
        }
    }

    /** Props for vertices: color and point size. */
    static class Vertex extends AProps {
        static final long serialVersionUID = 1;
        public final double pointSize;

        public Vertex(Color color, double pointSize) {
            super(color);
            this.pointSize = pointSize;
        }

        public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 dict) {
            return new thunderheadeng.scene3d.geom.IPrimProps.Vertex(color, pointSize);
        }

        public double getPointSize() {
            return pointSize;
        }
    }
}
