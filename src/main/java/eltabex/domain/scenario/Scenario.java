package eltabex.domain.scenario;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.output.Boundaries;

/**
 * A named set of objects that are disabled while this scenario is active. Activating it toggles
 * the enabled state of those objects.
 */
public class Scenario extends NamedPyroObject {
    private static final long serialVersionUID = 1L;
    /**
     * Objects of these classes are never recorded as disabled, and they are removed from the set
     * when a scenario is loaded.
     */
    private static Collection<Class<?>> DO_NOT_TRACK = Arrays.<Class<?>>asList(Boundaries.class);
    
    @SkipDep private Set<IPyroObject> d_disabled = new HashSet<>();
    private String d_description = "";
    
    public Scenario(String name) {
        super(name);
    }
    
    /**
     * The copy keeps the base name; callers rename it. The disabled set is copied so changes to
     * one do not affect the other.
     */
    public Scenario(Scenario basedOn) {
        this(basedOn.getName());
        d_disabled = new HashSet<>(basedOn.d_disabled);
        d_description = basedOn.d_description;
    }
    
    public void setDescription(String description) {
        // changedEvt fires only on a real change, so setting the same text again sends no event.
        if (!Objects.equals(d_description, description)) {
            d_description = description;
            changedEvt();
        }
    }
    
    public String getDescription() {
        return d_description;
    }
    
    public Set<IPyroObject> getDisabledObjs() {
        return Collections.unmodifiableSet(d_disabled);
    }
    
    public void recordStatus(Collection<IPyroObject> objs) {
        for (IPyroObject o : objs) {
            recordStatus(o);
        }
    }

    /**
     * Records the object's current enabled state: enabled objects leave the set and disabled ones
     * join it.
     */
    public void recordStatus(IPyroObject obj) {
        if (DO_NOT_TRACK.stream().anyMatch((ignore) -> ignore.isAssignableFrom(obj.getClass())))
            return;

        if (obj.isEnabled()) {
            d_disabled.remove(obj);
        } else {
            d_disabled.add(obj);
        }
    }

    public void removeDeletedObjs(Collection<IPyroObject> deletedObjs) {
        d_disabled.removeAll(deletedObjs);
    }

    /**
     * Only objects disabled in "from" and not in "to" are re-enabled, so an object disabled in
     * both is not toggled. If "from" is null, nothing is enabled.
     */
    public static Scenario activate(Scenario from, Scenario to) {
        // Enable everything in "from" that is not in "to"
        if (from != null) {
            Set<IPyroObject> toEnable = new HashSet<>(from.d_disabled);
            toEnable.removeAll(to.d_disabled);
            toEnable.forEach((obj) -> obj.setEnabled(true));
        }
        
        // Disable everything in "to"
        to.d_disabled.forEach((obj) -> obj.setEnabled(false));
        return to;
    }

    @Override
    public String toString() {
        return String.format("%s@%s [getName()=%s, d_disabled=%s]",
                getClass().getSimpleName(), Integer.toHexString(hashCode()), getName(), d_disabled.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Entries of untracked classes loaded from the stream are dropped, to keep the same rule
        // recordStatus follows.
        d_disabled.removeIf((obj) -> {
            if (DO_NOT_TRACK.stream().anyMatch((ignore) -> ignore.isAssignableFrom(obj.getClass()))) {
                return true;
            }

            return false;
        });

        // If we load a file created by a previous version
        // of EltaBex (i.e., one that doesn't support the
        // Scenario.description()), we need to initialize that property
        // ourselves.
        if (d_description == null) {
            d_description = "";
        }
    }

    /**
     * Indicates whether all of the objects in the Collection {@code objs} are
     * enabled within this Scenario. Note that this method is
     * different from isEnabled() in that it takes in a set of objects. In a
     * multi-selection this method can indicate whether some of the objects are
     * enabled while others are disabled.
     * 
     * @param objs
     *            The objects to check for enablement.
     * @return True if none of the objects in {@code objs} are in
     *         {@code d_disabled}, and false otherwise. If {@code objs} is empty,
     *         return true.
     */
    public boolean objsAreEnabled(Collection<IPyroObject> objs) {
        // Checks every pair, so the cost is the disabled-set size times the size of objs.
        return d_disabled.stream().noneMatch((o1) -> objs.stream().anyMatch((o2) -> Objects.equals(o1, o2)));
    }

    /**
     * Indicates whether all of the objects in the Collection {@code objs} are
     * disabled within this Scenario. Note that this method is
     * different from !isEnabled() in that it takes in a set of objects. In a
     * multi-selection this method can indicate whether some of the objects are
     * partially-disabled.
     * 
     * @param objs
     *            The objects to check for enablement.
     * @return True if all of the objects in {@code objs} are in
     *         {@code d_disabled}, and false otherwise. If {@code objs} is empty,
     *         return true.
     */
    public boolean objsAreDisabled(Collection<IPyroObject> objs) {
        // Note that we use containsAll() which is short-circuiting
        return d_disabled.containsAll(objs);
    }
}
