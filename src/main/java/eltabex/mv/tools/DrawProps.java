/*
 * Holds the settings that drawing tools use when they create or edit model objects, kept as a map
 * of typed properties and reset to defaults on construction and whenever the model changes. A
 * caller asks getPropTypes which properties matter for an object kind and geometry class, sets
 * their values, then calls newObject with the drawn geometry node. newObject reshapes that node
 * through finalizeGeom, builds the object for the kind, and then copies the current values onto it
 * through updateObject. update(Events) swaps out stored surfaces, particles, init templates,
 * devices and insertion controls whose referenced objects were removed; listeners hear of changes
 * only when fireStateChanged is called.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.actions.ActionsMesh;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.PlanarSurface;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.WallGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class DrawProps {
    /**
     * Object kinds a drawing tool can create. Each constant carries the default display name that
     * reset stores under the kind's name key; MESH_SPLIT has an empty one.
     */
    public static enum ObjType {
        OBSTRUCTION(Intl.intl("Obstruction")),
        HOLE(Intl.intl("Hole")),
        VENT(Intl.intl("Vent")),
        PART_CLOUD(Intl.intl("Particle Cloud")),
        INIT_REGION(Intl.intl("Init Region")),
        POINT_DEVC(Intl.intl("Device")),
        MESH(Intl.intl("MESH")),
        SLICE(Intl.intl("Slice")),
        SLICE3D(Intl.intl("3D Slice")),
        MESH_SPLIT(""),
        ZONE(Intl.intl("Zone")),
        HVAC_NODE(Intl.intl("Node")),
        HVAC_DUCT(Intl.intl("Duct"));
        
        public final String defName;
        
        private ObjType(String defName) {
            this.defName = defName;
        }
    }
    
    public static enum MeshCellType {
        FIXED_SIZE, FIXED_COUNT
    }
    
    public static enum GeomSpace {
        S0D, S1D, S2D, S3D;
    }

    /**
     * Typed key for one setting. Values are stored under the key string, so two Prop instances
     * with the same key read and write the same slot; this is how names are reached with a fresh
     * Prop built from getNameKey. The type parameter is checked only at compile time.
     */
    public static class Prop<DataT> {
        public final String key;

        public Prop(String key) {
            this.key = key;
        }
    }

    /**
     * Reset to S3D.
     */
    public static final Prop<GeomSpace> GEOM_SPACE = new Prop<GeomSpace>("GEOM_SPACE");

    public static final Prop<UnitDouble> THICKNESS = new Prop<UnitDouble>("THICKNESS");
    public static final Prop<UnitDouble> LOCATION = new Prop<UnitDouble>("LOCATION");
    /**
     * Direction for free point devices; finalizeGeom compares it with (0,0,-1) to decide whether
     * to pass an orientation at all.
     */
    public static final Prop<Vector3d> ORIENTATION = new Prop<Vector3d>("ORIENTATION");
    /**
     * Surface normal given to attached point devices when their geometry is built.
     */
    public static final Prop<Vector3d> NORMAL_SOLID = new Prop<Vector3d>("NORMAL_SOLID");
    public static final Prop<UnitDouble> HEIGHT = new Prop<UnitDouble>("HEIGHT");

    public static final Prop<Surface> SURFACE = new Prop<Surface>("SURFACE");
    public static final Prop<Color> COLOR = new Prop<Color>("COLOR");
    public static final Prop<Boolean> THICKEN = new Prop<Boolean>("THICKEN");
    public static final Prop<Boolean> PERMIT_HOLES = new Prop<Boolean>("PERMIT_HOLES");
    
    public static final Prop<Particle> PARTICLES = new Prop<Particle>("PARTICLES");
    public static final Prop<PartCloud.IDropletCount> DROP_COUNT = new Prop<PartCloud.IDropletCount>("DROP_COUNT");
    /**
     * v1 is the insertion mode, v2 an optional control bridge; a null v2 means the cloud's input
     * pin is left disconnected.
     */
    public static final Prop<Pair<PartCloud.IInsertion, ControlBridge>> INSERTION = new Prop<Pair<PartCloud.IInsertion, ControlBridge>>("INSERTION");
    
    public static final Prop<InitRegion> INIT = new Prop<InitRegion>("INIT");
    
    public static final Prop<IDevice> DEVC = new Prop<IDevice>("DEVC");
    
    /**
     * reset stores an empty map here, while the names that newObject and updateObject read come
     * from the separate per-kind keys built by getNameKey.
     */
    public static final Prop<Map<ObjType, String>> NAME = new Prop<Map<ObjType, String>>("NAME");
    /**
     * specify color for entities that may be colored, may be ignored.
     */
    public static final Prop<Boolean> SPECIFY_COLOR = new Prop<Boolean>("SPECIFY_COLOR");
    /**
     * specify a surface for entities that need a surface, may be ignored.
     */
    public static final Prop<Boolean> SPECIFY_SURFACE = new Prop<Boolean>("SPECIFY_SURFACE");
    /**
     * Option to remove texture UV (used to flatten textures related to UV mapping).
     * Not used on all entities.
     */
    public static final Prop<Boolean> REMOVE_TEX_UV = new Prop<Boolean>("REMOVE_TEX_UV");
    /**
     * Generic method for establishing a planar axis. Various applications
     * weather north or east, up or out.
     */
    public static final Prop<Geometry.Axis> AXIS = new Prop<Geometry.Axis>("AXIS");
    
    public static final Prop<Boolean> SLICE_VECTOR = new Prop<Boolean>("SLICE_VECTOR");
    public static final Prop<IQuantity> SLICE_QUANTITY = new Prop<IQuantity>("SLICE_QUANTITY");
    public static final Prop<Boolean> SLICE_CENTERED = new Prop<Boolean>("SLICE_CENTERED");

    public static final Prop<MeshCellType> CELL_TYPE = new Prop<MeshCellType>("CELL_TYPE");
    /**
     * Cells per axis in x, y, z order, used only when CELL_TYPE is FIXED_COUNT.
     */
    public static final Prop<int[]> CELL_COUNT = new Prop<int[]>("CELL_COUNT");
    /**
     * Cell edge lengths in x, y, z order, used when CELL_TYPE is FIXED_SIZE to derive the counts
     * and snap the mesh's far corner.
     */
    public static final Prop<UnitDouble[]> CELL_SIZE = new Prop<UnitDouble[]>("CELL_SIZE");
    
    //  Fields
    
    public final PyroMod d_mediator;
    /**
     * Keyed by Prop.key. Null values are allowed, so get returns null both for a stored null and
     * for a key never set.
     */
    private final Map<String, Object>       d_values;
    /**
     * ArrayDeque rejects null elements, so adding a null listener throws NullPointerException.
     */
    private final Collection<ChangeListener> d_listeners;
    
    //  Constructor and Initialization
    
    public DrawProps(PyroMod mediator                   ) {
        d_mediator = mediator;
        d_values = new HashMap<String, Object>();
        d_listeners = new ArrayDeque<ChangeListener>();
        
        // reset reads the surface manager and particle list through d_mediator, so it must run
        // after the mediator is assigned.
        reset();
    }
    
    //  Public Methods
    
    public void addChangeListener(ChangeListener listener) {
        d_listeners.add(listener);
    }
    
    /**
     * One event object is shared by every listener, called in the order they were added. Neither
     * set nor update calls this.
     */
    public void fireStateChanged() {
        final ChangeEvent evt = new ChangeEvent(this);
        
        for (ChangeListener listener : d_listeners) {
            listener.stateChanged(evt);
        }
    }
    
    public void update(Events events) {
        // A model change replaces every setting with its default and returns, skipping the removal
        // checks below.
        if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
            reset();
            return;
        }
        
        {
            // TODO make a simple property analyzer to reduce the intercode.
            // In particular it would match properties to types and coordinate reversions.
            // As it is this implementation is fragile; changes to object properties won't
            // necessarily be reflected on this object, depending on the exact type change.
            final IEventRecord<Surface> surfevts = events.getEvents(Surface.class);
            // A removed surface falls back to the surface manager's default surface.
            if (surfevts.getRemovedObjs().contains(get(SURFACE)))
                set(SURFACE, d_mediator.getSurfaceMgr().getDefaultSurfaceObj());
            
            final IEventRecord<Particle> partevts = events.getEvents(Particle.class);
            if (partevts.getRemovedObjs().contains(get(PARTICLES))) {
                // Picks the first particle of the flattened list, or null when the list is empty.
                final Particle newPart = d_mediator.getPartList().flatten().isEmpty() ? null : d_mediator.getPartList().flatten().iterator().next();
                set(PARTICLES, newPart);
            }

            // Particles were added while none was selected, so the first particle in the list
            // becomes the selection.
            if (partevts.hasAddedObjs() && get(PARTICLES) == null)
                set(PARTICLES, d_mediator.getPartList().flatten().iterator().next());
        }
        
        {
            // Removals of any model object type are gathered here, since the init template, device
            // and control bridge may depend on objects of many types.
            final Collection<? extends IPyroObject> delObjs = events.getEvents(IPyroObject.class).getRemovedObjs();
            if (!delObjs.isEmpty()) {
                // A false result means the template cannot outlive the removal, so a fresh default
                // template takes its place.
                if (!validateDeletedReferences(get(INIT), delObjs))
                    set(INIT, new InitRegion());

                if (!validateDeletedReferences(get(DEVC), delObjs))
                    set(DEVC, getDefaultDevc());
                
                // Only the control bridge is dropped when it was removed; the chosen insertion
                // mode is kept.
                if (delObjs.contains(get(INSERTION).v2))
                    set(INSERTION, new Pair<PartCloud.IInsertion, ControlBridge>(get(INSERTION).v1, null));
            }
        }
    }

    /**
     * run through the delete objects, determine if this obj is dependent on any of them.
     */
    private <T extends IPyroObject> boolean validateDeletedReferences(T obj, Collection<? extends IPyroObject> delObjs) {
        // Decides whether obj survives removal of delObjs. Its dependencies are captured once,
        // then removals spread in rounds: a REQUIRED dependent fails at once, a STRONG dependent
        // that is a model object not already removed is queued for the next round (or fails if it
        // is obj), and any other dependent has its reference to the removed object cleared in
        // place. Example: removing A, where B depends STRONG on A and obj depends STRONG on B,
        // queues B in round one and returns false in round two.
        final DepSnapshot ds = new DepSnapshot();
        ds.takeSnapshot(obj);
        final Set<IPyroObject> allToRemove = new LinkedIdentityHashSet<IPyroObject>();
        
        // Each round's set holds only sources not yet in allToRemove, so every object is processed
        // once and the loop ends when a round queues nothing.
        for (Set<IPyroObject> toRemove = new LinkedIdentityHashSet<IPyroObject>(delObjs); !toRemove.isEmpty();) {
            allToRemove.addAll(toRemove);
            final Set<IPyroObject> incidentalDeletes = new LinkedIdentityHashSet<IPyroObject>();

            for (IPyroObject remObj : toRemove) {
                final Set<Dependency> deps = ds.getDependents(remObj);
                
                for (Dependency dep : deps) {
                    // A required dependency cannot be cleared, so the object cannot be kept.
                    if (dep.link == DLink.REQUIRED)
                        return false;
                    if (dep.link == DLink.STRONG && dep.source instanceof IPyroObject && !allToRemove.contains((IPyroObject)dep.source)) {
                        if (dep.source == obj)
                            return false;

                        incidentalDeletes.add((IPyroObject) dep.source);
                    }
                    else
                        dep.source.taskReplaceDep(remObj, null).run();
                }
            }
            toRemove = incidentalDeletes;
        }
        
        // Every dependency was either cleared or belonged to an object removed alongside, so obj
        // can be kept.
        return true;
    }

    /**
     * Overwrites each known setting with its default, including one name entry per object kind;
     * listeners are not notified.
     */
    public void reset() {
        set(GEOM_SPACE, GeomSpace.S3D);

        set(LOCATION, new UnitDouble(0, SI.METER));
        set(ORIENTATION, new Vector3d(0, 0, -1));
        set(HEIGHT, new UnitDouble(1, SI.METER));
        set(THICKNESS, new UnitDouble(0.2, SI.METER));
        set(SURFACE, d_mediator.getSurfaceMgr().getDefaultSurfaceObj());
        set(COLOR, null);
        set(THICKEN, false);
        set(PERMIT_HOLES, true);
        
        // A throwaway particle cloud supplies the default insertion mode and initial drop count.
        final PartCloud defPC = new PartCloud();
        set(INSERTION, new Pair<PartCloud.IInsertion, ControlBridge>(defPC.getInsertion(), null));
        set(DROP_COUNT, defPC.getInitDrops());
        final Particle part = d_mediator.getPartList().flatten().isEmpty() ? null : d_mediator.getPartList().flatten().iterator().next();
        set(PARTICLES, part);
        
        set(INIT, new InitRegion());
        
        set(DEVC, getDefaultDevc());
        
        set(NORMAL_SOLID, new Vector3d(0, 0, -1));
        
        set(CELL_TYPE, MeshCellType.FIXED_SIZE);
        // Default 0.2 m cells on every axis.
        final UnitDouble defCellSize = new UnitDouble(0.2, SI.METER);
        set(CELL_SIZE, new UnitDouble[] {defCellSize, defCellSize, defCellSize});
        set(CELL_COUNT, new int[] {10, 10, 10});
        
        set(NAME, new HashMap<ObjType,String>());
        // Stores each kind's default name under a key such as "OBSTRUCTION_NAME".
        for (ObjType type : ObjType.values())
            set(new Prop<String>(getNameKey(type)), type.defName);
        
        set(SPECIFY_COLOR, false);
        set(SPECIFY_SURFACE, true);
        set(REMOVE_TEX_UV, false);
        set(AXIS, null);
        
        set(SLICE_QUANTITY, Quantity.TEMPERATURE.create());
        set(SLICE_VECTOR, false);
        set(SLICE_CENTERED, false);
    }
    
    /**
     * New default device each call: a gas point measurer of temperature at a free point location.
     */
    private static IDevice getDefaultDevc() {
        return new GasPointMeasurer(Intl.intl("Device"), Quantity.TEMPERATURE.create(), new FreePointLoc());
    }

    //  Utility Methods
    
    public <T> void set(Prop<T> prop, T val) {
        // Overwrites any earlier value for the key without notifying listeners.
        d_values.put(prop.key, val);
    }
    
    @SuppressWarnings("unchecked") public <T> T get(Prop<T> prop) {
        // The cast is unchecked; a value stored through a Prop of another type under the same key
        // fails only where the caller uses it.
        return (T) d_values.get(prop.key);
    }
    
    /**
     * ObjType.VENT gives "VENT_NAME".
     */
    public static String getNameKey(ObjType type) {
        return type.name() + "_NAME";
    }
    
    @SuppressWarnings("unchecked")
    public Predicate<Surface> getSurfFilter(ObjType objType, Class<? extends IGeom> geomType) {
        // Obstructions and vents take their own surface filters; every other kind gets a filter
        // that rejects all surfaces.
        switch (objType) {
        case OBSTRUCTION:
			return Obstruction.getSurfaceFilter();
        case VENT:
			return Vent.getSurfaceFilter();
        default:
			return Filters.rejectAll();
        }
    }
    
    /**
     * Label for the thickness field, chosen only from the geometry class: boxes show "Size", walls
     * "Wall Thickness", others "Thickness".
     */
    public String getThicknessDesc(ObjType objType, Class<? extends IGeom> geomType) {
        if (AABoxGeom.class.isAssignableFrom(geomType))
            return Intl.intl("Size");
        else if (WallGeom.class.isAssignableFrom(geomType))
            return Intl.intl("Wall Thickness");
        else
            return Intl.intl("Thickness");
    }
    
    public Set<Prop<?>> getObjPropTypes(ObjType objType) {
        // Settings each object kind uses. HVAC_DUCT has no case and gets an empty set; MESH_SPLIT
        // has no name, only an axis.
        switch (objType) {
        case OBSTRUCTION:
            return Sets.<Prop<?>>fromArrayHS(NAME, SURFACE, COLOR, THICKEN, PERMIT_HOLES);
        case VENT:
            return Sets.<Prop<?>>fromArrayHS(NAME, SURFACE, COLOR);
        case HOLE:
            return Sets.<Prop<?>>fromArrayHS(NAME, SPECIFY_COLOR);
        case HVAC_NODE:
            return Sets.<Prop<?>>fromArrayHS(NAME);
        case PART_CLOUD:
            return Sets.<Prop<?>>fromArrayHS(NAME, PARTICLES, INSERTION, DROP_COUNT);
        case INIT_REGION:
            return Sets.<Prop<?>>fromArrayHS(NAME, INIT);
        case POINT_DEVC:
            return Sets.<Prop<?>>fromArrayHS(NAME, DEVC);
        case MESH:
            return Sets.<Prop<?>>fromArrayHS(NAME, SPECIFY_COLOR, CELL_TYPE, CELL_COUNT, CELL_SIZE);
        case ZONE:
        	return Sets.<Prop<?>>fromArrayHS(NAME);
        case MESH_SPLIT:
        	return Sets.<Prop<?>>fromArrayHS(AXIS);
        case SLICE:
        	return Sets.<Prop<?>>fromArrayHS(NAME, SLICE_VECTOR, SLICE_CENTERED, SLICE_QUANTITY, AXIS);
        case SLICE3D:
        	return Sets.<Prop<?>>fromArrayHS(NAME, SLICE_VECTOR, SLICE_CENTERED, SLICE_QUANTITY);
        default:
            return Collections.emptySet();
        }
    }
    
    public Set<Prop<?>> getGeomPropTypes(Class<? extends IGeom> geomType) {
        // Tests run in order, so a geometry class matching several branches takes the first.
        if (AABoxGeom.class.isAssignableFrom(geomType) ||
        		WallGeom.class.isAssignableFrom(geomType))
            return Sets.<Prop<?>>fromArrayHS(THICKNESS, LOCATION, HEIGHT);
        else if (IPolygon.class.isAssignableFrom(geomType))
            return Sets.<Prop<?>>fromArrayHS(LOCATION);
        else if (ExtrudedPoly.class.isAssignableFrom(geomType))
            return Sets.<Prop<?>>fromArrayHS(THICKNESS, LOCATION);
        else if (Point.class.isAssignableFrom(geomType))
            return Sets.<Prop<?>>fromArrayHS(LOCATION, ORIENTATION, NORMAL_SOLID);
        else if (PlanarSurface.class.isAssignableFrom(geomType)) 
        	return Sets.<Prop<?>>fromArrayHS(AXIS);
        else
            return Collections.emptySet();
    }
    
    public Set<Prop<?>> getPropTypes(ObjType objType, Class<? extends IGeom> geomType) {
    	// Copies into a new set so the sets returned by the two helpers are not modified.
    	Set<Prop<?>> props = new HashSet<>(getObjPropTypes(objType));
    	props.addAll(getGeomPropTypes(geomType));
    	return props;
    }
    
    /**
     * Finalizes the drawn node, builds an object of the given kind from it and the current
     * settings, then passes it through updateObject. Returns null when finalizeGeom rejects the
     * node or when no device prototype is set. Kinds without a case, none at present, also yield
     * null.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public IPyroGeomSrc newObject(ObjType type, IGeomNode node) {
		// Only devices steer finalizeGeom with a prototype, so it can tell free from attached
		// devices.
		IPyroGeomSrc protoType = (type == ObjType.POINT_DEVC) ? get(DEVC) : null;
		node = finalizeGeom(protoType, type, node);
		// A null node means the drawn geometry was rejected, such as a mesh box flat on some axis.
		if (node == null) return null;
		String nameKey = getNameKey(type);
        String name = get(new Prop<String>(nameKey));

        IPyroGeomSrc result = null;
        // Each case asserts the geometry it expects; with assertions disabled a wrong geometry
        // fails at the cast instead.
        switch (type) {
		case OBSTRUCTION: {
			result = new Obstruction(name, node, new Surface[] {get(SURFACE)});
			break;
		}
		case VENT: {
			IGeom geom = node.flatten().getLocalGeom();
			assert (geom instanceof AARectangle);
			result = new Vent(name, get(SURFACE), (AARectangle) geom);
			break;
		}
		case HOLE: {
			result = new Hole(name, node);
			break;
		}
		case HVAC_NODE: {
			assert (node.flatten().getLocalGeom() instanceof Point);
			HvacNode hvacnode = new HvacNode(name);
			hvacnode.setGeom(node);
			result = hvacnode;
			break;
		}
		case PART_CLOUD: {
			IGeom geom = node.flatten().getLocalGeom();
			assert ((geom instanceof AABoxGeom) || (geom instanceof Point));
			result = new PartCloud(name, get(PARTICLES), geom);
			break;
		}
		case INIT_REGION: {
			IGeom geom = node.flatten().getLocalGeom();
			assert (geom instanceof AABoxGeom);
			result = new InitRegion(name, (AABoxGeom) geom);
			break;
		}
		case POINT_DEVC: {
			IDevice protoDevc = get(DEVC);
			// Without a prototype device, result stays null and no object is made.
			if (protoDevc != null) {
				// This clone is replaced again in updateObject by another clone that carries the
				// name; that one takes the drawn location below.
				result = (IDevice) protoDevc.clone();
			}
			break;
		}
		case MESH:{
			IGeom geom = node.flatten().getLocalGeom();
			assert (geom instanceof Grid.GridGeom);
			result = new Grid(name, (Grid.GridGeom) geom);
			break;
		}
		case ZONE: {
			IGeom geom = node.flatten().getLocalGeom();
			assert (geom instanceof Point);
			result = new Zone(name, (Point) geom);
			break;
		}
		case MESH_SPLIT: {
			result = new GenericGeomSrc(name, node, DisplayGeom.EMPTY.props);
			break;
		}
		case SLICE: {
			IGeom geom = node.flatten().getLocalGeom();
			assert (geom instanceof PlanarSurface);
			IQuantity quant = get(SLICE_QUANTITY);
			result = new PlanarSlice((PlanarSurface) geom, quant, false, false, name);
			break;
		}
		case SLICE3D: {
			IGeom geom = node.flatten().getLocalGeom();
			assert (geom instanceof AABoxGeom);
			IQuantity quant = get(SLICE_QUANTITY);
			result = new VolumeSlice(name, geom, quant, false, false);
			break;
		}
		case HVAC_DUCT: {
			HvacDuct duct = new HvacDuct(name);
			duct.setGeom(node);
			result = duct;
			break;
		}
		}

		if (result != null) {
			// For devices this returns a different object, a named clone, so the variable must be
			// reassigned.
			result =  updateObject(result, type);
			// updateObject placed the device clone at the center of the old bounds; the finalized
			// drawn node, carrying the chosen orientation or normal, replaces that geometry.
			if (type == ObjType.POINT_DEVC) result.setGeom(node);
		}

		return result;
	}

	/**
	 * Applies the current settings to an object: name when the tree view permits renaming, the
	 * single selected surface, the color, and then kind-specific values. Devices are the
	 * exception: a new clone of the prototype is returned instead of the object passed in, so
	 * callers must use the return value.
	 */
	@SneakyThrows
	@SuppressWarnings("unchecked")
	public IPyroGeomSrc updateObject(IPyroGeomSrc existing, ObjType type) {
		if (existing == null) return null;
		String nameKey = getNameKey(type);
        String name = get(new Prop<String>(nameKey));
        
        // Renaming is skipped when the tree view entry point forbids it, so such names are kept.
        if (existing instanceof INamed && TVEntryPoints.ep(existing).canRename(d_mediator, existing)) {
        	INamed named = (INamed) existing;
        	named.setName(name);
        }
		
		// Any surface object receives exactly one surface, the currently selected one.
		if (existing instanceof ISurfObj) {
			((ISurfObj) existing).setSurfaces(new Surface[] {get(SURFACE)});
		}
		
        // COLOR may be null, its reset default.
        if (existing instanceof FDSObject) {
        	((FDSObject) existing).setColors(get(COLOR));
        }

		switch (type) {
		case OBSTRUCTION: {
			Obstruction obst = (Obstruction) existing;
			// option bits: 1 = thicken, 4 = permit holes
			obst.setOptions(IObstruction.OPTION_THICKEN, get(THICKEN));
			obst.setOptions(IObstruction.OPTION_PERMIT_HOLE, get(PERMIT_HOLES));
			break;
		}
		case PART_CLOUD: {
			PartCloud cloud = (PartCloud) existing;
			cloud.setParticle(get(PARTICLES));
			Pair<PartCloud.IInsertion, ControlBridge> insertion = get(INSERTION);
			cloud.setInsertion(insertion.v1);
			// No control bridge clears the cloud's input pin; otherwise the bridge's first output
			// pin is wired to it.
			if (insertion.v2 == null) {
				cloud.getInputPin().disconnectAll();
			} else {
				cloud.getInputPin().connect((IOutPin) insertion.v2.getOutputPins().get(0));
			}
			cloud.setInitDrops(get(DROP_COUNT));
			break;
		}
		case INIT_REGION: {
			InitRegion region = (InitRegion) existing;
			// The stored InitRegion acts as a template; its extra species map is copied into a new
			// map so later edits to the template's map do not reach the region.
			InitRegion template = get(INIT);
			region.setDensity(template.getDensity());
			region.setExtraSpecies(new LinkedIdentityHashMap<>(template.getExtraSpecies()), template.getExtraSpeciesType());
			region.setTemperature(template.getTemperature());
			break;
		}
		case POINT_DEVC: {
			IDevice protoDevc = get(DEVC);
			if (protoDevc != null) {
				// For devices the object passed in is not changed; a new named clone of the
				// prototype, placed at the old device's point, is returned instead, so callers must
				// use the return value.
				IDevice devc = (IDevice) protoDevc.clone();
				devc.setName(name);
				// The center of the old object's bounds becomes the point that finalizeGeom turns
				// into a free or attached device geometry.
				devc.setGeom(finalizeGeom(devc, type, GeomNodeUtil.newNode(new Point(existing.getBounds().getCenter()))));
				existing = (IPyroGeomSrc) devc;
			}
			break;
		}
		case MESH: {
			Grid grid = (Grid) existing;
			grid.setColor(get(COLOR));
			break;
		}
		case MESH_SPLIT: {
			GenericGeomSrc src = (GenericGeomSrc) existing;
			IGeomNode geom = src.getGeom();
			// Faces are half-transparent white and edges opaque white with width 3, marking the
			// split planes.
			IPrimProps faceProps = new IPrimProps.Face(new java.awt.Color(255, 255, 255, 128), null, 0);
			IPrimProps edgeProps = new IPrimProps.Edge(new java.awt.Color(255, 255, 255, 255), 3.0, IPrimProps.DEF_STIPPLE, 0);
			PropsBuilder props = new PropsBuilder();
			Collection<IPrimitive> prims = GeomUtil.explodeToTypes(geom.flatten().getLocalGeom(), 7);
			// One props entry is added per primitive, in the same order as the exploded
			// primitives.
			for (IPrimitive prim : prims) {
				if (prim instanceof IFace) {
					props.add(faceProps);
				} else {
					props.add(edgeProps);
				}
			}
			src.setDisplayProps(props.finalizeProps());
			break;
		}
		case SLICE: {
			PlanarSlice slice = (PlanarSlice) existing;
			slice.setQuantity(get(SLICE_QUANTITY));
			slice.setIncludeFlowVector(get(SLICE_VECTOR));
			slice.setCellCentered(get(SLICE_CENTERED));
			break;
		}
		case SLICE3D: {
			VolumeSlice slice = (VolumeSlice) existing;
			IQuantity quant = get(SLICE_QUANTITY);
			// Volume slices are renamed here as well, besides the rename above.
			slice.setName(name);
			slice.setQuantity(quant);
			slice.setIncludeFlowVector(get(SLICE_VECTOR));
			slice.setCellCentered(get(SLICE_CENTERED));
			break;
		}
		}
		
		return existing;
	}

	/**
	 * Reshapes a drawn node into the geometry an object kind needs. Devices get free or attached
	 * point geometry, meshes a uniform grid box, and mesh splits rectangles at grid lines of the
	 * selected meshes; other kinds get the node back unchanged. A null return rejects the drawing.
	 */
	public IGeomNode finalizeGeom(IPyroGeomSrc existing, ObjType type, IGeomNode node) {
		IGeom geom = node.getLocalGeom();
		
		switch (type) {
		case POINT_DEVC: {
			assert geom instanceof Point;
			
			Point p = (Point) geom;
			
			if (existing instanceof IFreePointDevice) {
				IFreePointDevice freeDevc = (IFreePointDevice) existing;
				FreePointLoc loc = freeDevc.getLocation();
				Vector3d orientation = get(ORIENTATION);
				// The default downward direction is stored without an explicit orientation.
				if (orientation.equals(new Vector3d(0, 0, -1))) {
					return GeomNodeUtil.newNode(new FreePointGeom(loc.setGeom(p)));
				} else {
					return GeomNodeUtil.newNode(new FreePointGeom(loc.setGeom(p, orientation)));
				}
			} else if (existing instanceof IAttachedPointDevice) {
				IAttachedPointDevice attachedDevc = (IAttachedPointDevice) existing;
				AttachedPointLoc loc = attachedDevc.getAttachedLocation();
				// Uses the drawn point and the stored NORMAL_SOLID, keeping the rotation from the
				// prototype's attached location.
				return GeomNodeUtil.newNode(new AttachedPointGeom(new AttachedPointLoc(
	                        new UnitPoint3D(p.loc, Geometry.LU), get(NORMAL_SOLID), loc.d_rotation)));
			}
			// any other prototype falls through to the mesh handling
		}
		case MESH: {
			assert geom instanceof AABoxGeom;
			
			try {
				AABoxGeom boxGeom = (AABoxGeom) geom;
				// A box with zero extent on any axis cannot hold cells, so no mesh is made.
				if (boxGeom.min.x == boxGeom.max.x || boxGeom.min.y == boxGeom.max.y || boxGeom.min.z == boxGeom.max.z) {
					return null;
				}
				
				UnitPoint3D min = new UnitPoint3D(boxGeom.min, Geometry.LU);
				UnitPoint3D max = new UnitPoint3D(boxGeom.max, Geometry.LU);
				
				final int[] counts;
				// Fixed counts keep the drawn box; fixed sizes derive counts and move the far
				// corner so the box is a whole number of cells. Example: x from 0 to 1.05 m with
				// 0.2 m cells gives round(5.25) = 5 cells and a new max x of 1.0 m.
				if (get(CELL_TYPE) == MeshCellType.FIXED_COUNT) {
					counts = get(CELL_COUNT);
				} else {
					final UnitDouble[] sizes = get(CELL_SIZE);
					counts = new int[] {countDivs(sizes[0], boxGeom.min.x, boxGeom.max.x),
										countDivs(sizes[1], boxGeom.min.y, boxGeom.max.y),
										countDivs(sizes[2], boxGeom.min.z, boxGeom.max.z)};
					max = new UnitPoint3D(min.xu().add(sizes[0].scale(counts[0])),
										  min.yu().add(sizes[1].scale(counts[1])),
										  min.zu().add(sizes[2].scale(counts[2])));
				}
				
				// countDivs never returns less than 1, so only stored fixed counts can fail this
				// check.
				if (counts[0] <= 0 || counts[1] <= 0 || counts[2] <= 0) return null;
				
				// Each axis is divided evenly between the possibly snapped corners.
				Grid.GridGeom ggeom = new Grid.GridGeom(min, max, Grid.makeUniformDivisions(counts[0], min.xu(), max.xu()),
                        Grid.makeUniformDivisions(counts[1], min.yu(), max.yu()), Grid.makeUniformDivisions(counts[2],
                                min.zu(), max.zu()));
				return GeomNodeUtil.newNode(ggeom);
			} catch (Throwable t) {
				System.out.println(t.getMessage()); return null;
			}
		}
		case MESH_SPLIT: {
			// The drawing is either a group of planes or a single geometry treated as a one-item
			// list.
			List<IGeom> planes;
			if (geom instanceof GeomGroup) {
				planes = ((GeomGroup) geom).children;
			} else {
				planes = Arrays.asList(geom);
			}
			List<IGeom> resultGeoms = new ArrayList<>();
			// Split positions come from the meshes selected in the application's selection model,
			// reached through the global application rather than d_mediator.
			for (Grid grid : EltaBex.getApp().getMediator().getSelectionModel().flatten(Grid.class)) {
				AABox bounds = grid.getBounds();
				UnitDouble[][] divs = {null, null, null};
				for (PlanarSurface ps : theUtil.filter(planes, PlanarSurface.class)) {
					// Each plane splits along the axis closest to its normal; a grid's line
					// positions are fetched once per axis.
					final int axis = Util3D.getClosestAxis(ps.plane.getNormal());
					if(divs[axis] == null) {
						divs[axis] = grid.getLinePositions(axis);
					}
					// The plane's w term, negated, is taken as its coordinate along that axis.
					final UnitDouble pval = new UnitDouble(-ps.plane.w, Geometry.LU);
					int ix = ActionsMesh.SplitMeshAction.getSplitIndex(divs[axis], pval);
					// Only interior grid lines split a mesh; the first and last lines are its
					// outer faces.
					if(ix > 0 && ix < divs[axis].length - 1) {
						double[] min = {bounds.getMinX(), bounds.getMinY(), bounds.getMinZ()};
						double[] max = {bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ()};
						// Collapsing min and max on the split axis gives a rectangle spanning the
						// grid's bounds at that line.
						min[axis] = max[axis] = divs[axis][ix].getValue(Geometry.LU);
						AARectangle rect = AARectangle.construct(new Point3d(min), new Point3d(max), 1e-9, false);
						assert rect != null;
						resultGeoms.add(rect);
						List<ICurve> outline = new ArrayList<>();
						rect.getBoundary(outline);
						resultGeoms.addAll(outline);
					}
				}
			}
			
			// With no selected meshes or no interior hits the group is empty.
			return GeomNodeUtil.newNode(GeomUtil.group(resultGeoms));
		}
		}
		return node;
	}
	
	/**
	 * Rounds the number of cells of the given size that fit between min and max, at least 1.
	 * Example: 0.05 m with 0.2 m cells rounds 0.25 to 0 and returns 1.
	 */
	private static int countDivs(UnitDouble size, double min, double max) {
		double sized = size.getValue(Geometry.LU);
		double length = max - min;
		return Math.max(1, (int)Math.round(length / sized));
	}
}
