/*
 * Runs a modal dialog in which the user picks an image file and places it in model space by
 * clicking an anchor point and two scale points (A and B) on the image, then typing the anchor's
 * model coordinates and the real A-B distance. A private observable builder holds all placement
 * state. The dialog and its embedded ImageEditor both observe it and redraw their fields, markers
 * and origin display from the set of change flags each notification carries. In CREATE mode each
 * completed step enables and selects the next tool or field, while EDIT mode enables everything at
 * once. On OK the builder's state becomes a BGImageXform plus opacity, and the image display is
 * registered with the shared IntermediateGraphicsXfer.
 */
package eltabex.legacy_2012_1.thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.geometry.AABox;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util2D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.Util3D;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.BGImageXform;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.GeomGroup;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IGeom;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.LineSeg;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.Point;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagHelper;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.LinkStatus;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.Utils;
import eltabex.legacy_2012_1.thunderheadeng.gui.Validateable;
import eltabex.legacy_2012_1.thunderheadeng.gui.WaitCursorMgr;
import eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme.ColorChangedEvent;
import eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme.ColorChangedListener;
import eltabex.legacy_2012_1.thunderheadeng.gui.colorscheme.ColorMgr;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiAction;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiCheckBox;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiIntField;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiPanel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiStatusBar;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiStatusMessage;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiTextField;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiUnitDoubleField;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiValueField;
import eltabex.legacy_2012_1.thunderheadeng.gui.tool.Tool;
import eltabex.legacy_2012_1.thunderheadeng.gui.tool.ToolManager;
import eltabex.legacy_2012_1.thunderheadeng.image.Image;
import eltabex.legacy_2012_1.thunderheadeng.io.FilenameManager;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.IntermediateGraphicsXfer;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.DisplayGeom;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IGeomSource;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IMaterial;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.IPrimProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.geom.PropsBuilder;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.AxesScene;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.BasicRenderer;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.Camera;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.ClearableBackground;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.Material;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.ModelScene;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.NativeImage;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.NativeImageMgr;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.OriginDisp;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.RasterObj;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.RenderComponent;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.SceneLayout;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.StringRenderer;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.TextRenderer;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.nativebuffered.View;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools.AToolFunction;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools.CursorTool;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools.DragFunc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools.IToolController;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools.ZoomBoxFunc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.navtools.ZoomFunc;
import eltabex.legacy_2012_1.thunderheadeng.scene3d.picking.GeomPicker;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitDouble;
import eltabex.legacy_2012_1.thunderheadeng.units.UnitPoint3D;
import eltabex.legacy_2012_1.thunderheadeng.util.DoubleVR;
import eltabex.legacy_2012_1.thunderheadeng.util.Global;
import eltabex.legacy_2012_1.thunderheadeng.util.IntVR;
import eltabex.legacy_2012_1.thunderheadeng.util.Pair;
import eltabex.legacy_2012_1.thunderheadeng.util.theObservable;
import eltabex.legacy_2012_1.thunderheadeng.util.theUtil;

/**
 * Observes its own BGImageBuilder. Every user action goes into the builder first, and the
 * builder's notification is what updates the fields, enables the next step and refreshes the
 * editor view.
 */
public class BGImageDlg extends guiDialog implements Observer {
	
	/**
	 * Keys of the caller's colorMap, each mapped to a ColorMgr color name. The constructor asserts
	 * that the map has exactly one entry per constant, and ImageEditor.updateColors looks up all
	 * five.
	 */
	public enum Colors {BACKGROUND, AXIS, AXIS_BOX, AXIS_TEXT, ORIGIN};

	/**
	 * Supplied by the caller. The dialog never reads files itself, and a null from choose means
	 * the user cancelled, which ends editImage and loadImageFromChooser with no change.
	 */
	public static interface IImageLoader {
		/**
		 * current is null from editImage. From loadImageFromChooser it is the builder's file,
		 * which is also null until an image has been set.
		 */
		File choose(Component owner, File current);
		
		/**
		 * A null result is treated as "nothing loaded". A null transform in the pair makes
		 * setImage pick CREATE mode, and makes loadImage keep the placement already in the
		 * builder.
		 */
		Pair<Image,BGImageXform> load(File file) throws IOException;
	}

	// ***************************************************************************
	// FIELDS
	// ***************************************************************************
	
	private static final long serialVersionUID = 5452886056388152870L;
	
	/**
	 * CREATE is chosen when setImage gets no transform: stepCompleted then unlocks controls one
	 * step at a time. In EDIT, stepCompleted returns at once because setImage has already enabled
	 * everything.
	 */
	public enum Mode {CREATE, EDIT};
	
	/**
	 * Kept so the file button can load a different image after the dialog is open.
	 */
	private final IImageLoader d_loader;
	private final Unit d_displayUnit;
	/**
	 * Recomputed on every setImage call from whether a transform was passed.
	 */
	private Mode d_mode;

	/**
	 * The single owner of placement state, shared with d_imageEditor. Both register as weak
	 * observers, so the builder does not keep either of them alive.
	 */
	private final BGImageBuilder d_builder;
	
	// the IGX
	private IntermediateGraphicsXfer d_igx;
	
	// The image file selection
	private guiPanel d_imgFilenamePanel;
	private JLabel d_imgFilenameTitle;
	/**
	 * Read-only; its text is the builder's image filename, refreshed when IMAGE_CHANGED arrives.
	 */
	private guiTextField d_filenameFld;
	private JButton d_filenameBtn;
	
	// Anchor selection
	private guiPanel d_anchorPanel;
	private JLabel d_anchorTitle;
	private MultiLineLabel d_anchorDesc;
	/**
	 * The three anchor coordinates use the display unit and are committed together as one
	 * UnitPoint3D by a single FldListener.
	 */
	private guiUnitDoubleField d_modelX;
	private guiUnitDoubleField d_modelY;
	private guiUnitDoubleField d_modelZ;

	// Scale selection
	private guiPanel d_scalePanel;
	private JLabel d_scaleTitle;
	private MultiLineLabel d_scaleDesc;
	/**
	 * Model distance between A and B; its validator accepts only values strictly above zero.
	 */
	private guiUnitDoubleField d_distAB;
	/**
	 * When unchecked, the builder's angle is null and the angle shown is derived from A and B.
	 * When checked, the typed angle becomes an override.
	 */
	private guiCheckBox d_abAngleCB;
	private guiUnitDoubleField d_abAngle;
	
	// Image display panel
	private guiPanel d_imagePanel;
	/**
	 * Set to null in dispose, so getImage must run before the dialog is disposed.
	 */
	private ImageEditor d_imageEditor;
	/**
	 * Slider and field mirror each other in percent; only the slider's change listener pushes a
	 * 0..1 opacity into the builder.
	 */
	private JSlider d_opacitySlider;
	private guiIntField d_opacityField;
	
	// properties of this dialog and its controls
	private final IRenderSurface d_parent;
	
	// Steps
	private static final int STEP_IMAGE_SPECIFIED	= 0;
	/**
	 * Steps passed to stepCompleted from update. Its switch acts on the image, anchor-image,
	 * point-A and point-B steps; any other value falls to the default case.
	 */
	private static final int STEP_ANCHOR_IMAGE_SET	= 1;
	private static final int STEP_ANCHOR_MODEL_SET	= 2;
	private static final int STEP_SCALE_POINTA_SET	= 3;
	private static final int STEP_SCALE_POINTB_SET	= 4;
	private static final int STEP_SCALE_DISTAB_SET	= 5;
	
	// Preference names
	public static final String LastDlgWidthPref = "BGImageDlg.BGImageDlg.LastWidth";
	/**
	 * doModal restores the dialog size from these keys before showing and stores it again
	 * afterwards.
	 */
	public static final String LastDlgHeightPref = "BGImageDlg.BGImageDlg.LastHeight";
	
	// ***************************************************************************
	// PUBLIC INTERFACE
	// ***************************************************************************
	
	public static ImageInfo editImage(Window owner, IRenderSurface parent, ColorMgr colors, Map<Colors, String> colorMap, IImageLoader imgLoader, Unit displayUnit, IntermediateGraphicsXfer igx, ImageInfo img) {
		// With no ImageInfo, the user must first choose and load a file. Cancelling, a null load
		// result, or an IOException (after an error box) all return null without building a
		// dialog. A freshly loaded image starts fully opaque.
		if (img == null) {
			File file = imgLoader.choose(owner, null);
			if (file == null) return null;
			
			// The wait cursor needs a window. The finally block restores the cursor on the early
			// null return and on the error path as well.
			WaitCursorMgr wait = owner != null ? new WaitCursorMgr(owner) : null;
			if (wait != null) wait.beginWaitCursor();
			try {
				Pair<Image, BGImageXform> result = imgLoader.load(file);
				if (result == null) return null;
				// result.v2 may be null here, which later puts the dialog in CREATE mode.
				img = new ImageInfo(result.v1, result.v2, 1.0f);
			}
			catch (IOException e) {
				showLoadError(owner, e);
				return null;
			}
			finally {
				if (wait != null) wait.endWaitCursor();
			}
		}

		// A new dialog is built per call; its constructor acquires the igx, and dispose releases
		// it.
		BGImageDlg dlg = new BGImageDlg(owner, parent, colors, colorMap, imgLoader, displayUnit, igx);
		dlg.setImage(img.image, img.xform, img.opacity);
		// On OK, getImage must run before dispose because it uses the editor, which dispose
		// clears. For any other result doModal has already disposed the dialog.
		if (dlg.doModal() == guiDialog.OK) {
			ImageInfo info = dlg.getImage();
			dlg.dispose();
			return info;
		}
		
		return null;
	}
	
	
	// ***************************************************************************
	// Creation
	// ***************************************************************************
	
	public BGImageDlg(Window owner, IRenderSurface parent, ColorMgr colors, Map<Colors, String> colorMap, IImageLoader imgLoader, Unit displayUnit, IntermediateGraphicsXfer igx) {
		super(owner, Intl.intl("Configure Background Image"), 9);
		// Each Colors constant must be mapped, or updateColors would look up a color for a null
		// name.
		assert(colorMap.size() == Colors.values().length);
		
		d_mode = Mode.CREATE;
		d_loader = imgLoader;
		d_displayUnit = displayUnit;
		
		// Paired with d_igx.release() in dispose, which runs once per dialog either in doModal
		// (non-OK) or in editImage (OK).
		igx.acquire();
		d_igx = igx;
		
		// The builder must exist before the editor, which observes it. The editor must exist
		// before buildDialogPanel, which places the editor's tool buttons.
		d_builder = new BGImageBuilder();
		d_builder.addWeakObserver(this);
		d_parent = parent;
		
		d_imageEditor = new ImageEditor(parent, colors, colorMap, d_displayUnit, d_builder);
		d_imageEditor.getRenderComp().setPreferredSize(new Dimension(600, 400));
		
		// Both controls cover 0..100 inclusive and start at 100, matching the builder's default
		// opacity of 1.
		d_opacitySlider = new JSlider(JSlider.HORIZONTAL,0,100,100);
		d_opacityField = new guiIntField(100, IntVR.between(0, 100, true, true));
		d_opacityField.setColumns(3);
		d_opacityField.setHorizontalAlignment(JTextField.RIGHT);
		
		// build panels
		d_imgFilenamePanel = buildFileChooserPanel();
		// Build order matters: buildDialogPanel reads d_imageEditor's tool buttons, and
		// buildImagePanel needs the opacity controls created above.
		guiPanel dlgPanel = buildDialogPanel();
		d_imagePanel = buildImagePanel();
		
		// Layout panels
		Container c = getDialogPane();
		c.setLayout(new GridBagLayout());
		// The filename row spans both columns at the top. The step column on the left only
		// stretches vertically, and the image panel on the right takes all extra width and height.
		GridBagUtil.add(c, d_imgFilenamePanel, 1, 1, 2, 1, 11, 11, 0, 11, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(c, dlgPanel, 1, 2, 1, 1, 11, 11, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(c, d_imagePanel, 2, 2, 1, 1, 11, 11, 0, 11, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
		
		// update listeners
		d_opacityField.getDocument().addDocumentListener(new DocumentListener() {
			private void update() {
				if (!d_opacityField.validateData(false, false))
					return;
				
				int newValue = d_opacityField.getValue();
				d_opacitySlider.setValue(newValue);
			}
			@Override
			public void changedUpdate(DocumentEvent e) { update(); }
			@Override
			public void insertUpdate(DocumentEvent e) {	update(); }
			@Override
			public void removeUpdate(DocumentEvent e) {	update(); }
		});
		// Example: value 40 with maximum 100 gives opacity 0.4f. Setting the field here re-enters
		// the document listener with the same value, so the slider does not change again and the
		// cycle stops.
		d_opacitySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = d_opacitySlider.getValue();
				d_opacityField.setValue(value);
				
				float opacity = (float)value / d_opacitySlider.getMaximum();
				d_builder.setOpacity(opacity);
			}
		});
		
		// Keeps the dialog alive after OK so getImage can still read the editor; editImage
		// disposes explicitly afterwards.
		setDisposeAfterModal(false);
		setResizable(true);
		setMinimumSizeEnabled(true);
		pack();
		// The packed preferred size, which includes the 600x400 render area, becomes the smallest
		// size allowed.
		setMinimumSize(getPreferredSize());
		// Starts in CREATE mode with every step control disabled and button 1 off until point B is
		// committed.
		setImage(null, null, 1.0f);
	}

	/**
	 * Step 1 row: bold title, read-only filename and an open button that calls
	 * loadImageFromChooser.
	 */
	private guiPanel buildFileChooserPanel() {
		guiPanel p = new guiPanel();
		GridBagHelper gb = new GridBagHelper(p);
		
		d_imgFilenameTitle = new JLabel(Intl.intl("1. Choose image file:"));
		d_imgFilenameTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
		
		d_filenameFld = new guiTextField();
		// The name cannot be typed; only the button changes the image.
		d_filenameFld.setEditable(false);
		
		ImageIcon icon = guiUtil.loadTeciIcon("Open16.gif");
		d_filenameBtn = new JButton(icon);
		d_filenameBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadImageFromChooser();
			}
		});
		// The button is the icon plus 3 px on each side; a 16x16 icon gives a 22x22 button.
		d_filenameBtn.setPreferredSize(new Dimension(icon.getIconWidth()+6, icon.getIconHeight()+6));
		
		gb.addRow(d_imgFilenameTitle, d_filenameFld, 1.0, d_filenameBtn);
		return p;
	}
	
	/**
	 * Pushes a group of fields into the builder when Enter is pressed or focus leaves for good.
	 * updateToProps runs only when every field in the group validates.
	 */
	private static abstract class FldListener implements KeyListener, FocusListener {
		private guiValueField[] d_fields;
		
		protected abstract void updateToProps();
		
		/**
		 * Registers itself during construction, so the anonymous instances below need no variable;
		 * the fields' listener lists keep them alive.
		 */
		public FldListener(guiValueField... fields) {
			d_fields = fields;
			addAsListener();
		}
		
		private void addAsListener() {
			for (guiValueField field : d_fields) {
				field.addKeyListener(this);
				field.addFocusListener(this);
			}
		}
		
		private void removeAsListener() {
			for (guiValueField field : d_fields) {
				field.addKeyListener(this);
				field.removeFocusListener(this);
			}
		}

		/**
		 * Stops at the first field that fails validation, so the X/Y/Z group commits only when all
		 * three are valid. The flag is passed as both validateData arguments.
		 */
		private void update(boolean hardValidate) {
			for (guiValueField field : d_fields) {
				if (!field.validateData(hardValidate, hardValidate))
					return;
			}
			updateToProps();
		}

		/**
		 * Enter commits with strict validation, then selects each field's whole text so the next
		 * keystroke replaces it. The event is consumed so it goes no further.
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				update(true);
				for (guiValueField field : d_fields) {
					field.setSelectionStart(0);
					field.setSelectionEnd(field.getDocument().getLength());
				}
				e.consume();
			}
		}
		public void keyTyped(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {}
		
		public void focusGained(FocusEvent e) {}
		/**
		 * Temporary focus loss (such as switching windows) and loss to no component are ignored.
		 * Otherwise the field that lost focus is checked strictly before a soft update of the
		 * whole group.
		 */
		public void focusLost(FocusEvent e) {
			if (!e.isTemporary() && e.getOppositeComponent() != null) {
				if (e.getSource() instanceof Validateable && ((Validateable)e.getSource()).validateData(true, true))
					update(false);
			}
		}
	}
	
	/**
	 * Builds the step 2 (anchor) and step 3 (scale) panels stacked in one column. The field
	 * listeners tie the typed values to the builder.
	 */
	private guiPanel buildDialogPanel() {
		guiPanel p = new guiPanel();
		p.setLayout(new GridBagLayout());
		
		// ANCHOR PANEL
		// ------------
		{
			d_anchorPanel = new guiPanel(new GridBagLayout());
			// Grid row counter; each add takes the next row.
			int y = 1;

			// anchor panel title
			d_anchorTitle = new JLabel(Intl.intl("2. Set Anchor Point:"));
			d_anchorTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
			GridBagUtil.add(d_anchorPanel, d_anchorTitle, 1, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
			
			// anchor panel description 1
			d_anchorDesc = new MultiLineLabel(String.format(
					Intl.intl(
					"The Anchor Point is a reference point that determines where to place the " +
					"image in the model.  To set it, make sure the button, \"%s,\" is selected " +
					"below, and click on the image at the desired anchor location.  Then enter " +
					"the coordinates for the corresponding point in the model."), d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).getText()));
			GridBagUtil.add(d_anchorPanel, d_anchorDesc, 1, y++, 2, 1, 6, 11, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
			
			// anchor tool button
			GridBagUtil.add(d_anchorPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()), 1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			
			// model position
			d_modelX = new guiUnitDoubleField(0.0, d_displayUnit);
			d_modelY = new guiUnitDoubleField(0.0, d_displayUnit);
			d_modelZ = new guiUnitDoubleField(0.0, d_displayUnit);
			// Default distance is 1 display unit. Zero and negatives are rejected, since a zero
			// A-B distance cannot give a scale.
			d_distAB = new guiUnitDoubleField(1.0, DoubleVR.above(0.0, false), d_displayUnit);
			d_abAngleCB = new guiCheckBox(Intl.intl("A->B angle:"));
			d_abAngle = new guiUnitDoubleField(0.0, NonSI.DEGREE_ANGLE);
			d_abAngle.aliasValue(null, "");

			// These listeners are not stored; registering in the FldListener constructor is enough
			// to keep them active.
			new FldListener(d_distAB) {
				@Override
				protected void updateToProps() {
					d_builder.setABDistModel(d_distAB.getValue());
				}
			};
			
			// A typed angle reaches the builder only while the checkbox is ticked; otherwise the
			// builder's angle stays null and is derived from A and B.
			new FldListener(d_abAngle) {
				@Override
				protected void updateToProps() {
					if (d_abAngleCB.isSelected())
						d_builder.setABAngle(d_abAngle.getValue());
				}
			};
			
			// One point is built from all three fields, so the builder sends a single
			// ANCHOR_MODEL_CHANGED for the whole anchor.
			new FldListener(d_modelX, d_modelY, d_modelZ) {
				@Override
				protected void updateToProps() {
					d_builder.setAnchorModel(new UnitPoint3D(d_modelX.getValue(), d_modelY.getValue(), d_modelZ.getValue()));
				}
			};
			
			GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.intl("Model X:")), d_modelX, true), 1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
			GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.intl("Model Y:")), d_modelY, true), 1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
			GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.intl("Model Z:")), d_modelZ, true), 1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		}
		
		// SCALE PANEL
		// -----------
		{
			d_scalePanel = new guiPanel(new GridBagLayout());
			int y = 1;

			// scale panel title
			d_scaleTitle = new JLabel(Intl.intl("3. Set Scale:"));
			d_scaleTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
			GridBagUtil.add(d_scalePanel, d_scaleTitle, 1, y++, 1, 1, 11, 0, 0, 0);
			
			// scale panel description
			d_scaleDesc = new MultiLineLabel(Intl.intl(
					"The Scale determines how big the image will appear in the model.  " +
					"To set the scale, find two points in the image that are a known " +
					"distance apart, and use the buttons, \"Choose Point A\" and \"Choose Point B\" to set " +
					"the two points.  Then specify their separation in model coordinates below."));
			GridBagUtil.add(d_scalePanel, d_scaleDesc, 1, y++, 2, 1, 6, 11, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);

			// point buttons
			{

				// The A button gets its own sub-panel with a top inset, while the B button goes
				// straight into the scale grid.
				guiPanel pointAPanel = new guiPanel(new GridBagLayout());
				GridBagUtil.add(pointAPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()), 0, 0, 1, 1, 6, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
				GridBagUtil.add(d_scalePanel, pointAPanel, 1, y++, 2, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.NORTHWEST);
				
				GridBagUtil.add(d_scalePanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()), 1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			}

			// model position
			GridBagUtil.add(d_scalePanel, new ComponentPair(new JLabel(Intl.intl("Dist. A to B:")), d_distAB, true), 1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
			LinkStatus.link(d_abAngleCB, new Component[] {d_abAngle});
			GridBagUtil.add(d_scalePanel, new ComponentPair(d_abAngleCB, d_abAngle, true), 1, y++, 1, 1, 6, 12, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
			// Unticking puts the computed A->B angle back in the field and clears the builder
			// override. Ticking only moves focus; the override is set once the field commits
			// through its FldListener.
			d_abAngleCB.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (!d_abAngleCB.isSelected()) {
						updateABAngleFromProps();
						d_builder.setABAngle(null);
					}
					else {
						d_abAngle.requestFocus();
					}
				}
			});
		}
		
		int y = 1;
		GridBagUtil.add(p, d_anchorPanel, 1, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(p, d_scalePanel, 1, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 0.0, GridBagConstraints.NORTHWEST);
		// Glue at row 99, below any real row, absorbs extra height so both step panels stay at the
		// top.
		GridBagUtil.add(p, Box.createVerticalGlue(), 1, 99, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
		return p;
	}
	
	/**
	 * The editor toolbar sits above the render area, and the status bar sits beneath it inside a
	 * black line border. The opacity row is along the bottom.
	 */
	private guiPanel buildImagePanel() {
		guiPanel p = new guiPanel(new BorderLayout());
		
		// Put edit area and status bar in panel with border
		{
			guiPanel mvPanel = new guiPanel();		
			mvPanel.setLayout(new BorderLayout());
			mvPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

			guiPanel topPanel = new guiPanel(new BorderLayout());
			topPanel.add(d_imageEditor.getEditToolbar(), BorderLayout.NORTH);
			topPanel.add(d_imageEditor.getRenderComp(), BorderLayout.CENTER);
			
			guiPanel bottomPanel = new guiPanel(new BorderLayout());
			bottomPanel.add(d_imageEditor.getStatusBar(), BorderLayout.SOUTH);
			
			mvPanel.add(topPanel, BorderLayout.CENTER);
			mvPanel.add(bottomPanel, BorderLayout.SOUTH);
			p.add(mvPanel, BorderLayout.CENTER);
		}
		
		// opacity slider
		{
			guiPanel sliderPanel = new guiPanel(new GridBagLayout());
			GridBagUtil.add(sliderPanel, new guiLabel(Intl.intl("Image Brightness (Opacity)")+": "), 0, 0, 1, 1, 6, 6, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(sliderPanel, d_opacitySlider, 1, 0, 1, 1, 6, 0, 0, 6, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(sliderPanel, d_opacityField, 2, 0, 1, 1, 6, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(sliderPanel, new guiLabel("%"), 3, 0, 1, 1, 6, 0, 0, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			p.add(sliderPanel, BorderLayout.SOUTH);
		}
		
		return p;
	}
	
	/**
	 * Lays out a label or checkbox beside a field. Every caller passes true, which keeps the right
	 * component at its own width anchored east; false would stretch it across the free width.
	 */
	private class ComponentPair extends guiPanel {
		private static final long serialVersionUID = -1461631803827397214L;

		public ComponentPair(Component left, Component right, boolean spreadEm) {
			setLayout(new GridBagLayout());
			if (spreadEm){
				GridBagUtil.add(this, left, 1, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);
				GridBagUtil.add(this, right, 2, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.EAST);
			}
			else {
				GridBagUtil.add(this, left, 1, 1, 1, 1, 0, 0, 0, 6, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);
				GridBagUtil.add(this, right, 2, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
			}
		}
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void update(Observable o, Object arg) {
		Set<Object> changes = (Set<Object>)arg;
		
		if (changes.contains(BGImageBuilder.IMAGE_CHANGED)) {
			d_filenameFld.setText(d_builder.getName());
		}

		// Point A or B moved and no angle override exists, so the displayed angle is recomputed
		// from the new points.
		if (changes.contains(BGImageBuilder.A_CHANGED) || changes.contains(BGImageBuilder.B_CHANGED)) if (d_builder.getABAngle() == null)
			updateABAngleFromProps();
		
		// The checkbox reflects whether an override is set: with no override, the field falls back
		// to the angle computed from A and B.
		if (changes.contains(BGImageBuilder.AB_ANGLE_CHANGED)) {
			UnitDouble angle = d_builder.getABAngle();
			d_abAngleCB.setSelected(angle != null);
			if (angle != null)
				d_abAngle.setValue(angle);
			else
				updateABAngleFromProps();
		}
		
		// Writes the model anchor back into the fields, which covers values set by setTransform
		// and setZLocation.
		if (changes.contains(BGImageBuilder.ANCHOR_MODEL_CHANGED)) {
			UnitPoint3D anchor = d_builder.getAnchorModel();
			d_modelX.setValue(anchor.xu());
			d_modelY.setValue(anchor.yu());
			d_modelZ.setValue(anchor.zu());
		}

		// Example: opacity 0.4 becomes 40. Setting the field drives the slider through the
		// document listener.
		if (changes.contains(BGImageBuilder.OPACITY_CHANGED))
			d_opacityField.setValue(Math.round(d_builder.getOpacity()*100));

		// determine step completed
		if (changes.contains(BGImageBuilder.ANCHOR_IMAGE_CHANGED) && d_builder.isAnchorImageCommitted())
			stepCompleted(STEP_ANCHOR_IMAGE_SET);
		else if (changes.contains(BGImageBuilder.B_CHANGED) && d_builder.isBCommitted())
			stepCompleted(STEP_SCALE_POINTB_SET);
		else if (changes.contains(BGImageBuilder.A_CHANGED) && d_builder.isACommitted())
			stepCompleted(STEP_SCALE_POINTA_SET);
		
		// When a batch sets both the image and the distance, as setTransform does, the image step
		// still runs here.
		if (changes.contains(BGImageBuilder.AB_DIST_CHANGED))
			d_distAB.setValue(d_builder.getDistABModel());
		// Checked after the other steps, so in a batch that completes several steps at once, this
		// step's tool choice and focus are applied last.
		if (changes.contains(BGImageBuilder.IMAGE_CHANGED) && d_builder.getImage() != null)
			stepCompleted(STEP_IMAGE_SPECIFIED);
	}
	
	/**
	 * Shows the angle of the A->B direction against the image +X axis, in degrees. Example: A
	 * (0,0) and B (1,1) give the unit vector (0.707, 0.707), an angle of pi/4 rad, shown as 45. If
	 * either point is unset the field is cleared.
	 */
	private void updateABAngleFromProps() {
		Point2d aImage = d_builder.getAImage();
		Point2d bImage = d_builder.getBImage();
		if (aImage == null || bImage == null) {
			d_abAngle.setValue(null);
			return;
		}
		
		Vector2d vec = Util2D.vectorN(aImage, bImage);
		Vector2d xAxis = new Vector2d(1,0); 
		double angle = Util2D.angle(xAxis, vec);
		d_abAngle.setValue(new UnitDouble(angle, SI.RADIAN).convert(NonSI.DEGREE_ANGLE));
	}
	
	private void stepCompleted(int step) {
		// In EDIT mode setImage has already enabled every control, so there is nothing to unlock.
		if (d_mode == Mode.EDIT) return;
		
		switch (step) {
			// Image loaded: highlights the anchor panel, enables and selects the anchor tool, and
			// opens the model coordinate fields with focus on X.
			case STEP_IMAGE_SPECIFIED:
				showPanel(d_anchorPanel, true);
				d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
				d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getAnchorTool());
				
				d_modelX.setEnabled(true);
				d_modelY.setEnabled(true);
				d_modelZ.setEnabled(true);
				d_modelX.requestFocus();
				break;
				
			// Anchor placed on the image: the A tool is enabled and made current. The model
			// coordinates do not gate this step.
			case STEP_ANCHOR_IMAGE_SET:
				d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
				d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getAPointTool());
				break;
				
			// A committed: the B tool becomes current, and its button takes focus.
			case STEP_SCALE_POINTA_SET:
				d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
				d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getBPointTool());
				d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).requestFocus();
				break;

			// B committed: distance and angle controls open, and dialog button 1, disabled by
			// setImage in CREATE mode, is enabled.
			case STEP_SCALE_POINTB_SET:
				d_distAB.setEnabled(true);
				d_distAB.requestFocus();
				d_abAngleCB.setEnabled(true);
				d_abAngle.setEnabled(d_abAngleCB.isSelected());
				getButton(1).setEnabled(true);
				break;

			default:
				break;
		}
	}
	/**
	 * Colours the active step's title (and description, for anchor and scale) blue and the others
	 * black. A call with visible false, or any other panel, changes nothing.
	 */
	private void showPanel(guiPanel panel, boolean visible) {
		if (panel == d_imgFilenamePanel && visible) {
			d_imgFilenameTitle.setForeground(Color.BLUE);
			d_scaleTitle.setForeground(Color.BLACK);
			d_scaleDesc.setForeground(Color.BLACK);
			d_anchorTitle.setForeground(Color.BLACK);
			d_anchorDesc.setForeground(Color.BLACK);
		}
		else if (panel == d_anchorPanel && visible) {
			d_imgFilenameTitle.setForeground(Color.BLACK);
			d_scaleTitle.setForeground(Color.BLACK);
			d_scaleDesc.setForeground(Color.BLACK);
			d_anchorTitle.setForeground(Color.BLUE);
			d_anchorDesc.setForeground(Color.BLUE);
		}
		else if (panel == d_scalePanel && visible) {
			d_imgFilenameTitle.setForeground(Color.BLACK);
			d_scaleTitle.setForeground(Color.BLUE);
			d_scaleDesc.setForeground(Color.BLUE);
			d_anchorTitle.setForeground(Color.BLACK);
			d_anchorDesc.setForeground(Color.BLACK);
		}
	}
	
	/**
	 * Sets only Z. The builder's anchor becomes (0, 0, z), and the resulting ANCHOR_MODEL_CHANGED
	 * notification resets the X and Y fields to zero.
	 */
	public void setZLocation(UnitDouble z) {
		d_modelZ.setValue(z);
		d_builder.setAnchorModel(new UnitPoint3D(0, 0, z.getValueNoUnit(), z.getUnit()));
	}
	
	@Override
	public void dispose() {
		// Releases the reference acquired in the constructor, so each dialog must be disposed
		// exactly once.
		d_igx.release();
		d_imageEditor = null;
		super.dispose();
	}
	
	@Override
	public int doModal() {
		// Restores the remembered size before the modal loop starts.
		loadPreferredSize(LastDlgWidthPref, LastDlgHeightPref);
		int ret = super.doModal();
		// Non-OK results are disposed here, which is why editImage disposes only after OK.
		if (ret != guiDialog.OK) dispose();
		savePreferredSize(LastDlgWidthPref, LastDlgHeightPref);
		return ret;
	}
	
	@Override
	public void pack() {
		super.pack();
		// Recentres the camera once layout has given the render component a real size, since
		// resetCamera fits the image to the component's width and height.
		d_imageEditor.resetCamera();
	}
	
	// ***************************************************************************
	// Properties
	// ***************************************************************************
	public void setImage(Image image, BGImageXform xform, float opacity) {
		// A null transform means a new placement (CREATE), so only the file step is available. A
		// transform means an existing placement (EDIT), so every control opens at once.
		d_mode = xform == null ? Mode.CREATE : Mode.EDIT;
		if (d_mode == Mode.CREATE) {
			d_modelX.setEnabled(false);
			d_modelY.setEnabled(false);
			d_modelZ.setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(false);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(false);
			
			d_distAB.setEnabled(false);
			d_abAngleCB.setEnabled(false);
			d_abAngle.setEnabled(false);
			showPanel(d_imgFilenamePanel, true);
			getButton(1).setEnabled(false);
		}
		else {
			d_modelX.setEnabled(true);
			d_modelY.setEnabled(true);
			d_modelZ.setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
			d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
			
			d_distAB.setEnabled(true);
			d_abAngleCB.setEnabled(true);
			// The angle field is editable only when the override checkbox is ticked.
			d_abAngle.setEnabled(d_abAngleCB.isSelected());
			showPanel(d_imgFilenamePanel, true);
			getButton(1).setEnabled(true);
		}
		
		// The image, transform and opacity are grouped between pause and resume so observers get
		// them as one batch of flags. This is also what lets update's step ordering see the image
		// and transform together.
		d_builder.pause();
		if (image != null) d_builder.setImage(image);
		if (xform != null) d_builder.setTransform(xform);
		d_builder.setOpacity(opacity);
		d_builder.resume();
	}
	
	public ImageInfo getImage() {
		// Removes any graphics already registered under this filename before registering the
		// editor's raster under the same name. save() returns null when there is no image.
		if (d_builder.getImage() != null)
			d_igx.unregisterGraphics(d_builder.getName());
		d_imageEditor.registerGraphics(d_igx);
		return d_builder.save();
	}
	
	private void loadImageFromChooser() {
		// The chooser starts at the current image's file, if there is one.
		File file = d_loader.choose(this, d_builder.getFile());
		if (file == null) return;
		
		try {
			loadImage(file);
		}
		catch (IOException e) {
			showLoadError(this, e);
		}
	}
	
	/**
	 * A missing file throws FileNotFoundException, shown as an error box by the caller.
	 * Re-choosing the current file, or a null load result, leaves the builder untouched, so
	 * existing placement is kept.
	 */
	private void loadImage(File file) throws IOException {
		this.beginWaitCursor();
		try {
			// if the file doesn't exist, don't change the image
			if (!file.exists()) throw new FileNotFoundException(file.getAbsolutePath());
				
			// If our current image has the same file, ignore it
			File currFile = d_builder.getFile();
			if (currFile != null && FilenameManager.equal(currFile, file)) return;
				
			// try to load new image
			Pair<Image, BGImageXform> result = d_loader.load(file);
			if (result == null) return;

			// we have an image! Use the transform from the file if we have one
			d_builder.pause();
			d_builder.setImage(result.v1);
			// Only a transform stored with the file replaces the current anchor, points, distance
			// and angle; otherwise the previous placement stays on the new image.
			if (result.v2 != null) d_builder.setTransform(result.v2);
			d_builder.resume();
		}
		finally {
			this.endWaitCursor();
		}
	}
	
	/**
	 * The message reads "SimpleClassName: localized message", for example "FileNotFoundException:
	 * <path>".
	 */
	private static void showLoadError(Component parent, IOException error) {
		JOptionPane.showMessageDialog(parent,
				String.format("%s: %s", error.getClass().getSimpleName(), error.getLocalizedMessage()),
				Intl.intl("Image Error"), JOptionPane.ERROR_MESSAGE);
	}
	
	// ***************************************************************************
	// EDITOR
	
	public static class ImageEditor implements ColorChangedListener, IToolController, Observer {
		/**
		 * Colour of committed markers, the A-B line and their labels; EDITING_COLOR is used for
		 * the floating label that follows the pointer.
		 */
		public static final Color COMMITTED_COLOR = new Color(0.8f, 0.1f, 0.3f, 1.0f);
		public static final Color EDITING_COLOR = Color.BLUE;
		
		/**
		 * Only the id constants are used here; they are passed to the PointTool constructors.
		 */
		public interface EditPointSetListener {
			public static final int EDIT_POINT_ANCHOR = 0;
			public static final int EDIT_POINT_A = 1;
			public static final int EDIT_POINT_B = 2;
			
			void editPointSet(int pointId, Point2d value);
		}
		
		// properties
		private final BGImageBuilder d_builder;
		private final Unit d_displayLenUnit;
		private final SceneLayout d_layout = new SceneLayout();
		private final ClearableBackground d_background = new ClearableBackground(true, true);
		private final AxesScene d_axes = new AxesScene();
		private final ModelScene d_imageScene = new ModelScene();
		private final ModelScene d_toolScene = new ModelScene();

		// render surface and view
		private final RenderComponent d_renderComp;
		private final View d_mainView;
		/**
		 * Holds only the current CursorTool, swapped in by updateCurrentTool, so the active tool's
		 * own feedback is drawn.
		 */
		private final BasicRenderer d_toolLayer = new BasicRenderer();
		
		// axes display
		private final OriginDisp d_origin = new OriginDisp();
		private final OrthoCamera d_camera;
		
		private final ColorMgr d_colors;
		private final Map<Colors, String> d_colorMap;
		
		// tools
		private final ToolManager d_tools;
		private final AnchorTool d_anchorTool;
		private final APointTool d_aPointTool;
		private final BPointTool d_bPointTool;
		private final CursorTool d_dragTool;
		private final CursorTool d_zoomTool;
		private final CursorTool d_zoomBoxTool;
		
		// Axes text cluster renderers
		private final StringRenderer d_anchorRenderer;
		private final StringRenderer d_aRenderer;
		private final StringRenderer d_bRenderer;
		private final StringRenderer d_distRenderer;
		private final StringRenderer d_toolTextRenderer;

		private final GeomDisplay d_toolDisplay;
		
		// toolbar properties
		private final JToolBar d_editToolbar;
		private final guiStatusBar d_statusBar;
		private final guiStatusMessage d_statusMessage;
		private final ResetAction d_resetAction = new ResetAction();

		// image display
		private RasterObj d_imageDisplay = new RasterObj();
		
		/**
		 * Builds the render component, a fixed orthographic camera, the scenes, text labels,
		 * status bar, the six tools and the layer stack. It then observes the builder. Lighting
		 * and depth testing are off in both scenes.
		 */
		public ImageEditor(IRenderSurface parent, ColorMgr colors, Map<Colors, String> colorMap, Unit lenDisplayUnit, BGImageBuilder builder) {
			d_builder = builder;
			d_displayLenUnit = lenDisplayUnit;
			d_builder.addWeakObserver(this);
			
			d_colors = colors;
			d_colorMap = colorMap;
			d_renderComp = new RenderComponent(parent);
			d_mainView = new View(d_renderComp, d_imageScene);
			d_renderComp.setLayout(d_layout);
			d_imageScene.getDrawProps().setLightingEnabled(false);
			d_imageScene.getDrawProps().setDepthTestEnabled(false);
			d_imageScene.forceImmediate(true);
			d_toolScene.getDrawProps().setLightingEnabled(false);
			d_toolScene.getDrawProps().setDepthTestEnabled(false);
			d_toolScene.forceImmediate(true);
			
			// create drawing primitives
			d_camera = new OrthoCamera(new Point3d(0, 0, 1), new Point3d(0,0,0), new Vector3d(0, 1, 0), 0, 2, 10);
			// One text renderer is shared by all five labels; each StringRenderer only sets its
			// own string, colour and location.
			TextRenderer textRenderer = new TextRenderer();
			textRenderer.setFontSize(12.0f);
			textRenderer.setCamera(d_camera);
			textRenderer.setPadding(new int[] {4, 4, 4, 4});
			textRenderer.setFontColor(Color.WHITE);
			textRenderer.setRenderType(0);

			// The anchor and distance labels start empty; updateDisplays fills them from the
			// anchor tool's text and the builder distance.
			d_anchorRenderer = newStringRenderer(textRenderer, "", COMMITTED_COLOR);
			d_aRenderer = newStringRenderer(textRenderer, "A", COMMITTED_COLOR);
			d_bRenderer = newStringRenderer(textRenderer, "B", COMMITTED_COLOR);
			d_distRenderer = newStringRenderer(textRenderer, "", COMMITTED_COLOR);
			d_toolTextRenderer = newStringRenderer(textRenderer, "", EDITING_COLOR);

			// Status bar
			d_statusBar = new guiStatusBar();
			d_statusBar.setLabelBorder(guiStatusBar.BEVEL_BORDER);
			d_statusMessage = new guiStatusMessage();
			d_statusBar.setStatusMessage(d_statusMessage);

			// tools
			d_tools = new ToolManager(d_renderComp);

			// The point tools are added with no icon. The anchor description quotes the anchor
			// button's text, and the dialog places these three buttons in its step panels.
			d_anchorTool = new AnchorTool();
			d_tools.addTool(d_anchorTool, Intl.intl("Choose Anchor Point"), "Set the Anchor Point", null);
			
			d_aPointTool = new APointTool();
			d_tools.addTool(d_aPointTool, Intl.intl("Choose Point A"), "Set Point A", null);
			
			d_bPointTool = new BPointTool();
			d_tools.addTool(d_bPointTool, Intl.intl("Choose Point B"), "Set Point B", null);

			DragFunc dragFunc = new DragFunc();
			d_dragTool = new CursorTool(this, dragFunc);
			d_tools.addTool(d_dragTool, "Drag", Intl.intl("Pan View"), guiUtil.loadTeciIcon("drag16.gif"));

			ZoomFunc zoomFunc = new ZoomFunc();
			d_zoomTool = new CursorTool(this, zoomFunc);
			d_tools.addTool(d_zoomTool, "Zoom", Intl.intl("Zoom"), guiUtil.loadTeciIcon("Zoom16.gif"));

			ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
			d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
			d_tools.addTool(d_zoomBoxTool, "Zoom Box", Intl.intl("Zoom Box"), guiUtil.loadTeciIcon("zoombox16.gif"));
			d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
				@Override
				public void toolWillChanged(Tool oldTool, Tool newTool) {
					updateCurrentTool();
				}
			});

			// The geometry display uses zero error tolerances and no native material. Its geometry
			// comes from a ConstGeomSrc that updateDisplays replaces on each refresh.
			d_toolDisplay = new GeomDisplay(new INativeDisplayProps() {
				@Override
				public double getFaceError() { return 0; }
				@Override
				public double getCurveError() { return 0; }
				@Override
				public Material getNativeMat(IMaterial mat) { return null; }
			}, new ConstGeomSrc());

			// Panning is the starting tool; in CREATE mode the point tools are disabled until
			// their steps arrive.
			d_tools.setCurrentTool(d_dragTool);
			
			// assign cameras to scenes
			d_imageScene.setCamera(d_camera);
			d_toolScene.setCamera(d_camera);
			d_axes.setBaseCamera(d_camera);

			d_imageScene.addObjects(d_imageDisplay);
			d_toolScene.addObjects(d_toolDisplay, d_anchorRenderer, d_aRenderer, d_bRenderer, d_distRenderer); // toolTextRenderer is drawn on its own layer
			
			// Layers
			d_layout.addLayer(d_background);
			d_layout.addLayer(new BasicRenderer(d_imageScene));
			d_layout.addLayer(new BasicRenderer(d_camera, d_origin, d_toolScene));
			d_layout.addLayer(d_axes);
			d_layout.addLayer(new BasicRenderer(d_camera, d_toolTextRenderer));
			d_layout.addLayer(d_toolLayer);

			// Installs the starting drag tool into the tool layer and gives it the main view.
			updateCurrentTool();
			
			// complete initialization
			d_editToolbar = createEditToolbar();
			// Colours, origin and markers are set once here so the first paint matches the builder
			// state.
			updateColors();
			updateOrigin();
			updateDisplays();
		}

		@Override
		public GeomPicker getSnapper() { return null; }
		
		@Override
		public ModelScene[] getToolScenes() { return new ModelScene[2]; }
		
		/**
		 * Returns whatever geometry was last set, regardless of display props; it starts as the
		 * empty geometry and visible.
		 */
		private static class ConstGeomSrc implements IGeomSource {
			private boolean d_visible = true;
			private DisplayGeom d_geom = DisplayGeom.EMPTY;
			public DisplayGeom getDisplayGeom(IDisplayProps props) {
				return d_geom;
			}
			public void setGeom(DisplayGeom dg) {
				d_geom = dg;
			}
			@Override
			public boolean isVisible() { return d_visible; }
			@Override
			public void setVisible(boolean visible) { d_visible = visible; }
		}
		
		private static StringRenderer newStringRenderer(TextRenderer tr, String text, Color color) {
			StringRenderer rend = new StringRenderer();
			rend.setRenderer(tr);
			rend.setString(text);
			rend.setColor(color);
			return rend;
		}
		
		// ***************************************************************************
		// accessors
		// ***************************************************************************
		
		// interfaceable requirements
		@Override
		public ColorMgr getColors() { return d_colors; }
		@Override
		public Component getRenderComp() { return d_renderComp; }
		@Override
		public guiStatusMessage getStatusMessage() { return d_statusMessage; }
	
		/**
		 * Holds only navigation tools and Reset View; the point tool buttons live in the dialog's
		 * step panels. A zero minimum size lets the toolbar shrink with the window.
		 */
		private JToolBar createEditToolbar() {
			JToolBar tb = new JToolBar();
			tb.add(d_tools.getToolbarButton(d_dragTool));
			tb.add(d_tools.getToolbarButton(d_zoomTool));
			tb.add(d_tools.getToolbarButton(d_zoomBoxTool));
			tb.add(d_resetAction);
			Utils.noToolBarFocus(tb);
			tb.setMinimumSize(new Dimension(0, 0));
			return tb;
		}
	
		protected void finalize() throws Throwable {
			System.out.println("finalizing image editor");
			System.out.flush();
			super.finalize();
		}

		/**
		 * Re-applies all five colours and repaints.
		 */
		public void colorChanged(ColorChangedEvent e) {
			updateColors();
			d_renderComp.repaint();
		}
		
		/**
		 * The background colour is reused for the axes box background with alpha forced to 0.9.
		 * getComponents fills the array as red, green, blue, alpha.
		 */
		public void updateColors() {
			Color bgColor = d_colors.getColor(d_colorMap.get(Colors.BACKGROUND));
			d_background.setColor(bgColor);
			
			float[] bgColorComps = bgColor.getComponents(new float[4]);
			d_axes.setBackgroundColor(new Color(bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.9f));
			
			d_axes.setAxisColor(d_colors.getColor(d_colorMap.get(Colors.AXIS)));
			d_axes.setBoxColor(d_colors.getColor(d_colorMap.get(Colors.AXIS_BOX)));
			d_axes.setTextColor(d_colors.getColor(d_colorMap.get(Colors.AXIS_TEXT)));
			d_origin.setColor(d_colors.getColor(d_colorMap.get(Colors.ORIGIN)));
		}
		
		// ***************************************************************************
		// Events
		// ***************************************************************************
		
		@Override
		@SuppressWarnings("unchecked")
		public void update(Observable o, Object arg) {
			// Flags only set markers dirty and mark two deferred refreshes, so updateDisplays and
			// updateOrigin each run at most once per batch. A repaint always follows.
			Set<Object> changes = (Set<Object>)arg;
			boolean updateToolDisplay = false;
			boolean updateOrigin = false;
			
			if (changes.contains(BGImageBuilder.IMAGE_CHANGED)) {
				Image img = d_builder.getImage();
				// A null image clears the raster. Each new image refits the camera to the image's
				// bounds.
				NativeImage ni = img == null ? null : NativeImageMgr.getImage(img);
				d_imageDisplay.setImage(ni);
				resetCamera();
			}

			if (changes.contains(BGImageBuilder.ANCHOR_MODEL_CHANGED)) {
				// The anchor label shows the model anchor, so the anchor tool is marked dirty for
				// model changes as well as image changes.
				d_anchorTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}
			
			if (changes.contains(BGImageBuilder.ANCHOR_IMAGE_CHANGED)) {
				d_anchorTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}
			
			if (changes.contains(BGImageBuilder.A_CHANGED)) {
				d_aPointTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}
			
			if (changes.contains(BGImageBuilder.B_CHANGED)) {
				d_bPointTool.markNativeDirty();
				updateOrigin = true;
				updateToolDisplay = true;
			}
			
			// The angle affects only the transform, not the marker geometry, so only the origin is
			// refreshed.
			if (changes.contains(BGImageBuilder.AB_ANGLE_CHANGED)) {
				updateOrigin = true;
			}
			
			if (changes.contains(BGImageBuilder.AB_DIST_CHANGED)) {
				updateOrigin = true;
				updateToolDisplay = true;
			}
			
			// Opacity becomes the alpha of a white tint on the raster; 0.4 gives white at alpha
			// 0.4.
			if (changes.contains(BGImageBuilder.OPACITY_CHANGED))
				d_imageDisplay.setColor(new Color(1.0f,1.0f,1.0f,d_builder.getOpacity()));
			
			if (updateToolDisplay) updateDisplays();
			if (updateOrigin) updateOrigin();
			d_mainView.getSurface().repaint();
		}
		
		// ***************************************************************************
		// Display updates
		// ***************************************************************************

		private void updateDisplays() {
			// Rebuilds one geometry group: 5-size vertices for the committed anchor, A and B, and
			// a width-3 edge from A to B. Props are appended in the same order as geoms, and
			// labels are hidden for points that are not committed.
			Color color = COMMITTED_COLOR;
			List<IGeom> geoms = new ArrayList<IGeom>();
			PropsBuilder gprops = new PropsBuilder();
			
			// Anchor
			d_anchorRenderer.setVisible(d_builder.isAnchorImageCommitted());
			if (d_builder.isAnchorImageCommitted()) {
				
				Point2d anchor = d_builder.getAnchorImage();
				geoms.add(new Point(new Point3d(anchor.x, anchor.y, 0)));
				gprops.add(new IPrimProps.Vertex(color, 5));
				
				// The anchor label is the anchor tool's text, which includes the model anchor in
				// the display unit.
				String text = d_anchorTool.toString();
				d_anchorRenderer.setString(text);
				d_anchorRenderer.setLocation(new Point3d(anchor.x, anchor.y, 0), null);
			}

			// A
			d_aRenderer.setVisible(d_builder.isACommitted());
			if (d_builder.isACommitted()) {
				Point2d a = d_builder.getAImage();
				geoms.add(new Point(new Point3d(a.x, a.y, 0)));
				gprops.add(new IPrimProps.Vertex(color, 5));
				d_aRenderer.setLocation(new Point3d(a.x, a.y, 0), null);
			}

			// B
			d_bRenderer.setVisible(d_builder.isBCommitted());
			if (d_builder.isBCommitted()) {
				Point2d b = d_builder.getBImage();
				geoms.add(new Point(new Point3d(b.x, b.y, 0)));
				gprops.add(new IPrimProps.Vertex(color, 5));
				d_bRenderer.setLocation(new Point3d(b.x, b.y, 0), null);
			}
			
			// A-B Dist
			d_distRenderer.setVisible(d_builder.getAImage() != null && d_builder.getBImage() != null);
			// The line and distance label need only both points set, not committed, so they also
			// show while a point is being dragged.
			if (d_builder.getAImage() != null && d_builder.getBImage() != null) {
				Point2d a = d_builder.getAImage();
				Point2d b = d_builder.getBImage();
				LineSeg ls = new LineSeg(new Point3d(a.x, a.y, 0), new Point3d(b.x, b.y, 0));
				geoms.add(ls);
				gprops.add(new IPrimProps.Edge(color, 3));
				d_distRenderer.setString(d_builder.getDistABModel().toString());
				// The label sits at the segment's midpoint; A (0,0) and B (10,0) put it at (5, 0,
				// 0).
				d_distRenderer.setLocation(Util3D.getMidPoint(ls.p1, ls.p2), null);
			}
			
			// update display
			IGeom geom = new GeomGroup(geoms);
			DisplayGeom dg = new DisplayGeom(geom, gprops.finalizeProps());
			((ConstGeomSrc)d_toolDisplay.getSource()).setGeom(dg);
			d_toolDisplay.update();
		}
		
		private void updateOrigin() {
			Matrix4d xform;
			// The builder starts with a non-null anchor image and anchor model, so the identity
			// case is reached only if one of them is set to null.
			if (d_builder.getAnchorImage() == null || d_builder.getAnchorModel() == null) {
				xform = new Matrix4d();
				xform.setIdentity();
			}
			else {
				// generateTransform supplies a default A/B pair when either point is still unset,
				// so the origin can be drawn as soon as an anchor exists.
				BGImageXform bgxform = BGImageDlg.generateTransform(
						d_builder.getAnchorImage(),
						d_builder.getAnchorModel(),
						d_builder.getAImage(),
						d_builder.getBImage(),
						d_builder.getDistABModel(),
						d_builder.getABAngle());
				xform = bgxform.toMatrix();
				// The origin marker is given the inverse of the matrix from toMatrix, not the
				// matrix itself.
				xform.invert();
			}
			d_origin.setTransform(xform);
		}
		
		// ***************************************************************************
		// IGX handlers
		// ***************************************************************************
		
		public void registerGraphics(IntermediateGraphicsXfer igx) {
			// A null igx is skipped. The name is the image filename, matching the name getImage
			// unregisters beforehand.
			if (igx != null) {
				String name = d_builder.getName();
				igx.registerGraphics(name, d_imageDisplay);
			}
		}

		// ***************************************************************************
		// Tools
		// ***************************************************************************
		
		public ToolManager getToolManager() { return d_tools; }
		
		// ***************************************************************************
		// Status bar
		// ***************************************************************************

		public guiStatusBar getStatusBar() { return d_statusBar; }
		
		// ***************************************************************************
		// Toolbar
		// ***************************************************************************
		
		public JToolBar getEditToolbar() { return d_editToolbar; }
		
		public AnchorTool getAnchorTool() { return d_anchorTool; }
		public APointTool getAPointTool() { return d_aPointTool; }
		public BPointTool getBPointTool() { return d_bPointTool; }
		
		// ***************************************************************************
		// Camera manipulation functions
		// ***************************************************************************
		public void resetCamera() {
			// Fits the camera to the image's bounding box, after passing it through
			// ensureValidForReset, at the component's current size. That size is zero before the
			// first layout, which is why pack calls this again.
			Camera camera = d_camera;
			AABox bb = d_imageDisplay.getBoundingBox();
			bb = camera.ensureValidForReset(bb, 5);
			camera.reset(bb, d_renderComp.getWidth(), d_renderComp.getHeight());
		}
		
		// *** Tool functions **************************************************
		private void updateCurrentTool() {
			Tool tool = d_tools.getCurrentTool();
			// All six tools extend CursorTool, so each selection gives the tool the main view and
			// makes it the only entry in the tool layer.
			if (tool instanceof CursorTool) {
				CursorTool ctool = (CursorTool)tool;
				ctool.setView(d_mainView);
				d_toolLayer.clear();
				d_toolLayer.add(ctool);
			}
		}

		// *** Graticule functions *********************************************

		public Unit[] getLengthUnits() { return new Unit[] {Unit.ONE, Unit.ONE}; }
		
		// *** Tool actions *****************************************************
		private class ResetAction extends guiAction {
			private static final long serialVersionUID = 1441942531684678815L;
			
			public ResetAction() {
				super(Intl.intl("Reset View"), guiUtil.loadTeciIcon("ZoomFit16.gif"));
				this.putValue(SHORT_DESCRIPTION, Intl.intl("Reset View"));
				this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('r'));
				this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('R'));
			}

			/**
			 * Fits the view back to the whole image and repaints at once.
			 */
			public void actionPerformed(ActionEvent evt) {
				resetCamera();
				d_renderComp.repaint();
			}
		}
		
		// ***************************************************************************
		// Tools
		// ***************************************************************************
		
		private class ToolFunc extends AToolFunction<PointTool> {
			public Cursor getCursor(PointTool tool) { return null; }
			@Override
			public void mouseEntered(PointTool tool, MouseEvent e) {
				// The floating label shows only while the pointer is inside the render area.
				d_toolTextRenderer.setVisible(true);
			}

			@Override
			public void mouseExited(PointTool tool, MouseEvent e) {
				d_toolTextRenderer.setVisible(false);
			}

			@Override
			public void mousePressed(PointTool tool, MouseEvent e) {
				// Press and drag set the point uncommitted; only release commits it, so step
				// progress and committed markers wait for the button to come up.
				tool.updatePoint(tool.getP0().referenceSnap, false);
			}

			@Override
			public void mouseReleased(PointTool tool, MouseEvent e) {
				tool.updatePoint(tool.getP1().referenceSnap, true);
			}

			@Override
			public void mouseDragged(PointTool tool, MouseEvent e) {
				tool.updatePoint(tool.getP1().referenceSnap, false);
			}

			@Override
			public void mouseMoved(PointTool tool, MouseEvent e) {
				// Plain motion moves only the floating label, not the point.
				tool.updateDisplay(tool.getP1().referenceSnap);
			}
		}
		/**
		 * Common base for the anchor, A and B tools. ToolFunc routes mouse events to updatePoint
		 * and updateDisplay, and subclasses decide which builder point setPoint writes.
		 */
		private abstract class PointTool extends CursorTool {
			private int d_editEvent;
			private String d_text = "";
			
			public PointTool(int editEvent, String text) {
				super(ImageEditor.this, new ToolFunc());
				d_editEvent = editEvent;
				d_text = text;
			}
			
			protected abstract void setPoint(Point2d pointImage, boolean commit);
			protected abstract Point2d getPoint();
			
			public String toString() { return d_text; }

			@Override
			protected String getStatusMessage() {
				// Reports the pointer's image position from the tool's current point, for example
				// "Image Position: (12.5,40)".
				return Intl.intl("Image Position")+": ("+Global.format(getP1().referenceSnap.x)+","+Global.format(getP1().referenceSnap.y)+")";
			}

			/**
			 * Moves the floating label to the pointer with z forced to 0, keeping it on the image
			 * plane.
			 */
			protected void updateDisplay(Point3d currentPointWorld) {
				// update contents to mouse position
				String s = toString();
				d_toolTextRenderer.setString(s);
				d_toolTextRenderer.setLocation(new Point3d(currentPointWorld.x, currentPointWorld.y, 0), null);
			}
			
			protected void updatePoint(Point3d currentPointWorld, boolean commit) {
				// World x and y are used directly as image coordinates, and z is dropped.
				Point2d pointImage = new Point2d(currentPointWorld.x, currentPointWorld.y);
				setPoint(pointImage, commit);
				updateDisplay(currentPointWorld);
			}
		}
		
		private class AnchorTool extends PointTool {
			public AnchorTool() {
				super(EditPointSetListener.EDIT_POINT_ANCHOR, Intl.intl("Anchor"));
			}
			
			@Override
			protected void setPoint(Point2d anchorImage, boolean commit) {
				d_builder.setAnchorImage(anchorImage, commit);
			}

			@Override
			protected Point2d getPoint() {
				return d_builder.getAnchorImage();
			}
			
			@Override
			public String toString() {
				if (d_builder.getAnchorModel() != null) {
					// also show current location in model units
					UnitPoint3D amod = d_builder.getAnchorModel().convert(d_displayLenUnit);
					String amodstr = String.format("(%s, %s, %s) %s",Global.format(amod.x()),Global.format(amod.y()),Global.format(amod.z()),amod.getUnit().toString());
					return super.toString() + " " + amodstr;
				}
				return super.toString();
			}
		}
		
		private class APointTool extends PointTool {
			public APointTool() {
				super(EditPointSetListener.EDIT_POINT_A, "A");
			}

			@Override
			protected void setPoint(Point2d aImage, boolean commit) {
				// Point2d.equals is an exact match, so A is refused only at exactly B's current
				// position.
				if (!aImage.equals(d_bPointTool.getPoint()))
					d_builder.setAImage(aImage, commit);
			}

			@Override
			protected Point2d getPoint() {
				return d_builder.getAImage();
			}
			
			@Override
			protected String getStatusMessage() {
				if (	d_builder.getAImage() != null &&
						d_builder.getBImage() != null &&
						d_builder.getAImage().equals(d_builder.getBImage())	)
					return Intl.intl("Setting A and B to the same location causes an undefined scale factor.");
				return super.getStatusMessage();
			}
		}
		
		private class BPointTool extends PointTool {
			public BPointTool() {
				super(EditPointSetListener.EDIT_POINT_B, "B");
			}

			@Override
			protected void setPoint(Point2d bImage, boolean commit) {
				if (!bImage.equals(d_aPointTool.getPoint())) {}
				d_builder.setBImage(bImage, commit);
			}

			@Override
			protected Point2d getPoint() {
				return d_builder.getBImage();
			}
			
			@Override
			protected String getStatusMessage() {
				if (	d_builder.getAImage() != null &&
						d_builder.getBImage() != null &&
						d_builder.getAImage().equals(d_builder.getBImage())	)
					return Intl.intl("Setting A and B to the same location causes an undefined scale factor.");
				return super.getStatusMessage();
			}
		}		
	}
	
	// ***************************************************************************
	// BUILDER
	
	private static class BGImageBuilder extends theObservable {
		
		// *** Events ***********************************************************

		public static final Object IMAGE_CHANGED        = "IMAGE_CHANGED";     // sent when image changes
		/**
		 * Flags are strings collected into a set; observers get every flag raised since the last
		 * notification that went out.
		 */
		public static final Object A_CHANGED            = "A_CHANGED";         // When image point A changes
		public static final Object B_CHANGED            = "B_CHANGED";         // When image point B changes
		public static final Object AB_DIST_CHANGED      = "AB_DIST_CHANGED";   // When the Image A-B distance changes
		public static final Object AB_ANGLE_CHANGED     = "AB_ANGLE_CHANGED";  // When the angle A->B relative to X axis changes
		public static final Object ANCHOR_IMAGE_CHANGED = "ANCHOR_IMAGE_CHANGED";   // When the Anchor position changes
		public static final Object ANCHOR_MODEL_CHANGED = "ANCHOR_MODEL_CHANGED";   // When the Anchor position changes
		public static final Object OPACITY_CHANGED      = "OPACITY_CHANGED";   // When the Image opacity (brightness) changes

		// *** Properties *******************************************************

		// image properties
		public Image d_image = null;

		// current state
		public Point2d d_anchorImage = new Point2d(0,0);
		/**
		 * False while a point is being dragged, true after a mouse release or when set from a
		 * transform; step progress and committed markers depend on it.
		 */
		public boolean d_anchorCommitted = false;
		
		/**
		 * Starts at the model origin in meters, so updateOrigin has a model anchor from the start.
		 */
		public UnitPoint3D d_anchorModel = new UnitPoint3D(0, 0, 0, SI.METER);
		/**
		 * A and B stay null until first placed, which turns off the A-B line, the derived angle
		 * and the scale in generateTransform.
		 */
		public Point2d d_aImage = null;
		public boolean d_aCommitted = false;
		public Point2d d_bImage = null;
		public boolean d_bCommitted = false;
		/**
		 * Default model distance of 1 m until the user or a transform sets one.
		 */
		public UnitDouble d_distABModel = new UnitDouble(1.0, SI.METER);
		public UnitDouble d_abAngle = null; // if null, computed from AB
		/**
		 * 0..1, as pushed from the slider (percent divided by 100).
		 */
		public float d_opacity = 1; // Image Alpha
		
		/**
		 * Collects flags until a notification actually fires, then is cleared, so paused setters
		 * merge into one set.
		 */
		private Set<Object> d_changes = new HashSet<Object>();
		/**
		 * Single permit acquired without blocking by each setter below.
		 */
		private Semaphore d_lock = new Semaphore(1);
		
		/**
		 * Non-blocking: while another setter holds the permit, including one whose notification is
		 * still running, a nested setter returns false and its value is dropped. Observers
		 * therefore cannot change the builder from inside a notification.
		 */
		protected boolean lock() { return d_lock.tryAcquire(); }
		protected void unlock() { d_lock.release(); }
		
		/**
		 * Records the flags and marks the observable changed. Whether the notification goes out
		 * now is decided by tryFireNotification.
		 */
		protected void changed(Object... changes) {
			for (Object change : changes)
				d_changes.add(change);
			setChanged();
			tryFireNotification();
		}
		@Override
		protected boolean tryFireNotification(Object objs) {
			if (super.tryFireNotification(d_changes)) {
				d_changes.clear();
				return true;
			}
			return false;
		}
		
		// Image operations
		public void setImage(Image image) {
			if (!lock()) return;
			d_image = image;
			changed(IMAGE_CHANGED);
			unlock();
		}
		
		public void setTransform(BGImageXform xform) {
			// Paused so the anchor, points, distance and angle arrive as one batch. All points are
			// marked committed, and lengths in the transform are taken as meters.
			pause();
			setAnchorImage(xform.anchorImage, true);
			setAnchorModel(new UnitPoint3D(xform.anchorModel, SI.METER));
			setAImage(xform.aImage, true);
			setBImage(xform.bImage, true);
			setABDistModel(new UnitDouble(xform.distABModel, SI.METER));

			// determine if angle in xform should be used
			double angle = xform.abAngle;
			// The stored angle becomes an override only if it differs from the A->B angle by more
			// than 1e-6 rad. Example: A (0,0), B (0,1) and a stored pi/2 give null, so the angle
			// is derived; a stored 0 gives a 0 rad override.
			double abAngle = Util2D.angle(new Vector2d(1,0), Util2D.vector(xform.aImage, xform.bImage));
			UnitDouble uangle = theUtil.eq(angle, abAngle, 1e-6) ? null : new UnitDouble(angle, SI.RADIAN);
			setABAngle(uangle);
			resume();
		}
		
		public ImageInfo save() {
			// With no image there is nothing to place, so the result is null.
			if (d_image == null) return null;
			BGImageXform xform = BGImageDlg.generateTransform(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
			return new ImageInfo(d_image, xform, d_opacity);
		}
		
		public Image getImage() { return d_image; }
		public String getName() { return d_image != null ? d_image.getFilename() : null; }
		/**
		 * A File rebuilt from the image's filename, used by the chooser and by loadImage's
		 * same-file check.
		 */
		public File getFile() { return d_image != null ? new File(d_image.getFilename()) : null; }
		
		// sets a public field of this builder by name
		private void setProperty(String fieldName, Object value, Object changeFlag) {
			if (!lock()) return;
			try {
				Field fld = BGImageBuilder.class.getField(fieldName);
				fld.set(this, value);
				changed(changeFlag);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				unlock();
			}
		}

		// properties - image positioning
		public void setOpacity(float opacity) {
			// The float is boxed to Float here, and Field.set unboxes it into the primitive field.
			setProperty("d_opacity", opacity, OPACITY_CHANGED);
		}
		public float getOpacity() { return d_opacity; }
		
		public void setAnchorModel(UnitPoint3D anchorModel) {
			setProperty("d_anchorModel", anchorModel, ANCHOR_MODEL_CHANGED);
		}
		public UnitPoint3D getAnchorModel() { return d_anchorModel; }
		
		/**
		 * Sets the point and its commit flag under one lock, so both change together under a
		 * single flag.
		 */
		public void setAnchorImage(Point2d anchor, boolean commit) {
			if (!lock()) return;
			d_anchorImage = anchor;
			d_anchorCommitted = commit;
			changed(ANCHOR_IMAGE_CHANGED);
			unlock();
		}
		public Point2d getAnchorImage() { return d_anchorImage; }
		public boolean isAnchorImageCommitted() { return d_anchorCommitted; }
		
		public void setABDistModel(UnitDouble dist) {
			setProperty("d_distABModel", dist, AB_DIST_CHANGED);
		}
		public UnitDouble getDistABModel() { return d_distABModel; }
		
		public void setABAngle(UnitDouble angle) {
			setProperty("d_abAngle", angle, AB_ANGLE_CHANGED);
		}
		public UnitDouble getABAngle() { return d_abAngle; }
		
		public void setAImage(Point2d a, boolean commit) {
			if (!lock()) return;
			d_aImage = a;
			d_aCommitted = commit;
			changed(A_CHANGED);
			unlock();
		}
		public Point2d getAImage() { return d_aImage; }
		public boolean isACommitted() { return d_aCommitted; }
		
		public void setBImage(Point2d b, boolean commit) {
			if (!lock()) return;
			d_bImage = b;
			d_bCommitted = commit;
			changed(B_CHANGED);
			unlock();
		}
		public Point2d getBImage() { return d_bImage; }
		public boolean isBCommitted() { return d_bCommitted; }
	}

	// ***************************************************************************
	// TRANSFORM
	
	private static BGImageXform generateTransform(Point2d anchorImage, UnitPoint3D anchorModel, Point2d aImage, Point2d bImage, UnitDouble distABModel, UnitDouble abAngle) {
		// Everything is converted to meters and radians before the transform is built. The assert
		// requires an anchor on both the image and the model.
		final Unit lu = SI.METER;
		final Unit au = SI.RADIAN;
		assert(anchorImage != null && anchorModel != null);
		
		Point3d am = anchorModel.getPoint3dValue(lu);
		// A full scale needs A, B and the distance. Without an override, the angle is that of A->B
		// from +X as given by Util2D.angle; otherwise the override is converted to radians.
		if (aImage != null && bImage != null && distABModel != null) {
			double dab = distABModel.getValue(lu);
			if (abAngle == null)
				return new BGImageXform(anchorImage, am, aImage, bImage, dab, Util2D.angle(new Vector2d(1,0), Util2D.vector(aImage, bImage)));
			return new BGImageXform(anchorImage, am, aImage, bImage, dab, abAngle.getValue(au));
		}
		// With A or B missing, a default pair is used: A (0,0), B (1,0), distance 1 and angle 0,
		// together with the real anchor.
		return new BGImageXform(anchorImage, am, new Point2d(0,0), new Point2d(1,0), 1, 0);
	}
	
	// ***************************************************************************
	// STRUCTS
	// ***************************************************************************
	
	public static class ImageInfo {
		/**
		 * Returned by editImage and getImage. xform may be null when an ImageInfo is built from a
		 * loader result that had no transform.
		 */
		public final Image image;
		public final BGImageXform xform;
		public final float opacity;
		public ImageInfo(Image image, BGImageXform xform, float opacity) {
			this.image   = image;
			this.xform   = xform;
			this.opacity = opacity;
		}
	}
}
