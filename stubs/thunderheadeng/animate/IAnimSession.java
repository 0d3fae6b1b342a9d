// Stand-in for the maker's thunderheadeng library (not available): IAnimSession, one running
// animation session that animated objects (such as view tools) are driven by, frame after frame.
package thunderheadeng.animate;

/**
 * A running animation session; callers only pass it on.
 */
public interface IAnimSession
{
}
