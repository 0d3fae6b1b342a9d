// Stand-in for the maker's thunderheadeng geometry library (not available): boolean operations (subtract, intersect) on non-manifold Models.
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Boolean operations. The operands are merged into one model (splitting their faces where they
 * meet), then each face is kept or dropped by where it lies relative to the two operands.
 */
public class BooleanOp
{
	/** Temporary group ids telling which operand a merged face came from. */
	private static final int MODELID1 = Integer.MAX_VALUE - 1;
	private static final int MODELID2 = Integer.MAX_VALUE;

	/**
	 * model1 - model2.
	 *
	 * @return the difference, or model1 itself if model2 takes nothing away
	 */
	public static Model subtract( Model model1, boolean model1Solid, Model model2, boolean model2Solid )
	{
		return subtractAndIntersect(model1, model1Solid, model2, model2Solid, false).v1;
	}

	/**
	 * @return model1 - model2 (model1 itself if nothing is taken away) and the part of model1 that
	 * model2 takes away (null if none)
	 */
	public static Pair<Model, Model> subtractAndIntersect( Model model1, boolean model1Solid, Model model2,
			boolean model2Solid )
	{
		return subtractAndIntersect(model1, model1Solid, model2, model2Solid, true);
	}

	private static Pair<Model, Model> subtractAndIntersect( Model model1, boolean model1Solid, Model model2,
			boolean model2Solid, boolean intersect )
	{
		// Subtracting an open set has no effect on a solid: model2 doesn't have an interior.
		if (model1Solid && !model2Solid)
			return new Pair<>(model1, null);

		Model merged = model1.clone();
		merged.addGroupId(MODELID1);
		Model model2Clone = model2.clone();
		model2Clone.addGroupId(MODELID2);
		merged.merge(model2Clone);

		List<Boolean> keepDiff = new ArrayList<>(merged.getFaces().size());
		List<Boolean> keepIsect = new ArrayList<>(merged.getFaces().size());
		boolean model1Modified = false;
		boolean anyIsect = false;
		for (Face face : merged.getFaces())
		{
			boolean in1 = face.partOfGroup(MODELID1);
			boolean in2 = face.partOfGroup(MODELID2);
			boolean diff, isect;
			if (model1Solid && model2Solid)
			{
				if (in1 && !in2)
				{
					boolean inside2 = NmtSolidUtil.faceInSolid(model2, merged, face);
					diff = !inside2;
					isect = inside2;
				}
				else if (!in1 && in2)
				{
					boolean inside1 = NmtSolidUtil.faceInSolid(model1, merged, face);
					diff = inside1;
					isect = inside1;
				}
				else
				{
					// A face of both: it bounds the result if the result's material lies on one
					// side of it only.
					boolean[] sides = probeSides(model1, model2, merged, face);
					if (sides == null)
					{
						diff = true;
						isect = false;
					}
					else
					{
						diff = (sides[0] && !sides[1]) != (sides[2] && !sides[3]);
						isect = (sides[0] && sides[1]) != (sides[2] && sides[3]);
					}
				}
			}
			else if (model2Solid)
			{
				// open model1: its faces are cut by model2's surface
				boolean inside2 = in1 && !in2 && NmtSolidUtil.faceInSolid(model2, merged, face);
				diff = in1 && !in2 && !inside2;
				isect = in1 && (in2 || inside2);
			}
			else
			{
				diff = !in2;
				isect = false;
			}
			if (in1 && !diff || in2 && !in1 && diff)
				model1Modified = true;
			anyIsect |= isect;
			keepDiff.add(diff);
			keepIsect.add(isect);
		}
		if (!model1Modified)
			return new Pair<>(model1, null);

		Model isectModel = null;
		if (intersect && anyIsect)
		{
			isectModel = merged.clone();
			deleteFaces(isectModel, keepIsect);
			isectModel.removeGroupIds(MODELID1, MODELID2);
		}
		deleteFaces(merged, keepDiff);
		merged.removeGroupIds(MODELID1, MODELID2);
		return new Pair<>(merged, isectModel);
	}

	/**
	 * Deletes the faces whose flag (in iteration order) is false.
	 */
	private static void deleteFaces( Model model, List<Boolean> keep )
	{
		List<Face> delFaces = new ArrayList<>();
		Iterator<Boolean> keepit = keep.iterator();
		for (Face face : model.getFaces())
			if (!keepit.next())
				delFaces.add(face);
		for (Face face : delFaces)
			model.deleteFace(face, true, true);
	}

	/**
	 * Tests points just off both sides of the face: {in model1, in model2} in front of it, then
	 * behind it; null if no point inside the face was found.
	 */
	private static boolean[] probeSides( Model model1, Model model2, Model faceModel, Face face )
	{
		Point3d testp = faceModel.findPointInFace(face);
		if (testp == null)
			return null;
		Vector3d normal = NmtUtil.unitNormal(face.plane);
		normal.scale(20 * Model.POINT_TOL);
		Point3d front = new Point3d(testp);
		front.add(normal);
		Point3d back = new Point3d(testp);
		back.sub(normal);
		return new boolean[] { model1.contains(front), model2.contains(front), model1.contains(back),
				model2.contains(back) };
	}
}
