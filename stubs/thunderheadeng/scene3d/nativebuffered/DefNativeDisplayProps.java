// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): display settings keeping the renderer's copy of each registered material.
package thunderheadeng.scene3d.nativebuffered;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Display settings: fixed tessellation tolerances, wireframe by predicate, and one renderer
 * material per material (kept until removed).
 */
public class DefNativeDisplayProps implements INativeDisplayProps
{
	private final Predicate<Object> d_isWireframe;
	private final Map<IMaterial, NativeMaterial> d_mats = new IdentityHashMap<>();

	public DefNativeDisplayProps(Predicate<Object> isWireframe)
	{
		d_isWireframe = isWireframe;
	}

	@Override
	public double getCurveError()
	{
		return .01;
	}

	@Override
	public double getFaceError()
	{
		return .1;
	}

	@Override
	public boolean isWireframe(Object assoc)
	{
		return d_isWireframe.test(assoc);
	}

	/** Makes the renderer's copy of the material. */
	public void registerMat(IMaterial m)
	{
		getNativeMat(m);
	}

	public void removeMat(IMaterial m)
	{
		d_mats.remove(m);
	}

	/** Copies the material's current attributes to the renderer's copy. */
	public void updateMat(IMaterial m)
	{
		getNativeMat(m).setAttributes(m.getAttributes());
	}

	/** @return the renderer's copy of the material, made when first asked for (null for null). */
	@Override
	public NativeMaterial getNativeMat(IMaterial m)
	{
		if (m == null)
			return null;
		return d_mats.computeIfAbsent(m, mat -> new NativeMaterial(mat.getAttributes()));
	}
}
