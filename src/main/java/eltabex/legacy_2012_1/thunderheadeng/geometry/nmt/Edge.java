/*
 * An undirected edge between two vertices, with a curve and a list of the faces using it. The face
 * list is transient, so writeTopology and readTopology carry it separately from default
 * serialization. buildConnections and clearConnections add or remove this edge in its vertices'
 * edge lists. clone(CloneMap) returns a copy wired to the cloned vertices, with an empty face list
 * that is filled later through addFace.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.IParametric3D;

/**
 * Geometric edge (without direction).
 */

public class Edge extends AModelObj
  {
    static final long serialVersionUID = 1;

    public Vertex v1, v2;
    public IParametric3D curve;
      // Goes from v1 to v2.

    // Faces attached to this edge, in no specific order.
    transient public List<Face> faces = new ArrayList<Face>(3);

    ////////////////////////////////////////////////////////
    // Creation.
    ////////////////////////////////////////////////////////

    public Edge(
            final Vertex v1,
            final Vertex v2,
            final IParametric3D curve)
      {
        this.v1 = v1;
        this.v2 = v2;
        this.curve = curve;
      }

    /**
     * The box spans only the two end locations; the curve between them is not sampled.
     */
    public AABox getBounds() {
      final AABox bb = new AABox();
      bb.add(v1.loc, v2.loc);
      return bb;
    }

    public String toString()
      {
        return String.format("[Edge] %s -> %s",
                this.v1.loc.toString(), this.v2.loc.toString());
      }

    /**
     * The shallow copy shares the curve object and the groups array with this edge. Both vertices
     * must already be in cloneMap. The face list starts empty rather than pointing at the original
     * faces.
     */
    public Edge clone(CloneMap cloneMap)
      {
        final Edge clone = (Edge) clone();
        clone.v1 = cloneMap.get(v1);
        clone.v2 = cloneMap.get(v2);
        clone.faces = new ArrayList<Face>(this.faces.size());
        return clone;
      }

    ////////////////////////////////////////////////////////
    // Connectivity functions.
    ////////////////////////////////////////////////////////

    // Returns true if this object is connected.
    public boolean isConnected()
      { return !this.faces.isEmpty(); }

    /**
     * Only the vertex links are removed; the face list is left as it is.
     */
    public void clearConnections()
      {
        v1.edges.remove(this);
        v2.edges.remove(this);
      }

    public void buildConnections()
      {
        v1.addEdge(this);
        v2.addEdge(this);
      }

    /**
     * Uses a linear contains check, so adding the same face twice keeps one entry.
     */
    public void addFace(Face face)
      {
        if (!this.faces.contains(face))
          this.faces.add(face);
      } // addFace

    public void addAllFaces(final Collection<Face> faces)
      {
        for (Face face : faces)
          if (!this.faces.contains(face))
            this.faces.add(face);
      } // addAllFaces

    ////////////////////////////////////////////////////////
    // Serialization
    ////////////////////////////////////////////////////////

    public void writeTopology(
            ObjectOutputStream stream)
            throws IOException
      {
        // readTopology must read from the same point in the stream, because the list is read back
        // as the next object.
        stream.writeObject(this.faces);
      }

    public void readTopology(
            ObjectInputStream stream)
            throws IOException, ClassNotFoundException
      {
        this.faces = (List<Face>) stream.readObject();
      }

  } // class Edge
