package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.util.List;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IPolygon;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Mesh;

import thunderheadeng.geometry.objs.elem.IElemSource;

/**Provides UV texture coordinate generation functionality during collation.*/
public interface ITexCoordGenerator extends ILegacy_2012_1 {
	/**Generates UV coordinate data for the given face in a polygonal format.
	 * @param faceIx	index of the face in the source
	 * @param face		the face which was converted to polygonal geometry
	 * @param props		display properties, if any
	 * @param texuv		an array to populate with UV coordinates
	 */
	public void generate(int faceIx, IPolygon face, IPrimProps props,
			List<Point2d> texuv);
	
	/**Generates UV coordinate data for the given face in a triangulated format.
	 * @param faceIx	index of the face in the source
	 * @param face		the face from which the triangulated mesh was generated
	 * @param props		display properties, if any
	 * @param triangulated	irregular mesh of triangles produced for the face.
	 * @param texuv		an array to populate with UV coordinates
	 */
	public void generate(int faceIx, IFace face, IPrimProps props, 
			Mesh triangulated, List<Point2d> texuv);

	/**Returns the current texture coordinate source.*/
	@Override
	public IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 legacyDict);
}
