package eltabex.io.fds;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.stream.DoubleStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.FileWarningReport;

/** Reads a Smokeview viewpoint (.ini) file */
public class INIReader {
  private final FileWarningReport d_warnings = new FileWarningReport();
  private final AABox d_modelBounds;
  private final AABox d_gridBounds;
  
  /** Rotation types used when interpreting viewpoint files */
  private static final int
    ROTATION_3AXIS = 3, ROTATION_EYECENTERED = 1, ROTATION_2AXIS = 0;

  /** Viewpoint file version */
  private enum Type {
    /** Unknown. */
    UNKNOWN,
    /** Smokeview version 5. */
    VIEWPOINT5,
    /** Smokeview version 6. */
    VIEWPOINT6
  }
  
  /** Transformation from S to T, where either can throw */
  private interface CheckedFunction<S,T,E extends Throwable> {
    /** Applies the function */
    T apply(S value) throws E;
  }
  
  /**
   * Creates a <code>INIReader</code> object with the specified model
   * boundaries and grid boundaries (grid bounds are used to scale the
   * viewpoint "cen" and "eye" coordinates).
   * @param modelBounds the model boundaries
   * @param gridBounds the grid boundaries
   */
  public INIReader(AABox modelBounds, AABox gridBounds) {
    d_modelBounds = modelBounds;
    d_gridBounds = gridBounds;
  }
  
  /**
   * Returns the <code>FileWarningReport</code> object for
   * this <code>INIReader</code>.
   * @return the <code>FileWarningReport</code>
   */
  public FileWarningReport getWarnings() { return d_warnings; }
  

  /**
   * Reads in and returns a list of <code>View</code> objects specified in
   * <code>in</code>.
   * @param in the <code>InputStream</code> to read data from
   * @return the <code>View</code> objects
   * @throws IOException if an error occurs while reading from the stream
   * @throws ParseException if invalid data is read
   */
  public Collection<IPyroObject> read(InputStream in)
      throws IOException, ParseException {
    ArrayList<IPyroObject> viewpoints = new ArrayList<>();
    
    Type type = Type.UNKNOWN;
    LineScanner reader = new LineScanner(in);
    String line;
    try {
      while (true) {
        try { line = reader.nextLine(); }
        catch (NoSuchElementException e) { break; }
        if (line == null) break;
        // Any line that is not a viewpoint header maps to UNKNOWN and is skipped. Case and
        // surrounding whitespace are ignored, so " viewpoint6 " matches VIEWPOINT6.
        try { type = Type.valueOf(line.trim().toUpperCase(Locale.ROOT)); }
        catch (Throwable t) { type = Type.UNKNOWN; }
  
        switch (type) {
          case VIEWPOINT5:
            readViewpoint5(reader, viewpoints); break;
          case VIEWPOINT6:
            readViewpoint6(reader, viewpoints); break;
        }
      }
    } catch (IOException e) { throw e; }
      catch (Throwable t) {
      // Any non-IO failure, such as a malformed number or a short line, becomes a ParseException
      // carrying the scanner's current line number. The whole read fails rather than skipping one
      // bad viewpoint.
      throw new ParseException(t.getLocalizedMessage(), reader.line);
    }
    
    // Return the viewpoints in the reverse of the order they were read.
    List<IPyroObject> result = new ArrayList<>();
    // Views come out last-read first. With viewpoints A, B, C in the file, the result is C, B, A.
    for (int i = viewpoints.size() - 1; i >= 0; --i)
      result.add(viewpoints.get(i));
    
    return result;
  }
  
  /**
   * Reads the next lines as a version 5 Smokeview viewpoint.
   * @param reader the <code>LineScanner</code> to read from
   * @param objs the <code>Collection</code> to store the viewpoints in
   */
  private void readViewpoint5(
      LineScanner reader, Collection<IPyroObject> objs) throws Throwable {
    // Version 5 stores a 4x4 rotation over four lines. The values are read only to advance the
    // scanner, and an identity matrix stands in for the 3-axis rotation.
    readViewpoint(reader, objs, toks -> {
      toks.nextDoubles(4); toks.nextLine();
      toks.nextDoubles(4); toks.nextLine();
      toks.nextDoubles(4); toks.nextLine();
      toks.nextDoubles(4); toks.nextLine();
      Matrix4d result = new Matrix4d();
      result.setIdentity();
      return result;
    });
  }
  
  /**
   * Reads the next lines as a version 6 Smokeview viewpoint.
   * @param reader the <code>LineScanner</code> to read from
   * @param objs the <code>Collection</code> to store the viewpoints in
   */
  private void readViewpoint6(
      LineScanner reader, Collection<IPyroObject> objs) throws Throwable {
    // Version 6 stores the rotation as one quaternion line of four numbers. Matrix4d.set(Quat4d)
    // converts it to a rotation matrix.
    readViewpoint(reader, objs, toks -> {
      double[] quat = toks.nextDoubles(4); toks.nextLine();
      Quat4d q = new Quat4d(quat);
      Matrix4d result = new Matrix4d();
      result.set(q);
      return result;
    });
  }
  
  /**
   * Reads the next lines as a Smokeview viewpoint.
   * @param toks the <code>LineScanner</code> to read from
   * @param objs the <code>Collection</code> to store the viewpoints in
   */
  private void readViewpoint(LineScanner toks,
      Collection<IPyroObject> objs, CheckedFunction<LineScanner, Matrix4d, Throwable> xformReader) throws Throwable {
    boolean skip = false;

    int 
      eyeview = toks.nextInt();
    toks.nextInt();
    toks.nextInt();
    toks.nextLine();
    double[]
      eye = toks.nextDoubles(3);
    double zoom = toks.nextDouble();
    // Zoom is read so the scanner stays aligned with the file, but every view is built with a zoom
    // of 1.0.
    zoom = 1.0; // UNIMPLEMENTED
    toks.nextInt();
    toks.nextLine();
    double view_angle = toks.nextDouble(),
      direction_angle = toks.nextDouble(),
      elevation_angle = toks.nextDouble();
    int projection_type = toks.nextInt();
    if (projection_type != 0) {
      d_warnings.addWarning(toks.newWarning(
          Intl.intl("Orthographic projections are not supported."),
          Intl.intl("Skipped viewpoint.")));
      skip = true;
    }
    toks.nextLine();
    double[]
      cen = toks.nextDoubles(3);
    toks.nextLine();
    double[]
      angle_zx = toks.nextDoubles(2);
    toks.nextLine();
    Matrix4d rotation_3axis = xformReader.apply(toks);
    int xyz_clipplane = toks.nextInt();
    int[]
      clip = toks.nextInts(6);
    toks.nextLine();
    double[]
      clip_vals = toks.nextDoubles(6);
    toks.nextLine();
    String
      name = toks.nextLine();
    
    // An unsupported projection is detected early, but the remaining lines of the record are still
    // consumed first, so the scanner lands on the next header instead of mid-record.
    if (skip) return;
    
    View view = new View(name);
    {
      Matrix4d transform = new Matrix4d();
      transform.setIdentity();
      
      double scale;
      double[] gmin;
      {
        // An invalid grid box leaves coordinates unscaled and unshifted. Otherwise the largest
        // grid extent is the scale: a 10 x 4 x 2 grid at minimum (1,0,0) maps a normalized 0.5 to
        // 0.5*10+1 = 6 in x.
        if (!d_gridBounds.isValid())
          scale = 1.0;
        else scale = 
          DoubleStream.of(d_gridBounds.getWidth(),d_gridBounds.getHeight(),
              d_gridBounds.getDepth()).max().getAsDouble();
        if (!d_gridBounds.isValid())
          gmin = new double[]{0.0, 0.0, 0.0};
        else gmin = new double[]{d_gridBounds.getMinX(),
            d_gridBounds.getMinY(), d_gridBounds.getMinZ()};
      }
      
      final double StereoCameraOffset = 0.0;
      final double DEG2RAD = Math.PI / 180.0;
      
      double[] camera_current_az_elev = angle_zx;
      double
        camera_current_azimuth = direction_angle,
        camera_current_elevation = elevation_angle;
      double[]
        camera_current_cen = cen,
        camera_current_up = {0.0, 0.0, 1.0},
        camera_current_eye = eye;
      // The user z-axis is fixed at elevation 90 degrees, which gives (0,0,1). rotateu2v then
      // returns a zero angle about the default z axis.
      double[] zaxis_angles = {0.0, 90.0, 0.0};
      
      {
        // Scale the normalized coordinates into grid coordinates
        for (int i=0; i<3; i++)
          camera_current_cen[i] =
          camera_current_cen[i] * scale + gmin[i];
        for (int i=0; i<3; i++)
          camera_current_eye[i] =
          camera_current_eye[i] * scale + gmin[i];
      }
      
      Vector3d user_zaxis;
      {
        double az, elev;
        az = zaxis_angles[0];
        elev = zaxis_angles[1];
        user_zaxis = new Vector3d(Math.cos(DEG2RAD * az) * Math.cos(DEG2RAD * elev),
                                  Math.sin(DEG2RAD * az) * Math.cos(DEG2RAD * elev),
                                  Math.sin(DEG2RAD * elev));
      }
      
      // Build the look-at transformation from the eye position and angles
      double[] eyeINI = camera_current_eye;
      double
        sn_view_angle = Math.sin( DEG2RAD * view_angle ),
        cs_view_angle = Math.cos( DEG2RAD * view_angle ),
        sin_azimuth = Math.sin(DEG2RAD * camera_current_azimuth),
        cos_azimuth = Math.cos(DEG2RAD * camera_current_azimuth),
        xcen = camera_current_cen[0],
        ycen = camera_current_cen[1],
        zcen = camera_current_cen[2],
        cos_elevation = Math.cos(DEG2RAD * camera_current_elevation),
        sin_elevation = Math.sin(DEG2RAD * camera_current_elevation);

      // These are the sine and cosine of (azimuth + view_angle), by the angle-sum identities.
      // Azimuth 30 and view angle 60 give sin 90 = 1 and cos 90 = 0, so the look direction is +x.
      double
        sin_dv_sum = sin_azimuth * cs_view_angle + cos_azimuth * sn_view_angle,
        cos_dv_sum = cos_azimuth * cs_view_angle - sin_azimuth * sn_view_angle,
        posx = eyeINI[0] + StereoCameraOffset * cos_dv_sum,
        posy = eyeINI[1] - StereoCameraOffset * sin_dv_sum,
        posz = eyeINI[2],
        viewx = posx + sin_dv_sum * cos_elevation,
        viewy = posy + cos_dv_sum * cos_elevation,
        viewz = posz + sin_elevation;

      double
        elevation = camera_current_az_elev[1],
        azimuth = camera_current_az_elev[0];
      double[] uup = camera_current_up;
      // The matrices are composed right-to-left: translate to the center, apply the user-axis
      // rotation, the 3-axis or azimuth/elevation rotation, translate back, then the look-at. This
      // order makes the scene rotate about the center point.
      transform.mul(gluLookAt(posx,posy,posz, viewx,viewy,viewz,
          uup[0],uup[1],uup[2]));
      
      transform.mul(Util.translateMat(xcen, ycen, zcen));
      Vector3d u = new Vector3d(0.0, 0.0, 1.0);
      {
        Vector3d axis = new Vector3d();
        double angle = rotateu2v(user_zaxis, u, axis);
        transform.mul(Util.rotMat(axis.x, axis.y, axis.z, angle));
      }
      transform.mul(Util.rotMat(u.x, u.y, u.z, DEG2RAD * zaxis_angles[2]));

      // Eye-centered views get only the azimuth rotation. 2-axis views get elevation applied
      // before azimuth. Only 3-axis views use the matrix read from the file.
      if (eyeview == ROTATION_3AXIS)
        transform.mul(rotation_3axis);
      else {
        if (eyeview == ROTATION_2AXIS)
          transform.mul(Util.rotMat(1.0, 0.0, 0.0, DEG2RAD * elevation));
        transform.mul(Util.rotMat(0.0, 0.0, 1.0, DEG2RAD *  azimuth));
      }
      
      transform.mul(Util.translateMat(-xcen, -ycen, -zcen));
      try {
        // The resulting matrix maps world to eye space. Inverting it gives eye-to-world, which
        // places the eye-space origin, forward (-z) and up (+y) into world coordinates. A singular
        // matrix makes this throw, and the viewpoint is dropped with a warning.
        transform.invert();
      } catch (Throwable t) {
        d_warnings.addWarning(toks.newWarning(
            String.format(Intl.intl(
                "Cannot reconstruct view angle from viewpoint, \"%s\"."), name),
            Intl.intl("Skipped viewpoint.")));
        return;
      }
    
      {
        // Recover the camera location, reference point and up vector
        Point3d loc = new Point3d(0.0, 0.0, 0.0);
        Point3d ref = new Point3d(0.0, 0.0, -1.0);
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        transform.transform(loc);
        transform.transform(ref);
        transform.transform(up);
        
        double viewDist;
        {
          Point3d
            eyePos = new Point3d(camera_current_eye),
            cenPos = new Point3d(camera_current_cen);
          viewDist = eyePos.distance(cenPos);
        }
        // The reference point is pushed out along the view direction to the eye-to-center
        // distance, so orbiting pivots at the file's center point and not one unit in front of the
        // camera.
        Vector3d viewDir = Util3D.vectorN(loc, ref);
        viewDir.scale(viewDist);
        ref = Util3D.add(loc, viewDir);
        CameraRecord rec = new CameraRecord(
            loc, ref, up, zoom, new Point2d(0, 0),
            0.1, 10000,
            new PerspectiveCamera.FrustumRecord(Math.PI / 4));
        
        View.NavTool navTool;
        // Eye-centered rotation maps to roaming. Every other value, including unknown ones, maps
        // to orbiting.
        switch (eyeview) {
          case ROTATION_EYECENTERED:
            navTool = View.NavTool.ROAM; break;
          case ROTATION_2AXIS:
            /* FALLTHROUGH */
          case ROTATION_3AXIS:
            /* FALLTHROUGH */
          default:
            navTool = View.NavTool.ORBIT; break;
        }
        
        view.set(View.PROP_CAMERA, new CameraState(rec));
        view.set(View.PROP_NAV_TOOL, navTool);
      }
    }
    
    // The section box starts as the model bounds scaled by 1.1. Each of the six faces is replaced
    // by its file value only where its clip flag is nonzero, ordered min x, y, z then max x, y, z.
    if (xyz_clipplane != 0) {
      AABox box = d_modelBounds.scale(1.1);
      double[] bounds = {
          box.getMinX(), box.getMinY(), box.getMinZ(),
          box.getMaxX(), box.getMaxY(), box.getMaxZ()
      };
      for (int i=0; i<6; ++i)
        if (clip[i] != 0) bounds[i] = clip_vals[i];
      box = new AABox(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
      SectionBox sbox = new SectionBox(new AABoxGeom(box));
      view.set(View.PROP_SECTION_BOX, sbox);
    }
    
    objs.add(view);
  }
  
  /**
   * Computes the minimal rotation that takes vector u to vector v.
   * Returns the rotation angle in radians, writes the output axis to axis
   * (or z axis if rotation is zero angle and thus undefined).
   * @param u the 3-vector to rotate
   * @param v the goal direction
   * @param axis the rotation axis (an output parameter)
   * @return the rotation angle in radians
   */
  private static double rotateu2v(Vector3d u, Vector3d v, Vector3d axis) {
    axis.cross(u, v);
    // The cross product's length is kept for the degenerate check. Parallel or zero-length inputs
    // give zero and fall through to the default z axis.
    double sum = Util3D.safeNormalize(axis, 0.0);
    double
        normu = Util3D.safeNormalize(u, 0.0),
        normv = Util3D.safeNormalize(v, 0.0);

     if (sum > 0 && normu > 0 && normv > 0) {
    	axis.x/=sum;
    	axis.y/=sum;
    	axis.z/=sum;
      double cosangle = u.dot(v) / (normu * normv);
      // Clamping guards acos against rounding that pushes the cosine just past ±1, which would
      // otherwise produce NaN.
      cosangle = Util.clampT(cosangle, -1, 1);
      return Math.acos(cosangle);
      }
     else {
    	axis.x = 0.0; axis.y = 0.0; axis.z = 1.0;  // default axis
    	return 0.0; // 0 rotation angle
     	}
    }
  
  /**
   * A replication of the <code>gluLookAt</code> method in the GLU library.
   * @param posx the x-coordinate of the eye position
   * @param posy the y-coordinate of the eye position
   * @param posz the z-coordinate of the eye position
   * @param viewx the x-coordinate of the point looked at
   * @param viewy the y-coordinate of the point looked at
   * @param viewz the z-coordinate of the point looked at
   * @param upx the x-direction of the up vector
   * @param upy the y-direction of the up vector
   * @param upz the z-direction of the up vector
   * @return the matrix for the lookat transformation
   */
  private static Matrix4d gluLookAt(double posx,double posy,double posz, double viewx,double viewy,double viewz, double upx,double upy,double upz) {
    Vector3d view = Util3D.vectorN(new Point3d(posx,posy,posz), new Point3d(viewx,viewy,viewz));
    Vector3d up = new Vector3d(upx,upy,upz);
    up.normalize();
    // The up vector is recomputed from right and view so the three basis rows are mutually
    // perpendicular even when the given up vector is not perpendicular to the view. The rows form
    // the rotation that gluLookAt applies before translating the eye to the origin.
    Vector3d right = Util3D.cross(view, up);
    up = Util3D.cross(right, view);
    
    Matrix4d xform = new Matrix4d(
        right.x, right.y, right.z, 0,
        up.x, up.y, up.z, 0,
        -view.x, -view.y, -view.z, 0,
        0, 0, 0, 1);
    xform.mul(Util.translateMat(-posx, -posy, -posz));
    return xform;
  }
  
  /**
   * Parses and returns the list of tokens found in a line.
   * @param line the line to read tokens from
   * @return a <code>List</code> of tokens
   */
  private static List<String> getTokens(String line) {
    // Tokens are separated only by spaces and tabs. An empty or blank line yields an empty list.
    StringTokenizer stok = new StringTokenizer(line, " \t");
    List<String> result = new ArrayList<String>(stok.countTokens());
    while (stok.hasMoreTokens())
      result.add(stok.nextToken());
    return result;
  }
}
