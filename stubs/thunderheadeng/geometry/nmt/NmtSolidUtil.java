// Stand-in for the maker's thunderheadeng geometry library (not available): solid checks on non-manifold Models: closed-manifold tests, splitting into solids and shells, and outward face orientation.
package thunderheadeng.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitPoint3D;

public class NmtSolidUtil
{
	/**
	 * Thrown when geometry cannot be made into (or is not) a closed manifold solid. The message is
	 * never null.
	 */
	public static class ManifoldException extends Exception
	{
		static final long serialVersionUID = 1L;

		public ManifoldException( String message )
		{
			super(message != null ? message : "");
		}

		public ManifoldException( Throwable cause )
		{
			super(String.valueOf(cause), cause);
		}
	}

	/** A connected set of faces (joined through edges). */
	public static class Shell
	{
		public final List<Face> faces = new ArrayList<>();
	}

	/** An outer shell and the shells of the voids inside it. */
	public static class Solid
	{
		public final List<Shell> shells = new ArrayList<>();
	}

	/**
	 * A face lies in a solid if a point inside the face does; a face with no such point is
	 * outside.
	 */
	public static boolean faceInSolid( Model solid, Model faceModel, Face face )
	{
		Point3d testPoint = faceModel.findPointInFace(face);
		return testPoint != null && solid.contains(testPoint);
	}

	/**
	 * @return the first edge that is not used by exactly two faces (or, with checkOrientation, not
	 * used once in each direction), or null if the faces form closed manifold surfaces
	 */
	private static Edge findNonManifoldEdge( Model model, boolean checkOrientation )
	{
		for (Edge edge : model.getEdges())
		{
			if (edge.faces.isEmpty())
				continue;
			if (edge.faces.size() != 2)
				return edge;
			int uses = 0, fwd = 0;
			for (Face face : edge.faces)
			{
				for (FaceLoop loop : face.edgeLoops)
				{
					for (EdgeUse eu : loop.edges)
					{
						if (eu.edge == edge)
						{
							++uses;
							if (eu.orient)
								++fwd;
						}
					}
				}
			}
			if (uses != 2 || (checkOrientation && fwd != 1))
				return edge;
		}
		return null;
	}

	/**
	 * @param checkOrientation also require neighbouring faces to be oriented alike
	 */
	public static boolean isClosedManifold( Model model, boolean checkOrientation )
	{
		return !model.getFaces().isEmpty() && findNonManifoldEdge(model, checkOrientation) == null;
	}

	/**
	 * Like isClosedManifold, but throws with a message giving where the model is open.
	 *
	 * @param lengthUnit the unit of the model's coordinates
	 * @param displayUnit the unit to give the location in
	 */
	public static void validateClosedManifold( Model model, boolean checkOrientation, Unit lengthUnit,
			IUnitSrc displayUnit ) throws ManifoldException
	{
		if (model.getFaces().isEmpty())
			throw new ManifoldException("Geometry is empty.");
		Edge edge = findNonManifoldEdge(model, checkOrientation);
		if (edge == null)
			return;
		Point3d mid = edge.get(0.5);
		Unit unit = displayUnit.getUnit();
		Point3d loc = UnitPoint3D.convert(mid, lengthUnit, unit).getPoint3dValue(unit);
		String where = String.format("(%.4g, %.4g, %.4g) %s", loc.x, loc.y, loc.z, unit);
		if (edge.faces.size() == 2)
			throw new ManifoldException("Geometry is not a closed manifold: faces meeting at the edge at " + where
					+ " are not oriented alike.");
		throw new ManifoldException("Geometry is not a closed manifold: the edge at " + where + " is used by "
				+ edge.faces.size() + " face(s) instead of 2.");
	}

	/**
	 * @return the connected sets of faces
	 */
	private static List<Shell> separateShells( Model model )
	{
		List<Shell> shells = new ArrayList<>();
		Map<Face, Boolean> visited = new IdentityHashMap<>();
		for (Face seed : model.getFaces())
		{
			if (visited.containsKey(seed))
				continue;
			Shell shell = new Shell();
			Deque<Face> open = new ArrayDeque<>();
			open.add(seed);
			visited.put(seed, true);
			while (!open.isEmpty())
			{
				Face face = open.removeFirst();
				shell.faces.add(face);
				for (FaceLoop loop : face.edgeLoops)
					for (EdgeUse eu : loop.edges)
						for (Face adj : eu.edge.faces)
							if (visited.put(adj, true) == null)
								open.addLast(adj);
			}
			shells.add(shell);
		}
		return shells;
	}

	/**
	 * Splits a closed model into solids: each outer shell with the shells of the voids directly
	 * inside it.
	 */
	public static List<Solid> separateSolids( Model model )
	{
		List<Shell> shells = separateShells(model);
		int count = shells.size();
		// containers[i] holds the shells that enclose shell i
		List<List<Integer>> containers = new ArrayList<>(count);
		for (int i = 0; i < count; i++)
		{
			List<Integer> enclosing = new ArrayList<>();
			Point3d p = model.findPointInFace(shells.get(i).faces.get(0));
			if (p == null)
				p = shells.get(i).faces.get(0).outerLoop().edges.get(0).v1().loc;
			for (int j = 0; j < count; j++)
				if (j != i && model.contains(shells.get(j).faces, p))
					enclosing.add(j);
			containers.add(enclosing);
		}
		List<Solid> solids = new ArrayList<>();
		Map<Integer, Solid> outerSolids = new java.util.HashMap<>();
		for (int i = 0; i < count; i++)
		{
			if (containers.get(i).size() % 2 == 0)
			{
				Solid solid = new Solid();
				solid.shells.add(shells.get(i));
				solids.add(solid);
				outerSolids.put(i, solid);
			}
		}
		for (int i = 0; i < count; i++)
		{
			if (containers.get(i).size() % 2 == 0)
				continue;
			// a void belongs to the innermost shell around it
			int parent = -1;
			for (int j : containers.get(i))
				if (parent == -1 || containers.get(j).size() > containers.get(parent).size())
					parent = j;
			Solid solid = outerSolids.get(parent);
			if (solid != null)
				solid.shells.add(shells.get(i));
		}
		return solids;
	}

	/**
	 * Works out which faces face outward (their normal points out of the solid).
	 *
	 * @return true for faces whose stored orientation is outward, or null if the model is not a
	 * closed manifold
	 */
	public static Predicate<Face> getSolidFaceOrients( Model model )
	{
		if (!isClosedManifold(model, false))
			return null;
		Map<Face, Boolean> outward = new IdentityHashMap<>();
		AABox bounds = model.getBoundingBox();
		double probe = Math.max(20 * Model.POINT_TOL, 1e-5 * bounds.getMin().distance(bounds.getMax()));
		for (Shell shell : separateShells(model))
		{
			// orientations relative to the seed face, spread across shared edges
			Map<Face, Boolean> relative = new IdentityHashMap<>();
			Deque<Face> open = new ArrayDeque<>();
			Face seed = shell.faces.get(0);
			relative.put(seed, true);
			open.add(seed);
			while (!open.isEmpty())
			{
				Face face = open.removeFirst();
				boolean faceRel = relative.get(face);
				for (FaceLoop loop : face.edgeLoops)
				{
					for (EdgeUse eu : loop.edges)
					{
						for (Face adj : eu.edge.faces)
						{
							if (adj == face || relative.containsKey(adj))
								continue;
							EdgeUse adjUse = findUse(adj, eu.edge);
							// neighbours oriented alike run the shared edge in opposite directions
							boolean alike = adjUse == null || adjUse.orient != eu.orient;
							relative.put(adj, alike == faceRel);
							open.addLast(adj);
						}
					}
				}
			}
			// one probe decides the whole shell, from its largest face
			Face best = null;
			double bestArea = -1;
			for (Face face : shell.faces)
			{
				double area = face.getArea();
				if (area > bestArea)
				{
					bestArea = area;
					best = face;
				}
			}
			boolean seedOutward = true;
			Point3d p = best != null ? model.findPointInFace(best) : null;
			if (p != null)
			{
				Vector3d n = NmtUtil.unitNormal(best.plane);
				n.scale(probe);
				p.add(n);
				boolean bestOutward = !model.contains(p);
				seedOutward = relative.get(best) == bestOutward;
			}
			for (Face face : shell.faces)
				outward.put(face, relative.get(face) == seedOutward);
		}
		return face -> Boolean.TRUE.equals(outward.get(face));
	}

	private static EdgeUse findUse( Face face, Edge edge )
	{
		for (FaceLoop loop : face.edgeLoops)
			for (EdgeUse eu : loop.edges)
				if (eu.edge == edge)
					return eu;
		return null;
	}
}
