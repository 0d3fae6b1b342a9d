package eltabex.legacy_2012_1.thunderheadeng.util;

import eltabex.legacy_2012_1.thunderheadeng.gui.Trackable;

/**
 * This class represents a Trackable which counts up to a certain integral.
 * 
 */
public class CountToMaxInt implements Trackable
{
	private int d_count;
	private int d_max;
	private volatile boolean d_isDone;

	public CountToMaxInt(int max)
	{
		d_count = 0;
		d_max = max;
		d_isDone = false;
	}

	@Override
	public int getTotal()
	{
		return d_max;
	}

	@Override
	public int getCurrent()
	{
		return d_count;
	}

	public void run()
	{
		d_count = 0; // Initialize count
		// The count pauses at 0, 100, 200 and so on, so a max of 250 sleeps three times, about 600
		// ms.
		while (d_count < getTotal()) // While we're not done
		{
			// Just taking up time: pause every 100 counts
			if (d_count % 100 == 0)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					System.out.println("Thread interrupted!");
				}
			}
			
			d_count++;
		}

		d_isDone = true; // We're done
	}
}
