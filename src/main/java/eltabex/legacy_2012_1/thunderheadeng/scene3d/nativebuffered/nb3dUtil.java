package eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;

import eltabex.legacy_2012_1.thunderheadeng.io.nativexfer.INativeStream;

public class nb3dUtil {
	
	public static void write(INativeStream writer, Matrix4d mat) {
		// The matrix is written row by row: m00..m03 first, m30..m33 last, 16 doubles in all.
		writer.writeDoubles(
			mat.m00, mat.m01, mat.m02, mat.m03,
			mat.m10, mat.m11, mat.m12, mat.m13,
			mat.m20, mat.m21, mat.m22, mat.m23,
			mat.m30, mat.m31, mat.m32, mat.m33
		);
	}
	
	public static void writeFloats(INativeStream writer, Color color) {
		float[] tempArr = new float[4];
		writeFloats(writer, color, tempArr);
	}
	
	/**
	 * tempArr must hold at least four floats: the color components plus alpha. The whole array is
	 * written, so a longer array also sends its trailing values.
	 */
	public static void writeFloats(INativeStream writer, Color color, float[] tempArr) {
		color.getComponents(tempArr);
		writer.writeFloats(tempArr);
	}
	
	/**
	 * Takes a screenshot, mapping the given scene layouts to the given bounding boxes
	 * @param filename Filename with extension (png, jpg, etc)
	 * @param width
	 * @param height
	 * @param bgColor
	 * @param renderSurface
	 * @param layouts
	 * @param layoutBounds
	 * @return
	 * @throws IOException If the file could not be written
	 */
	public static boolean takeScreenshot( String filename, int width, int height, Color bgColor,
			IConcreteRenderSurface renderSurface, List<? extends SceneLayout> layouts, List<Rectangle> layoutBounds ) throws IOException {
		// We have to match up layoutBounds to the layouts
		if(layouts.size() != layoutBounds.size())
			return false;
		
		// Determine the image format from the file extension
		int extix = filename.lastIndexOf('.');
		// With no extension there is no format name, so nothing is rendered or written.
		if(extix == -1) {
			return false;
		}
		String ext = filename.substring(extix+1);
		
		// This starts as a zero-size rectangle at (0,0), so the union always includes the origin.
		// The offsets below are measured from 0, not from the union's minimum corner.
		Rectangle bounds = new Rectangle();
		
		for(int m = 0; m < layouts.size(); ++m) {
			Rectangle rect = layoutBounds.get(m);

			bounds.add(rect);
		}
		
		// Three bytes per pixel with no row padding; for example, width 640 gives a pitch of 1920
		// bytes.
		int pitch = width*3;
		int numBytes = pitch*height;
		
		ByteBuffer buffer = ByteBuffer.allocateDirect(numBytes).order(ByteOrder.nativeOrder());
		
		if(bgColor != null) {
			// Fills every pixel with the background triple. Pixels that no layout covers keep it;
			// with no bgColor they stay zero.
			for(int m = 0; m < numBytes; m += 3) {
				buffer.put((byte) bgColor.getRed());
				buffer.put((byte) bgColor.getGreen());
				buffer.put((byte) bgColor.getBlue());
			}
			buffer.position(0);
		}
		
		RenderBuffer rb = new RenderBuffer(renderSurface);
		
		for(int m = 0; m < layouts.size(); ++m) {
			SceneLayout layout = layouts.get(m);
			Rectangle lbounds = layoutBounds.get(m);
			
			// We gotta divide by the total width since we're completely mangling aspect
			double newWidth = (lbounds.getWidth() / bounds.getWidth())*width;
			double newHeight = (lbounds.getHeight() / bounds.getHeight())*height;
			
			// Compute the origin
			double x = ((lbounds.getMinX()) / bounds.getWidth())*width;
			// Y is measured up from the bottom of the union, because the buffer is read bottom-up
			// below. For example, a union height of 100 and a layout maxY of 50 gives y = 0.5 *
			// height.
			double y = ((bounds.getHeight() - lbounds.getMaxY()) / bounds.getHeight())*height;
			
			rb.setLayout(layout);
			rb.setSize((int)newWidth, (int)newHeight);
			// The slice begins at the layout's origin, and pitch lets the renderer step across
			// full image rows.
			buffer.position((int)y*pitch + ((int)x*3));
			rb.setBuffer(buffer.slice(), pitch);
			rb.render();
		}
		// Rewind so the read starts at the first stored row.
		buffer.position(0);
		
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		
		for(int row = 0; row < height; ++row) {
			for(int col = 0; col < width; ++col ) {
				int r = (int)(buffer.get()) & 0xFF;
				int g = (int)(buffer.get()) & 0xFF;
				int b = (int)(buffer.get()) & 0xFF;
				int data = 0xFF000000 | (r << 16) | (g << 8) | b;
				
				// The buffer holds rows bottom-up, so row 0 goes to the last image line.
				bi.setRGB(col, (height - row) - 1, data);
			}
		}
		
		ImageIO.write(bi, ext, new File(filename));
		
		return true;
		
	}
	
	/**
	 * Returns a concrete render surface if possible
	 * @param surfaces
	 * @return
	 */
	public static IConcreteRenderSurface findRenderSurface(Collection<? extends IRenderSurface> surfaces) {
		for(IRenderSurface surf : surfaces) {
			if(surf instanceof IConcreteRenderSurface)
				return (IConcreteRenderSurface)surf;
			else if(surf instanceof VirtualRenderSurface) {
				IConcreteRenderSurface cs = ((VirtualRenderSurface) surf).getBackingSurface();
				if(cs != null)
					return cs;
			}
		}
		return null;
	}
	
}
