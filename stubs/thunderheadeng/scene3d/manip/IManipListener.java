// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): listener of the drags run by a ManipMgr.
package thunderheadeng.scene3d.manip;

/**
 * Told when a handle drag starts and when it ends.
 */
public interface IManipListener
{
	void manipChanged(ManipEvent evt);
}
