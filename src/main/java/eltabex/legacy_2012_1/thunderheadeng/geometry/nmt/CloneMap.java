/*
 * Records which copy belongs to which original vertex, edge and face while a model is being
 * cloned. Identity maps keep distinct objects apart even if they compare equal. Originals must be
 * put before they are looked up. Edge.clone reads its vertices and EdgeUse.clone reads its edge
 * from this map.
 */
package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.util.IdentityHashMap;
import java.util.Map;

public class CloneMap
  {
    private final Map<Vertex, Vertex> d_vertMap
            = new IdentityHashMap<Vertex, Vertex>();
    private final Map<Edge, Edge> d_edgeMap
            = new IdentityHashMap<Edge, Edge>();
    private final Map<Face, Face> d_faceMap
            = new IdentityHashMap<Face, Face>();

    /**
     * A missing key fails only when assertions are on; otherwise null is returned.
     */
    private static <T> T get(Map<T, T> map, T key) {
      T result = map.get(key);
      assert result != null;
      return result;
    }

    public Map<Vertex, Vertex> getVertMap() {
      return d_vertMap;
    }

    public Map<Edge, Edge> getEdgeMap() {
      return d_edgeMap;
    }

    public Map<Face, Face> getFaceMap() {
      return d_faceMap;
    }

    public Vertex get(Vertex vert) {
      return get(d_vertMap, vert);
    }

    public Edge get(Edge edge) {
      return get(d_edgeMap, edge);
    }

    public Face get(Face face) {
      return get(d_faceMap, face);
    }

    public void put(Vertex original, Vertex clone) {
      d_vertMap.put(original, clone);
    }

    public void put(Edge original, Edge clone) {
      d_edgeMap.put(original, clone);
    }

    public void put(Face original, Face clone) {
      d_faceMap.put(original, clone);
    }

  }
