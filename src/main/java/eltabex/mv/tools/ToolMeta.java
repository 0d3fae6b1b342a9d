package eltabex.mv.tools;

/**
 * Data registered with a drawing tool in the tool manager: the kind of model object the tool
 * creates from what is drawn (null when it creates none).
 */
public class ToolMeta
{
	/**
	 * Null when the tool creates no object.
	 */
	public final DrawProps.ObjType objCreateType;

	public ToolMeta(DrawProps.ObjType objCreateType)
	{
		this.objCreateType = objCreateType;
	}
}
