package eltabex.legacy_2006_2.geom;

import java.awt.geom.Line2D;
import java.util.Vector;

import eltabex.legacy_2006_2.thunderheadeng.scene3d.Point3D;

////////////////////////////////////////////////////////////////////////////////
// Class: BoundsFunctions
//
// Purpose: Functions that operate on bounds and even some on polygons.
////////////////////////////////////////////////////////////////////////////////
public class BoundsFunctions
{
   public static final int BOUNDS_INTERSECT = 0;
   public static final int BOUNDS_DONT_INTERSECT = 1;
   public static final int BOUNDS1_CONTAINS_BOUNDS2 = 2;
   public static final int BOUNDS2_CONTAINS_BOUNDS1 = 3;

   /**
    * The function returns one of the four BOUNDS_* codes. Containment counts corners with
    * inclusive tests, so two identical boxes return BOUNDS2_CONTAINS_BOUNDS1, because that check
    * runs first.
    */
   public static int categorizeBoundaries(Bounds3D bounds1, Bounds3D bounds2)
   {
      //
      // Find the number of points from each bounding box that are contained or
      // or lie on the edge of the other.
      //

      int numPointsInsideBounds2 = 0;
      int numPointsInsideBounds1 = 0;
      for (int m = 0; m < 8; m ++)
      {
         Point3D pointBounds1 = bounds1.d_points[m];
         if (bounds2.isPointInsideOrOnEdge(pointBounds1))
         {
            numPointsInsideBounds2 ++;
         }

         Point3D pointBounds2 = bounds2.d_points[m];
         if (bounds1.isPointInsideOrOnEdge(pointBounds2))
         {
            numPointsInsideBounds1 ++;
         }
      }

      if (numPointsInsideBounds2 == 8)
      {
         //
         // All of bounds1 is inside bounds2.
         //

         return(BOUNDS2_CONTAINS_BOUNDS1);
      }
      else if (numPointsInsideBounds1 == 8)
      {
         //
         // All of bounds2 is inside bounds1.
         //

         return(BOUNDS1_CONTAINS_BOUNDS2);
      }
      else
      {
         //
         // Check to see if the faces intersect bounds2.
         //

         for (int m = 0; m < 6; m ++)
         {
            // Only the faces of bounds1 are tested against bounds2. If neither box holds all eight
            // corners of the other and no face of bounds1 crosses bounds2, the boxes are treated
            // as disjoint.
            if (faceIntersectsBoundary(bounds1.d_faces[m], bounds2))
            {
               return(BOUNDS_INTERSECT);
            }
         }

         return(BOUNDS_DONT_INTERSECT);
      }
   }

   public static void divideBoundaries(Vector bounds1FacesInside,
                                       Vector bounds2FacesInside,
                                       Vector bounds1FacesOutsideBounds2,
                                       Vector bounds2FacesOutsideBounds1,
                                       Vector bounds1FacesToDivide,
                                       Vector bounds2FacesToDivide,
                                       Bounds3D bounds1,
                                       Bounds3D bounds2)
   {
      for (int m = 0; m < bounds1FacesToDivide.size(); m ++)
      {
         //
         // Try to split the current face. The inside face generated is
         // pushed into the inside list; the outside faces are pushed into
         // the outside list by the splitFaceWithBoundary call.
         //

         Face insideFace = new Face();
         Face faceToSplit = (Face) bounds1FacesToDivide.get(m);

         // The outside pieces are appended directly to the caller's list by the split call. The
         // inside Face is added only if the split gave it points.
         splitFaceWithBoundary(bounds1FacesOutsideBounds2, insideFace,
                               faceToSplit, bounds2);
         if (insideFace.d_points[0] != null)
         {
            bounds1FacesInside.add(insideFace);
         }
      }

      for (int m = 0; m < bounds2FacesToDivide.size(); m ++)
      {
         Face insideFace = new Face();
         Face faceToSplit = (Face) bounds2FacesToDivide.get(m);

         // This does the same with the roles swapped, so the faces of bounds2 are split against
         // bounds1.
         splitFaceWithBoundary(bounds2FacesOutsideBounds1, insideFace,
                               faceToSplit, bounds1);
         if (insideFace.d_points[0] != null)
         {
            bounds2FacesInside.add(insideFace);
         }
      }
   }

   public static boolean splitFaceWithBoundary(Vector facesOutside,
                                               Face faceInside, Face f,
                                               Bounds3D bounds)
   {
      //
      // First see if the face totally lies within bounds.
      //

      if (faceLiesWithinBoundary(f, bounds))
      {
         // The face is entirely inside, so nothing is added to facesOutside. faceInside takes the
         // points of the whole face, and divideBoundaries then stores it in the inside list.
         faceInside.setPoints(f.d_points[0], f.d_points[1], f.d_points[2],
                              f.d_points[3], f.d_plane);
         return(false);
      }

      //
      // Initially assume that the face does not intersect with bounds at all.
      //

      boolean split = false;

      //
      // Check to see if the face intersects the boundaries.
      //

      if (faceIntersectsBoundary(f, bounds))
      {
         //
         // Check each face of bounds.
         //

         for (int m = 0; m < 6; m ++)
         {
            //
            // Check to see if the face in the bounds touches the face to split.
            //

            Face boundsFace = bounds.d_faces[m];
            int facesTouch = facesTouch(f, boundsFace);

            if (facesTouch == 1)
            {
               //
               // The face to split is on the outside face of a boundary
               // face. Split is still false because no intersection
               // is possible between the boundary and the face to split.
               //

               facesOutside.add(f);
               return(false);
            }
            else if (facesTouch == -1)
            {
               //
               // The face to split is on the inside face of a boundary
               // face. In this case we must split, then recursively split
               // again, using the boundary face at index (m + 2) mod 6.
               //

               Face faceOnPos = new Face();
               // This uses the face two slots on in d_faces, so the split is not made along the
               // touching face itself. With the Bounds3D ordering, m 0 (+X) maps to 2 (+Y), 1 (-X)
               // to 3 (-Y), 4 (+Z) to 0 (+X) and 5 (-Z) to 1 (-X).
               Face boundsFace2 = bounds.d_faces[(m + 2) % 6];
               boolean faceSplit = splitFaceWithBoundsFace(faceOnPos, faceInside,
                                                           f, boundsFace2);
               if (faceSplit)
               {
                  split = true;
                  facesOutside.add(faceOnPos);
                  // This recurses on a copy of the current inside piece so that further boundary
                  // faces can trim it. Rebuilding the copy with the Face constructor recomputes
                  // its min, max and axis fields from the new points. faceInside is passed in as
                  // the output and is overwritten by each deeper split. The outer loop then
                  // stops, as the recursion has handled the remaining boundary faces.
                  splitFaceWithBoundary(facesOutside, faceInside,
                                        (Face) faceInside.clone(), bounds);
                  break;
               }
            }
            else
            {
               //
               // The face to split is on the strict inside or outside of
               // a face of the boundary. In this case we must split. Note
               // That if we find a split then recursively only continue
               // splitting if that is a case here, otherwise we are done.
               //

               if (faceIntersectsBoundaryFace(f, boundsFace))
               {
                  Face faceOnPos = new Face();
                  boolean faceSplit = splitFaceWithBoundsFace(faceOnPos, faceInside,
                                                              f, boundsFace);
                  if (faceSplit)
                  {
                     split = true;
                     facesOutside.add(faceOnPos);
                     // This recurses the same way as the opposite-orientation case, refining the
                     // inside piece against every boundary face again. The outer loop then stops,
                     // as the recursion has handled the remaining boundary faces.
                     splitFaceWithBoundary(facesOutside, faceInside,
                                           (Face) faceInside.clone(), bounds);
                     break;
                  }
               }
            }
         }
      }

      // A face that was neither contained nor split counts as wholly outside.
      if (!split)
      {
         facesOutside.add(f);
      }

      return(split);
   }

   public static int facesTouch(Face f1, Face f2)
   {
      int faceOrientation = 0;

      //
      // Early out #1, faces must lie in same plane to touch.
      //

      if (!((f2.d_perpAxis == f1.d_perpAxis) &&
            (f2.d_planeValue == f1.d_planeValue)))
      {
         return(0);
      }

      //
      // Determine what the geometric relationship of the two faces is.
      //

      if (f2.d_planeOrientation == -f1.d_planeOrientation)
      {
         // A face coincident with a box face but with its normal reversed counts as touching from
         // the inside, and callers treat -1 that way.
         faceOrientation = -1; // Opposite orientation.
      }
      else
      {
         faceOrientation = 1;  // Same orientation.
      }

      //
      // Early out #2, if all the points of either are contained within
      // the other, then they intersect as well.
      //

      if ((f1.isPointWithinInfiniteFaceBox(f2.d_points[0]) &&
           f1.isPointWithinInfiniteFaceBox(f2.d_points[1]) &&
           f1.isPointWithinInfiniteFaceBox(f2.d_points[2]) &&
           f1.isPointWithinInfiniteFaceBox(f2.d_points[3])) ||
          (f2.isPointWithinInfiniteFaceBox(f1.d_points[0]) &&
           f2.isPointWithinInfiniteFaceBox(f1.d_points[1]) &&
           f2.isPointWithinInfiniteFaceBox(f1.d_points[2]) &&
           f2.isPointWithinInfiniteFaceBox(f1.d_points[3])))
      {
         return(faceOrientation);
      }

      //
      // Now do 16 2-d line intersection tests.
      //

      for (int m = 0; m < 4; m ++)
      {
         Point3D point1f1 = f1.d_points[m];
         Point3D point2f1 = f1.d_points[(m + 1) % 4];

         Line2D.Double line1;

         if (f1.d_perpAxis == Face.X_AXIS)
         {
            line1 = new Line2D.Double(point1f1.y, point1f1.z,
                                      point2f1.y, point2f1.z);
         }
         else if (f1.d_perpAxis == Face.Y_AXIS)
         {
            line1 = new Line2D.Double(point1f1.x, point1f1.z,
                                      point2f1.x, point2f1.z);
         }
         else
         {
            line1 = new Line2D.Double(point1f1.x, point1f1.y,
                                      point2f1.x, point2f1.y);
         }

         for (int n = 0; n < 4; n ++)
         {
            Point3D point1f2 = f2.d_points[n];
            Point3D point2f2 = f2.d_points[(n + 1) % 4];

            Line2D.Double line2;

            if (f2.d_perpAxis == Face.X_AXIS)
            {
               line2 = new Line2D.Double(point1f2.y, point1f2.z,
                                         point2f2.y, point2f2.z);
            }
            else if (f2.d_perpAxis == Face.Y_AXIS)
            {
               line2 = new Line2D.Double(point1f2.x, point1f2.z,
                                         point2f2.x, point2f2.z);
            }
            else
            {
               line2 = new Line2D.Double(point1f2.x, point1f2.y,
                                         point2f2.x, point2f2.y);
            }

            // Edges are compared in the 2-D plane that remains once the shared perpendicular axis
            // is dropped. Line2D.intersectsLine counts shared endpoints and collinear overlap as
            // intersections, so faces meeting only at a corner or edge still touch.
            if (line1.intersectsLine(line2))
            {
               return(faceOrientation);
            }
         }
      }

      return(0);
   }

   public static boolean faceLiesWithinBoundary(Face f, Bounds3D boundary)
   {
      int numPointsInBoundary = 0;

      //
      // Easy check, if all points lie within, then this is the case.
      //

      for (int m = 0; m < 4; m ++)
      {
         if (boundary.isPointInsideOrOnEdge(f.d_points[m]))
         {
            numPointsInBoundary ++;
         }
      }

      //
      // Done if all 4 are in the face.
      //

      if (numPointsInBoundary == 4)
      {
         return(true);
      }

      //
      // Otherwise not.
      //

      return(false);
   }

   public static boolean faceIntersectsBoundary(Face f, Bounds3D boundary)
   {
      //
      // Test every face of the boundary to the rectangle.
      //

      for (int n = 0; n < 6; n ++)
      {
         if (faceIntersectsBoundaryFace(f, boundary.d_faces[n]))
         {
            return(true);
         }
      }

      return(false);
   }

   public static boolean faceIntersectsBoundaryFace(Face f, Face boundaryFace)
   {
      //
      // Simple test I, if they touch, they intersect.
      //

      if (facesTouch(f, boundaryFace) != 0)
      {
         return(true);
      }

      //
      // Simple test II, each edge of one face against the plane of the other.
      //

      for (int m = 0; m < 4; m ++)
      {
         if (edgeIntersectsFace(f.d_points[m],
                                f.d_points[(m + 1) % 4], boundaryFace)
             ||
             edgeIntersectsFace(boundaryFace.d_points[m],
                                boundaryFace.d_points[(m + 1) % 4], f))
         {
            return(true);
         }

      }

      return(false);
   }

   public static boolean edgeIntersectsFace(Point3D p1, Point3D p2, Face f)
   {
      //
      // Check to see if the first point is in bounds. If not, no intersection.
      //

      if (f.isPointWithinInfiniteFaceBox(p1))
      {
         double testP1 = f.d_plane.testPoint(p1);
         double testP2 = f.d_plane.testPoint(p2);

         // Both values must be strictly non-zero with opposite signs. An edge that ends exactly on
         // the plane is not counted.
         if ((testP1 > 0 && testP2 < 0) ||
             (testP1 < 0 && testP2 > 0))
         {
            //
            // The edge clearly spanned the plane and was in bounds. They
            // must intersect.
            //

            return(true);
         }
      }

      return(false);
   }

   public static boolean splitFaceWithBoundsFace(Face faceOnPos, Face faceOnNeg,
                                                 Face f, Face boundsFace)
   {
      //
      // Look at each edge of the face.
      //

      for (int m = 0; m < 4; m ++)
      {
         Plane plane = f.d_plane;
         Point3D point0 = f.d_points[m];
         Point3D point1 = f.d_points[(m + 1) % 4];

         //
         // Split at first positive to negative or negative to positive edge
         // transition.
         //

         double testP0 = boundsFace.d_plane.testPoint(point0);
         double testP1 = boundsFace.d_plane.testPoint(point1);

         // This handles the first edge whose ends straddle boundsFace's plane. The positive piece
         // keeps point0 and point3, and the negative piece keeps point1 and point2. The other
         // corners are projected onto the plane, which assumes the edge from point3 to point2 also
         // crosses it.
         if (testP0 > 0 && testP1 < 0)
         {
            //
            // Positive to Negative. First build faces of same winding as
            // original. As this is the case we will know what we need to
            // intersect them with. The point0 of posFace will then be either
            // in the Y direction or Z direction of point0, same for point3.
            // Likewise for point1 and point2 of the negFace.
            //

            Point3D point2 = f.d_points[(m + 2) % 4];
            Point3D point3 = f.d_points[(m + 3) % 4];

            Point3D point0PosFace = point0;
            Point3D point3PosFace = point3;
            Point3D point1NegFace = point1;
            Point3D point2NegFace = point2;

            Point3D point1PosFace;
            Point3D point2PosFace;

            Point3D point0NegFace;
            Point3D point3NegFace;

            //
            // Now that we know what each is matched with we can determine
            // by axis how they are intersected.
            //

            if (boundsFace.d_perpAxis == Face.X_AXIS)
            {
               // Both the plus and minus faces project to the minimum coordinate, which for a
               // boundary face equals its plane value because its min and max match on that axis.
               point1PosFace = new Point3D(boundsFace.d_xMin,
                                           point1.y, point1.z);
               point2PosFace = new Point3D(boundsFace.d_xMin,
                                           point2.y, point2.z);
               point0NegFace = new Point3D(boundsFace.d_xMin,
                                           point0.y, point0.z);
               point3NegFace = new Point3D(boundsFace.d_xMin,
                                           point3.y, point3.z);
            }
            else if (boundsFace.d_perpAxis == Face.Y_AXIS)
            {
               point1PosFace = new Point3D(point1.x,
                                           boundsFace.d_yMin, point1.z);
               point2PosFace = new Point3D(point2.x,
                                           boundsFace.d_yMin, point2.z);
               point0NegFace = new Point3D(point0.x,
                                           boundsFace.d_yMin, point0.z);
               point3NegFace = new Point3D(point3.x,
                                           boundsFace.d_yMin, point3.z);
            }
            else
            {
               point1PosFace = new Point3D(point1.x,
                                           point1.y, boundsFace.d_zMin);
               point2PosFace = new Point3D(point2.x,
                                           point2.y, boundsFace.d_zMin);
               point0NegFace = new Point3D(point0.x,
                                           point0.y, boundsFace.d_zMin);
               point3NegFace = new Point3D(point3.x,
                                           point3.y, boundsFace.d_zMin);
            }

            //
            // Build the faces, they are done if they have been built, either
            // Positive negative transition or negative positive transition.
            //

            faceOnPos.setPoints(point0PosFace, point1PosFace, point2PosFace,
                                point3PosFace, plane);
            faceOnNeg.setPoints(point0NegFace, point1NegFace, point2NegFace,
                                point3NegFace, plane);
            return(true);
         }
         else if (testP0 < 0 && testP1 > 0)
         {
            //
            // Negative to Positive. First build faces of same winding as
            // original. As this is the case we will know what we need to
            // intersect them with. The point0 of negFace will then be either
            // in the Y direction or Z direction of point0, same for point3.
            // Likewise for point1 and point2 of the posFace.
            //

            Point3D point2 = f.d_points[(m + 2) % 4];
            Point3D point3 = f.d_points[(m + 3) % 4];

            Point3D point0NegFace = point0;
            Point3D point3NegFace = point3;
            Point3D point1PosFace = point1;
            Point3D point2PosFace = point2;

            Point3D point1NegFace;
            Point3D point2NegFace;

            Point3D point0PosFace;
            Point3D point3PosFace;

            //
            // Now that we know what each is matched with we can determine
            // by axis how they are intersected.
            //

            if (boundsFace.d_perpAxis == Face.X_AXIS)
            {
               point1NegFace = new Point3D(boundsFace.d_xMin,
                                           point1.y, point1.z);
               point2NegFace = new Point3D(boundsFace.d_xMin,
                                           point2.y, point2.z);
               point0PosFace = new Point3D(boundsFace.d_xMin,
                                           point0.y, point0.z);
               point3PosFace = new Point3D(boundsFace.d_xMin,
                                           point3.y, point3.z);
            }
            else if (boundsFace.d_perpAxis == Face.Y_AXIS)
            {
               point1NegFace = new Point3D(point1.x,
                                           boundsFace.d_yMin, point1.z);
               point2NegFace = new Point3D(point2.x,
                                           boundsFace.d_yMin, point2.z);
               point0PosFace = new Point3D(point0.x,
                                           boundsFace.d_yMin, point0.z);
               point3PosFace = new Point3D(point3.x,
                                           boundsFace.d_yMin, point3.z);
            }
            else
            {
               point1NegFace = new Point3D(point1.x,
                                           point1.y, boundsFace.d_zMin);
               point2NegFace = new Point3D(point2.x,
                                           point2.y, boundsFace.d_zMin);
               point0PosFace = new Point3D(point0.x,
                                           point0.y, boundsFace.d_zMin);
               point3PosFace = new Point3D(point3.x,
                                           point3.y, boundsFace.d_zMin);
            }

            //
            // Build the faces, they are done if they have been built, either
            // Positive negative transition or negative positive transition.
            //

            faceOnPos.setPoints(point0PosFace, point1PosFace, point2PosFace,
                                point3PosFace, plane);
            faceOnNeg.setPoints(point0NegFace, point1NegFace, point2NegFace,
                                point3NegFace, plane);
            return(true);
         }

         //
         // Dont intersect if on a boundary.
         //
      }

      // No edge strictly straddles the plane, so both output faces are left unchanged. Edges that
      // only touch the plane cause no split.
      return(false);
   }

   //
   // Class: Bounds3D
   //
   // Purpose: Hold the basic 3D bounds parameters.
   //

   public static class Bounds3D
   {
      public Bounds3D(double xMin, double xMax,
                      double yMin, double yMax,
                      double zMin, double zMax)
      {
         //
         // Set min and max values.
         //

         d_xMin = xMin; d_xMax = xMax;
         d_yMin = yMin; d_yMax = yMax;
         d_zMin = zMin; d_zMax = zMax;

         //
         // Utility point based bounds.
         //

         d_mmm = new Point3D(xMin, yMin, zMin);
         d_mmM = new Point3D(xMin, yMin, zMax);
         d_mMm = new Point3D(xMin, yMax, zMin);
         d_mMM = new Point3D(xMin, yMax, zMax);
         d_Mmm = new Point3D(xMax, yMin, zMin);
         d_MmM = new Point3D(xMax, yMin, zMax);
         d_MMm = new Point3D(xMax, yMax, zMin);
         d_MMM = new Point3D(xMax, yMax, zMax);

         //
         // Put the points in to d_points;
         //

         d_points[0] = d_mmm;
         d_points[1] = d_mmM;
         d_points[2] = d_mMm;
         d_points[3] = d_mMM;
         d_points[4] = d_Mmm;
         d_points[5] = d_MmM;
         d_points[6] = d_MMm;
         d_points[7] = d_MMM;

         //
         // Face based bounds.
         //

         // Plus X face.
         d_faces[0] = new Face(d_MMM, d_MMm, d_Mmm, d_MmM,
                               new Plane(1.0, 0.0, 0.0, -xMax));
         // Minus X face.
         d_faces[1] = new Face(d_mMM, d_mmM, d_mmm, d_mMm,
                               new Plane(-1.0, 0.0, 0.0, xMin));
         // Plus Y face.
         d_faces[2] = new Face(d_MMM, d_mMM, d_mMm, d_MMm,
                               new Plane(0.0, 1.0, 0.0, -yMax));
         // Minus Y face.
         d_faces[3] = new Face(d_mmM, d_MmM, d_Mmm, d_mmm,
                               new Plane(0.0, -1.0, 0.0, yMin));
         // Plus Z face.
         d_faces[4] = new Face(d_mmM, d_mMM, d_MMM, d_MmM,
                               new Plane(0.0, 0.0, 1.0, -zMax));
         // Minus Z face.
         d_faces[5] = new Face(d_mmm, d_Mmm, d_MMm, d_mMm,
                               new Plane(0.0, 0.0, -1.0, zMin));
      }

      public boolean isPointInsideOrOnEdge(Point3D point)
      {
         if (point.x <= d_xMax && point.x >= d_xMin &&
             point.y <= d_yMax && point.y >= d_yMin &&
             point.z <= d_zMax && point.z >= d_zMin)
         {
            return(true);
         }

         return(false);
      }

      public boolean isPointInside(Point3D point)
      {
         if (point.x < d_xMax && point.x > d_xMin &&
             point.y < d_yMax && point.y > d_yMin &&
             point.z < d_zMax && point.z > d_zMin)
         {
            return(true);
         }

         return(false);
      }

      public Face[] d_faces = new Face[6];
      public Point3D[] d_points = new Point3D[8];
      public double d_xMin, d_xMax, d_yMin, d_yMax, d_zMin, d_zMax;
      public Point3D d_mmm, d_mmM, d_mMm, d_mMM, d_Mmm, d_MmM, d_MMm, d_MMM;
   }

   //
   // Class: Face
   //
   // Purpose: Hold basic 3D Face parameters. Assume that the face is
   //          parallel to X, Y, or Z.
   //

   public static class Face
   {
      //
      // Static Constants: Axis definitions for faces.
      //

      public static final int X_AXIS = 0;
      public static final int Y_AXIS = 1;
      public static final int Z_AXIS = 2;

      public Face() {};
      public Face(Point3D p0, Point3D p1, Point3D p2, Point3D p3,
                  Plane plane)
      {
         setPoints(p0, p1, p2, p3, plane);
      }

      public void setPoints(Point3D p0, Point3D p1, Point3D p2, Point3D p3,
                            Plane plane)
      {
         //
         // Set the Points.
         //

         d_points[0] = p0;
         d_points[1] = p1;
         d_points[2] = p2;
         d_points[3] = p3;

         d_plane = plane;

         //
         // Set the min and max values.
         //

         d_xMin = Math.min(p0.x, p2.x);
         d_xMax = Math.max(p0.x, p2.x);
         d_yMin = Math.min(p0.y, p2.y);
         d_yMax = Math.max(p0.y, p2.y);
         d_zMin = Math.min(p0.z, p2.z);
         d_zMax = Math.max(p0.z, p2.z);

         //
         // Set the perpendicular axis to be the axis that has only a single
         // value across it.
         //

         if (d_xMin == d_xMax)
         {
            d_perpAxis = X_AXIS;
            d_planeValue = d_xMin;
            // The sign of the plane normal along the perpendicular axis records which way the face
            // points. facesTouch compares these to tell same from opposite orientation.
            d_planeOrientation = d_plane.d_x;
         }
         else if (d_yMin == d_yMax)
         {
            d_perpAxis = Y_AXIS;
            d_planeValue = d_yMin;
            d_planeOrientation = d_plane.d_y;
         }
         else
         {
            d_perpAxis = Z_AXIS;
            d_planeValue = d_zMin;
            d_planeOrientation = d_plane.d_z;
         }
      }

      public Object clone()
      {
         // The new Face shares the Point3D and Plane objects with this one, and only the array and
         // derived fields are new.
         return(new Face(d_points[0], d_points[1], d_points[2], d_points[3],
                         d_plane));
      }

      //
      // Method: isPointWithinInfiniteFaceBox - return true if the point lies
      //                                        within the box that would bound
      //                                        the face if it were extended
      //                                        towards infinity.
      //

      public boolean isPointWithinInfiniteFaceBox(Point3D point)
      {
         // The face's own axis is ignored, so the test covers the infinite prism through the
         // rectangle. Edges are inclusive.
         if (d_perpAxis == X_AXIS)
         {
            if (point.y <= d_yMax && point.y >= d_yMin &&
                point.z <= d_zMax && point.z >= d_zMin)
            {
               return(true);
            }
         }
         else if (d_perpAxis == Y_AXIS)
         {
            if (point.x <= d_xMax && point.x >= d_xMin &&
                point.z <= d_zMax && point.z >= d_zMin)
            {
               return(true);
            }
         }
         else
         {
            if (point.x <= d_xMax && point.x >= d_xMin &&
                point.y <= d_yMax && point.y >= d_yMin)
            {
               return(true);
            }
         }

         return(false);
      }

      //
      // Method: isPointOnInfiniteFaceBox - return true if the point lies on
      //                                    the box that would bound the face
      //                                    if it was pushed out to an infinite.
      //

      public boolean isPointOnInfiniteFaceBox(Point3D point)
      {
         if (d_perpAxis == X_AXIS)
         {
            // This is true only for the four corner lines of that prism, not for points along its
            // sides.
            if ((point.y == d_yMax || point.y == d_yMin) &&
                (point.z == d_zMax || point.z == d_zMin))
            {
               return(true);
            }
         }
         else if (d_perpAxis == Y_AXIS)
         {
            if ((point.x == d_xMax || point.x == d_xMin) &&
                (point.z == d_zMax || point.z == d_zMin))
            {
               return(true);
            }
         }
         else
         {
            if ((point.x == d_xMax || point.x == d_xMin) &&
                (point.y == d_yMax || point.y == d_yMin))
            {
               return(true);
            }
         }

         return(false);
      }

      //
      // Algebraic definition of Face.
      //

      public double d_xMin, d_xMax, d_yMin, d_yMax, d_zMin, d_zMax;
      public Plane d_plane;
      public int d_perpAxis;
      public double d_planeValue;
      public double d_planeOrientation;

      //
      // Geometric Representation of Face.
      //

      public Point3D[] d_points = new Point3D[4];
   }

   //
   // Class: Plane
   //
   // Purpose: Hold the coefficients of a plane equation in three dimensions.
   //

   public static class Plane
   {
      public Plane(double x, double y, double z, double w)
      {
         d_x = x;
         d_y = y;
         d_z = z;
         d_w = w;
      }

      public double testPoint(Point3D point)
      {
         // Positive values lie on the side the normal (d_x, d_y, d_z) points to. For the plus-X
         // face of a box with xMax 5, (1,0,0,-5) gives point x 7 a value of 2 and x 3 a value of
         // -2.
         return(d_x * point.x + d_y * point.y + d_z * point.z + d_w);
      }

      public double d_x;
      public double d_y;
      public double d_z;
      public double d_w;
   }

   public static String printFace(Face f)
   {
      String s = "";

      for (int m = 0; m < 4; m ++)
      {
         s = s + f.d_points[m].x + "," + f.d_points[m].y + ","
               + f.d_points[m].z + " : ";
      }

      return(s);
   }

   public static void main(String[] args)
   {
      //
      // Test of the geometry functions.
      //

      Face f1 = new Face(new Point3D(4, 0, 0), new Point3D(4, 0, 10),
                         new Point3D(4, 5, 10), new Point3D(4, 5, 0),
                         new Plane(1, 0, 0, -4));
      Face f2 = new Face(new Point3D(4, 5, 2), new Point3D(4, 5, 12),
                         new Point3D(4, 7, 12), new Point3D(4, 7, 2),
                         new Plane(-1, 0, 0, 4));

      int touching = BoundsFunctions.facesTouch(f1, f2);

      System.out.println(touching);
   }
}
