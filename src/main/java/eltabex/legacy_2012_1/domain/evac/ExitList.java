/*
 * A named composite whose children are Exit objects; the no-argument constructor uses the
 * localized "Exits" string as its name.
 */
package eltabex.legacy_2012_1.domain.evac;

import eltabex.Intl;
import eltabex.legacy_2012_1.domain.Composite;

public class ExitList extends Composite<Exit> {
  static final long serialVersionUID = 1;
  
  public ExitList() {
    this(Intl.intl("Exits"));
  }
  
  public ExitList(String name) {
    super(name, Exit.class);
  }
}
