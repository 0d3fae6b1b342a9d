/*
 * Combines several event-record channels into one record; each query asks the channels in list
 * order and answers true as soon as one channel does. The added, removed and changed-object sets
 * are live views built from CompositeSet subclasses, which fetch each channel's own set the first
 * time they need it and keep it for that view. getChanges merges all channels' changes into one
 * ordered set on its first call and returns that same set after that.
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is an IEventRecord that consists of multiple underlying channels. The
 * channels are recorded directly and reflected by the evt recorder that this is
 * composited from.
 */
public class CompositeEvtRec<ObjT> extends AEventRec<ObjT>
{
	private final List<? extends IEventRecord<? extends ObjT>> d_channels;
	private Set<Object> d_cachedChanges;

	public CompositeEvtRec(Collection<? extends IEventRecord<? extends ObjT>> channels)
	{
		// A List argument is kept as given rather than copied, so later changes to the caller's
		// list change which channels are consulted; any other collection is copied into an
		// ArrayList.
		d_channels = channels instanceof List ? (List)channels : new ArrayList(channels);
	}

	/**
	 * Determines if the change list has anything in it.
	 * @return true if any of the change lists of any of the underlying channels has changes
	 */
	@Override
	public boolean isModified()
	{
		for (IEventRecord<? extends ObjT> rec : d_channels)
		{
			if (rec.isModified())
				return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IEventRecord#getAddedObjs()
	 */
	@Override
	public Set<ObjT> getAddedObjs()
	{
		// Each call returns a new view with its own empty per-channel cache, so a fresh view asks
		// the channels again.
		return new CompAddSet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IEventRecord#getRemovedObjs()
	 */
	@Override
	public Set<ObjT> getRemovedObjs()
	{
		return new CompRemoveSet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IEventRecord#getChanges()
	 */
	@Override
	public Set<Object> getChanges()
	{
		if (d_cachedChanges == null)
		{
			// NOTE: THIS MUST BE AN ORDERED SET!!!
			d_cachedChanges = new LinkedHashSet<Object>();
			// Channels are merged in list order; a change reported by two channels appears once,
			// at the position where the first channel put it.
			for (IEventRecord rec : d_channels)
			{
				d_cachedChanges.addAll(rec.getChanges());
			}
		}

		return d_cachedChanges;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IEventRecord#getChangedObjs(java.lang.Object[])
	 */
	@Override
	public Set<ObjT> getChangedObjs(Object... changes)
	{
		return new CompChangedObjsSet(changes);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IEventRecord#isChanged(java.lang.Object)
	 */
	@Override
	public boolean isChanged(Object obj)
	{
		for (IEventRecord<? extends ObjT> channel : d_channels)
		{
			if (channel.isChanged(obj))
				return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see IEventRecord#containsChange(java.lang.Object)
	 */
	@Override
	public boolean containsChange(Object change)
	{
		for (IEventRecord<? extends ObjT> channel : d_channels)
		{
			if (channel.containsChange(change))
				return true;
		}
		return false;
	}

	private abstract class CompositeSet<E> extends AbstractSet<E>
	{
		/**
		 * Keyed by channel identity, so two channels that are equal() still keep separate sets;
		 * each view asks a given channel for its set only once.
		 */
		private final Map<IEventRecord<? extends ObjT>, Set<? extends E>> d_cachedSets =
			new IdentityHashMap<IEventRecord<? extends ObjT>, Set<? extends E>>();

		public CompositeSet()
		{
		}

		/**
		 * Subclasses choose which of the channel's sets the view covers.
		 */
		protected abstract Set<? extends E> getSet(IEventRecord<? extends ObjT> channel);

		protected Set<? extends E> getCachedSet(IEventRecord<? extends ObjT> channel)
		{
			Set<? extends E> set = d_cachedSets.get(channel);
			if (set == null)
			{
				set = getSet(channel);
				d_cachedSets.put(channel, set);
			}
			return set;
		}

		@Override
		public Iterator<E> iterator()
		{
			List<Set<? extends E>> sets = new ArrayList<Set<? extends E>>(d_channels.size());
			for (IEventRecord<? extends ObjT> channel : d_channels)
				sets.add(getCachedSet(channel));

			return new CompositeIterator<E>(sets);
		}

		@Override
		public int size()
		{
			// Sums the per-channel sizes without removing duplicates: if channel A added {x} and
			// channel B added {x, y}, size is 3, matching the iterator, which also yields x twice.
			int size = 0;
			for (IEventRecord<? extends ObjT> channel : d_channels)
				size += getCachedSet(channel).size();
			return size;
		}

		@Override
		public boolean contains(Object o)
		{
			for (IEventRecord<? extends ObjT> channel : d_channels)
			{
				if (getCachedSet(channel).contains(o))
					return true;
			}
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			for (IEventRecord<? extends ObjT> channel : d_channels)
			{
				if (!getCachedSet(channel).isEmpty())
					return false;
			}
			return true;
		}
	}

	private class CompAddSet extends CompositeSet<ObjT>
	{
		@Override
		protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel)
		{
			return channel.getAddedObjs();
		}
	}

	private class CompRemoveSet extends CompositeSet<ObjT>
	{
		@Override
		protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel)
		{
			return channel.getRemovedObjs();
		}
	}

	private class CompChangedObjsSet extends CompositeSet<ObjT>
	{
		private final Object[] d_changes;

		public CompChangedObjsSet(Object[] changes)
		{
			d_changes = changes;
		}

		@Override
		protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel)
		{
			// The same changes array is passed unchanged to every channel.
			return channel.getChangedObjs(d_changes);
		}
	}
}
