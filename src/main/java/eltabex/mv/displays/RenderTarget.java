package eltabex.mv.displays;

/**
 * The render passes a display can contribute display objects to. Each display manager maps a
 * target to the scene (if any) that draws it.
 */
public enum RenderTarget {
	/** The model as drawn normally. */
	NORMAL,
	/** The caps that close geometry cut open by the clip region. */
	CLIP_CAPS
}
