// Stand-in for the maker's thunderheadeng geometry library (not available): builds a geometry's element property set from the elements of its pieces.
package thunderheadeng.geometry.objs.elem;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Collects element sources primitive range by range. Sources given with add and addUV start at
 * the current primitive; next moves on. Ranges without a source get the property's default (NO_UV
 * for texture coordinate sets).
 */
public class ElementsBuilder
{
	private final Map<Elements.ElemProp<?>, ElementBuilder<?>> d_props = new LinkedHashMap<>();
	private final Map<String, ElementBuilder<Point2d>> d_uvs = new LinkedHashMap<>();
	private int d_pos = 0;

	/** Sets the source of prop for count primitives from the current one. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void add(Elements.ElemProp<?> prop, IElemSource<?> elems, int count)
	{
		ElementBuilder builder = d_props.computeIfAbsent(prop, p -> new ElementBuilder(p.defVal));
		pad(builder, prop.defVal);
		builder.add(elems, count);
	}

	/** Sets the source of the texture coordinate set for count primitives from the current one. */
	public void addUV(String uvSet, IElemSource<Point2d> elems, int count)
	{
		ElementBuilder<Point2d> builder = d_uvs.computeIfAbsent(uvSet, s -> new ElementBuilder<>(Elements.NO_UV));
		pad(builder, Elements.NO_UV);
		builder.add(elems, count);
	}

	/** Moves the current primitive on by count. */
	public void next(int count)
	{
		d_pos += count;
	}

	/** Appends primitives offset to offset+count-1 of all elements of the set, and moves on. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void addRange(IPropertySet elems, int offset, int count)
	{
		for (Elements.ElemProp<?> prop : Elements.getAllElemProps())
			if (elems.isDefined(prop))
				add(prop, ((IElemSource) elems.get(prop)).subset(offset, count), count);
		for (Map.Entry<String, IElemSource<Point2d>> entry : elems.get(Elements.UV).entrySet())
			addUV(entry.getKey(), entry.getValue().subset(offset, count), count);
		next(count);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void pad(ElementBuilder builder, IElemSource<?> defVal)
	{
		if (builder.getNumPrims() < d_pos)
			builder.add(defVal, d_pos - builder.getNumPrims());
	}

	/** @return the elements of all primitives so far (Elements.NONE if all are defaults). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IPropertySet finish()
	{
		IPropertySet result = new PropertySet();
		for (Map.Entry<Elements.ElemProp<?>, ElementBuilder<?>> entry : d_props.entrySet()) {
			Elements.ElemProp prop = entry.getKey();
			pad(entry.getValue(), (IElemSource<?>) prop.defVal);
			result.set(prop, entry.getValue().finish());
		}
		if (!d_uvs.isEmpty()) {
			Map<String, IElemSource<Point2d>> uvs = new LinkedHashMap<>();
			for (Map.Entry<String, ElementBuilder<Point2d>> entry : d_uvs.entrySet()) {
				pad(entry.getValue(), Elements.NO_UV);
				uvs.put(entry.getKey(), entry.getValue().finish());
			}
			result.set(Elements.UV, uvs);
		}
		return Elements.finalizeElements(result);
	}
}
