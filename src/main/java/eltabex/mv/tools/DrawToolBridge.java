/*
 * Connects the current draw tool to the domain model. It follows tool switches, moving its
 * listener registration from the old ADrawTool to the new one, and receives that tool's update,
 * remove and finish events keyed by an integer id. Each id maps to a preview source shown through
 * the DisplayManager: either a GenericGeomSrc wrapping raw geometry with display props, or a
 * domain object built by the tool's DrawProps for the ToolMeta create type. On a committed finish
 * the previews are cloned, grouped under the tree root each belongs to, and added in one
 * SelectTask that also selects them. Mesh-split tools instead run a split task using the tool's
 * planes.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.PyroTaskManager;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.ActionsMesh;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Task;

public class DrawToolBridge implements ADrawTool.Listener, ToolManager.ToolChangeListener
{
    private final PyroMod d_domain;
    private final ModelView d_mv;
    private final DisplayManager d_dispMgr;
    private final ToolManager d_toolMgr;
    /**
     * Preview sources keyed by the draw tool's event id. These values are exactly what the display
     * manager shows and what isInteractive checks, and they are emptied when a draw tool is
     * switched away.
     */
    private final Map<Integer, IPyroGeomSrc> d_geomMap;
    
    public DrawToolBridge(PyroMod domain, ModelView mv, DisplayManager dispMgr, ToolManager tools)
    {
        d_domain = domain;
        d_mv = mv;
        d_dispMgr = dispMgr;
        d_toolMgr = tools;
        d_geomMap = new HashMap<Integer, IPyroGeomSrc>();

        // A tool that is already current never triggers toolWillChanged, so it has to be
        // registered here.
        Tool currTool = tools.getCurrentTool();
        if (currTool instanceof ADrawTool) {
            ((ADrawTool)currTool).addListener(this);
        }
        tools.addToolChangeListener(this);
    }
    
    // requests whether an object is part of internal list
    // used when rendering to exclude composed drawing objs
    public boolean isInteractive(Object obj) {
        // This is a linear scan over the preview values, matched by equals.
        return d_geomMap.values().contains(obj);
    }
    
    // tool switch events
    public void toolWillChanged(Tool oldTool, Tool newTool)
    {
        if (oldTool instanceof ADrawTool)
        {
            // All previews leave the display before the map is cleared, so nothing drawn by the
            // old tool stays on screen.
            d_dispMgr.remove(d_geomMap.values());
            d_geomMap.clear();
            
            // remove listener
            ((ADrawTool)oldTool).removeListener(this);
        }
        
        // add listener
        if (newTool instanceof ADrawTool)
            ((ADrawTool)newTool).addListener(this);
    }
    
    /**
     * Re-applies the current DrawProps to every domain-object preview. GenericGeomSrc previews are
     * skipped because they carry their own display props. When updateObject hands back a different
     * instance, the map entry and the displayed object are swapped.
     */
    public void updateProps()
    {
        Tool tool = d_toolMgr.getCurrentTool();
        if (!(tool instanceof ADrawTool))
            return;
        
        DrawProps props = ((ADrawTool)d_toolMgr.getCurrentTool()).getProps();
        ToolMeta meta = getMeta();
        if (meta == null || meta.objCreateType == null)
            return;
        
        for (Map.Entry<Integer, IPyroGeomSrc> entry : d_geomMap.entrySet()) {
            IPyroGeomSrc oldObj = entry.getValue();
            if (oldObj instanceof GenericGeomSrc)
                continue;
            
            IPyroGeomSrc newObj = props.updateObject(oldObj, meta.objCreateType);
            if (newObj != oldObj) {
                // Setting an entry's value is not a structural change, so iterating over the
                // HashMap can continue.
                entry.setValue(newObj);
                d_dispMgr.remove(oldObj);
                d_dispMgr.add(newObj);
            }
        }
    }
    
    // add event
    public void updateGeom(int id, IGeomNode geom, IPropsSrc displayProps)
    {
        IPyroGeomSrc geomSrc = d_geomMap.get(id);
        
        // The source kind must match the event: display props call for a GenericGeomSrc, and no
        // display props call for a domain object. For example, if id 0 holds a wall object and an
        // update arrives with display props, the wall is removed and a GenericGeomSrc is built in
        // its place.
        if (geomSrc != null && (!(geomSrc instanceof GenericGeomSrc) && displayProps != null || 
            geomSrc instanceof GenericGeomSrc && displayProps == null))
        {
            // obj type change - remove existing and replace
            remove(id);
            geomSrc = null;
        }
        
        if (geomSrc == null) {
            // new obj
            geomSrc = newGeomSrc(geom, displayProps);
            // If no source can be built because there is no ToolMeta or create type, the id stays
            // unmapped and the next update tries again.
            if (geomSrc == null)
                return;
            
            d_geomMap.put(id, geomSrc);
            d_dispMgr.add(geomSrc);
        }
        else {
            // update geom
            updateGeomSrc(geomSrc, geom, displayProps);
            // An existing source is changed in place, and then only its displays are refreshed.
            d_dispMgr.updateDisplays(geomSrc);
        }
    }
    
    private IPyroGeomSrc newGeomSrc(IGeomNode geom, IPropsSrc displayProps)
    {
        // construct new obj
        // there are two ways depending on how tool was constructed
        
        // 1. generic geom  - wrap as generic geom src
        if (displayProps != null)
        {
            // wrap as generic geom src
            return new GenericGeomSrc("", geom, displayProps);
        }
        
        // Domain objects need the tool's ToolMeta create type; without it, newGeomSrc returns
        // null.
        ToolMeta meta = getMeta();
        if (meta == null || meta.objCreateType == null)
            return null;
        
        DrawProps props = ((ADrawTool)d_toolMgr.getCurrentTool()).getProps();
        return props.newObject(meta.objCreateType, geom);
    }

    private void updateGeomSrc(IPyroGeomSrc geomSrc, IGeomNode geom, IPropsSrc displayProps)
    {
        // update current geom source
        
        if (geomSrc instanceof GenericGeomSrc && displayProps != null)
        {
            // A generic source takes both the new geometry and the new display props.
            geomSrc.setGeom(geom.bakeIfRecommended());
            ((GenericGeomSrc)geomSrc).setDisplayProps(displayProps);
        }
        else
        {
            ToolMeta meta = getMeta();
            if (meta == null || meta.objCreateType == null)
                return;

            DrawProps props = ((ADrawTool)d_toolMgr.getCurrentTool()).getProps();
            // finalizeGeom may return null, in which case the source keeps its previous geometry.
            geom = props.finalizeGeom(geomSrc, meta.objCreateType, geom);
            if (geom != null)
                geomSrc.setGeom(geom.bakeIfRecommended());
        }
    }

    // remove event
    public void remove(int id)
    {
        // Removing an unknown id does nothing.
        IPyroGeomSrc geomSrc = d_geomMap.remove(id);
        if (geomSrc != null)
            d_dispMgr.remove(geomSrc);
    }
    
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public void finish(boolean commit)
    {
        // An uncommitted or empty finish does nothing, and previews remain mapped until remove
        // events or a tool switch clear them.
        if (!d_geomMap.isEmpty() && commit)
        {
            if (getMeta() != null && getMeta().objCreateType == DrawProps.ObjType.MESH_SPLIT) {
                // handle mesh splitting as a special case
                finishMeshSplit();
                return;
            }
            
            // clone current geoms and store in a map of owner compsoites
            // and a list of geometries
            List<IPyroGeomSrc> finalGeoms = new ArrayList<IPyroGeomSrc>(d_geomMap.size());
            Map<Composite, List<IPyroGeomSrc>> rootMap =
                new LinkedIdentityHashMap<Composite, List<IPyroGeomSrc>>();
            for (IPyroGeomSrc geom : d_geomMap.values())
            {
                // Clones are added to the model, so the mapped previews stay owned by this bridge
                // and its display.
                geom = (IPyroGeomSrc) geom.clone();
                
                // if unique slice and it already exists abort (whole transaction)
                if (geom instanceof PlanarSlice && !d_domain.getSlcfList().isUnique((PlanarSlice)geom))
                    return;
                if (geom instanceof VolumeSlice && !d_domain.getSlcf3dList().isUnique((VolumeSlice)geom))
                    return;
                
                finalGeoms.add(geom);
                
                Object root = TVEntryPoints.ep(geom).getCategoryRoot(d_domain, geom);
                
                // Objects whose category root is the model composite go into the view's new
                // obstruction group instead.
                if (root instanceof ModelComposite)
                    // for shapes put it in a new composite
                    root = d_mv.getNewObstructionGroup();
                
                // A geometry whose root is not a Composite is still selected through finalGeoms
                // but gets no add task.
                if (root instanceof Composite)
                {
                    List<IPyroGeomSrc> list = rootMap.get(root);
                    if (list == null) {
                        list = new ArrayList<IPyroGeomSrc>();
                        rootMap.put((Composite) root, list);
                    }
                    list.add(geom);
                }
            }
            
            // something in draw clipboard should always be added to hierarchy
            // but this render object will have no 'parent' go figure out
            // where they should go and execute the add operation
            List<Task> tasks = new ArrayList<Task>();
            for (Map.Entry<Composite, List<IPyroGeomSrc>> entry : rootMap.entrySet())
            {
                List<IPyroGeomSrc> geoms = entry.getValue();
                
                IPyroObject obj = null;
                // A lone object is added directly; several objects under one root are wrapped in a
                // new group named after the first object.
                if (geoms.size() == 1)
                    obj = geoms.get(0);
                else if (geoms.size() > 1) {
                    Composite group = entry.getKey().newGroup(Util.getName(geoms.get(0)));
                    group.addAll(geoms);
                    obj = group;
                }
                
                assert(obj != null);
                // Each distinct class in the added hierarchy has its view filter switched on, so
                // the new objects are visible.
                Hierarchy.flattenComposites(Collections.singleton(obj)).stream()
                    .map(o -> o.getClass()).distinct()
                    .forEach(c -> showAllEntitiesOfObjectType(c));

                Composite parent = entry.getKey();
                // Objects the domain keys by name are added with AddAutoRenameTask and all others
                // with AddTask, both under the same root composite.
                if (Util.isKeyedByName(d_domain, obj))
                    tasks.add(new AddAutoRenameTask(parent, obj));
                else
                    tasks.add(new AddTask(entry.getKey(), obj));
            }

            Task t = null;
            // A single task runs on its own; otherwise all tasks are wrapped in one CompositeTask
            // so they run as a single operation.
            if (tasks.size() == 1)
                t = tasks.get(0);
            else {
                // start init sub task
                CompositeTask<PyroMod> ct = new CompositeTask<PyroMod>(d_domain);
                for (Task subTask : tasks)
                    ct.addTask(subTask);
                t = ct;
            }
            
            // The add work is nested in a SelectTask that selects the clones, and the task runs
            // with the option that keeps the current tool active.
            SelectTask selTask = new SelectTask(d_domain, finalGeoms);
            selTask.addTask(t);
            d_domain.getTaskManager().exec(selTask, Intl.intl("Add Object"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
        }
        
    }
    
    private void showAllEntitiesOfObjectType(Class<?> objClass)
    {
        d_mv.setViewFilterState(objClass, true);
    }
    
    private ToolMeta getMeta()
    {
        Tool tool = d_toolMgr.getCurrentTool();
        // The meta comes from the tool manager's props for the current tool; anything other than a
        // ToolMeta counts as none.
        Object meta = d_toolMgr.getProps(tool).meta;
        return meta instanceof ToolMeta ? (ToolMeta) meta : null;
    }

    private void finishMeshSplit()
    {
        PyroMod pyMod = EltaBex.getApp().getMediator();
        // The split planes come from the current plane tool, while the grids come from the
        // mediator's current selection, not from the drawn previews.
        DrawPlaneGeomTool tool = (DrawPlaneGeomTool) d_toolMgr.getCurrentTool();
        List<Plane3d> planes = tool.getPlanes();
        List<Grid> grids = new ArrayList<Grid>(pyMod.getSelectionModel().flatten(Grid.class));
        Task task = ActionsMesh.SplitMeshAction.taskSplit(grids, planes, pyMod.getDependencies(grids));
        // taskSplit can return null, and then nothing is executed.
        if (task != null)
            pyMod.getTaskManager().exec(task, Intl.intl("Split Meshes"), PyroTaskManager.OPT_RETAIN_CURR_TOOL);
    }
}
