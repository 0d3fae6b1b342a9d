// Stand-in for the maker's thunderheadeng library (not available): ColorChangedEvent, sent by a
// ColorMgr when its current scheme or one of its colors changed (listeners read the new colors).
package thunderheadeng.gui.colorscheme;

public class ColorChangedEvent
{
}
