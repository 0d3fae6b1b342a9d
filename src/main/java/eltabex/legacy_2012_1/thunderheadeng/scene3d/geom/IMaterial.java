package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.awt.Color;

import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;

/**A material description. <b>Value semantics.</b>*/
public interface IMaterial {
	
	/**Generic value object equality method.*/
	public boolean equals(Object other);
	
	/**Generic hash code.*/
	public int hashCode();
	
	/**@return diffuse color or texture*/
	public Pair<Color,Image> getDiffuse();
	
	/**@return specular color or texture*/
	public Pair<Color,Image> getSpecular();
	
	/** @return normal texture*/
	public Image getNormal();
}
