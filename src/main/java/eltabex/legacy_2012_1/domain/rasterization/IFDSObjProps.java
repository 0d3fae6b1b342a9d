package eltabex.legacy_2012_1.domain.rasterization;

/**
 * The rasterization properties of a model object.
 */
public interface IFDSObjProps {

	/**
	 * The properties of the given face of the object.
	 */
	public FaceProps getFace(int ix);

	/**
	 * A fragment generator for the object with the given options.
	 */
	public IFragGenerator getFragGenerator(RasterizationOptions rastOptions);

	/**
	 * Whether thin parts of the object are thickened to at least one cell.
	 */
	public boolean thickenEnabled();

}
