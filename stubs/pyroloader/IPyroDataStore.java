// Stand-in for the outside viewer's loader API (not available): a loaded model, read from a model or
// FDS file, whose contents the viewer gets as the pyroloader types below.
package pyroloader;

import java.awt.Component;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.geom.IPyroDisplayProps;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.Texture;

public interface IPyroDataStore
{
	String getEltaBexRevision();

	void readEltaBex(String fileName, PyroLoadOptions options) throws Exception;

	void readEltaBex(Component parent, String fileName, PyroLoadOptions options) throws Exception;

	void readFDS(String fileName, PyroLoadOptions options) throws Exception;

	void readFDS(Component parent, String fileName, PyroLoadOptions options) throws Exception;

	IPyroDisplayProps getDisplayProps();

	Collection<IPyroSurface> getSurfaces();

	IPyroSurface getSurface(Surface surf);

	IPyroGeom getNodeAsGeom(IGeomNode node);

	IPyroGeomNode getNode(IGeomNode node);

	IPyroPrimProps getProps(IPrimProps props);

	IPrimProps getNativeProps(IPyroPrimProps props);

	IPyroGeom getGeom(IGeom geom);

	PyroTexture getTexture(Texture texture);

	PyroPoint3d getPoint(Point3d p);

	PyroPoint3d[] getPoints(Point3d... points);
}
