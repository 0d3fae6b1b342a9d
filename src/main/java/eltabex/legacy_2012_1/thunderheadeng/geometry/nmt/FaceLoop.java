package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2012_1.thunderheadeng.geometry.IParametric3D;
import eltabex.legacy_2012_1.thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A FaceLoop is a number of EdgeUses that form a loop, or a single vertex.
 */

public class FaceLoop implements Serializable
  {
    static final long serialVersionUID = 1;

    /**
     * Either the edges list is used or vert is set; methods check vert first and then ignore
     * edges.
     */
    public final ArrayList<EdgeUse> edges = new ArrayList<EdgeUse>();
    public Vertex vert = null;
      // If this is non-null, then this loop is a single vertex.

    ////////////////////////////////////////////////////////
    // Modification
    ////////////////////////////////////////////////////////

    // Reverse (flip) the orientation of this edge loop.
    public void flipOrient()
      {
        // Reversing both the order and each orientation keeps the loop connected head to tail. For
        // example, (a+, b+, c+) becomes (c-, b-, a-).
        final ArrayList<EdgeUse> newEdges
                = new ArrayList<EdgeUse>(this.edges.size());
        for (int i = this.edges.size() - 1; i >= 0; i--)
          {
            EdgeUse eu = this.edges.get(i);
            newEdges.add(new EdgeUse(eu.edge, !eu.orient));
          }
        this.edges.clear();
        this.edges.addAll(newEdges);
      } // flip

    ////////////////////////////////////////////////////////
    // Queries
    ////////////////////////////////////////////////////////

    public List<IParametric3D> getCurves()
      {
        List<IParametric3D> curves
                = new ArrayList<IParametric3D>(this.edges.size());
        for (EdgeUse eu : this.edges)
          curves.add(eu.curve());
        return curves;
      }

    /**
     * Gathers both endpoints without regard to orientation, in order of first appearance; the set
     * drops duplicates by identity.
     */
    public Collection<Vertex> getVerts()
      {
        if (this.vert != null)
          return Arrays.asList(this.vert);

        final Set<Vertex> verts = new LinkedIdentityHashSet<Vertex>();
        for (EdgeUse eu : this.edges)
          {
            verts.add(eu.edge.v1);
            verts.add(eu.edge.v2);
          }
        return verts;
      } // getVerts

    ////////////////////////////////////////////////////////
    // Operations
    ////////////////////////////////////////////////////////

    public boolean isValid()
      { return true; }

    public FaceLoop clone(CloneMap cloneMap)
      {
        FaceLoop loop = new FaceLoop();

        if (this.vert != null)
          loop.vert = cloneMap.get(this.vert);

        for (EdgeUse eu : this.edges)
          loop.edges.add(eu.clone(cloneMap));

        return loop;
      } // clone

    ////////////////////////////////////////////////////////
    // Functions
    ////////////////////////////////////////////////////////

    public void addFace(Face face)
      {
        // A single-vertex loop links the face through vert.face, which holds only one face; a
        // later face overwrites it.
        if (this.vert != null)
          this.vert.face = face;
        else
          for (EdgeUse eu : this.edges)
            eu.edge.addFace(face);
      } // addFace

    public void removeFace(Face face)
      {
        if (this.vert != null)
          this.vert.face = null;
        else
          for (EdgeUse eu : this.edges)
            eu.edge.faces.remove(face);
      } // removeFace

    // Return true if some edge is used only once in this loop.
    public boolean isOpen()
      {
        // Single vertex loops are never open.
        if (this.vert != null)
          return false;

        final Map<Edge, Integer> useCounts = new IdentityHashMap<Edge, Integer>();
        for (EdgeUse eu : this.edges)
          {
            Integer count = useCounts.get(eu.edge);
            if (count == null)
              { useCounts.put(eu.edge, 1); }
            else
              { useCounts.put(eu.edge, count + 1); }
          }

        // An edge used twice, such as a slit into the face, closes itself; a single use leaves the
        // loop open. An empty edge list counts as closed.
        for (Integer count : useCounts.values())
          {
            // An edge used once is an open edge.
            if (count < 2)
              return true;
          }

        return false;
      } // open

  } // class FaceLoop
