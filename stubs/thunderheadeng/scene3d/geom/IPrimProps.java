// Stand-in for the maker's native 3D renderer (thunderheadeng.scene3d, not available): the display properties of one primitive (color, material, option bits, edge width and stipple, point size). Value objects.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

/**
 * The display properties of a primitive. Immutable values: equal properties display alike, and
 * the set methods return changed copies. Option bit 2 culls back faces.
 */
public interface IPrimProps extends Serializable
{
	/** A solid line. */
	public static final int DEF_STIPPLE = 0xffff;

	/** Properties for primitives that have none of their own. */
	public static final IPrimProps DEF = new GenericProps(Color.WHITE, null, 1.0, DEF_STIPPLE, 1.0, 0);

	/** @return the color, or null if the material gives it. */
	public Color getColor();

	/** @return the material, or null. */
	public IMaterial getMaterial();

	/** @return the option bits. */
	public int getOptions();

	/** @return true if all the given option bits are set. */
	public default boolean testOptions(int bits)
	{
		return (getOptions() & bits) == bits;
	}

	public IPrimProps setColor(Color color);

	public IPrimProps setMaterial(IMaterial material);

	public IPrimProps setOptions(int options);

	/** Color and options, equality by class and values. */
	public static abstract class AProps implements IPrimProps
	{
		private static final long serialVersionUID = 1L;

		public final Color color;
		public final int options;

		protected AProps(Color color, int options)
		{
			this.color = color;
			this.options = options;
		}

		@Override
		public Color getColor()
		{
			return color;
		}

		@Override
		public IMaterial getMaterial()
		{
			return null;
		}

		@Override
		public int getOptions()
		{
			return options;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			if (obj == null || obj.getClass() != getClass())
				return false;
			AProps p = (AProps) obj;
			return options == p.options && Objects.equals(color, p.color) && Objects.equals(getMaterial(), p.getMaterial());
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(getClass(), color, options, getMaterial());
		}

		@Override
		public String toString()
		{
			return getClass().getSimpleName() + "[color=" + color + ", material=" + getMaterial() + ", options=" + options + "]";
		}
	}

	/** Properties of faces. */
	public static class Face extends AProps
	{
		private static final long serialVersionUID = 1L;

		public final IMaterial material;

		public Face(Color color, IMaterial material, int options)
		{
			super(color, options);
			this.material = material;
		}

		@Override
		public IMaterial getMaterial()
		{
			return material;
		}

		@Override
		public Face setColor(Color c)
		{
			return new Face(c, material, options);
		}

		@Override
		public Face setMaterial(IMaterial m)
		{
			return new Face(color, m, options);
		}

		@Override
		public Face setOptions(int o)
		{
			return new Face(color, material, o);
		}
	}

	/** Properties of edges: width in pixels and stipple pattern (16 bits). */
	public static class Edge extends AProps
	{
		private static final long serialVersionUID = 1L;

		public final double width;
		public final int stipple;

		public Edge(Color color, double width, int stipple, int options)
		{
			super(color, options);
			this.width = width;
			this.stipple = stipple;
		}

		@Override
		public Edge setColor(Color c)
		{
			return new Edge(c, width, stipple, options);
		}

		/** Edges have no material: this returns the edge unchanged. */
		@Override
		public Edge setMaterial(IMaterial m)
		{
			return this;
		}

		@Override
		public Edge setOptions(int o)
		{
			return new Edge(color, width, stipple, o);
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && width == ((Edge) obj).width && stipple == ((Edge) obj).stipple;
		}

		@Override
		public int hashCode()
		{
			return super.hashCode() * 31 + Objects.hash(width, stipple);
		}
	}

	/** Properties of points: size in pixels. */
	public static class Vertex extends AProps
	{
		private static final long serialVersionUID = 1L;

		public final double pointSize;

		public Vertex(Color color, double pointSize)
		{
			this(color, pointSize, 0);
		}

		public Vertex(Color color, double pointSize, int options)
		{
			super(color, options);
			this.pointSize = pointSize;
		}

		@Override
		public Vertex setColor(Color c)
		{
			return new Vertex(c, pointSize, options);
		}

		/** Points have no material: this returns the vertex unchanged. */
		@Override
		public Vertex setMaterial(IMaterial m)
		{
			return this;
		}

		@Override
		public Vertex setOptions(int o)
		{
			return new Vertex(color, pointSize, o);
		}

		@Override
		public boolean equals(Object obj)
		{
			return super.equals(obj) && pointSize == ((Vertex) obj).pointSize;
		}

		@Override
		public int hashCode()
		{
			return super.hashCode() * 31 + Double.hashCode(pointSize);
		}
	}

	/** Properties for primitives of any type. */
	public static class GenericProps extends AProps
	{
		private static final long serialVersionUID = 1L;

		public final IMaterial material;
		public final double edgeWidth;
		public final int stipple;
		public final double pointSize;

		public GenericProps(Color color, IMaterial material, double edgeWidth, int stipple, double pointSize, int options)
		{
			super(color, options);
			this.material = material;
			this.edgeWidth = edgeWidth;
			this.stipple = stipple;
			this.pointSize = pointSize;
		}

		@Override
		public IMaterial getMaterial()
		{
			return material;
		}

		@Override
		public GenericProps setColor(Color c)
		{
			return new GenericProps(c, material, edgeWidth, stipple, pointSize, options);
		}

		@Override
		public GenericProps setMaterial(IMaterial m)
		{
			return new GenericProps(color, m, edgeWidth, stipple, pointSize, options);
		}

		@Override
		public GenericProps setOptions(int o)
		{
			return new GenericProps(color, material, edgeWidth, stipple, pointSize, o);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (!super.equals(obj))
				return false;
			GenericProps p = (GenericProps) obj;
			return edgeWidth == p.edgeWidth && stipple == p.stipple && pointSize == p.pointSize;
		}

		@Override
		public int hashCode()
		{
			return super.hashCode() * 31 + Objects.hash(edgeWidth, stipple, pointSize);
		}
	}
}
