/*
 * Keeps the native material table inherited from DefNativeDisplayProps in step with the model.
 * Surfaces can be registered or removed in bulk from a model's surface manager. The event handler
 * applies material additions, removals and changes, then refreshes each surface whose appearance
 * changed. Wireframe decisions come from the predicate passed to the superclass.
 */
package eltabex.mv;

import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.appearance.Material;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.nativebuffered.DefNativeDisplayProps;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

public class PyroNativeProps extends DefNativeDisplayProps implements IEventObserver 
{
	private static final long serialVersionUID = 1L;

	public PyroNativeProps(Predicate<Object> isWireframe)
	{
		super(isWireframe);
	}

	public void removeAllMats(PyroMod mod)
	{
		for(Surface surf : mod.getSurfaceMgr().flatten())
            removeMat(surf);
	}

	public void addAllMats(PyroMod mod)
	{
		for(Surface surf : mod.getSurfaceMgr().flatten())
            registerMat(surf);
	}

	/**
	 * Within one batch, additions are handled first, then removals, then changes. Appearance
	 * events are handled separately by scanning the surfaces of the application mediator, not a
	 * model passed in, and surfaces with no appearance are skipped.
	 */
	@Override
    public void update(Events events)
    {
	    // handle added, removed and changed materials
		IEventRecord<IMaterial> surfEvts = events.getEvents(IMaterial.class);
        for(IMaterial tadded : surfEvts.getAddedObjs())
            registerMat(tadded);
        for(IMaterial tremoved : surfEvts.getRemovedObjs())
            removeMat(tremoved);
        for(IMaterial tchanged : surfEvts.getChangedObjs())
            updateMat(tchanged);

        // handle changes to appearances
        IEventRecord<Material> appEvts = events.getEvents(Material.class);
        if(appEvts.hasChangedObjs())
        {
            Set<Material> changedApps = appEvts.getChangedObjs();
            for(Surface surf : EltaBex.getApp().getMediator().getSurfaceMgr().flatten())
                if(surf.getAppearance() != null && changedApps.contains(surf.getAppearance()))
                    updateMat(surf);               
        }
    }
}
