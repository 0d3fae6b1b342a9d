/*
 * Declares a domain object whose name can be read and replaced.
 */
package eltabex.legacy_2012_1.domain;

public interface INamed extends IPyroObject {

  String getName();
  void setName(String name);
  
}
