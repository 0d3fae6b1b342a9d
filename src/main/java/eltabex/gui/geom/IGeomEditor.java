package eltabex.gui.geom;

import java.util.Collection;

import eltabex.domain.IPyroGeomSrc;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiPanel;

/**
 * Editor of the geometry of model objects, shown inside the object dialogs. It loads from and
 * saves to a selection of objects at once: values the objects disagree on are shown empty, and
 * empty values are left as they are on each object.
 *
 * @param <T> the type of geometry edited
 */
public interface IGeomEditor<T extends IGeom> {

	/** @return the name of the geometry, e.g. for the title of its section */
	public String getGeomName();

	/** @return the panel holding the editor's fields */
	public guiPanel getPanel();

	/** @return the number of faces of the geometry that take a surface (0: none, -1: not known) */
	public int getNumFaces();

	/** @return the names of the faces, or null when there are none */
	public String[] getFaceNames();

	/**
	 * @return for each face of the editor, the index of the geometry's face it stands for; null
	 * when they are in the same order
	 */
	public int[] getFaceOrder(IGeomNode geom);

	/** Shows the geometry of the objects. */
	public void load(Collection<? extends IPyroGeomSrc> geoms);

	/** Applies the values entered to the objects. */
	public void save(Collection<? extends IPyroGeomSrc> geoms);

	/**
	 * @return true if the values entered can be applied to the objects
	 */
	public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify);
}
