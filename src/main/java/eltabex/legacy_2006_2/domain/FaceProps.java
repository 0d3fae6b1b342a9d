/*
 * Looks up display properties for a face by integer key: color, selection and visibility come from
 * the face's attached object, material from the face itself.
 */
package eltabex.legacy_2006_2.domain;

public class FaceProps implements IProps {
	public static final int OBJECT_COLOR = 0;
	public static final int OBJECT_SELECTED = 1;
	public static final int OBJECT_VISIBLE = 2;
	public static final int MATERIAL = 3;
	
	private final IFace d_face;
	
	public FaceProps(IFace face) {
		d_face = face;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T get(int prop) {
		switch(prop) {
			case OBJECT_COLOR: return (T)d_face.getAttachedObj().getColor();
			case OBJECT_SELECTED: return (T)Boolean.valueOf(d_face.getAttachedObj().isSelected());
			case OBJECT_VISIBLE: return (T)Boolean.valueOf(d_face.getAttachedObj().isVisible());
			case MATERIAL: return (T)d_face.getMaterial();
			// Unknown keys return null.
			default: return null;
		}
	}
}
