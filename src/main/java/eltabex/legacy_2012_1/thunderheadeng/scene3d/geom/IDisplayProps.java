package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

/**Geometry display properties.*/
public interface IDisplayProps {
	/**@return error in curve discretization.*/
	public double getCurveError();
	
	/**@return error in face discretization.*/
	public double getFaceError();
}
