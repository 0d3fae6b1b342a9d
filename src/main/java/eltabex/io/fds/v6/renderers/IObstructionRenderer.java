package eltabex.io.fds.v6.renderers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IObstruction;

/**
 * Renderer for obstructions that exposes the indices of the OBST records it wrote.
 */
public interface IObstructionRenderer extends IFDS6Renderer
{
	/**
	 * By default an obstruction renderer claims every IObstruction.
	 */
	@Override
	default void getPyroTypes(Set<Class<? extends IPyroObject>> types)
	{
		// IObstruction.class covers every implementation; a renderer that handles fewer
		// obstruction classes overrides this.
		types.add(IObstruction.class);
	}

	/**
	 * @return map from each IObstruction to the indices of its obstructions in the written FDS file
	 */
	public Map<IObstruction, List<Integer>> getObstIxes();
}
