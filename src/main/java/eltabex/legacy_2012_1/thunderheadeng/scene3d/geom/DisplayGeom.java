package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.EmptyGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;

/**Collated display geometry.*/
public class DisplayGeom {
	public static final ITexCoordGenerator DEF_TEXCOORDGEN = new DefTexCoordGen();
	/**
	 * A shared empty instance that has no props entries, so any get on its props is out of range.
	 */
	public static final DisplayGeom EMPTY = new DisplayGeom(EmptyGeom.INSTANCE, new FlattenedProps());
	
	/**Geometry in this drawable.*/
	public final IGeom geom;
	/**Materials and other rendering properties for the geometry.*/
	public final IPropsSrc props;
	/**Texture coordinates for the geometry.*/
	public final ITexCoordGenerator texuv;
	
	/**Constructor.
	 * @param geom		geometry
	 * @param texuvGen	texture coordinate generator
	 * @param props		rendering properties
	 */
	public DisplayGeom(IGeom geom, ITexCoordGenerator texuvGen, IPropsSrc props) {
		this.geom = geom;
		this.props = props;
		this.texuv = texuvGen;
	}
	
	/**Constructs with default texture coordinate generation.
	 * @param geom		geometry
	 * @param props		rendering properties
	 */
	public DisplayGeom(IGeom geom, IPropsSrc props) {
		this(geom, DEF_TEXCOORDGEN, props);
	}
	
	/**Constructs with uniform properties.
	 * @param geom		geometry
	 * @param props		rendering properties to apply to all geometry
	 */
	public DisplayGeom(IGeom geom, IPrimProps props) {
		this(geom, new UniformProps(props));
	}
	
	/**Constructor with uniform properties and explicit coordinate generator.
	 * @param geom		geometry
	 * @param texuvGen	texture coordinate generator
	 * @param props		rendering properties to apply to all geometry
	 */
	public DisplayGeom(IGeom geom, ITexCoordGenerator texuvGen, IPrimProps props) {
		this(geom, texuvGen, new UniformProps(props));
	}
	
	/**Constructor using non-uniform properties.
	 * @param geom		geometry
	 * @param props		rendering properties. Properties are assigned to elemental primitives in the same order as they were added into PropsBuilder objects.
	 */
	public DisplayGeom(IGeom geom, IPrimProps... props) {
		this(geom, new FlattenedProps(props));
	}
	
	/**Constructor using non-uniform properties.
	 * @param geom		geometry
	 * @param texuvGen	texture coordinate generator
	 * @param props		rendering properties. Properties are assigned to elemental primitives in the same order as they were added into PropsBuilder objects.
	 */
	public DisplayGeom(IGeom geom, ITexCoordGenerator texuvGen, IPrimProps... props) {
		this(geom, texuvGen, new FlattenedProps(props));
	}
	
	/**
	 * Gives every vertex the same (0,0) coordinate. The one Point2d instance is added to the list
	 * many times, so changing one entry changes them all.
	 */
	private static class DefTexCoordGen implements ITexCoordGenerator, Serializable {
		static final long serialVersionUID = 1L;
		
		public IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 legacyDict) {
			return Elements.NO_UV;
		}
		
		public void generate(int faceIx, IPolygon face, IPrimProps props, List<Point2d> texuv) {
			Point2d defPoint = new Point2d(0.0,0.0);
			// Adds one coordinate for each point of each loop, so the count matches the polygon's
			// vertex order.
			for (int m=0; m < face.getNumLoops(); ++m) {
				for (int n=0; n < face.getNumPoints(m); ++n) {
					texuv.add(defPoint);
				}
			}
		}

		public void generate(int faceIx, IFace face, IPrimProps props, Mesh triangulated, List<Point2d> texuv) {
			Point2d defPoint = new Point2d(0.0,0.0);

			// add the default coordinate for each vertex.
			for (int m=0; m < triangulated.vertices.length; ++m) {
				texuv.add(defPoint);
			}
		}
		
		/**
		 * Keeps the instance a singleton through deserialization, so identity checks against
		 * DEF_TEXCOORDGEN still hold.
		 */
		private Object readResolve() throws ObjectStreamException {
			return DEF_TEXCOORDGEN;
		}
	}
}
