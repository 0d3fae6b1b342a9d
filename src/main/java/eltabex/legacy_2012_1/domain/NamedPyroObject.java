package eltabex.legacy_2012_1.domain;

/**
 * Simple implementation of a named object.
 */
public class NamedPyroObject extends APyroObject implements INamed {
  static final long serialVersionUID = 1;

  private String d_name;


  /**
   * The default name is null, which setName dereferences.
   */
  public NamedPyroObject() { this(null); }


  public NamedPyroObject(final String name) { d_name = name; }


  //----------------------------------------------------------------------------------------------
  // java.lang.Object implementation
  //----------------------------------------------------------------------------------------------

  @Override public boolean equals(final Object obj) {
    // Equality is by name alone, across all NamedPyroObject subclasses; a null name equals only a
    // null name. hashCode is not overridden.
    return obj instanceof NamedPyroObject && (d_name == null
        ? ((NamedPyroObject)obj).d_name == null
        : d_name.equals(((NamedPyroObject)obj).d_name));
  }


  //----------------------------------------------------------------------------------------------
  // eltabex.legacy_2012_1.domain.INamed implementation
  //----------------------------------------------------------------------------------------------

  public String getName() { return d_name; }


  /**
   * A null argument throws NullPointerException.
   */
  public void setName(final String name) {
    // Only fire a change event when the name actually changes.
    if (!name.equals(d_name)) {
      d_name = name;
      changedEvt();
    }
  }

}
