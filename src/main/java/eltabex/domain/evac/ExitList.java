/*
 * Holds Exit objects in a Composite, named by Intl.intl("Exits") unless a name is given.
 */
package eltabex.domain.evac;

import eltabex.Intl;
import eltabex.domain.Composite;

public class ExitList extends Composite<Exit> {
  static final long serialVersionUID = 1l;

  public ExitList() {
    this(Intl.intl("Exits"));
  }
  public ExitList(String name) {
    super(name, Exit.class);
  }
}
