package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Rendering properties associated with primitives.
 *
 * <p>Implementers are immutable value objects.
 */
public interface IPrimProps extends Serializable, ILegacy_2012_1 {
	
	public Color getColor();
	
	public boolean getCullFace();
	
	public IMaterial getMaterial();
	
	public double getEdgeWidth();
	
	public double getPointSize();
	
	/**Computes a hash code consistent with {@link #equals}.*/
	public int hashCode();
	
	/**Compares for equality.*/
	public boolean equals(Object o);
	
	/**Converts to the current properties type.*/
	@Override
	public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 legacyDict);
	
	public static abstract class AProps implements IPrimProps {
		static final long serialVersionUID = 1L;
		
		public final Color color;
		
		public AProps(Color color) {
			this.color = color;
		}
		
		public int hashCode() {
			// Each term is summed, so the same values always give the same hash code no matter
			// which subclass holds them. This matches equals, which compares through the getters.
			int h = 0x0052334F;
			h += theUtil.hashCode(getCullFace());
			h += theUtil.hashCode(getEdgeWidth());
			h += theUtil.hashCode(getPointSize());
			h += theUtil.hashCode(getColor());
			h += theUtil.hashCode(getMaterial());
			return h;
		}
		
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			
			// Any IPrimProps can compare equal, even one of another subclass, as long as the
			// getter values match. For example, a Face and a GenericProps holding the same values
			// are equal.
			if (!(obj instanceof IPrimProps)) {
				return false;
			}
			
			final IPrimProps o = (IPrimProps)obj;
			return
					getCullFace() == o.getCullFace() &&
					getEdgeWidth() == o.getEdgeWidth() &&
					getPointSize() == o.getPointSize() &&
					theUtil.equal(getColor(), o.getColor()) &&
					theUtil.equal(getMaterial(), o.getMaterial());
		}
		
		/**@return number of primitives represented by this properties*/
		public int getNumRepresentedPrims() {
			return 1;
		}
		
		public Color getColor() {
			return color;
		}
		
		public IMaterial getMaterial() {
			return null;
		}
		
		public boolean getCullFace() {
			return false;
		}
		/**@return default edge width of 1 pixel*/
		public double getEdgeWidth() {
			// The float literal widens exactly to 1.0.
			return 1.0f;
		}
		/**@return default point width of 1 pixel*/
		public double getPointSize() {
			return 1.0f;
		}
	}
	
	public static class Face extends AProps {
		static final long serialVersionUID = 1L;
		
		public final boolean cullFace;
		public final IMaterial material;
		
		public Face(Color color, IMaterial material, boolean cullFace) {
			super(color);
			this.material = material;
			this.cullFace = cullFace;
		}
		
		public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 legacyDict) {
			// Materials are not carried into the converted object, and a material is always
			// dropped to null. Conversion relies on there being no material here.
			assert material == null;
		
			// option bit 2 enables face culling
			int options = (cullFace ? 2 : 0);
			return new thunderheadeng.scene3d.geom.IPrimProps.Face(color, null, options);
		}
		
		public IMaterial getMaterial() {
			return material;
		}
		
		public boolean getCullFace() {
			return cullFace;
		}
	}
	
	public static class Edge extends AProps {
		static final long serialVersionUID = 1L;
		
		public final double edgeWidth;
		
		public Edge(Color color, double edgeWidth) {
			super(color);
			this.edgeWidth = edgeWidth;
		}
		
		public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 legacyDict) {
			return new thunderheadeng.scene3d.geom.IPrimProps.Edge(color, edgeWidth, thunderheadeng.scene3d.geom.IPrimProps.DEF_STIPPLE, 0);
		}
		
		public double getEdgeWidth() {
			return edgeWidth;
		}
	}
	
	public static class Vertex extends AProps {
		static final long serialVersionUID = 1L;
		
		public final double pointSize;
		
		public Vertex(Color color, double pointSize) {
			super(color);
			this.pointSize = pointSize;
		}
		
		public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 legacyDict) {
			return new thunderheadeng.scene3d.geom.IPrimProps.Vertex(color, pointSize);
		}
		
		public double getPointSize() {
			return pointSize;
		}
	}
	
	public static class GenericProps extends AProps {
		static final long serialVersionUID = 1L;
		
		public final IMaterial material;
		public final boolean cullFace;
		public final double edgeWidth;
		public final double pointSize;
		
		public GenericProps(
				Color color, IMaterial material, boolean cullface, 
				double edgeWidth, double pointSize) {
			super(color);
			this.cullFace = cullface;
			this.material = material;
			this.edgeWidth = edgeWidth;
			this.pointSize = pointSize;
		}
		
		public thunderheadeng.scene3d.geom.IPrimProps fromLegacy(LegacyDictionary_2012_1 legacyDict) {
			assert material == null;
		
			// option bit 2 enables face culling
			int options = (cullFace ? 2 : 0);
			return new thunderheadeng.scene3d.geom.IPrimProps.GenericProps(color, null, edgeWidth, thunderheadeng.scene3d.geom.IPrimProps.DEF_STIPPLE, pointSize, options);
		}
		
		public boolean getCullFace() {
			return cullFace;
		}
		
		public IMaterial getMaterial() {
			return material;
		}
		
		public double getEdgeWidth() {
			return edgeWidth;
		}
		
		public double getPointSize() {
			return pointSize;
		}
		
		/**Returns a properties object optimized for specific primitive types.
		 * Returns the receiver (this) if no optimized object can be constructed.
		 * @param primTypes
		 * 		primitive types, which are bits that can be added together
		 * 		to create a bit-vector
		 */
		public IPrimProps optimize(int primTypes) {
			return optimize(this, primTypes);
		}
		
		/**Returns an optimized properties object.
		 * Returns the <code>props</code> object if no new object can be constructed.
		 * @param props		properties
		 * @param primTypes
		 * 		primitive types: 1 for faces, 2 for edges, 4 for vertices
		 */
		public static IPrimProps optimize(IPrimProps props, int primTypes) {
			switch (primTypes) {
				// The narrowed objects keep only the fields that matter for their primitive type,
				// so other getters return the AProps defaults.
				case 1: {
					return (props instanceof Face ? 
							props : new Face(props.getColor(), props.getMaterial(), props.getCullFace()));
				}
				case 4: {
					return (props instanceof Vertex ? 
							props : new Vertex(props.getColor(), props.getPointSize()));
				}
				case 2: {
					return (props instanceof Edge ? 
							props : new Edge(props.getColor(), props.getEdgeWidth()));
				}
				default: {
					return props;
				}
			}
		}
	}
}
