/*
 * Keeps one display per model object in an identity map, creating displays through the subclass
 * hooks and pushing their displayable parts into whichever scene each render target maps to.
 * processEvents narrows incoming events with the ObjFilter, then adds, removes and updates
 * displays, separating visibility-only and selection-only changes from full updates. An optional
 * R-tree of display bounds, keyed by object, is kept in step with every add, remove and full
 * update and is used for picking. The manager also observes a DisplayFilter and refreshes
 * visibility when a changed type is related to a class of the tracked objects, which are kept as
 * per-class counts.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import eltabex.PyroMod;
import eltabex.mv.ModelView;

import thunderheadeng.geometry.RTreef;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.transformpreview.BasicTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;

public abstract class APyroDisplayMgr<T, D extends IPyroDisplay>
        implements IPyroDisplayMgr<T>, Observer {
    /**
     * Maps each render target to the scene it draws into; an empty result means displays are
     * neither added to, removed from nor disposed for that target.
     */
    public static interface TargetSceneMap extends Function<RenderTarget,Optional<ModelScene>> { }
    
    private final PyroMod d_mediator;
    private final ModelView d_mv;
    private TargetSceneMap d_scenes; //allows a different scene to be set for each render target
    /**
     * Identity map, so two distinct objects that are equal still get separate displays.
     */
    private final Map<T,D> d_displayMap;
    private final DisplayFilter d_displayFilter;
    private final ObjFilter<T> d_filter;
    /**
     * Keys are the runtime classes of the tracked objects; an entry disappears when its count
     * reaches zero.
     */
    private final Map<Class<?>,Count> d_typeCounts; //types backing display objects
    
    /**
     * Only NORMAL gets a scene; every other target maps to empty and is skipped by scene and
     * dispose loops.
     */
    public static TargetSceneMap newSceneMap(
            final ModelScene normalScene) {
        return (RenderTarget t) -> {
            switch(t) {
                case NORMAL: return Optional.of(normalScene);
                default: return Optional.empty();
            }
        };
    }
    
    /**
     * May return null, in which case addDisplays leaves the object untracked, with no map entry,
     * count or search entry.
     */
    protected abstract D createDisplay(T t, boolean activeView, boolean selected);
    protected abstract boolean isVisible(T t);
    
    /**
     * Empty while search is disabled; getPicker then falls back to the object itself.
     */
    private Optional<RTreef<T>> d_search;
    
    public APyroDisplayMgr(PyroMod mod, ModelView mv,
            TargetSceneMap scenes,
            Class<T> objClass, DisplayFilter dispFilter) {
        this(mod,mv,scenes,dispFilter,new ObjFilter<>(objClass));
    }
    
    public APyroDisplayMgr(PyroMod mod, ModelView mv, 
            TargetSceneMap scenes,
            DisplayFilter dispFilter, ObjFilter<T> filter) {
        d_search = Optional.empty();
        d_mediator = mod;
        d_mv = mv;
        d_scenes = scenes;
        d_displayMap = new IdentityHashMap<>();
        d_typeCounts = new HashMap<>();
        d_displayFilter = dispFilter;
        // With a null filter nothing is filtered and update ignores all notifications.
        if(d_displayFilter != null)
            d_displayFilter.addWeakObserver(this);
        d_filter = filter;
        
    }
    
    public void setSearchTreeEnabled(boolean enabled, boolean updateAllObjsOnEnable) {
        //updateAllObjs is necessary for initializing the R-tree when the list of objects
        //already exists, but these objects won't fire an addition event due to being
        //added before enabling search
        if(enabled && !d_search.isPresent()) {
            // An already present tree is kept, so enabling twice does not drop its entries.
            d_search = Optional.of(new RTreef<>());
            if(updateAllObjsOnEnable) {
                for(Map.Entry<T,D> entry : getDisplayMap().entrySet())
                    addSearch(entry.getKey(),entry.getValue());
            }
        } else if(!enabled) {
            // The tree is discarded; enabling again without updateAllObjsOnEnable leaves existing
            // objects out of it.
            d_search = Optional.empty();
        }
    }
    
    @Override
    public Optional<RTreef<T>> getSearchTree() {
        return d_search;
    }
    
    protected void addSearch(T t, D disp) {
        // Uses the bounds at the moment of the call, so the tree only follows later bound changes
        // through updateSearch.
        d_search.ifPresent((RTreef<T> r) -> r.insert(disp.getBounds().toAABoxf(), t));
            
    }
    
    protected void removeSearch(T t, D disp) {
        d_search.ifPresent((RTreef<T> r) -> r.remove(t));
    }
    
    protected void updateSearch(T t, D disp) {
        d_search.ifPresent((RTreef<T> r) -> {
            // Remove then reinsert, moving the entry to the display's current bounds.
            r.remove(t);
            r.insert(disp.getBounds().toAABoxf(),t);
        });
    }
    
    @Override
    public IPickable getPicker(T obj) {
        // When search is enabled, the object's display is returned, or null if it has none.
        return !d_search.isPresent() ? //if search is not enabled, use whatever this object provides
                (obj instanceof IPickable ? (IPickable)obj : null) :
                    getDisplay(obj);
    }
    
    @Override
    public ObjFilter<T> getObjFilter() { return d_filter; }
    
    @Override
    public void updateClipping(ClippingManager clipMgr) { }
    
    protected Collection<? extends Class<?>> getFilterTypes() {
        return d_typeCounts.keySet();
    }
    
    public ModelView getMV() {
        return d_mv;
    }
    
    protected void repaint() { d_mv.getRenderComp().repaint(); }
    

    /**
     * Objects without a display are skipped, so the list can be shorter than objs.
     */
    protected List<D> getDisplays(Collection<? extends T> objs) {
        List<D> displays = new ArrayList<>(objs.size());
        D disp;
        for(T obj : objs) {
            disp = d_displayMap.get(obj);
            if(disp != null) displays.add(disp);
        }
        return displays;
    }
    
    //collects the display objects of the given displays for one render target
    protected List<IDisplayable> getDisplays(RenderTarget target, Collection<D> disps) {
        List<IDisplayable> displays = new ArrayList<>(disps.size());
        // Each display appends its own displayables for the target to the shared list.
        for(D obj : disps)
            obj.getDisplayObjs(target, displays);
        return displays;
    }
    
    @Override
    public void addToScene(Collection<? extends T> objs) {
        addDisplays(d_scenes,objs,getDisplays(objs));
    }
    
    @Override
    public void removeFromScene(Collection<? extends T> objs) {
        removeDisplays(d_scenes,getDisplays(objs));
    }
    
    protected void addDisplays(Function<RenderTarget,Optional<ModelScene>> scenes, 
            Collection<? extends T> objs, Collection<D> disps) {
    
        // Each target is asked for a scene; targets without one get nothing.
        for(RenderTarget target : RenderTarget.values()) {
            scenes.apply(target).ifPresent((ModelScene scene) -> {
                scene.addObjects(getDisplays(target, disps)); 
            });
        }
    }
    
    protected void removeDisplays(Function<RenderTarget,Optional<ModelScene>> scenes, Collection<D> disps) {
        for(RenderTarget target : RenderTarget.values()) {
            scenes.apply(target).ifPresent((ModelScene scene) -> {
                scene.removeObjects(getDisplays(target, disps)); 
            });
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores other observables and null arguments; a non-null argument is cast to Class.
        if(d_displayFilter == null || !(o == d_displayFilter) || arg == null) return;
        Class affectedClass = (Class)arg;
        for(Class filterType : getFilterTypes()) {
            // Matches in either direction, e.g. a change for A matters when a tracked class B
            // extends A; the loop returns after the first match, so filterChanged runs once per
            // notification.
            if(affectedClass.isAssignableFrom(filterType) ||
                    filterType.isAssignableFrom(affectedClass)) {
                filterChanged(d_displayFilter,affectedClass);
                return;
            }
        }
    }
    
    /** for all affected objects (that match the type), check for filter status */
    protected void filterChanged(DisplayFilter filter, Class type) {
        for(Map.Entry<T,D> entry : d_displayMap.entrySet()) {
            // Only objects whose runtime class is the affected type or a subtype are refreshed.
            if(type.isAssignableFrom( entry.getKey().getClass()) )
                updateVisibility(entry.getKey(),entry.getValue());
        }
    }
    
    protected DisplayFilter getFilter() { return d_displayFilter; }
    
    protected boolean isFiltered(Object obj) { 
        // With no filter, nothing is filtered.
        return d_displayFilter != null && d_displayFilter.filter(obj);
    }
    
    @Override
    public D getDisplay(T obj) {
        return d_displayMap.get(obj);
    }
    
    public PyroMod getMediator() { return d_mediator; }
    
    @Override
    public Function<RenderTarget,Optional<ModelScene>> getScenes() { return d_scenes; }
    
    protected Map<T,D> getDisplayMap() { return d_displayMap; }
    
    public void setScene(TargetSceneMap scenes) {
        // Otherwise all current displays move from the old scenes to the new ones.
        if(scenes == d_scenes) return; //nothing to do
        
        // Must run before d_scenes is replaced, so that removal targets the old scenes.
        removeDisplays(d_scenes, d_displayMap.values()); 
        d_scenes = scenes;
        addDisplays(d_scenes, d_displayMap.keySet(),d_displayMap.values());
    }
    
    @Override
    public void removeAll() {
        // Order matters: displays leave the scenes, are disposed, and their search entries are
        // removed while the map still holds them; only then are the map and counts cleared.
        removeDisplays(d_scenes,d_displayMap.values());
        disposeDisplays(d_displayMap.values());
        for(Map.Entry<T,D> entry : d_displayMap.entrySet())
            removeSearch(entry.getKey(),entry.getValue());
        d_displayMap.clear();
        d_typeCounts.clear();
    }
    
    private void disposeDisplays(Collection<D> displays) {
        // One list is reused and cleared after each display, so no displayable is disposed twice.
        // Targets without a scene dispose nothing.
        List<IDisplayable> disps = new ArrayList<>(1);
        for(RenderTarget t : RenderTarget.values()) { //dispose for each render target
            d_scenes.apply(t).ifPresent((ModelScene scene) -> {
                for(D disp : displays) {
                    disp.getDisplayObjs(t,disps);
                    for(IDisplayable dispObj : disps) {
                        dispObj.dispose();
                    }
                    disps.clear();
                }
            });
        }
    }

    @Override
    public void updateAll() {
        updateDisplays(getObjs());
    }
    
    public Collection<T> getObjs() { return d_displayMap.keySet(); }
    
    @Override
    public void processEvents(Events events, EventResult result) {
        // Keeps only events for the accepted type, minus the rejected types, that also pass the
        // filter predicate.
        IEventRecord<T> objEvts = events.getEvents(
                d_filter.acceptType, 
                d_filter.rejectTypes).filter(d_filter.filter);
        Set<T> added = objEvts.getAddedObjs();
        Set<T> removed = objEvts.getRemovedObjs();
        // Additions run before removals, so an object both added and removed in one batch ends up
        // with no display. The update step then skips removed objects, which no longer have
        // displays.
        addDisplays(added);
        removeDisplays(removed);
        updateDisplays(events, objEvts);
    }
    
    public void addDisplays(T... objs) {
        addDisplays(Arrays.asList(objs));
    }
    
    @Override
    public void addDisplays(Collection<? extends T> objs) {
        // Empty input returns early, so no scenes are touched.
        if(objs.isEmpty()) return;
        ArrayList<D> newDisplays = new ArrayList<>(objs.size());
        D display;
        for(T obj : objs) {
            // Visibility and selection are computed up front, so a new display starts in the
            // correct state.
            display = createDisplay(obj,isVisible(obj),isSelected(obj));
            if(display != null) {
                addDisplay(obj, display);
                newDisplays.add(display);
            }
        } 
        // Only displays created in this call are passed to the scenes.
        addDisplays(d_scenes,objs,newDisplays);
    }
    
    public void removeDisplays(T... objs) { removeDisplays(Arrays.asList(objs)); }
    
    @Override
    public void removeDisplays(Collection<? extends T> objs) {
        if(objs.isEmpty()) return;
        ArrayList<D> toDelete = new ArrayList<>(objs.size());
        D disp;
        for(T obj : objs) {
            // removeDisplay already updates the map, search tree and counts; the displays are then
            // taken out of the scenes and disposed.
            disp = removeDisplay(obj);
            if(disp != null) toDelete.add(disp);
        }
        removeDisplays(d_scenes, toDelete);
        disposeDisplays(toDelete);
    }
    
    protected void addDisplay(T obj, D display) {
        // A null old value means the object is new; only then are search insertion and the class
        // count applied, so counts equal distinct objects per class.
        D oldVal = d_displayMap.put(obj, display);
        if(oldVal == null) {
            addSearch(obj,display);
            incrementCount(obj.getClass());
        } else {
            // A different old display is taken out of the scenes and disposed here; the new one
            // reaches the scenes through addDisplays.
            if(oldVal != display) {
                List<D> old = Collections.singletonList(oldVal);
                removeDisplays(d_scenes, old);
                disposeDisplays(old);
            }
            updateSearch(obj,display);
        }
    }
    
    protected D removeDisplay(T obj) {
        D disp = d_displayMap.remove(obj);
        if(disp != null) {
            removeSearch(obj,disp);
            // Counts are keyed by runtime class, matching incrementCount.
            decrementCount(obj.getClass());
        }
        return disp;
    }
    
    private void incrementCount(Class<?> type) {
        Count count = d_typeCounts.get(type);
        if(count == null) {
            count = new Count();
            d_typeCounts.put(type, count);
        }
        ++count.val;
    }
    
    private void decrementCount(Class<?> type) {
        Count count = d_typeCounts.get(type);
        if(count != null) {
            --count.val;
            // Dropping zeroed entries keeps getFilterTypes limited to classes still present.
            if(count.val <= 0) d_typeCounts.remove(type);
        }
    }
    
    /**
     * Mutable holder, so a count can change without another map put.
     */
    private static class Count {
        public int val = 0;
        
        @Override
        public String toString() { return Integer.toString(val); }
    }
    
    protected void updateDisplays(Events gevents, IEventRecord<T> events) {
        // An enabled change counts as a visibility change.
        Set<T> visObjs = events.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED,PyroMod.EVT_ENABLED_CHANGED);
        Set<T> selObjs = events.getChangedObjs(PyroMod.EVT_SEL);
        //want to do full update on all non-specific changes to ensure updated state
        //if any fully-updated objects, need to skip specific updates or selected state may be incorrect
        Set<? extends T> genObjs = getUpdateObjs(gevents,events);
        // Full updates already set visibility and selection. For example, an object whose
        // visibility and geometry both changed is handled only by updateDisplay.
        if(!genObjs.isEmpty()) {
            //identity sets so that removal compares object instances rather than equality
            Set<T> tobjs = new IdentityHashSet<T>(visObjs);
            tobjs.removeAll(genObjs);
            visObjs = tobjs;
            tobjs = new IdentityHashSet<T>(selObjs);
            tobjs.removeAll(genObjs);
            selObjs = tobjs;
        }
        
        updateVisibility(visObjs);
        updateSelection(selObjs);
        updateDisplays(genObjs);
        
        // Repaints if the record reports modifications or any object was fully updated.
        if(events.isModified() || !genObjs.isEmpty()) {
            repaint();
        }
    }
    
    //subclasses can control which objects are fully updated (instead of just
    //appearance updates) by overriding
    protected Set<? extends T> getUpdateObjs(Events gevents, IEventRecord<T> events) {
        // Enabled changes are not excluded, so an enabled-only change causes a full update, and
        // the object is then dropped from the visibility set.
        return events.getChangedNotOfType(PyroMod.EVT_VISIBILITY_CHANGED,PyroMod.EVT_SEL);
    }
    
    @Override
    public void updateDisplays(Collection<? extends T> objs) {
        D disp;
        for(T obj : objs) {
            disp = getDisplay(obj);
            if(disp != null) updateDisplay(obj, disp);
        }
    }
    
    protected void updateDisplay(T obj, D disp) {
        // The display updates first so that selection, visibility and the search bounds all use
        // its refreshed state.
        disp.update();
        updateSelection(obj,disp);
        updateVisibility(obj,disp);
        updateSearch(obj,disp);
    }
    
    @Override
    public void updateVisibility(Collection<? extends T> objs) {
        D display;
        for(T obj : objs) {
            display = getDisplay(obj);
            if(display != null) updateVisibility(obj,display);
        }
    }
    
    protected void updateVisibility(T obj, D display) {
        display.setVisible(isVisible(obj));
    }
    
    protected void updateSelection(Collection<? extends T> objs) {
        D display;
        for(T obj : objs) {
            display = getDisplay(obj);
            if(display != null) updateSelection(obj,display);
        }
    }
    
    protected void updateSelection(T obj, D display) {
        display.setSelected(isSelected(obj));
    }
    
    protected boolean isSelected(T obj) {
        //if not visible and currently interactive, indicate as if selected since
        //they will have no displays and thus won't populate a selection model
        return d_mediator.getSelectionModel().isSelected(obj) || 
                (!isVisible(obj) && (d_mv != null) && d_mv.isInteractive(obj));
    }
    
    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode) {
        // The copy manager is passed on as a raw IDisplayMgr together with this manager.
        return new BasicTransformPreview(this,(IDisplayMgr)copyMgr,objs,copyMode);
    }
}
