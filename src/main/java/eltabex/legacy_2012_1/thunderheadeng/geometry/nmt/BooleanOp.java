package eltabex.legacy_2012_1.thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Implements Boolean operations, such as subtract.
 */

public class  BooleanOp
  {
    // Boolean subtract: model1 - model2
    public static Model
      subtract(
        // Model1: 1st operand.
        final Model model1,

        // Model1 is solid (closed), or not.
        final boolean model1Solid,

        // Model2: 2nd operand, which is to be subtracted from Model1.
        final Model model2,

        // Model2 is solid (closed), or not.
        final boolean model2Solid
      )
      {
        if (model1Solid && !model2Solid)
          // Subtracting an open set has no effect: model2 doesn't have
          // a solid interior.
          return model1;

        // Two top ids tag which operand each merged face came from; they are removed again before
        // returning, so they must not clash with real group ids.
        final int modelId1 = Integer.MAX_VALUE - 1;
        final int modelId2 = Integer.MAX_VALUE;

        // Both operands are cloned so that merging and deleting never change the caller's models.
        Model result = (Model) model1.clone();
        result.addGroupId(modelId1);
        Model model2Clone = (Model) model2.clone();
        model2Clone.addGroupId(modelId2);
        result.merge(model2Clone);

        ArrayList<Face> delFaces = new ArrayList<Face>();
        if (model1Solid && model2Solid)
          {
            // Delete splitting faces.
            for (Face face : result.getFaces())
              if (isDeleteFace(model1, model2, modelId1, modelId2, result, face))
                delFaces.add(face);
          }
        else if (!model1Solid && model2Solid)
          {
            // Delete all faces that are either:
            // - part of group2
            // - part of group1 and inside model2
            for (Face face : result.getFaces())
              if (face.partOfGroup(modelId2)
                    || face.partOfGroup(modelId1)
                    && NmtUtil.faceInSolid(model2, result, face))
                delFaces.add(face);
          }
        else
          {
            // The open-minus-open case: only the model2 faces are dropped, and model1 faces are
            // kept whole.
            assert !model1Solid && !model2Solid;
            // Delete all faces that are in model2
            for (Face face : result.getFaces())
              if (face.partOfGroup(modelId2))
                delFaces.add(face);
          }

        // Determine whether model1 is modified.
        boolean model1Modified = false;
        // If no model1 face is deleted and no pure model2 face survives, the result would equal
        // model1, so model1 itself is returned and the merged copy is dropped.
        for (Face delFace : delFaces)
          if (delFace.partOfGroup(modelId1))
            { model1Modified = true; break; }

        // Model1 is also modified if any face only in group2 is kept.
        if (!model1Modified)
          {
            for (Face face : result.getFaces())
              if (face.partOfGroup(modelId2)
                  && !face.partOfGroup(modelId1)
                  && !delFaces.contains(face))
                { model1Modified = true; break; }
          }

        if (!model1Modified)
          return model1;

        // Delete the unwanted faces
        for (Face delFace : delFaces)
          result.deleteFace(delFace, true, true);

        // Strips the temporary operand ids so they don't leak into the returned model.
        result.removeGroupIds(modelId1, modelId2);

        return result;
      } // subtract

    // Return true if the indicated face should be deleted.
    private static boolean isDeleteFace(
            final Model model1,
            final Model model2,
            final int modelId1,
            final int modelId2,
            final Model finalModel,
            final Face face)
      {
        final boolean partOfGroup2 = face.partOfGroup(modelId2);
        final boolean partOfGroup1 = face.partOfGroup(modelId1);
        // A face only in model2 is kept only inside model1 (it bounds the cut); a face only in
        // model1 is deleted when it lies inside model2.
        if (partOfGroup2 && !partOfGroup1
                && !NmtUtil.faceInSolid(model1, finalModel, face)
            || !partOfGroup2 && partOfGroup1
                && NmtUtil.faceInSolid(model2, finalModel, face))
          // Delete group2 faces outside model1 and group1 faces inside
          // model2.
          return true;

        // From here on the face is shared by both operands, for example a coplanar overlap.
        if (!partOfGroup2 || !partOfGroup1)
          return false;

        Point3d testp = finalModel.findPointInFace(face);
          // Test point in this face.
        if (testp == null)
          // Face is no good.
          return false;

        // Probe a point just off the face along its normal (2e-6 units). If that point is in both
        // solids or in neither, the face does not separate kept from removed material.
        Vector3d normal = face.plane.getNormal();
        normal.scale(2e-6);
        testp.add(normal);

        final boolean inMod1 = model1.contains(testp);
        final boolean inMod2 = model2.contains(testp);
        return (inMod1 == inMod2);
      } // isDeleteFace

  } // class BooleanOp
