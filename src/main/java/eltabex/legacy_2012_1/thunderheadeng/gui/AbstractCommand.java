package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A minor abstract Command that stores the Command's name and icon.
 *
 * <p>A description for the command can be added by giving the #helpText
 * method a proper return value. Here is a quick example:</p>
 *<pre>
 * public class AddCommand extends AbstractCommand
 * {
 *     public String helpText()
 *     {
 *        return "Add a new item.";
 *     }
 * }
 *</pre>
 */
public abstract class AbstractCommand extends Command
{
  /**
   * The name of the command
   */
  String d_name;
  
  /**
   * The icon for the command
   */
  Icon d_icon;
  
  /**
   * Full constructor for this command.
   *
   * @param name the name of this command
   * @param iconURL the icon to represent this command
   * @param dummy a dummy argument to differentiate with the other constructor
   */
  public AbstractCommand(String name,URL iconURL, int dummy)
  {
    // A null iconURL leaves the command without an icon; no error is raised.
    d_name=name;
    if(iconURL==null)
      d_icon=null;
    else
      d_icon=new ImageIcon(iconURL);
  }
  
  /**
   * A simpler constructor for this command.
   *
   * @param name the name of this command
   * @param iconFile the location of the icon for this command
   */
  public AbstractCommand(String name, String iconFile)
  {
    d_name=name;
    d_icon=null;
    
    // A null or empty path means no icon, and so does a path that getResource() can't resolve. A
    // missing resource leaves the icon null instead of throwing.
    if(iconFile != null && !iconFile.equals(""))
    {
      // The path is resolved through the runtime class, so a relative path is looked up next to
      // the subclass's package, not this one's.
      URL url=getClass().getResource(iconFile);
      if(url!=null)
      {
        d_icon=new ImageIcon(url);
      }
    }
  }
  
  @Override
  public String name()
  {
    return d_name;
  }
  
  @Override
  public Icon icon()
  {
    return d_icon;
  }
  
  @Override
  public boolean isEnabled()
  {
    // This is always true; subclasses override it when the command can be disabled.
    return true;
  }
  
  @Override
  public boolean isSelected()
  {
    return true;
  }
  
  @Override
  public void updateStatus()
  {
    // nothing to update
  }
  
  @Override
  public String helpText()
  {
    // This is empty by default; subclasses supply the description shown for the command.
    return "";
  }
}
