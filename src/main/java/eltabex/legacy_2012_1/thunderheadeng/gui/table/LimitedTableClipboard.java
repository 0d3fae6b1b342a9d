package eltabex.legacy_2012_1.thunderheadeng.gui.table;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Pastes only values that are among the given options (compared by their text when the pasted
 * value is not itself an option), so a column with a fixed set of choices keeps them.
 */
public class LimitedTableClipboard extends DefaultTableClipboard {
  private final Collection<?> d_options;

  public LimitedTableClipboard(Collection<?> options) {
    // Copied, so later changes to the given collection do not alter the options.
    d_options = new ArrayList<Object>(options);
  }

  @Override
  public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
    Object option = findOption(data);
    // A value matching no option is refused, and nothing is pasted.
    if (option == null)
      return false;
    return super.pasteObject(table, option, pasteRow, pasteCol);
  }

  private Object findOption(Object data) {
    if (data == null)
      return null;
    if (d_options.contains(data))
      return data;
    // Only the pasted text is trimmed, not the option's: " Yes " matches the option "Yes". The
    // first option with equal text wins.
    String text = data.toString().trim();
    for (Object option : d_options)
      if (option != null && option.toString().equals(text))
        return option;
    return null;
  }
}
