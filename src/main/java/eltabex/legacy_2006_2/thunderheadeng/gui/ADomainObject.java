package eltabex.legacy_2006_2.thunderheadeng.gui;

import java.util.HashSet;
import java.util.Set;

/**
 * A mixin for domain objects to easily implement domain management.
 * <p>
 * In many cases, the normal protocol of <tt>IDomainObject</tt> will be used to do domain
 * management. However, many times, doing domain management involves so much generic
 * overhead that the whole process is tended to be done in a highly non-DRY-compliant
 * fashion. By doing all this generic overhead work in this class, it becomes much easier
 * to reuse code across domain objects.
 */
public class ADomainObject<T extends Mediator> implements IDomainObject<T>, Cloneable {
    /**
     * Starts with room for one entry because most objects belong to a single mediator. Transient,
     * so a deserialized object has no domains and this field is null until it is reassigned.
     */
    private transient HashSet<T> d_domains = new HashSet<T>(1, 1.0f);

    /**
     * Clones this instance. Be careful when using this method; it's important to avoid
     * extra references to objects that should have only one reference in various
     * Mediators. In this class, the only object affected is the HashSet of references to
     * the Mediator objects. To avoid duplicate references, the clone gets a new, empty
     * <tt>HashSet</tt>, so it does not belong to any domain. Objects deriving from
     * this class should do the same thing with their HashSets of Mediators, and any other
     * objects that care about identity with respect to the clone.
     * <p>
     * Note that on <tt>Cloneable</tt>: All a class needs to do to become cloneable is
     * implement <tt>Cloneable</tt> and call <tt>super.clone()</tt>. Always call
     * <tt>super.clone()</tt> so that all superclass data is preserved in the clone.
     */
    public Object clone() {
        // If cloning failed with assertions disabled, this method returns null.
        ADomainObject<T> ado = null;
        try {
            ado = (ADomainObject<T>) super.clone();
            // The clone must not share the original's set, or adding a domain to one would also
            // register the other.
            ado.d_domains = new HashSet<T>(1, 1.0f);
        } catch (CloneNotSupportedException e) {
            // we implement Cloneable, so that should never happen!
            assert false;
        }
        return ado;
    }

    /**
     * Adds a single domain to the domain list.
     */
    public void addDomain(T mediator) {
        d_domains.add(mediator);
    }

    /**
     * Duplicates are dropped because the backing store is a set.
     */
    public void addDomains(Set<T> mediators) {
        for (T mediator : mediators)
            addDomain(mediator);
    }

    /**
     * Convenience method in case you want to add domains to some other object.
     * The object to which you add domains need not derive from this class,
     * as long as it implements <tt>IDomainObject</tt>.
     */
    public static <T extends Mediator> void addDomains(IDomainObject<T> o, Set<T> mediators) {
        // Works through the object's own addDomain, so any override of it runs.
        for (T mediator : mediators)
            o.addDomain(mediator);

    }

    /**
     * Removes domain.
     */
    public void removeDomain(T mediator) {
        d_domains.remove(mediator);
    }

    /**
     * Removes domains in a single call.
     */
    public void removeDomains(Set<T> mediators) {
        for (T mediator : mediators)
            removeDomain(mediator);
    }

    /**
     * Counterpart of the static addDomains; mediators the object does not hold are skipped
     * silently.
     */
    public static <T extends Mediator> void removeDomains(IDomainObject<T> o, Set<T> mediators) {
        for (T mediator : mediators)
            o.removeDomain(mediator);
    }

    /**
     * Gets a hash set of the current domains.
     */
    public Set<T> getDomains() {
        // Returns a shallow copy, so callers may change the result or loop over it while domains
        // are added or removed.
        return (Set<T>) d_domains.clone();
    }

    /**
     * Checks to see if the object belongs to any domains.
     */
    public boolean belongsToADomain() {
        return !d_domains.isEmpty();
    }

    /**
     * Uses getDomains, so any IDomainObject works, at the cost of one set copy per call.
     */
    public static <T extends Mediator> boolean belongsToADomain(IDomainObject<T> o) {
        return !o.getDomains().isEmpty();
    }

    //=================================================================
    // Listeners
    //=================================================================

    /**
     * Convenience method for adding a single listener to all the domains.
     */
    public void addListener(IDomainListener<T> listener) {
        addListener(this, listener);
    }

    /**
     * An object with no domains registers the listener nowhere, and no error is raised.
     */
    public static <T extends Mediator> void addListener(IDomainObject<T> o, IDomainListener<T> listener) {
        for (T mediator : o.getDomains())
            mediator.addListener(listener);
    }

    public void removeListener(IDomainListener<T> listener) {
        removeListener(this, listener);
    }

    public static <T extends Mediator> void removeListener(IDomainObject<T> o, IDomainListener<T> listener) {
        for (T mediator : o.getDomains())
            mediator.removeListener(listener);
    }


    //=================================================================
    // Grouping Event Dispatching
    //=================================================================

    public void pauseUpdates() {
        pauseUpdates(this);
    }

    /**
     * Each pause must be matched by a resume on the same mediators. If domains change in between,
     * some mediators stay paused.
     */
    public static <T extends Mediator> void pauseUpdates(IDomainObject<T> o) {
        for (T mediator : o.getDomains())
            mediator.pauseUpdates();
    }

    public void resumeUpdates() {
        resumeUpdates(this);
    }

    /**
     * Each mediator asserts that it was paused first, so call this only after a matching
     * pauseUpdates.
     */
    public static <T extends Mediator> void resumeUpdates(IDomainObject<T> o) {
        for (T mediator : o.getDomains())
            mediator.resumeUpdates();
    }

    public void pauseUpdates(boolean listenToEvents) {
        pauseUpdates(this, listenToEvents);
    }

    /**
     * Passing false makes each mediator drop events until the matching resume.
     */
    public static <T extends Mediator> void pauseUpdates(IDomainObject<T> o, boolean listenToEvents) {
        for (T mediator : o.getDomains())
            mediator.pauseUpdates(listenToEvents);
    }

    public void resumeUpdates(IDomainEvent evt) {
        resumeUpdates(this, evt);
    }

    /**
     * Every domain discards its queued events and then fires evt, so evt reaches each mediator
     * separately.
     */
    public static <T extends Mediator> void resumeUpdates(IDomainObject<T> o, IDomainEvent evt) {
        for (T mediator : o.getDomains())
            mediator.resumeUpdates(evt);
    }

    public boolean fireDomainEvent(IDomainEvent evt) {
        return fireDomainEvent(this, evt);
    }

    /**
     * Returns true only if every mediator dispatched at once. With no domains it returns true even
     * though nothing fired.
     */
    public static <T extends Mediator> boolean fireDomainEvent(IDomainObject<T> o, IDomainEvent evt) {
        boolean result = true;
        for (T mediator : o.getDomains()) {
            boolean fired = mediator.fireDomainEvent(evt);
            if (!fired) {
                // if any mediator doesn't fire the event, then return false
                result = false;
            }
        }
        return result;
    }
}
