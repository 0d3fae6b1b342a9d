package eltabex.legacy_2012_1.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

import lombok.SneakyThrows;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.IPyroGeomSrc;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.FDSObject;
import eltabex.legacy_2012_1.domain.geom.GenericGeomSrc;
import eltabex.legacy_2012_1.domain.geom.IHole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.IObstruction;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.TransformedGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPropsSrc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.PropsBuilder;
import eltabex.legacy_2012_1.thunderheadeng.util.CompositeTask;

public class ExplodeTask
	extends
		CompositeTask<PyroMod>
{
	public ExplodeTask(PyroMod mediator, Collection<? extends IModelObj> objs)
	{
		super(mediator);
		
		Decorator<IObstruction> obstDec = new ObstDecorator();
		Decorator<IHole> holeDec = new EmptyDecorator<IHole>();
		List<IPyroObject> addObjs = new ArrayList<IPyroObject>();
		List<IPyroObject> delObjs = new ArrayList<IPyroObject>();
		
		for (IModelObj obj : objs)
		{
			List<IGeom> explodedGeom = explodeGeom(obj);
			// Objects whose geometry cannot be exploded are skipped and are neither deleted nor
			// replaced.
			if (explodedGeom == null) continue;
			List<? extends IPyroObject> newObjs = Collections.<IPyroObject>emptyList();
			
			if (obj instanceof IObstruction)
			{
				newObjs = explodeFDSObject((IObstruction)obj, explodedGeom, obstDec);
			}
			else if (obj instanceof IHole)
			{
				newObjs = explodeFDSObject((IHole)obj, explodedGeom, holeDec);
			}
			else if (obj instanceof GenericGeomSrc)
			{
				newObjs = explode((GenericGeomSrc)obj, explodedGeom);
			}
			
			IPyroObject toAdd;
			// A single resulting piece replaces the original directly; more pieces are wrapped in
			// a group that keeps the original's name.
			if (newObjs.size() == 1) toAdd = newObjs.get(0);
			else
			{
				ModelComposite group = new ModelComposite(obj.getName());
				group.addAll(newObjs);
				toAdd = group;
			}
			
			delObjs.add(obj);
			addObjs.add(toAdd);
		}
		
		if (!addObjs.isEmpty())
		{
			// The replacement runs inside a select task so the new objects become selected.
			SelectTask task = new SelectTask(mediator, addObjs);
			task.addTask(Tasks.replace(delObjs, addObjs, true));
			addTask(task);
		}
	}
	
	private static List<GenericGeomSrc> explode(GenericGeomSrc obj, List<IGeom> explodedGeoms)
	{
		IPropsSrc masterProps = obj.getDisplayProps();
		List<GenericGeomSrc> result = new ArrayList<GenericGeomSrc>(explodedGeoms.size());
		// Display properties are split by primitive ranges, in the same order as the exploded
		// pieces, so the offset advances by each piece's count.
		int primOffset = 0;
		for (IGeom geom : explodedGeoms)
		{
			int numPrims = geom.getNumPrims(7);
			
			PropsBuilder props = new PropsBuilder();
			props.add(masterProps.subset(primOffset, numPrims), numPrims, false);
			IPropsSrc newProps = props.finalizeProps();
			
			GenericGeomSrc newObj = (GenericGeomSrc)obj.clone();
			newObj.setGeom(geom, true);
			newObj.setDisplayProps(newProps);
			result.add(newObj);
			primOffset += numPrims;
		}
		return result;
	}
	
	@SneakyThrows
	private static <T extends FDSObject> List<T> explodeFDSObject(T obj, List<IGeom> explodedGeoms, Decorator<T> decorator)
	{
		Color[] colors = obj.getColors();
		int colorIx = 0;
		
		decorator.begin(obj);
		List<T> newObjs = new ArrayList<T>(explodedGeoms.size());
		for (IGeom geomObj : explodedGeoms)
		{
			int numColors = geomObj.getNumPrims(7);
			Color[] subColors = subArray(colors, colorIx, numColors);
			colorIx += numColors;
			
			// Each piece clones the original, so it keeps every other setting, and then gets its
			// own geometry and slice of colors.
			T newObj = (T)obj.clone();
			newObj.setGeom(geomObj, true);
			newObj.setColors(subColors);
			decorator.decorateNext(newObj);
			
			newObjs.add(newObj);
		}
		return newObjs;
	}
	private static List<IGeom> explodeGeom(IPyroGeomSrc obj)
	{
		IGeom geom = obj.getGeom();
		Matrix4d xform = null;
		if (geom instanceof TransformedGeom)
		{
			TransformedGeom tg = (TransformedGeom)geom;
			// Nested transforms are collapsed into one matrix, which is then reapplied to each
			// exploded piece.
			tg = TransformedGeom.collapse(tg);
			xform = tg.xform;
			geom = tg.geom;
		}
		
		if (geom instanceof GeomGroup && geom.canExplode())
		{
			List<IGeom> resultGeom = new ArrayList<IGeom>();
			geom.explode(resultGeom);
			
			if (xform != null)
			{
				for (int i = 0; i < resultGeom.size(); i++)
				{
					IGeom xformed = resultGeom.get(i).transform(xform, IGeom.XformOp.RETAINED);
					resultGeom.set(i, xformed);
				}
			}
			return resultGeom;
		}
		// A null result means the object cannot be exploded.
		return null;
	}
	private static <T> T[] subArray(T[] baseArray, int offset, int count)
	{
		// A one-element array is treated as a uniform value and is shared by every piece rather
		// than sliced.
		if (baseArray.length == 1) return baseArray;
		return Arrays.copyOfRange(baseArray, offset, offset + count);
	}
	
	
	private interface Decorator<T extends FDSObject>
	{
		void begin(T obj);
		void decorateNext(T newObj);
	}
	
	private static class ObstDecorator
			implements
				Decorator<IObstruction>
	{
		private Surface[] d_surfs;
		private int d_surfIx;
		
		public void begin(IObstruction obj)
		{
			d_surfs = obj.getSurfaces();
			d_surfIx = 0;
		}
		
		public void decorateNext(IObstruction newObj)
		{
			// Surfaces are sliced with a different primitive count than the colors, but they use
			// the same running offset scheme.
			int numSurfs = newObj.getGeom().getNumPrims(1);
			Surface[] subSurfs = subArray(d_surfs, d_surfIx, numSurfs);
			d_surfIx += numSurfs;
			
			newObj.setSurfaces(subSurfs);
		}
	}
	
	private static class EmptyDecorator<T extends FDSObject>
			implements
				Decorator<T>
	{
		public void begin(T obj)
		{
		}
		public void decorateNext(T newObj)
		{
		}
	}
	
	
}
