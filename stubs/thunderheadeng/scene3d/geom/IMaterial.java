// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): a material that display properties refer to.
package thunderheadeng.scene3d.geom;

/** A material: its look is given by its attributes. */
public interface IMaterial
{
	public IMatAttrs getAttributes();
}
