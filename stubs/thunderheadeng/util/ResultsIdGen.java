// Stand-in for the maker's thunderheadeng library (not available): generator of the ids that tie model objects to their simulation results.
package thunderheadeng.util;

import java.util.Random;

/**
 * Generates ids for model objects. A generator made from a seed always gives the same sequence,
 * so ids regenerated for a given file are reproducible. Ids are positive, never 0 (0 stands for
 * "no object").
 */
public class ResultsIdGen
{
	/** The generator for new objects, seeded at random. */
	public static final ResultsIdGen INSTANCE = new ResultsIdGen(new Random().nextLong());

	private final Random d_random;

	public ResultsIdGen(long seed)
	{
		d_random = new Random(seed);
	}

	public long nextId()
	{
		long id;
		do
			id = d_random.nextLong() & Long.MAX_VALUE;
		while (id == 0);
		return id;
	}
}
