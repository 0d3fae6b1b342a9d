package eltabex.mv.displays;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import thunderheadeng.geometry.RTreef;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;

/**
 * A display manager of the model view: keeps a display for each object its filter accepts,
 * updates them from domain events and tells which scene draws each render target.
 */
public interface IPyroDisplayMgr<T> extends IDisplayMgr<T> {

	/** The objects this manager makes displays for. */
	public ObjFilter<T> getObjFilter();

	/** The display of the object, or null if it has none here. */
	public IPyroDisplay getDisplay(T obj);

	/** The scene of each render target (empty if the target is not drawn). */
	public Function<RenderTarget, Optional<ModelScene>> getScenes();

	/** A search tree of the displayed objects by display bounds, if the manager keeps one. */
	public Optional<RTreef<T>> getSearchTree();

	/** Updates the displays from a batch of domain events. */
	public void processEvents(Events events, EventResult result);

	/** Called when the clip region of the view changed. */
	public void updateClipping(ClippingManager clipMgr);

	/** True if the object is of the kind this manager displays. */
	public default boolean isManagerOf(Object obj) {
		// Takes any object: a wrong type or null gives false, not a ClassCastException.
		return getObjFilter().toArbitraryPredicate().test(obj);
	}

	/**
	 * Accepts the objects of one type, less some sub types, that pass a filter.
	 */
	public static class ObjFilter<T> {
		public final Class<T> acceptType;
		/**
		 * An object of any of these types is refused even when it is an acceptType instance; an
		 * empty array refuses nothing.
		 */
		public final Class[] rejectTypes;
		public final Predicate<? super T> filter;

		public ObjFilter(Class<T> acceptType) {
			// Accepts every acceptType object and rejects no sub types.
			this(acceptType, Filters.acceptAll());
		}

		public ObjFilter(Class<T> acceptType, Predicate<? super T> filter, Class... rejectTypes) {
			this.acceptType = acceptType;
			this.filter = filter;
			this.rejectTypes = rejectTypes;
		}

		/**
		 * Null is an instance of no type, so it is never rejected here.
		 */
		private boolean isRejectedType(Object obj) {
			for (Class type : rejectTypes)
				if (type.isInstance(obj))
					return true;
			return false;
		}

		/** The test for objects already known to be of the accepted type. */
		public Predicate<T> toTypedPredicate() {
			// Skips the acceptType check, so callers must only pass objects known to be of that
			// type.
			return obj -> !isRejectedType(obj) && filter.test(obj);
		}

		/** The test for any object. */
		@SuppressWarnings("unchecked")
		public Predicate<Object> toArbitraryPredicate() {
			// The isInstance check must come first: the cast is unchecked, so without it the
			// filter would be handed objects of any type. Null fails it, so null gives false.
			return obj -> acceptType.isInstance(obj) && !isRejectedType(obj) && filter.test((T) obj);
		}
	}
}
