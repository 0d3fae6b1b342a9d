// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the renderer's copy of a material's attributes.
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IMatAttrs;

/** The renderer's copy of the attributes of a material; updated when the material changes. */
public class NativeMaterial
{
	private IMatAttrs d_attrs;

	public NativeMaterial(IMatAttrs attrs)
	{
		d_attrs = attrs;
	}

	public IMatAttrs getAttributes()
	{
		return d_attrs;
	}

	public void setAttributes(IMatAttrs attrs)
	{
		d_attrs = attrs;
	}
}
