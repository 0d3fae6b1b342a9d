package eltabex.legacy_2012_1.thunderheadeng.gui;

/**
 * An abstract dialog listener.
 *
 * <p>This class provides an empty implementation for the
 *   <code>DlgListener</code> interface for users that do
 *   not wish to process all events.</p>
 *
 * @see DlgListener
 *
 */
public class AbstractDlgListener implements DlgListener
{
  /**
   * Every handler is a no-op, so a subclass overrides only the buttons it cares about.
   */
  @Override
  public void okPressed()
  {
  }
  
  @Override
  public void applyPressed()
  {
  }
  
  @Override
  public void resetPressed()
  {
  }
  
  @Override
  public void cancelPressed()
  {
  }
  
  @Override
  public void closePressed()
  {
  }
  
  @Override
  public void helpPressed()
  {
  }
}
