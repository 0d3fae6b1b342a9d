/*
 * A wall-clock stopwatch that records elapsed milliseconds since start() in a list. Each Split it
 * returns pairs the time since the previous entry (lap) with the time since start (split).
 */
package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.Vector;

public class Stopwatch
{
	private long d_start;
	private boolean d_running;
	/**
	 * Elapsed times since start, one per start/split/stop call, starting with 0.
	 */
	private Vector d_splits;
	
	public Stopwatch() { reset(); } 
	/**
	 * Returns null if already running; otherwise seeds the list with 0 so the first split has a
	 * lap to subtract from.
	 */
	public Split start() { if (!d_running) { d_start = System.currentTimeMillis(); d_splits.add(new Long(0)); d_running = true; return new Split(0, 0); } return null; } 
	public Split stop() { if (d_running)  { long time = System.currentTimeMillis()-d_start; long last = ((Long) d_splits.lastElement()).longValue(); d_splits.add(new Long(time)); d_running = false; return new Split(time-last, time); } return null; } 
	/**
	 * Needs start() first: on an empty list lastElement throws NoSuchElementException. Example:
	 * entries 0, 120, then a call at 300 gives lap 180, split 300.
	 */
	public Split split() { long time = System.currentTimeMillis()-d_start; long last = ((Long) d_splits.lastElement()).longValue(); d_splits.add(new Long(time)); return new Split(time-last, time); } 
	/**
	 * Also the constructor's initialiser, so the list is never null.
	 */
	public void reset() { d_splits = new Vector(); d_start = 0; d_running = false; } 
	
	//////////////////////////////////////////////////////////////

	public static class Split
	{
		private long d_lap;
		private long d_split;
		
		private Split(long lap, long split) {d_lap = lap; d_split = split;} 
		
		public long getLapTime() {return d_lap;} 
		public long getSplitTime() {return d_split;} 
		
		public String toString() {return d_lap + "\t" + d_split;} 
	} //end of sub-class Split
	
	/**
	 * Demo: prints a start split, three splits around empty busy loops, then the stop split.
	 */
	public static void main(String[] argv)
	{
		Stopwatch sw = new Stopwatch();
		System.out.println(sw.start());
		System.out.println(sw.split());
		for(int i=0; i<10000000; ++i) ;
		System.out.println(sw.split());
		for(int i=0; i<5000000; ++i) ;
		System.out.println(sw.split());
		System.out.println(sw.stop());
	} //end of main()
}
