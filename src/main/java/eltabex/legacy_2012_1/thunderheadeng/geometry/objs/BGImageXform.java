package eltabex.legacy_2012_1.thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.GeomConstants;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util2D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;

public class BGImageXform 
implements ITransform
{

  private static final long serialVersionUID = 1L;
  
  public final Point2d anchorImage;
  public final Point3d anchorModel;
  public final Point2d aImage;
  public final Point2d bImage;
  public final double distABModel;
  public final double abAngle;

  public BGImageXform(Point2d anchorImage, Point3d anchorModel, 
                   Point2d aImage, Point2d bImage, 
                   double distABModel, double abAngle) 
  {
    this.anchorImage = anchorImage;
    this.anchorModel = anchorModel;
    this.aImage = aImage;
    this.bImage = bImage;
    this.distABModel = distABModel;
    // NaN angle means derive it from the image A to B direction against +x, giving a zero net
    // rotation in toMatrix.
    this.abAngle = Double.isNaN(abAngle) ? 
                     Util2D.angle(new Vector2d(1, 0), Util2D.vector(aImage, bImage)) : abAngle;
  }

  @Override
  public 
  Object fromLegacy(LegacyDictionary_2012_1 dict) {
    return new thunderheadeng.geometry.objs.BGImageXform(anchorImage, anchorModel, aImage, bImage, distABModel, abAngle);
  }
  
  @Override
  public boolean equals(Object obj) {
    if(obj == this) return true;
    if(!(obj instanceof BGImageXform)) return false;

    BGImageXform xform = (BGImageXform) obj;
    return anchorImage.equals(xform.anchorImage) &&
             anchorModel.equals(xform.anchorModel) &&
               aImage.equals(xform.aImage) &&
                 bImage.equals(xform.bImage) &&
                   distABModel == xform.distABModel &&
                     abAngle == xform.abAngle;
  }

  public Matrix4d toMatrix() {
    Matrix4d xform = new Matrix4d();
    xform.setIdentity();

    // Coincident A and B or zero model distance would divide by zero in the scale, so identity is
    // returned instead.
    if(aImage.equals(bImage) || distABModel == 0.0) return xform;

    // Get a modified transform to move that point to the given global point
    xform.setTranslation(new Vector3d(anchorModel.x, anchorModel.y, anchorModel.z));

    // Get scale to apply from image to image plane
    double scale = getBackgroundImageScale(aImage, bImage, distABModel);
    xform.mul(Util.scaleMat(scale, scale, 1));
    
    // Get rotation to apply to rotate the AB vector of the image to the AB vector
    // of the model plane
    double angle = getBGImageRotation(aImage, bImage, abAngle);
    xform.mul(Util.rotMat(0, 0, 1, angle));
    
    // Add final transformation to move anchor point to the origin
    xform.mul(Util.translateMat(-anchorImage.x, -anchorImage.y, 0.0));

    return xform;
  }
  
  // Calculate the scale to apply to convert image space to model space
  private static
  double getBackgroundImageScale(Point2d aImage, Point2d bImage, double distABModel) 
  {
    final double pixelDist = aImage.distance(bImage);
    // Model units per pixel; e.g. 10 model units over 200 pixels gives 0.05.
    return distABModel / pixelDist;
  }
  
  // Get the rotation to apply 
  private static 
  double getBGImageRotation(Point2d aImage, Point2d bImage, double desiredAngle) 
  {
    final Vector2d ab = Util2D.vector(aImage, bImage);
    final double currAngle = Util2D.angle(new Vector2d(1, 0), ab);
    return desiredAngle - currAngle;
  }

  public 
  IDOF getDOF() { return IDOF.ROT_Z; }
  
  @Override
  public 
  ITransform transform(Matrix4d xform) 
  {
    final Matrix4d lwxform = toMatrix();
    final Matrix4d newXform = new Matrix4d(xform);
    newXform.mul(lwxform);
    
    // Only Z-rotation-type transforms can be re-expressed as new anchor, distance and angle;
    // others are baked into a MatrixXform.
    if(getDOF().accept(xform)) {
      // anchorModel is already in model space, so only the applied transform moves it.
      final Point3d newAnchor = Util3D.xform(xform, anchorModel);
      final Point3d aMdl = Util3D.xform(newXform, new Point3d(aImage.x, aImage.y, 0.0));
      final Point3d bMdl = Util3D.xform(newXform, new Point3d(bImage.x, bImage.y, 0.0));
      final double newDist = aMdl.distance(bMdl);
      final Vector3d abVec = Util3D.vector(aMdl, bMdl);
      // Angle of the new A to B direction measured from +x about +z.
      final double newAngle = Util3D.angle(GeomConstants.VEC3D_XPOS, abVec, GeomConstants.VEC3D_ZPOS);
      return new BGImageXform(anchorImage, newAnchor, aImage, bImage, newDist, newAngle);
    } else {
      return new MatrixXform(newXform);
    }
  }

}
