/*
 * Shared state and conversion steps for legacy geometry objects: the name, per-face surfaces,
 * color, visibility, a control input pin, texture origin and evacuation properties. Subclasses
 * call convertSurfs, convertOptions and convertProps from convert to fill a new domain object.
 */
package eltabex.legacy_2012_1.legacy.v31.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;
import java.util.Vector;

import eltabex.legacy_2012_1.domain.APyroObject;
import eltabex.legacy_2012_1.domain.GeomUtil;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.EvacProps;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.signals.IInPin;
import eltabex.legacy_2012_1.domain.signals.IOutPin;

public abstract class AbstractFDSObject extends APyroObject
	implements FDSObject
{
	static final long serialVersionUID = 1L;

	protected String d_name;
	protected Vector<IFace> d_faces;
	
	protected Color d_color = null;
	protected boolean d_visible = true;
	
	protected IInPin d_controlPin;
	
	protected TexOrigin d_texOrigin;
	
	protected EvacProps d_evac;
	
	/**
	 * Streams without evacuation properties leave d_evac null, so it is replaced with
	 * EvacProps.DEFAULT after reading.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
	ClassNotFoundException
	{
		in.defaultReadObject();
		
		if (d_evac == null)
			d_evac = EvacProps.DEFAULT;
	}
	
	protected Surface[] convertSurfs()
	{
		Surface[] surfs = new Surface[d_faces.size()];
		for (int i = 0; i < d_faces.size(); i++)
			surfs[i] = d_faces.get(i).getSurface();
		// When every face has the same surface, as judged by GeomUtil.isUniform, a one-element
		// array is returned instead of one entry per face.
		return GeomUtil.isUniform(surfs) ? new Surface[]{ surfs[0] } : surfs;
	}

	// builds the obstruction option bit flags
	protected static int convertOptions(boolean permitHoles,
			boolean thicken, boolean sawtooth)
	{
		// Bit 1 means thicken, bit 2 means no sawtooth and bit 4 permits holes; for example, holes
		// allowed, no thicken and sawtooth on give 4.
		int options = 0;
		if (permitHoles)
			options |= 4;
		if (thicken)
			options |= 1;
		if (!sawtooth)
			options |= 2;
		
		return options;
	}
	
	protected void convertProps(
			eltabex.legacy_2012_1.domain.geom.FDSObject obj,
			int solidOptions)
	{
		// connect pins
		Set<? extends IOutPin> connections = d_controlPin.getConnections();
		// Only the first connection that the set iterator yields is carried over.
		if (!connections.isEmpty())
			obj.getInputPin().connect((IOutPin)connections.iterator().next());
		
		obj.setEvac(d_evac);
		obj.setColors(d_color);
		obj.setVisible(d_visible);
		obj.setEnabled(isEnabled());
		
		// Options apply only to obstructions, while the texture origin goes to both obstructions
		// and vents.
		if (obj instanceof eltabex.legacy_2012_1.domain.geom.IObstruction)
		{
			((eltabex.legacy_2012_1.domain.geom.IObstruction)obj).setOptions(solidOptions, true);
			((eltabex.legacy_2012_1.domain.geom.IObstruction)obj).setTextureOrigin(d_texOrigin);
		}
		else if (obj instanceof eltabex.legacy_2012_1.domain.geom.Vent)
		{
			((eltabex.legacy_2012_1.domain.geom.Vent)obj).setTextureOrigin(d_texOrigin);
		}
	}

	public IInPin getInputPin()
	{
		return d_controlPin;
	}
}
