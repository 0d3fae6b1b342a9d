/*
 * Holds an ordered list of AWT components so callers can enable, disable, show or hide them all
 * with one call; enabling hands containers to Utils.setEnabledRecursive, while plain components
 * are set directly.
 */
package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

/** group of components that can be enabled, disabled, shown or hidden together.*/
public class ComponentGroup {
  public ComponentGroup() {
    d_comps = new Vector();
  }
	
  /**
   * The given Vector is kept by reference, so later changes the caller makes to it also change the
   * group.
   */
  public ComponentGroup(Vector components) {
    d_comps = components;
  }
	
  public void add( Component c )
  {
    d_comps.add( c );
  }

  public boolean remove( Component c )
  {
    return d_comps.removeElement( c );
  }

  public int getComponentCount( )
  {
    return d_comps.size();
  }
	
  public Component getComponentAt( int index )
  {
    return (Component)d_comps.get(index);
  }

  public void setEnabled( boolean state ) {
    for ( int i = 0; i < d_comps.size(); i++ )
      if ( d_comps.get(i) instanceof Container )
	Utils.setEnabledRecursive( (Container)d_comps.get(i), state );
      else
	((Component)d_comps.get(i)).setEnabled( state );
  }
	
  public void setVisible( boolean visible ) {
    for ( int i = 0; i < d_comps.size(); i++ ) {
      ((Component)d_comps.get(i)).setVisible(visible);
    }
  }

  private Vector d_comps;	
}
