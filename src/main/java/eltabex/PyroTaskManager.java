/*
 * Runs every model edit, undo and redo through one gate. First it drains the queued pre-ops. Then
 * it takes the model's write lock and refuses the edit if the model is write-protected and the
 * option to ignore that is not set. Domain events stay paused while the work runs. exec wraps each
 * task in RunWithDependenciesTask, which keeps re-running update tasks for dependents of changed
 * objects until nothing more changes, and records them so undo reverses them. The caller's stack
 * frames are logged to CrashCatcher as the action name.
 */
package eltabex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.view.View;
import eltabex.treeview.TVEntryPoints;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.util.CompositeTask;
import thunderheadeng.util.EmptyTask;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Task;
import thunderheadeng.util.TaskManager;

public class PyroTaskManager
extends TaskManager
{

	//########################################################################
	//# Options
	//########################################################################

	public interface BypassWriteProtection {}


	//########################################################################
	//# Pre Ops
	//########################################################################
	//# These are run at the start of the next task, outside of the
	//# rendering lock.

	public static void addPreOp( Runnable op )
		{ s_preOps.add( op ); }

	/**
	 * Returns true only if the op was still queued, that is, not yet drained by the next task; the
	 * set holds one copy of a Runnable even if added twice, and runs them in insertion order.
	 */
	public static boolean removePreOp( Runnable op )
		{ return s_preOps.remove( op ); }

	/**
	 * run locks this set while copying and clearing it, so an op added from another thread is
	 * either drained now or kept whole for the next task.
	 */
	private static final Set<Runnable> s_preOps
		= Collections.synchronizedSet( new LinkedHashSet<>() );


	//########################################################################
	//# API
	//########################################################################

	public static final int OPT_RETAIN_CURR_TOOL		= 0x1;
	public static final int OPT_RESET_CAMERA			= 0x2;
	public static final int OPT_IGNORE_WRITE_PROTECT	= 0x4;
	/**
	 * Only takes effect together with OPT_RESET_CAMERA; the camera is then reset only when the
	 * active view has no stored camera.
	 */
	public static final int OPT_RETAIN_VIEW_CAMERA		= 0x8;
	/**
	 * Sends the wrapped task to the base run instead of the base exec, so no description is passed
	 * with it.
	 */
	public static final int OPT_BYPASS_UNDO				= 0x10;
	public static final int OPT_SELECT_SELECTION_TOOL	= 0x20;


	//########################################################################
	//# Constructors
	//########################################################################

	public PyroTaskManager( PyroMod pyMod )
	{
		d_pyMod = pyMod;
	}


	//########################################################################
	//# Task Execution
	//########################################################################

	public void exec( Task tsk, String desc )
	{
		// Produces up to three stack frames, starting at this method's caller, joined by newlines.
		String logName = getCallSourceName( 0 );
		exec( tsk, desc, logName, 0 );
	}

	public void exec( Task tsk, String desc, String logName )
	{
		exec( tsk, desc, logName, 0 );
	}

	public void exec( Task tsk, String desc, int options )
	{
		String logName = getCallSourceName(0);
		exec( tsk, desc, logName, options );
	}

	private static String getCallSourceName( int offset )
	{
		// The +1 skips getCallSourceName's own frame.
		final List<StackTraceElement> st = getCallSources( offset + 1, 3 );
		if( st.isEmpty() ) return "";
		final StringBuilder sb = new StringBuilder();
		for( StackTraceElement el : st )
		{
			if( sb.length() > 0 ) sb.append( "\n" );
			sb.append( el.toString() );
		}
		return sb.toString();
	}

	private static List<StackTraceElement> getCallSources( int offset, int maxCount )
	{
		// Offsets count from this method's frame; with the +1 from getCallSourceName, offset 0
		// lands on the caller of the public exec (frames m+1 and m+2 are getCallSourceName and
		// exec, m+3 is the caller).
		offset += 2;
		try {
			final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			// This method's own frame is found by name instead of a fixed index, so frames the JVM
			// puts above it do not shift the result.
			for( int m=0 ; m<stackTrace.length ; m++ )
			{
				final StackTraceElement el = stackTrace[ m ];
				if( el.getClassName().equals(PyroTaskManager.class.getName()) &&
					el.getMethodName().equals("getCallSources") )
				{
						final List<StackTraceElement> elements = new ArrayList<>();
						// Bounded by the array length, so near the bottom of the stack fewer than
						// maxCount frames come back.
						for( int n = m+offset ; n<m+offset+maxCount && n<stackTrace.length ; n++ )
							elements.add( stackTrace[n] );
						return elements;
				}
			}
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
		// Reached when the frame is not found or getStackTrace fails; the caller then logs an
		// empty name.
		return Collections.emptyList();
	}

	public void exec( final Task tsk, final String desc, String logName, final int options )
	{
		CrashCatcher.logAction( logName );
		run( options, new Runnable()
		{
			public void run()
			{
				// Cause all dependents of the given objects to be updated.
				final Task runTask = new RunWithDependenciesTask( d_pyMod, tsk );
				// The dependency wrapper is built inside the locked runner, so propagation happens
				// while rendering is stopped and events are paused.
				if( test(options,OPT_BYPASS_UNDO) )
					PyroTaskManager.super.run( runTask );
				else
					PyroTaskManager.super.exec( runTask, desc );
			}
		});
	}

	/**
	 * Options 0 mean redo and undo cancel the current tool and obey write protection, like a plain
	 * exec.
	 */
	public void redo()
	{
		CrashCatcher.logAction( "Redo" );
		run( 0, new Runnable()
		{
			public void run()
			{
				PyroTaskManager.super.redo();
			}
		});
	}

	public void undo()
	{
		CrashCatcher.logAction( "Undo" );
		run( 0, new Runnable()
		{
			public void run()
			{
				PyroTaskManager.super.undo();
			}
		});
	}


	//########################################################################
	//# Local (Private) Methods
	//########################################################################

	private static boolean test( int options, int option )
	{
		// Requires every bit of option to be set; for example options 0x3 tested with 0x2 gives
		// 0x2 == 0x2, which is true.
		return ( options & option ) == option;
	}


	private void run( int options, Runnable runner )
	{
		synchronized( s_preOps )
		{
			// Copying and then clearing lets an op that queues another pre-op leave it for the
			// next task, instead of changing the set while it is being iterated.
			final List<Runnable> ops = new ArrayList<>( s_preOps );
			s_preOps.clear();
			for( Runnable op : ops ) op.run();
		}

		// Stop views from being rendered.
		try( PyroMod.Lock lock = d_pyMod.beginWrite() )
		{

			// Prevent undoable write operations if the model is write-protected.
			if( d_pyMod.isWriteProtected() && !test(options,OPT_IGNORE_WRITE_PROTECT) )
			{
				showPreventModsError();
				// Returning inside try-with-resources still releases the lock; the runner never
				// runs, so nothing reaches the base task manager.
				return;
			}

			if( !test(options,OPT_RETAIN_CURR_TOOL) )
			{
				cancelModelessOps();
			}

			// Pause domain events and execute the runner.
			d_pyMod.pauseUpdates();
			runner.run();
			d_pyMod.resumeUpdates();

			// Camera and tool changes come after resumeUpdates, so they see the model with the
			// merged events already sent.
			if( test(options,OPT_RESET_CAMERA) )
			{
				resetCurrentCamera( test(options,OPT_RETAIN_VIEW_CAMERA) );
			}

			if( test( options, OPT_SELECT_SELECTION_TOOL ) )
			{
				selectTool( View.NavTool.SELECT );
			}
		}
	}

	private void cancelModelessOps()
	{
		// These 3D-view helpers do nothing when the app has no 3D view.
		if( EltaBex.getApp().get3DView() != null )
			EltaBex.getApp().get3DView().cancelCurrentTool();
	}

	private void resetCurrentCamera( boolean retainViewCamera )
	{
		if( EltaBex.getApp().get3DView() != null )
			if( !retainViewCamera || d_pyMod.getViews().getActiveView().get( View.PROP_CAMERA ) == null )
				EltaBex.getApp().get3DView().resetCurrentCamera();
	}

	private void selectTool( View.NavTool tool )
	{
		if( EltaBex.getApp().get3DView() != null )
			EltaBex.getApp().get3DView().setNavTool( tool );
	}


	//########################################################################
	//# Local (Private) Methods
	//########################################################################

	private void showPreventModsError()
	{
		final EltaBex app = EltaBex.getApp();
		final JFrame mainFrame = app.getMainFrame();
		JOptionPane.showMessageDialog(
			mainFrame,
			"This model is write-protected. Operation aborted.");
	}


	//########################################################################
	//# Inner Class RunWithDependencies
	//########################################################################

	private static class RunWithDependenciesTask
		implements Task
	{

		public RunWithDependenciesTask( PyroMod domain, Task baseTask )
		{
			d_domain = domain;
			d_baseTask = baseTask;
			d_updateTasks = new ArrayList<>();
		}

		/**
		 * Undo support and the estimate come from the base task alone.
		 */
		public boolean canUndo() { return d_baseTask.canUndo(); }

		public int getEst() { return d_baseTask.getEst(); }

		@SuppressWarnings("unchecked")
		public void run()
		{
			final Events events = d_domain.getEvents();
			Set<IPyroObject> closedObjs = Collections.emptySet();
			// Round 0 runs the base task; each later round runs one CompositeTask built from the
			// update tasks of the previous round's changed objects.
			Task task = d_baseTask;
			final int MAX_ITER = 10;
			int m;
			for( m=0 ; m<MAX_ITER ; m++ )
			{
				task.run();
				// Update tasks are kept in run order so undo can reverse them; only tasks that
				// actually ran are kept.
				if( m > 0 ) d_updateTasks.add( task );

				d_domain.updateGeom();

				// A model-wide change ends propagation at once.
				if( events.getEvents( PyroMod.class ).containsChange( PyroMod.EVT_MODEL_CHANGED ) )
					break;
				final List<IPyroObject> changedObjs = new ArrayList<>();
				final IEventRecord<IPyroObject> pyroEvents = events.getEvents( IPyroObject.class );
				// Objects whose only change is selection are not listed here, so selection never
				// triggers updates.
				for( IPyroObject obj : pyroEvents.getChangedNotOfType( PyroMod.EVT_SEL ) )
				{
					// Objects already propagated from in an earlier round are skipped, which stops
					// cycles between dependents.
					if( closedObjs.contains( obj ) ) continue;
					if( TVEntryPoints.ep( obj ).getDependentsMayNeedUpdate( d_domain, obj ) )
						changedObjs.add( obj );
				}

				if( changedObjs.isEmpty() ) break;

				final List<Task> updateTasks = new ArrayList<>();
				final DepSnapshot ds = d_domain.getDependencies( changedObjs );
				for( IPyroObject changedObj : changedObjs )
				{
					final Set<IDirectDependent> dependents = ds.findAllDependents(
						IDirectDependent.class, changedObj );
					if( dependents.isEmpty() ) continue;
					final List<Object> objChanges = new ArrayList<>();
					pyroEvents.getChanges( changedObj, objChanges );
					for( IDirectDependent dep : dependents )
					{
						final Task updateDepTask = dep.taskUpdateDep( changedObj, objChanges );
						// Compared by identity; dropping no-op updates lets a round that produces
						// only no-ops end the loop.
						if( updateDepTask != EmptyTask.INSTANCE )
							updateTasks.add( updateDepTask );
					}
				}
				if( updateTasks.isEmpty() ) break;
				final CompositeTask<PyroMod> ct = new CompositeTask<PyroMod>( d_domain );
				for( Task t : updateTasks )
					ct.addTask( t );
				task = ct;
				// Starts as the immutable empty set and becomes an identity set on the first
				// propagating round, so objects match by reference, not by equals.
				if( m == 0 ) closedObjs = new IdentityHashSet<IPyroObject>();
				closedObjs.addAll( changedObjs );
			}
			if( System.getProperty("dev") != null )
				System.out.println( "num update iterations = " + m );
			// m reaches MAX_ITER only when all 10 rounds ended without settling; with assertions
			// enabled this fails, otherwise a warning is printed.
			if( m == MAX_ITER )
			{
				assert( false );
				System.err.println( "Dependency update halted early - took too many iterations.");
			}
		}

		/**
		 * Undo goes in reverse of run order: newest update round first, the base task last.
		 */
		public void undo()
		{
			for( int m=d_updateTasks.size()-1 ; m>=0 ; m-- )
				d_updateTasks.get( m ).undo();
			d_baseTask.undo();
		}

		private final PyroMod d_domain;
		private final Task d_baseTask;
		private List<Task> d_updateTasks;
	}


	//##################################################
	//# Variables
	//##################################################

	private final PyroMod d_pyMod;

}
