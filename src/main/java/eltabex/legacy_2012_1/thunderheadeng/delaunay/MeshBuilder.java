/*
 * Gathers edges through a PolyBuilder made with a distance tolerance, then converts that builder's
 * result into a new Mesh of its vertices and edges.
 */
package eltabex.legacy_2012_1.thunderheadeng.delaunay;

import java.util.Arrays;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.PolyBuilder;

/**
 * Helper class for building polygonal/convex meshes.
 */
public class MeshBuilder {

  private final PolyBuilder d_polyBuilder;
  
  public MeshBuilder(double disttol) {
    d_polyBuilder = new PolyBuilder(disttol);
  }
  
  public boolean addEdge(double p1x, double p1y, double p2x, double p2y) {
    return d_polyBuilder.addEdge(p1x, p1y, p2x, p2y);
  }
  
  public boolean addEdge(Point2d p1, Point2d p2) {
    return d_polyBuilder.addEdge(p1, p2);
  }

  /**
   * Each call creates a separate Mesh and adds the result's points before its edges.
   */
  public Mesh build() {
    Mesh mesh = new Mesh();
    PolyBuilder.Result result = d_polyBuilder.build();
    mesh.addPoints(Arrays.asList(result.verts));
    mesh.addEdges(result.edges);
    return mesh;
  }
  
}
