// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): the dialog that places a background image in the model (anchor point, scale from two points, rotation, opacity), drawn with plain Swing.
package thunderheadeng.scene3d.gui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * The user clicks the anchor point and two points A and B on the image, and enters the model
 * location of the anchor and the model distance (and optionally the direction) from A to B; the
 * result is a {@link BGImageXform}. Image points are in pixels from the image's lower left
 * corner, x to the right and y up.
 */
public class BGImageDlg extends guiDialog
{
	private static final long serialVersionUID = 5452886056388152870L;

	public enum Colors { BACKGROUND, AXIS, AXIS_BOX, AXIS_TEXT, ORIGIN }

	/** Chooses and reads image files. */
	public static interface IImageLoader
	{
		/** @return the chosen file, or null if cancelled */
		File choose(Component owner, File current);

		/** @return the image and, if the file holds one, its placement (else null) */
		Pair<Image, BGImageXform> load(File file) throws IOException;
	}

	/** An image with its placement and opacity (0..1). */
	public static class ImageInfo
	{
		public final Image image;
		public final BGImageXform xform;
		public final float opacity;

		public ImageInfo(Image image, BGImageXform xform, float opacity)
		{
			this.image = image;
			this.xform = xform;
			this.opacity = opacity;
		}
	}

	private enum PickMode { ANCHOR, A, B }

	private final IImageLoader d_loader;
	private final Unit d_displayUnit;
	private final ColorMgr d_colors;
	private final Map<Colors, IPropertySet.Prop<Color>> d_colorMap;

	private Image d_image;
	private BufferedImage d_raster;
	private Point2d d_anchorImage;
	private Point2d d_aImage;
	private Point2d d_bImage;
	private PickMode d_pickMode = PickMode.ANCHOR;

	private final guiTextField d_fileFld = new guiTextField();
	private final ValueField<UnitDouble> d_modelX, d_modelY, d_modelZ, d_distAB, d_abAngle;
	private final guiCheckBox d_abAngleCB = new guiCheckBox("A->B angle:");
	private final JToggleButton[] d_pickBtns = { new JToggleButton("Set Anchor"),
			new JToggleButton("Set Point A"), new JToggleButton("Set Point B") };
	private final JSlider d_opacity = new JSlider(0, 100, 100);
	private final ImagePanel d_imagePanel = new ImagePanel();

	/**
	 * Lets the user place an image; with no image given, the user chooses a file first.
	 *
	 * @param renderComp the 3D view (the stand-in draws the image with Swing and does not use it)
	 * @param colorMap the colors of the image view, by role
	 * @param displayUnit the unit of the model coordinates shown
	 * @param igx the renderer's shared graphics (not used by the stand-in)
	 * @return the placed image, or null if cancelled
	 */
	public static ImageInfo editImage(Window owner, RenderComponent renderComp, ColorMgr colors,
			Map<Colors, IPropertySet.Prop<Color>> colorMap, IImageLoader imgLoader, Unit displayUnit,
			IntermediateGraphicsXfer<?> igx, ImageInfo img)
	{
		if(img == null) {
			File file = imgLoader.choose(owner, null);
			if(file == null)
				return null;
			try {
				Pair<Image, BGImageXform> result = imgLoader.load(file);
				if(result == null)
					return null;
				img = new ImageInfo(result.v1, result.v2, 1.0f);
			}
			catch(IOException e) {
				showLoadError(owner, e);
				return null;
			}
		}
		BGImageDlg dlg = new BGImageDlg(owner, colors, colorMap, imgLoader, displayUnit);
		dlg.setImage(img.image, img.xform, img.opacity);
		return dlg.doModal() == OK ? dlg.getImage() : null;
	}

	private BGImageDlg(Window owner, ColorMgr colors, Map<Colors, IPropertySet.Prop<Color>> colorMap,
			IImageLoader imgLoader, Unit displayUnit)
	{
		super(owner, "Configure Background Image", OK | CANCEL);
		d_loader = imgLoader;
		d_displayUnit = displayUnit;
		d_colors = colors;
		d_colorMap = colorMap;

		d_modelX = ValueFields.udFld(0.0, displayUnit);
		d_modelY = ValueFields.udFld(0.0, displayUnit);
		d_modelZ = ValueFields.udFld(0.0, displayUnit);
		d_distAB = ValueFields.udFld(1.0, displayUnit);
		d_distAB.setFilter(v -> v != null && v.getValueNoUnit() > 0.0);
		d_abAngle = ValueFields.udFld(0.0, NonSI.DEGREE_ANGLE);
		LinkStatus.link(d_abAngleCB, d_abAngle);
		d_abAngleCB.addActionListener(e -> {
			if(!d_abAngleCB.isSelected())
				showImageAngle();
		});

		d_fileFld.setEditable(false);
		JButton browse = new JButton("Browse...");
		browse.addActionListener(e -> loadImageFromChooser());

		ButtonGroup group = new ButtonGroup();
		JPanel pickPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		for(PickMode mode : PickMode.values()) {
			JToggleButton btn = d_pickBtns[mode.ordinal()];
			group.add(btn);
			pickPanel.add(btn);
			btn.addActionListener(e -> d_pickMode = mode);
		}
		d_pickBtns[0].setSelected(true);
		d_opacity.addChangeListener(e -> d_imagePanel.repaint());

		guiPanel steps = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(steps);
		gb.addTitle("1. Image File");
		gb.addRow(d_fileFld, 1.0, browse);
		gb.addTitle("2. Anchor Point");
		gb.addFilledRow(new MultiLineLabel("Click the anchor point on the image with \"Set Anchor\" selected, "
				+ "then enter the model coordinates of that point."));
		gb.addRow("Model X:", d_modelX, 1.0);
		gb.addRow("Model Y:", d_modelY, 1.0);
		gb.addRow("Model Z:", d_modelZ, 1.0);
		gb.addTitle("3. Scale");
		gb.addFilledRow(new MultiLineLabel("Click two points A and B of the image a known distance apart, "
				+ "then enter that distance in the model."));
		gb.addRow("Dist. A to B:", d_distAB, 1.0);
		gb.addRow(d_abAngleCB, d_abAngle, 1.0);
		gb.finalizeRows();
		steps.setPreferredSize(new Dimension(300, 420));

		JPanel opacityPanel = new JPanel(new BorderLayout(6, 0));
		opacityPanel.add(new JLabel("Image Brightness (Opacity):"), BorderLayout.WEST);
		opacityPanel.add(d_opacity, BorderLayout.CENTER);

		JPanel imageSide = new JPanel(new BorderLayout(0, 6));
		imageSide.add(pickPanel, BorderLayout.NORTH);
		imageSide.add(d_imagePanel, BorderLayout.CENTER);
		imageSide.add(opacityPanel, BorderLayout.SOUTH);

		guiPanel pane = getDialogPane();
		pane.add(steps, BorderLayout.WEST);
		pane.add(imageSide, BorderLayout.CENTER);
		setResizable(true);
	}

	/**
	 * Shows the image; with a placement its points and values are shown too, else the points are
	 * to be picked.
	 */
	private void setImage(Image image, BGImageXform xform, float opacity)
	{
		setImage(image);
		if(xform != null) {
			d_anchorImage = new Point2d(xform.anchorImage);
			d_aImage = new Point2d(xform.aImage);
			d_bImage = new Point2d(xform.bImage);
			d_modelX.setValue(inDisplayUnit(xform.anchorModel.x));
			d_modelY.setValue(inDisplayUnit(xform.anchorModel.y));
			d_modelZ.setValue(inDisplayUnit(xform.anchorModel.z));
			d_distAB.setValue(inDisplayUnit(xform.distABModel));
			boolean ownAngle = Math.abs(xform.abAngle - imageAngle()) > 1e-6;
			d_abAngleCB.setSelected(ownAngle);
			if(ownAngle)
				d_abAngle.setValue(new UnitDouble(xform.abAngle, SI.RADIAN).convert(NonSI.DEGREE_ANGLE));
		}
		else {
			d_anchorImage = null;
			d_aImage = null;
			d_bImage = null;
		}
		if(!d_abAngleCB.isSelected())
			showImageAngle();
		d_opacity.setValue(Math.round(opacity * 100));
		d_imagePanel.repaint();
	}

	/** The placed image (null if there is no image). */
	private ImageInfo getImage()
	{
		if(d_image == null)
			return null;
		Point3d anchorModel = new Point3d(d_modelX.getValue().getValue(SI.METER),
				d_modelY.getValue().getValue(SI.METER), d_modelZ.getValue().getValue(SI.METER));
		double angle = d_abAngleCB.isSelected() ? d_abAngle.getValue().getValue(SI.RADIAN) : Double.NaN;
		BGImageXform xform = new BGImageXform(d_anchorImage, anchorModel, d_aImage, d_bImage,
				d_distAB.getValue().getValue(SI.METER), angle);
		return new ImageInfo(d_image, xform, d_opacity.getValue() / 100.0f);
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!super.validateData(showWarn, allowModify))
			return false;
		String msg = null;
		if(d_image == null)
			msg = "Choose an image file.";
		else if(d_anchorImage == null)
			msg = "Set the anchor point on the image.";
		else if(d_aImage == null || d_bImage == null)
			msg = "Set points A and B on the image.";
		else if(d_aImage.equals(d_bImage))
			msg = "Points A and B must be at different locations.";
		return msg == null || invalidateFld(showWarn, allowModify, null, msg);
	}

	private UnitDouble inDisplayUnit(double meters)
	{
		return new UnitDouble(meters, SI.METER).convert(d_displayUnit);
	}

	private void setImage(Image image)
	{
		d_image = image;
		d_fileFld.setText(image == null ? "" : image.getFilename());
		d_raster = null;
		if(image == null || !image.isValid())
			return;
		try(InputStream in = image.getSource().openStream()) {
			d_raster = ImageIO.read(in);
		}
		catch(IOException e) {
			d_raster = null; // shown as an empty image area
		}
	}

	/** Direction from A to B on the image, radians from +x (0 while A or B is not set). */
	private double imageAngle()
	{
		if(d_aImage == null || d_bImage == null)
			return 0.0;
		return Math.atan2(d_bImage.y - d_aImage.y, d_bImage.x - d_aImage.x);
	}

	private void showImageAngle()
	{
		d_abAngle.setValue(new UnitDouble(imageAngle(), SI.RADIAN).convert(NonSI.DEGREE_ANGLE));
	}

	private void loadImageFromChooser()
	{
		File current = d_image == null ? null : new File(d_image.getFilename());
		File file = d_loader.choose(this, current);
		if(file == null)
			return;
		try {
			Pair<Image, BGImageXform> result = d_loader.load(file);
			if(result == null)
				return;
			if(result.v2 != null)
				setImage(result.v1, result.v2, d_opacity.getValue() / 100.0f);
			else {
				setImage(result.v1);
				d_imagePanel.repaint();
			}
		}
		catch(IOException e) {
			showLoadError(this, e);
		}
	}

	private void pointPicked(Point2d p)
	{
		switch(d_pickMode) {
			case ANCHOR:
				d_anchorImage = p;
				d_pickMode = PickMode.A;
				break;
			case A:
				d_aImage = p;
				d_pickMode = PickMode.B;
				break;
			case B:
				d_bImage = p;
				break;
		}
		d_pickBtns[d_pickMode.ordinal()].setSelected(true);
		if(!d_abAngleCB.isSelected())
			showImageAngle();
		d_imagePanel.repaint();
	}

	private Color color(Colors role)
	{
		return d_colors.getColor(d_colorMap.get(role));
	}

	private static void showLoadError(Component parent, IOException error)
	{
		JOptionPane.showMessageDialog(parent,
				String.format("%s: %s", error.getClass().getSimpleName(), error.getLocalizedMessage()),
				"Image Error", JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the image fitted into the panel, with the picked points; clicks pick points. */
	private class ImagePanel extends JComponent
	{
		private static final long serialVersionUID = 1L;

		ImagePanel()
		{
			setPreferredSize(new Dimension(600, 400));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e)
				{
					if(d_image != null && d_image.getWidth() > 0 && d_image.getHeight() > 0)
						pointPicked(toImage(e.getX(), e.getY()));
				}
			});
		}

		private double scale()
		{
			return 0.95 * Math.min(getWidth() / (double) d_image.getWidth(),
					getHeight() / (double) d_image.getHeight());
		}

		private double left() { return (getWidth() - d_image.getWidth() * scale()) / 2; }

		private double top() { return (getHeight() - d_image.getHeight() * scale()) / 2; }

		private Point2d toImage(int x, int y)
		{
			double s = scale();
			return new Point2d((x - left()) / s, d_image.getHeight() - (y - top()) / s);
		}

		private Point2D toScreen(Point2d p)
		{
			double s = scale();
			return new Point2D.Double(left() + p.x * s, top() + (d_image.getHeight() - p.y) * s);
		}

		@Override
		protected void paintComponent(Graphics g0)
		{
			Graphics2D g = (Graphics2D) g0.create();
			g.setColor(color(Colors.BACKGROUND));
			g.fillRect(0, 0, getWidth(), getHeight());
			if(d_image == null || d_image.getWidth() <= 0 || d_image.getHeight() <= 0) {
				g.dispose();
				return;
			}
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			int x = (int) Math.round(left()), y = (int) Math.round(top());
			int w = (int) Math.round(d_image.getWidth() * scale());
			int h = (int) Math.round(d_image.getHeight() * scale());
			if(d_raster != null) {
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, d_opacity.getValue() / 100.0f));
				g.drawImage(d_raster, x, y, w, h, null);
				g.setComposite(AlphaComposite.SrcOver);
			}
			g.setColor(color(Colors.AXIS_BOX));
			g.drawRect(x, y, w, h);

			g.setStroke(new BasicStroke(2));
			if(d_aImage != null && d_bImage != null) {
				Point2D a = toScreen(d_aImage), b = toScreen(d_bImage);
				g.setColor(color(Colors.AXIS));
				g.drawLine((int) a.getX(), (int) a.getY(), (int) b.getX(), (int) b.getY());
			}
			drawMark(g, d_aImage, "A", Colors.AXIS);
			drawMark(g, d_bImage, "B", Colors.AXIS);
			drawMark(g, d_anchorImage, "Anchor", Colors.ORIGIN);
			g.dispose();
		}

		private void drawMark(Graphics2D g, Point2d p, String label, Colors role)
		{
			if(p == null)
				return;
			Point2D s = toScreen(p);
			int x = (int) s.getX(), y = (int) s.getY();
			g.setColor(color(role));
			g.drawLine(x - 6, y, x + 6, y);
			g.drawLine(x, y - 6, x, y + 6);
			g.setColor(color(Colors.AXIS_TEXT));
			g.drawString(label, x + 8, y - 8);
		}
	}
}
