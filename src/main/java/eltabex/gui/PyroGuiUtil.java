package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jscience.physics.units.Unit;

import eltabex.domain.appearance.Material;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Static Swing helpers of EltaBex: icons, toolbar buttons, sizing, messages and running code on
 * the event thread.
 */
public class PyroGuiUtil {

	/** Folder of the program's icons on the class path. */
	private static final String ICON_DIR = "/eltabex/icons/";

	/** Bit of the icon options that draws a dark outline (as ColorIcon). */
	private static final int OPT_OUTLINE = 1;
	/** Bit of the icon options that leaves a one-pixel clear margin (as ColorIcon). */
	private static final int OPT_MARGIN = 2;

	/**
	 * Finished texture icons, by appearance attributes (which are replaced when an appearance
	 * changes) and by size, options and filters.
	 */
	private static final Map<IMatAttrs, Map<List<Object>, Icon[]>> s_textureIcons = new WeakHashMap<>();

	private PyroGuiUtil() {
	}

	//
	//---------- Icons ----------
	//

	/**
	 * Loads an icon of EltaBex (eltabex/icons on the class path).
	 * 
	 * @return the icon, or null if the image cannot be found
	 */
	public static ImageIcon loadEltaBexIcon(String name) {
		// The name is resolved against the absolute class path folder: "a.png" is read from
		// /eltabex/icons/a.png.
		URL url = PyroGuiUtil.class.getResource(ICON_DIR + name);
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * Loads an icon of EltaBex scaled to size x size pixels.
	 * 
	 * @return the icon, or null if the image cannot be found
	 */
	public static ImageIcon loadEltaBexIcon(String name, int size) {
		ImageIcon icon = loadEltaBexIcon(name);
		// An icon that is already size x size is returned as it is.
		if (icon == null || (icon.getIconWidth() == size && icon.getIconHeight() == size))
			return icon;
		// A non-square image is stretched to a square.
		return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
	}

	/**
	 * Loads an icon of the maker's library (see {@link guiUtil#loadTeciIcon(String)}).
	 * 
	 * @return the icon, or null if the image cannot be found
	 */
	public static ImageIcon loadTeciIcon(String name) {
		return guiUtil.loadTeciIcon(name);
	}

	/**
	 * The icon of an object type marked as "new": the EltaBex icon with a small star in its upper
	 * left corner.
	 * 
	 * @return the icon, or null if the image cannot be found
	 */
	public static ImageIcon createNewObjIcon(String name) {
		ImageIcon base = loadEltaBexIcon(name);
		if (base == null)
			return null;
		int w = base.getIconWidth();
		int h = base.getIconHeight();
		// A BufferedImage needs sizes of at least 1, so an empty icon still gets a 1x1 image.
		BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		base.paintIcon(null, g, 0, 0);
		// a five-pointed star over half the icon's size
		double r = Math.min(w, h) / 4.0;
		Path2D.Double star = new Path2D.Double();
		for (int m = 0; m < 10; m++) {
			// Even vertices are outer points and odd ones inner points at 0.45 r; 36° steps
			// starting at the top give five points from ten vertices.
			double rad = (m % 2 == 0) ? r : r * 0.45;
			double ang = -Math.PI / 2 + m * Math.PI / 5;
			double x = r + rad * Math.cos(ang);
			double y = r + rad * Math.sin(ang);
			if (m == 0)
				star.moveTo(x, y);
			else
				star.lineTo(x, y);
		}
		star.closePath();
		g.setColor(new Color(255, 210, 0));
		g.fill(star);
		g.setColor(new Color(150, 100, 0));
		// The outline is drawn after the fill so it stays visible.
		g.draw(star);
		g.dispose();
		return new ImageIcon(img);
	}

	/**
	 * Icons of an appearance, one per filter, of the given size (a width of -1 keeps the aspect
	 * ratio of the texture, or makes a square without one). Icons that show a texture take time to
	 * make: the first call returns placeholders of the appearance's diffuse colour at once, and
	 * whenDone gets the finished icons later on the event thread; later calls for the same
	 * appearance attributes and size return the finished icons. An appearance without a texture
	 * gets its final colour icons at once, and whenDone is not called.
	 * 
	 * @param options bits as for {@link ColorIcon}: 1 outline, 2 clear margin
	 */
	public static Icon[] getIconsAsync(Consumer<Icon[]> whenDone, Material appearance, int width, int height,
			int options, guiUtil.ImageFilter... filters) {
		IMatAttrs attrs = appearance.getAttributes();
		Color color = attrs == null ? null : attrs.getColor(MatChannel.DIFFUSE);
		// A width of -1 makes the placeholders height x height squares.
		int w = width < 0 ? height : width;
		Icon[] placeholders = new Icon[filters.length];
		for (int m = 0; m < filters.length; m++)
			placeholders[m] = makeIcon(null, color, w, height, options, filters[m]);

		Texture tex = attrs == null ? null : attrs.getTexture(MatChannel.DIFFUSE);
		// Without a texture image, the colour icons are final, nothing is cached, and whenDone is
		// never called.
		if (tex == null || tex.image == null)
			return placeholders;

		// The key uses the width as given (possibly -1), not the computed one, so repeated calls
		// match; filters compare by their own equals.
		final List<Object> key = Arrays.asList(width, height, options, Arrays.asList(filters));
		// The map is also written from the event thread in done(), and WeakHashMap is not
		// thread-safe.
		synchronized (s_textureIcons) {
			// Keyed weakly by the attributes, so cached icons go away once the attributes are no
			// longer referenced.
			Map<List<Object>, Icon[]> icons = s_textureIcons.get(attrs);
			if (icons != null && icons.containsKey(key))
				return icons.get(key);
		}

		final IImage image = tex.image;
		// Each uncached call starts its own worker, so calls made before the first worker finishes
		// read the texture again.
		new SwingWorker<Icon[], Void>() {
			@Override
			protected Icon[] doInBackground() throws Exception {
				BufferedImage texImg = readImage(image);
				if (texImg == null)
					return null;
				int iw = width;
				if (iw < 0)
					iw = Math.max(1, (int) Math.round(height * texImg.getWidth() / (double) texImg.getHeight()));
				Icon[] icons = new Icon[filters.length];
				for (int m = 0; m < filters.length; m++)
					icons[m] = makeIcon(texImg, color, iw, height, options, filters[m]);
				return icons;
			}

			@Override
			protected void done() {
				try {
					// get() does not block here, since done runs only after the background work
					// has ended.
					Icon[] icons = get();
					// an unreadable texture leaves the colour icons in place
					if (icons != null) {
						synchronized (s_textureIcons) {
							// The icons are cached before whenDone runs, so a callback that asks
							// again gets the finished icons.
							s_textureIcons.computeIfAbsent(attrs, a -> new HashMap<>()).put(key, icons);
						}
						whenDone.accept(icons);
					}
				} catch (InterruptedException | ExecutionException e) {
					// the colour icons stay
				}
			}
		}.execute();
		return placeholders;
	}

	private static BufferedImage readImage(IImage image) throws IOException {
		// A texture without a source is treated like an unreadable one.
		if (image.getSource() == null)
			return null;
		try (InputStream in = image.getSource().openStream()) {
			// ImageIO.read returns null for a format it cannot read, which leaves the colour icons
			// in place.
			return ImageIO.read(in);
		}
	}

	/** Draws the image (or the colour, without one) into an icon as ColorIcon lays it out. */
	private static Icon makeIcon(BufferedImage img, Color color, int w, int h, int options,
			guiUtil.ImageFilter filter) {
		BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		if (img == null) {
			new ColorIcon(color, w, h, options).paintIcon(null, g, 0, 0);
		} else {
			// With the margin option, a 16x16 icon draws the image at (1,1) in 14x14.
			int m = (options & OPT_MARGIN) != 0 ? 1 : 0;
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, m, m, w - 2 * m, h - 2 * m, null);
			if ((options & OPT_OUTLINE) != 0) {
				g.setColor(Color.DARK_GRAY);
				// drawRect covers one pixel more than its size, so subtracting 1 keeps the outline
				// inside the image.
				g.drawRect(m, m, w - 2 * m - 1, h - 2 * m - 1);
			}
		}
		g.dispose();
		// The filter applies to the finished icon, outline included.
		return new ImageIcon(filter.filter(out));
	}

	//
	//---------- Buttons and menus ----------
	//

	/** A toolbar button for the action: only the icon is shown (if it has one), with a tooltip. */
	public static JButton createToolbarButton(Action action) {
		JButton btn = new JButton(action);
		initToolbarButton(btn, action);
		return btn;
	}

	/** A toolbar toggle button for the action, shown as {@link #createToolbarButton(Action)}. */
	public static JToggleButton createToolbarToggleButton(Action action) {
		JToggleButton btn = new JToggleButton(action);
		initToolbarButton(btn, action);
		return btn;
	}

	private static void initToolbarButton(AbstractButton btn, Action action) {
		// Clicking the button leaves the keyboard focus where it was.
		btn.setFocusable(false);
		if (action.getValue(Action.SMALL_ICON) != null) {
			// The text is dropped only when there is an icon; the action's name then serves as the
			// tooltip if there is no short description.
			btn.setText("");
			Object tip = action.getValue(Action.SHORT_DESCRIPTION);
			if (tip == null || tip.toString().trim().isEmpty())
				btn.setToolTipText((String) action.getValue(Action.NAME));
		}
	}

	/** Adds mutually exclusive radio items for the actions to the menu. */
	public static void addMEMenuItems(JMenu menu, Collection<? extends SelectableAction> actions) {
		// The items follow the collection's iteration order.
		guiUtil.addMEMenuItems(menu, actions.toArray(new SelectableAction[actions.size()]));
	}

	/** A label with a tooltip. */
	public static guiLabel label(String text, String tooltip) {
		return guiUtil.lbl(text, tooltip);
	}

	//
	//---------- Sizing and windows ----------
	//

	/**
	 * The size a tabbed pane needs to show the largest of the components as a tab without
	 * scrolling or clipping.
	 */
	public static Dimension determineMinimumTabbedPaneSize(Component... tabs) {
		// With no components, the result is the size of a pane with one empty tab.
		Dimension max = new Dimension(0, 0);
		for (Component c : tabs) {
			Dimension d = c.getPreferredSize();
			max.width = Math.max(max.width, d.width);
			max.height = Math.max(max.height, d.height);
		}
		// a pane with one tab of that size gives the insets and tab area of the look and feel
		JTabbedPane probe = new JTabbedPane();
		probe.addTab(" ", Box.createRigidArea(max));
		return probe.getPreferredSize();
	}

	/** The window of the component (the component itself if it is a window), or null. */
	public static Window getWindow(Component c) {
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	/** Packs the window of the component, so it fits a changed layout. */
	public static void pack(Component c) {
		Window w = getWindow(c);
		if (w != null)
			w.pack();
	}

	//
	//---------- Text ----------
	//

	/** Plain text (with line breaks) as the HTML of a label. */
	public static String encodeToHtmlLabel(String text) {
		// & is replaced first, so the entities added after it are not escaped twice; \r\n becomes
		// one break before the \n replacement. Example: "a<b\r\nc" gives
		// "<html>a&lt;b<br>c</html>". A lone \r stays.
		String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\r\n", "\n").replace("\n", "<br>");
		return "<html>" + html + "</html>";
	}

	/**
	 * The value with its unit, in the current unit system's unit of the unit type (the value's
	 * own unit without an EltaBex unit system).
	 */
	public static String format(UnitDouble val, int unitType) {
		UnitSystem us = Util.getUnitSystemSafe();
		// Without a unit system, the value keeps its own unit.
		if (us == null)
			return Global.format(val);
		Unit unit = us.getUnit(unitType);
		// For example, 2 m in a system that uses cm for the type is formatted as 200 in cm.
		return Global.format(val.getValue(unit), unit);
	}

	//
	//---------- Messages ----------
	//

	/** Shows an error dialog with the message and what the exception says. */
	public static void showError(Component parent, String title, String msg, Throwable t) {
		guiUtil.showError(parent, title, msg, t);
	}

	/** Shows an error dialog over the application's active window. */
	public static void showError(Application app, String title, String msg, Throwable t) {
		guiUtil.showError(app, title, msg, t);
	}

	/**
	 * Reports an invalid field during validation: the message is shown (showWarn) and the focus
	 * goes to the field (allowModify).
	 * 
	 * @return false, for the caller to return
	 */
	public static boolean invalidateFld(Component parent, boolean showWarn, boolean allowModify, Component fld,
			String msg) {
		if (showWarn)
			guiDialog.showInvalidEntryMessage(parent, msg);
		// invokeLater lets the focus request run after the current event and any message dialog it
		// showed.
		if (allowModify)
			SwingUtilities.invokeLater(fld::requestFocusInWindow);
		return false;
	}

	//
	//---------- Threads ----------
	//

	/**
	 * Runs the code on the event thread (at once if this is the event thread) and waits for its
	 * result. Runtime exceptions and errors of the code are rethrown here.
	 */
	public static <T> T ui(Supplier<T> code) {
		// invokeAndWait would fail on the event thread, so the code runs directly there.
		if (SwingUtilities.isEventDispatchThread())
			return code.get();
		// The AtomicReference hands the result from the event thread to the waiting one.
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(code.get()));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			// Checked throwables are wrapped, since the method declares none.
			throw new RuntimeException(cause);
		} catch (InterruptedException e) {
			// The interrupt flag is restored. The code may still run later on the event thread,
			// after this method has thrown.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
		// Null when the code itself returned null.
		return result.get();
	}
}
