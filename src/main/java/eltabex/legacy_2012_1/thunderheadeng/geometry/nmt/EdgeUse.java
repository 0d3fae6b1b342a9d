/*
 * An oriented, immutable view of a shared Edge. When orient is true, travel runs from the edge's
 * v1 to v2; when false, the ends, curve and tangent are all reversed. reverse and clone return new
 * instances and never change the edge.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.IParametric3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.TrimmedCurve3D;

/**
 * Edge usage, based on Edge. Has pointers to Edge object and orientation.
 */

public class EdgeUse implements Serializable
  {
    static final long serialVersionUID = 1;

    public final Edge edge;
    public final boolean orient;

    public EdgeUse(
            final Edge edge,
            final boolean orient)
      {
        this.edge = edge;
        this.orient = orient;
      }

    public Vertex v1()
      { return (this.orient ? this.edge.v1 : this.edge.v2); }

    public Vertex v2()
      { return (this.orient ? this.edge.v2 : this.edge.v1); }

    /**
     * When reversed, a new TrimmedCurve3D is built on every call, wrapping the edge curve with
     * bounds 1 and 0.
     */
    public IParametric3D curve()
      { return (this.orient ? this.edge.curve
                : new TrimmedCurve3D(this.edge.curve, 1, 0)); }

    /**
     * Prints the edge's own v1 and v2 whatever the orientation.
     */
    public String toString()
      { return "[EdgeUse] " + this.orient + ": " + this.edge.v1 + " -> " + this.edge.v2; }

    // Return tangent at parameter trim value t in
    // go from v1 to v2 direction.
    public javax.vecmath.Vector3d getTangent(
            double t /* Trim parameter */)
      {
        if (this.orient)
          return this.edge.curve.getTangent(t);
        // A reversed use at t reads the edge curve at 1 - t and negates the result. For example, t
        // = 0.25 samples the edge at 0.75, so the tangent points toward the edge's v1.
        Vector3d tan = this.edge.curve.getTangent(1 - t);
        tan.negate();
        return tan;
      }

    ////////////////////////////////////////////////////////
    // Functions
    ////////////////////////////////////////////////////////

    public EdgeUse reverse()
      { return new EdgeUse(this.edge, !this.orient); }

    /**
     * The edge must already be in cloneMap; the orientation is copied unchanged.
     */
    public EdgeUse clone(CloneMap cloneMap)
      { return new EdgeUse(cloneMap.get(edge), orient);}
  }
