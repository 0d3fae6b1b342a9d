package eltabex.legacy_2006_2.io;

import java.io.Serializable;

import eltabex.legacy_2006_2.domain.dependencies.DependencyTreeNode;

/**
 * A PyroDataContainer is an immutable container for a dependency tree
 * created by the io engine, representing the 3D model.
 */
public class PyroDataContainer implements Serializable {

  /** The serial version UID for this class. */
  static final long serialVersionUID = 1L; 

  /**
   * Final, but the tree itself is shared, so immutability covers only which tree is held.
   */
  private final DependencyTreeNode d_objectGraph;

  /**
   * Create a data container for the given dependency tree.
   * 
   * @param objectGraph  a dependency tree describing a 3D model
   */
  public PyroDataContainer(DependencyTreeNode objectGraph) {
    d_objectGraph = objectGraph;
  }

  /** Return the dependency tree. */
  public DependencyTreeNode getObjectGraph() { return d_objectGraph; }

  /** Return true if this contains an empty dependency tree. */
  public boolean isEmpty() { return d_objectGraph.getChildren().isEmpty(); }

}
