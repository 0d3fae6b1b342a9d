/*
 * Mirrors a 3D model scene on the native side. Java holds the draw options and an optional model
 * transform, and writeNativeData serializes them. Object membership and cull boxes are sent as
 * separate native method calls through Native.manager. Mixed displayables are split by interface,
 * and large batches are cut into chunks of at most MAX_ARR_SIZE. Cull boxes travel as a flat array
 * of plane coefficients.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.thunderheadeng.geometry.ConvexHull;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Plane3d;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;
import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.Native;
import eltabex.legacy_2012_1.thunderheadeng.util.FilteredCollection;
import eltabex.legacy_2012_1.thunderheadeng.util.Keyable;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

public class ModelScene extends Scene
{
	private static final long serialVersionUID = 1481471511062920032L;
	
	/**
	 * Largest element count sent in one native call; execArrayMethod splits bigger collections
	 * into chunks of this size.
	 */
	private static final int MAX_ARR_SIZE = 10000;
	
	private SceneRenderOptions	d_drawProps = new SceneRenderOptions();
	/**
	 * Null means no model transform, and writeNativeData then writes only a false flag.
	 */
	private Matrix4d d_xform = null;
	
	public ModelScene()
	{
		markNativeDirty();
		nativeConstructed(ModelScene.class);
	}
	
	/**
	 * Sets the transformation matrix for the model.  All objects in this
	 * model will be transformed by this matrix on their way to the screen.
	 */
	public void setTransform(Matrix4d xform)
	{
		// The dirty mark is skipped when theUtil.equal reports the matrices equal. Otherwise the
		// caller's matrix reference itself is stored, so later edits to that matrix are not marked
		// dirty here.
		if(theUtil.equal(d_xform,xform)) return;
		d_xform = xform;
		markNativeDirty();
	}
	public Matrix4d getTransform(){ return d_xform; }
	
	
	@Override public Class resolveNativeClass(){ return ModelScene.class; }
	
	public void setDrawProps(SceneRenderOptions pdp)
	{
		// Null is rejected only when assertions are enabled, yet writeNativeData writes
		// d_drawProps unconditionally.
		assert(pdp != null);
		d_drawProps = pdp;
		markNativeDirty();
	}
	public SceneRenderOptions getDrawProps(){ return d_drawProps; }
	
	@Override public void writeNativeData(INativeStream writer)
	{
		super.writeNativeData(writer);
		writer.write(d_drawProps);
		
		// After the parent data and draw options comes a boolean presence flag. Only when a
		// transform is set do the matrix and then its inverse follow, each as 16 row-major
		// doubles.
		writer.writeBoolean(d_xform != null);
		if(d_xform != null)
		{
			// The inverse is computed on a copy so the stored transform is left unchanged.
			Matrix4d inverse = new Matrix4d(d_xform);
			inverse.invert();
			write(writer,d_xform);
			write(writer,inverse);
		}
	}
	private static void write(INativeStream writer, Matrix4d xform)
	{
		writer.writeDoubles
		(
			xform.m00,xform.m01,xform.m02,xform.m03,
			xform.m10,xform.m11,xform.m12,xform.m13,
			xform.m20,xform.m21,xform.m22,xform.m23,
			xform.m30,xform.m31,xform.m32,xform.m33
		);
	}

	
	
	//method ID's
	private static final int method_addRenderableObjects	= 0;
	private static final int method_removeRenderableObjects	= 1;
	private static final int method_addSceneObjects			= 2;
	private static final int method_removeSceneObjects		= 3;
	private static final int method_removeAllObjects		= 4;
	private static final int method_forceImmediate			= 5;
	private static final int method_addCullBox				= 6;
	private static final int method_removeCullBox			= 7;
	private static final int method_removeAllCullBoxes		= 8;
	
	public void forceImmediate(boolean force)
	{
		// Unlike the other native calls here, this one is followed at once by flush.
		Native.manager.execMethod(ModelScene.class,this,method_forceImmediate,force);
		Native.manager.flush();
	}
	//need to split objects and add or remove separately
	public void addObjects(IDisplayable... objs){ addObjects(Arrays.asList(objs)); }
	public void addObjects(Collection<? extends IDisplayable> objs)
	{
		// The same collection is passed twice, filtered once by IRenderable and once by
		// ISceneObject, so each kind goes through its own method ID.
		addRenderableObjects(new FilteredCollection(objs,IRenderable.class));
		addSceneObjects(new FilteredCollection(objs,ISceneObject.class));
	}
	public void removeObjects(IDisplayable... objs){ removeObjects(Arrays.asList(objs)); }
	public void removeObjects(Collection<? extends IDisplayable> objs)
	{
		removeRenderableObjects(new FilteredCollection(objs,IRenderable.class));
		removeSceneObjects(new FilteredCollection(objs,ISceneObject.class));
	}
	public void addRenderableObjects(IRenderable... objs){ addRenderableObjects(Arrays.asList(objs)); }
	public void addRenderableObjects(Collection<? extends IRenderable> objs)
	{
		execArrayMethod(method_addRenderableObjects,objs);
	}
	public void removeRenderableObjects(IRenderable... objs){ removeRenderableObjects(Arrays.asList(objs)); }
	public void removeRenderableObjects(Collection<? extends IRenderable> objs)
	{
		execArrayMethod(method_removeRenderableObjects,objs);
	}
	public void addSceneObjects(ISceneObject... objs){ addSceneObjects(Arrays.asList(objs)); }
	public void addSceneObjects(Collection<? extends ISceneObject> objs)
	{
		execArrayMethod(method_addSceneObjects,objs);
	}
	public void removeSceneObjects(ISceneObject... objs){ removeSceneObjects(Arrays.asList(objs)); }
	public void removeSceneObjects
	(
		Collection<? extends ISceneObject> objs
	)
	{
		execArrayMethod(method_removeSceneObjects,objs);
	}
	public void removeAllObjects()
	{
		Native.manager.execMethod(ModelScene.class,this,method_removeAllObjects);
	}
	
	
	private final void execArrayMethod
	(
		int methodID,
		Collection<? extends Keyable> objs
	)
	{
		// The chunk count is the ceiling of size / MAX_ARR_SIZE. For 25000 objects that is 2 plus
		// 1 for the remainder, giving 3 chunks. An empty collection gives 0 chunks and no native
		// call.
		int numArrs = objs.size()/MAX_ARR_SIZE;
		if(objs.size()%MAX_ARR_SIZE != 0) ++numArrs;
		
		Iterator<? extends Keyable> it = objs.iterator();
		int remaining = objs.size();
		// One array is reused for the full-size chunks, sized to the collection when it holds
		// fewer than MAX_ARR_SIZE elements.
		Object[] arr = new Object[Math.min(MAX_ARR_SIZE,remaining)];
		
		for(int m=0; m<numArrs; ++m)
		{
			final int count = Math.min(remaining,MAX_ARR_SIZE);
			// Only a last chunk after the first gets a fresh array sized to count, so for 25000
			// objects the third call carries 5000 elements. A single chunk already has the exact
			// size.
			if(m == numArrs-1 && m > 0)
				arr = new Object[count];
			
			for(int n=0; n<count; ++n)
				arr[n] = it.next();
			
			remaining -= count;
			Native.manager.execMethod
			(
				ModelScene.class,this,methodID,
				count,arr
			);
		}
	}
	
	private final Object[] getKeyableArray(final Collection<?> objs)
	{
		Collection<? extends Keyable> nativeObjs =
			new FilteredCollection<>(objs,Keyable.class);
		return nativeObjs.toArray(new Keyable[nativeObjs.size()]);
	}
	
	private static Object[] extractCHParams(ConvexHull ch)
	{
		// The flat layout is the plane count, then x, y, z and w for each plane.
		Object[] params = new Object[1 + ch.getPlanes().length*4];
		params[0] = ch.getPlanes().length;
		
		for(int m=0; m<ch.getPlanes().length; ++m) {
			Plane3d plane=ch.getPlanes()[m];
			// Four slots per plane follow the leading count, so plane 2 starts at (2<<2)+1 = 9.
			final int offset = (m<<2) + 1;
			params[offset+0] = plane.x;
			params[offset+1] = plane.y;
			params[offset+2] = plane.z;
			params[offset+3] = plane.w;
		}
		return params;
	}
	
	public void addCullBox(ConvexHull hull)
	{
		Object[] vals = extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class,this,method_addCullBox,vals);
	}
	public void removeCullBox(ConvexHull hull)
	{
		Object[] vals = extractCHParams(hull);
		Native.manager.execMethod(ModelScene.class,this,method_removeCullBox,vals);
	}
	public void removeAllCullBoxes()
	{
		Native.manager.execMethod(ModelScene.class,this,method_removeAllCullBoxes);
	}
}
