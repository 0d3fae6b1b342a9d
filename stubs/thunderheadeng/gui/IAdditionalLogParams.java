// Stand-in for the maker's thunderheadeng library (not available): supplies program-specific
// lines for the crash log written by CrashCatcher.
package thunderheadeng.gui;

import java.util.List;

public interface IAdditionalLogParams
{
	/** Adds lines ("name: value") to the crash log. */
	public void getAdditionalParams(List<String> params);
}
