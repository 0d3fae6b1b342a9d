/*
 * Converts the application's camera into POV-Ray camera vectors, prints quads as POV-Ray triangle
 * primitives, and runs the external MegaPOV renderer. getPOVRayCamVecs handles perspective and
 * orthographic cameras. The writeTriangle overloads split a quad into two triangles, one version
 * with a coloured bump texture and one with uv coordinates. runPOVRay launches MegaPOV in the
 * output directory and returns its exit code.
 */
package eltabex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;

import thunderheadeng.gui.Application;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

public class POVRayWriter {
	private final static String nl = System.getProperty("line.separator");
	
	public static void writePOVRayFile(EltaBex pyro, String file, 
			int width, int height,
			boolean isAntiAlias, boolean isShadows,
			boolean isPOVFile) {
	}

	
	/**
	 * Returns {right, up, direction} for a PerspectiveCamera, {right, up, direction, location} for
	 * an OrthoCamera and null otherwise, so callers must check for null and for the array length.
	 */
	private static Vector3d[] getPOVRayCamVecs(Camera camera, double screenWidth, double screenHeight) {
		if (camera instanceof PerspectiveCamera) {
			PerspectiveCamera pc = (PerspectiveCamera) camera;
			double fov = pc.getFOV();
			double zoom = pc.getZoom();
			Point2d zoomLoc = pc.getZoomLoc();
			double z = pc.getNearClip();
			
			// View height at the near clip plane, divided by zoom; Math.tan takes radians.
			// Example: fov π/2, near clip 1 and zoom 1 give upLen 2, and an 800×600 screen gives
			// rlen 2.667.
			double upLen = (2.0 * Math.tan(fov * 0.5) * z) / zoom;
			double rlen = ((upLen * screenWidth) / screenHeight);
	
			Vector3d rightVec = pc.getRightVector();
			rightVec.normalize();
			rightVec.scale(rlen);
	
			Vector3d upVec = pc.getUpVector();
			upVec.normalize();
			upVec.scale(upLen);
	
			Vector3d dir = pc.getViewVector();
			dir.normalize();
			dir.scale(z);
	
			Point3d refPoint = new Point3d();
			refPoint.add(pc.getPosition(), dir);
	
			pc.translateEye(refPoint, new Vector3d(zoomLoc.x, zoomLoc.y, 0));
			// dir is recomputed from the camera position toward refPoint, so it reflects whatever
			// translateEye did to refPoint.
			dir.sub(refPoint, pc.getPosition());
	
			// normalize based on the size of the up vector
			double scale = 1.0 / upVec.length();
			// Up becomes unit length and right's length equals the aspect ratio, e.g. 2.667/2 =
			// 1.333 in the example above.
			rightVec.scale(scale);
			upVec.scale(scale);
			dir.scale(scale);
			return new Vector3d[] { rightVec, upVec, dir };
		} else if (camera instanceof OrthoCamera) {
			OrthoCamera oc = (OrthoCamera) camera;
			Vector3d dir = oc.getViewVector(oc.getReference());
			Vector3d upVec = oc.getUpVector();
			Vector3d rightVec = oc.getRightVector();
			
			double fov = oc.getSubjectSize();
			
			double zoom = oc.getZoom();
			Point2d zoomLoc = oc.getZoomLoc();
			double z = oc.getNearClip();
			
			// An orthographic view has no angle, so the subject size divided by zoom serves
			// directly as the view height.
			double upLen = fov / zoom;
			double rlen = ((upLen * screenWidth) / screenHeight);
	
			rightVec.normalize();
			rightVec.scale(rlen);
			upVec.normalize();
			upVec.scale(upLen);
			dir.normalize();
			dir.scale(z);
	
			Point3d refPoint = new Point3d();
			refPoint.add(oc.getPosition(), dir);
	
			oc.translateEye(refPoint, new Vector3d(zoomLoc.x, zoomLoc.y, 0));
			
			// for an orthographic projection the camera location is shifted backwards along the view direction
			dir.cross(upVec, rightVec);
			// dir now holds up × right; the location is refPoint moved back by that vector, and
			// dir is halved only after the location has been taken.
			Vector3d location = new Vector3d();
			location.set(refPoint);
			location.sub(dir);
			dir.scale(0.5);
			
			return new Vector3d[] { rightVec, upVec, dir, location};
		} else {
			return null;
		}
	}
	
	
	/**
	 * With four points the quad is split on the 0–2 diagonal: triangle 0-2-3 is written first,
	 * then triangle 0-1-2, which is always written. Colours are divided by 256, so 255 becomes
	 * 0.9961.
	 */
	private static void writeTriangle(Point3d[] points, double red, double green, double blue,
			PrintWriter writer) {
		if (points.length == 4) {
			writer.printf("\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", points[0].x,
					points[0].y, points[0].z, points[2].x, points[2].y, points[2].z, points[3].x, points[3].y,
					points[3].z);
			writer.printf("\t\ttexture{pigment{color rgb < %.4f, %.4f, %.4f>} ", red / 256, green / 256, blue / 256);
			writer.write("\t\t\tnormal {bumps .05 scale .05}}}\n");
		}
		writer.printf("\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", points[0].x,
				points[0].y, points[0].z, points[1].x, points[1].y, points[1].z, points[2].x, points[2].y, points[2].z);
		writer.printf("\t\ttexture{pigment{color rgb < %.4f, %.4f, %.4f>} ", red / 256, green / 256, blue / 256);
		writer.write("\t\t\tnormal {bumps .05 scale .05}}}\n");
	}

	/**
	 * uv values are edge lengths divided by the picture size, e.g. edges 4 and 3 with width 2 and
	 * height 3 give u 2 and v 1. points[3] is read unconditionally, so four points are required;
	 * the split is on the 3–1 diagonal.
	 */
	private static void writeTriangle(Point3d[] points, double height, double width, PrintWriter writer) {
		double dist1 = points[0].distance(points[1]);
		double dist2 = points[1].distance(points[2]);

		Point2d pic00 = new Point2d(0, 0);
		Point2d pic01 = new Point2d(0, dist2 / height);
		Point2d pic10 = new Point2d(dist1 / width, 0);
		Point2d pic11 = new Point2d(dist1 / width, dist2 / height);

		if (points.length == 4) {
			writer.printf("\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", points[3].x,
					points[3].y, points[3].z, points[2].x, points[2].y, points[2].z, points[1].x, points[1].y,
					points[1].z);
			writer.printf("\t\t uv_vectors < %.4f, %.4f>, < %.4f, %.4f>, ", pic00.x, pic00.y, pic10.x, pic10.y);
			writer.printf("<%.4f, %.4f>}\n", pic11.x, pic11.y);
		}
		writer.printf("\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", points[3].x,
				points[3].y, points[3].z, points[0].x, points[0].y, points[0].z, points[1].x, points[1].y, points[1].z);
		writer.printf("\t\t uv_vectors < %.4f, %.4f>, < %.4f, %.4f>, ", pic00.x, pic00.y, pic01.x, pic01.y);
		writer.printf("<%.4f, %.4f>}\n", pic11.x, pic11.y);
	}

	/**
	 * Returns MegaPOV's exit code, or -1 after showing an error dialog when anything throws.
	 */
	private static int runPOVRay(String ending, String outputFileName, boolean isAntiAlias, int width, int height) {
		String megaPovLocation = PyroPrefs.getString(PyroPrefs.PREF_MPOVLOCATION);
		String AA = "";
		if (isAntiAlias) {
			AA = "+A";
		} else {
			AA = "-A";
		}
		String fileType = "";
		// Unknown endings are rendered as Targa and the name is rewritten, e.g. scene.jpg becomes
		// scene.tga; String.replace changes every occurrence of the ending, not just the suffix.
		if (ending.equals(".png")) {
			fileType = "+FN";
		} else if (ending.equals(".ppm")) {
			fileType = "+FP";
		} else if (ending.equals(".tga") || ending.equals(".targa")) {
			fileType = "+FT";
		} else {
			fileType = "+FT";
			outputFileName = outputFileName.replace(ending, ".tga");
			ending = ".tga";
		}

		File outFile = new File(outputFileName);
		String output = outFile.getName();
		// The input name is derived from the output's bare file name, e.g. scene.png gives
		// scene.pov.
		String inputFileName = output.replace(ending, ".pov");

		try {

			// java runs pov from the directory where the pov template is located
			String[] args = { megaPovLocation, "+I" + inputFileName, "+O" + output, fileType, "-UV",
					"+w" + width, "+h" + height, AA };

			String[] env = null;
			File dir = new File(outputFileName).getParentFile();
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.directory(dir);
			// With the streams merged, getErrorStream reads end-of-file at once and all output is
			// drained by the second loop, which keeps a full pipe from blocking MegaPOV before
			// waitFor.
			pb.redirectErrorStream(true);
			Process p = pb.start();
			InputStreamReader isr = new InputStreamReader(p.getErrorStream());
			// read and discard any error messages
			BufferedReader br = new BufferedReader(isr);
			String line = br.readLine();
			while (line != null) {
				line = br.readLine();
			}
			
			isr = new InputStreamReader(p.getInputStream());
			br = new BufferedReader(isr);
			line = br.readLine();
			while(line != null) {
				line = br.readLine();
			}

			return p.waitFor();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), Intl.intl("An unknown error ocurred while attempting to run MegaPOV."), 
					Intl.intl("Error While Executing MegaPOV"), JOptionPane.ERROR_MESSAGE);
			return -1;
		}

	}
}
