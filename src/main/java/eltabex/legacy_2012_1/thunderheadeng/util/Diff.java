package eltabex.legacy_2012_1.thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class is for performing diffs on a string. The diff will reveal a set of operations
 * which must be performed on the first string to transform it into the second string
 * 
 */
public class Diff
{
	// Assign numerical values to the various diff types
	public static final int OP_NOP = 0;
	public static final int OP_ADD = 1;
	public static final int OP_DEL = 2;

	/**
	 * This method finds the distance between two strings
	 * @param s string 1
	 * @param t string 2
	 * @return the distance between the two strings
	 */
	public static int getEditDistance(String s, String t)
	{
		assert s != null;
		assert t != null;

		int m = s.length() + 1;
		int n = t.length() + 1;
		int[][] d = new int[m][n];

		for (int i = 0; i < m; i++)
			d[i][0] = i;
		for (int j = 0; j < n; j++)
			d[0][j] = j;

		for (int i = 1; i < m; i++)
		{
			for (int j = 1; j < n; j++)
			{
				// This is the standard Levenshtein table with unit costs. For example, "kitten" to
				// "sitting" gives 3.
				int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
				int insert = d[i - 1][j] + 1;
				int delete = d[i][j - 1] + 1;
				int subst = d[i - 1][j - 1] + cost;
				d[i][j] = Math.min(insert, Math.min(delete, subst));
			}
		}

		return d[m - 1][n - 1];
	}

	/**
	 * This method will return a series of diff operations needed to convert s1 into s2.
	 * @param s1 string to be altered
	 * @param s2 string to get the differences from
	 * @return the diff operations needed to transform s1 into s2
	 */
	public static Op[] diff(String s1, String s2)
	{
		// This is a best-first search over prefixes of s2 built so far. Ops are ordered by cost
		// plus remaining edit distance. Every step fully recomputes the edit distance, so it is
		// slow for long strings.
		List<Op> open = new ArrayList<Op>(); // open set to search

		// Start from the empty string
		addAdjOps(open, s2, null, getEditDistance(s1, s2), "", s1, s2);
		Collections.sort(open);

		// A* search
		while (!open.isEmpty())
		{
			// Get best node
			Op node = open.remove(0);
			if (node._s.equals(s2))
				return path(node);

			// Add adjacent nodes
			addAdjOps(open, s2, node, node._d, node._s, node._s1, node._s2);
			Collections.sort(open);
		}

		// We will always find a solution. Ensure it is enforced though.
		assert false;
		return null; // Never get here
	}

	/**
	 * Given a op, backsolve and find array of ops that led to this solution
	 */
	private static Op[] path(Op o)
	{
		List<Op> opPath = new ArrayList<Op>();
		// The path runs from the first op to the goal op. There is no root op, because the search
		// starts from the empty string's children.
		for (; o != null; o = o._parent)
			opPath.add(0, o);
		return opPath.toArray(new Op[opPath.size()]);
	}

	/**
	 * This method will take an array of edits and convert it to a list of booleans
	 * (true = something was added, false = no difference). Deletions are skipped.
	 * @param edits the array of edits
	 * @return the list of booleans
	 */
	public static List<Boolean> diffToBool(Op[] edits)
	{
		List<Boolean> bools = new ArrayList<Boolean>();
		Op o;
		// Deletions produce no entry, so the list lines up with the characters of s2.
		for (int i = 0; i < edits.length; i++)
		{
			o = edits[i];
			switch (o._type)
			{
				case OP_NOP:
					bools.add(false);
					break;
				case OP_ADD:
					bools.add(true);
					break;
				default:
			}
		}
		return bools;
	}

	/**
	 * This method takes the array of edits and formats it into a human-understandable string.
	 * @param edits the array of edits
	 * @return the string format of the array of edits
	 */
	public static String diffToStr(Op[] edits)
	{
		StringBuffer sb = new StringBuffer();
		for (Op o : edits)
		{
			switch (o._type)
			{

				case OP_NOP:
					sb.append(" ");
					break;

				case OP_ADD:
					sb.append("^");
					break;

				default:
					// Nothing deleted here, so nothing printed here
			}
		}
		return sb.toString();
	}

	/**
	 * Helper method adding changes as ops
	 */
	public static void addAdjOps(Collection<Op> c, String target, Op _parent, int _d, String _s,
		String _s1, String _s2)
	{
		// NOP
		if (_s1.length() > 0 && _s2.length() > 0)
		{
			// NOP copies s1's next character but also drops one from s2. The startsWith check
			// rejects it when the characters differ.
			String s = _s + _s1.charAt(0);
			String s1 = _s1.substring(1);
			String s2 = _s2.substring(1);
			Op sub = new Op(_parent, target, OP_NOP, 0, s, s1, s2);
			// A NOP is kept only when it does not worsen the distance and the built string is
			// still a prefix of the target. ADD must strictly improve it.
			if (sub._d <= _d && target.startsWith(s))
				c.add(sub);
		}

		// ADD
		if (_s2.length() > 0)
		{
			String s = _s + _s2.charAt(0);
			String s1 = _s1;
			String s2 = _s2.substring(1);
			Op add = new Op(_parent, target, OP_ADD, 1, s, s1, s2);
			if (add._d < _d && target.startsWith(s))
				c.add(add);
		}

		// DEL
		if (_s1.length() > 0)
		{
			String s = _s;
			String s1 = _s1.substring(1);
			String s2 = _s2;
			Op del = new Op(_parent, target, OP_DEL, 1, s, s1, s2);
			if (del._d <= _d && target.startsWith(s))
				c.add(del);
		}
	}

	/**
	 * This class represents an operation to be performed in a diff.
	 * 
	 */
	public static class Op implements Comparable<Op>
	{
		// Base attributes
		public final Op _parent;
		public final String _s;
		public final String _s1;
		public final String _s2;

		// Intermediate calculations
		public final int _d;

		// Operations
		public final int _type;
		public final int _cost;

		public Op(Op parent, String target, int type, int cost, String s, String s1, String s2)
		{
			_parent = parent;
			_type = type;
			_s = s;
			_cost = cost;
			_s1 = s1;
			_s2 = s2;

			_d = Diff.getEditDistance(s + _s1, target);
		}

		@Override
		public String toString()
		{
			return String.format("Op[%s:%s]", _s, _s1);
		}

		@Override
		public int compareTo(Op o)
		{
			// Subtraction is fine here because both values are small non-negative edit distances.
			return _cost + _d - (o._cost + o._d);
		}
	}
}
