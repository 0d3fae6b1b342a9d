/*
 * Shows the model as read-only FDS record text in an upper pane, with an editable pane below for
 * additional records that are handed to the mediator. Model events mark the text or the selection
 * dirty, and paint rebuilds them lazily: an FDS6Renderer writes through Renderer and DocWriter
 * into a styled document, recording each object's character range as an ObjDisp. Those ranges map
 * selections both ways: updateTextSel selects text for the model selection, and caret moves run
 * updateModelSel to select the objects under the text. The shared d_renderingRecords flag keeps
 * these paths from re-entering each other. Documents over LARGE_FILE_SIZE are shown in a plain
 * text area instead of the styled pane.
 */
package eltabex.recordview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.IPyroObject;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.actions.Actions;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.SyntaxMap;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

import thunderheadeng.gui.Utils;
import thunderheadeng.gui.colorscheme.ColorChangedEvent;
import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.theUtil;

/**
 * Receives model events through update, which only marks state dirty and repaints. Color-scheme
 * changes arrive through colorChanged, which restyles at once.
 */
public class RecordView extends guiPanel implements IEventObserver, ColorChangedListener {
	private static final long serialVersionUID = 5094944977612462311L;

	// documents longer than this are shown without syntax highlighting
	final int LARGE_FILE_SIZE = 200000;

	private static final String s_selStyle = "sel";

	/**
	 * Pairs a menu label with the key of a standard Swing text action, which the popup builder
	 * looks up in the pane's ActionMap.
	 */
	private enum UnprocAction {
		CUT    (Intl.intl("Cut"),        "cut-to-clipboard"),
		COPY   (Intl.intl("Copy"),       "copy-to-clipboard"),
		PASTE  (Intl.intl("Paste"),      "paste-from-clipboard"),
		SELECTALL(Intl.intl("Select All"),"select-all");

		private final String displayStr;
		private final String lookupStr;
		UnprocAction(String displayStr, String lookupStr) { this.displayStr = displayStr; this.lookupStr = lookupStr; }
	}

	private PyroMod d_mediator;
	private JTextPane d_unproc;
	private JTextComponent d_proc;
	private TextPaneWithLineNumbers d_lineNos;
	private JScrollPane d_procScroller;
	private JScrollPane d_unprocScroller;
	private JSplitPane d_splitter;
	/**
	 * Set by any edit in the additional records pane, including the setText in updateText. Cleared
	 * after applyChanges runs on a permanent focus loss.
	 */
	private boolean d_modified;
	/**
	 * True while the rendered text is out of date. Set by update and swapProc, and cleared only at
	 * the end of updateText.
	 */
	private boolean d_dirty;
	private boolean d_selDirty;

	/**
	 * Re-entry guard shared by update, updateText, updateTextSel, updateModelSel and the caret
	 * listener, so work caused by one of them is not fed back into another.
	 */
	private boolean d_renderingRecords = false;

	/**
	 * Identity map from object to its text range. It is the empty map between a cache clear and
	 * the next render, so every lookup returns null then.
	 */
	private Map<IPyroObject,ObjDisp> d_displays;
	/**
	 * Ordered by start offset, because Renderer appends in document order and the document only
	 * grows. getDisplayIndex's binary search depends on this order.
	 */
	private ArrayList<ObjDisp> d_displayList;
	/**
	 * Displays highlighted by the last updateTextSel; clearSelection restyles these. After a reset
	 * it aliases d_displayList.
	 */
	private ArrayList<ObjDisp> d_selDisplays;

	/**
	 * Reassigned by every createStyledDocument call, so these refer to the styles of the most
	 * recently created document.
	 */
	Style d_keyWordStyle;
	Style d_specCharStyle;
	Style d_referenceStyle;
	Style d_valueStyle;
	Style d_commentStyle;

	/**
	 * generateProc must run before d_unproc copies d_proc's font and before updateFontSizes, which
	 * touches d_proc, d_unproc and d_lineNos. Both dirty flags start true, so the first paint
	 * renders the text.
	 */
	public RecordView(PyroMod mediator) {
		d_mediator = mediator;
		d_displays = Collections.EMPTY_MAP;
		d_displayList = new ArrayList<ObjDisp>(0);
		d_selDisplays = d_displayList;
		d_dirty = true;
		d_selDirty = true;

		d_mediator.getEvents().addObserver(this);

		guiPanel top = new guiPanel();
		top.setLayout(new BorderLayout());

		JLabel recLbl = new JLabel(Intl.intl("Model Records (Read-Only)")+":");
		recLbl.setBorder(new EmptyBorder(0, 4, 0, 4));

		top.add(recLbl, BorderLayout.NORTH);

		// Adds the scroller at index 1 of top, after the label at index 0; swapProc relies on that
		// layout.
		generateProc(true, top);

		guiPanel bottom = new guiPanel();

		JLabel addRecLbl = new JLabel(Intl.intl("Additional Records:"));
		addRecLbl.setBorder(new EmptyBorder(0, 4, 0, 4));
		bottom.setLayout(new BorderLayout());
		bottom.add(addRecLbl, BorderLayout.NORTH);

		d_unproc = new UnprocessedPane();
		d_unproc.setFont(d_proc.getFont());
		// set up listener for keeping track of changes to unprocessed records
		d_unproc.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) { recsModified(); }

			@Override
			public void removeUpdate(DocumentEvent e) { recsModified(); }

			@Override
			public void changedUpdate(DocumentEvent e) { recsModified(); }

			private void recsModified() { d_modified = true; }
		});
		// set up listener for applying changes to model when additional records pane loses focus
		d_unproc.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {}

			@Override
			public void focusLost(FocusEvent e) {
				// Temporary focus losses, such as a window being deactivated, are ignored, so
				// edits are applied only when focus really moves elsewhere.
				if (d_modified && !e.isTemporary()) {
					// applyChanges sends nothing while the text is dirty, but d_modified is
					// cleared either way.
					applyChanges();
					d_modified = false;
				}
			}
		});
		JPopupMenu unprocPopup = new JPopupMenu();
		// Each menu item wraps the pane's own built-in action, so it behaves like the matching
		// keystroke. setText replaces the action's internal name with the translated label.
		Consumer<UnprocAction> actionBuilder = (action) -> {
			JMenuItem menu = new JMenuItem(d_unproc.getActionMap().get(action.lookupStr));
			menu.setText(action.displayStr);
			unprocPopup.add(menu);
		};
		actionBuilder.accept(UnprocAction.CUT);
		actionBuilder.accept(UnprocAction.COPY);
		actionBuilder.accept(UnprocAction.PASTE);
		unprocPopup.addSeparator();
		actionBuilder.accept(UnprocAction.SELECTALL);

		d_unproc.setComponentPopupMenu(unprocPopup);

		d_unprocScroller = new JScrollPane(d_unproc);

		bottom.add(d_unprocScroller, BorderLayout.CENTER);

		// The second argument turns on continuous layout, so both halves redraw while the divider
		// is dragged.
		d_splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bottom);

		setLayout(new BorderLayout());
		// split so model records takes up 75% of height of component
		d_splitter.setResizeWeight(0.75);

		// A null base font picks the default family; the size comes from the preference when the
		// application exists.
		updateFontSizes(null);

		// final touches: set up record view toolbar
		guiToolBar tools = new guiToolBar();
		tools.setFloatable(false);
		tools.add(new FontBiggerAction());
		tools.add(new FontSmallerAction());

		Utils.noToolBarFocus(tools);

		add(tools, BorderLayout.NORTH);
		add(d_splitter, BorderLayout.CENTER);

		// remove accelerators on the model records pane since they interfere with application accelerators
		// (for example, delete)
		guiAction[] removeAccelActions = new guiAction[]{
				Actions.getDeleteAction(),
				Actions.getPasteAction(),
				Actions.getCutAction(),
				Actions.getCopyAction()
		};
		// Binds each application accelerator to "none" in the model pane's focused input map, so
		// the pane's own text actions don't claim those keys.
		for (guiAction removeAccelAction : removeAccelActions) {
			for (KeyStroke accel : removeAccelAction.getAccelerators())
				d_proc.getInputMap().put(accel, "none");
		}
	}

	/**
	 * Returns a read-only JTextComponent containing the current model files records
	 * @return the model file records
	 */
	public JTextComponent getModelRecords() { return d_proc; }

	/**
	 * Refreshes the style colors, then replays the stored syntax map over the current document.
	 * The plain pane ignores the replay.
	 */
	@Override
	public void colorChanged(ColorChangedEvent e) {
		updateColors();
		((TextPane) d_proc).updateSyntax();
	}

	/**
	 * Updates the display fonts of the current RecordView
	 * @param baseFont the +font+ whose family/weight/style/etc to base the setting of the font size on.
	 * May pass +null+ to obtain default["Consolas", plain+monospaced 12, etc] values.
	 * Note: this will be overridden with the Eltabex preference for font size, if available
	 */
	private void updateFontSizes(Font baseFont) {
		// 12 is kept only when no application instance exists; otherwise the stored preference
		// wins.
		float fontSize = 12f;
		EltaBex pySim = EltaBex.getApp();
		if (pySim != null) fontSize = PyroPrefs.getFloat(PyroPrefs.RECORD_VIEW_FONTSIZE);
		// decide what font we should use
		if (baseFont == null) {
			GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Font[] allFonts = e.getAllFonts();
			// Scans every installed font for the named family and derives a plain 12-point face.
			// The logical monospaced font is the fallback. Only family and style matter here,
			// because the size is replaced below.
			for (Font f : allFonts)
				if (f.getFamily().equals("Consolas")) { baseFont = f.deriveFont(Font.PLAIN, 12f); break; }
			if (baseFont == null) baseFont = new Font("monospaced", Font.PLAIN, 12);
		}
		// deriveFont(float) keeps family and style and changes only the size, so a base of plain
		// 12 with a preference of 15 gives plain 15.
		Font displayFont = baseFont.deriveFont(fontSize);
		// update all components
		d_proc.setFont(displayFont);
		d_unproc.setFont(displayFont);
		d_lineNos.setFont(displayFont);
	}

	/**
	 * The style names added here are the values stored in SyntaxMap entries and looked up with
	 * getStyle when runs are painted. SYMBOL_EMPTY carries no attributes, so runs given it show
	 * default text.
	 */
	private StyledDocument createStyledDocument() {
		StyledDocument sdoc = new DefaultStyledDocument();
		d_keyWordStyle = sdoc.addStyle("SYMBOL_KEYWORD", null);
		d_specCharStyle = sdoc.addStyle("SYMBOL_SPECIAL", null);
		d_referenceStyle = sdoc.addStyle("SYMBOL_REFERENCE", null);
		d_valueStyle = sdoc.addStyle("SYMBOL_VALUE", null);
		d_commentStyle = sdoc.addStyle("SYMBOL_COMMENT", null);
		sdoc.addStyle("SYMBOL_EMPTY", null);
		updateStyles();
		return sdoc;
	}

	/**
	 * Chooses dark or light color keys by comparing the look-and-feel name against two dark theme
	 * names; any other name gets the light colors. Bold and italic are set the same way in both
	 * cases.
	 */
	private void updateStyles() {
		// This needs a running application, since getApp's result is used without the null check
		// that updateFontSizes makes.
		ColorScheme cs = EltaBex.getApp().getColorScheme();
		String lafName = UIManager.getLookAndFeel().getName();
		if(lafName.equals("FlatLaf Dark") || lafName.equals("FlatLaf Darcula")){
			StyleConstants.setForeground(d_keyWordStyle, cs.getColor(EltaBexColors.FDS_KEYWORD_COLOR_DARK));
			StyleConstants.setForeground(d_specCharStyle, cs.getColor(EltaBexColors.FDS_SPECIAL_COLOR_DARK));
			StyleConstants.setForeground(d_referenceStyle, cs.getColor(EltaBexColors.FDS_REFERENCE_COLOR_DARK));
			StyleConstants.setForeground(d_valueStyle, cs.getColor(EltaBexColors.FDS_VALUE_COLOR_DARK));
			StyleConstants.setForeground(d_commentStyle, cs.getColor(EltaBexColors.FDS_COMMENT_COLOR_DARK));
		} else{
			StyleConstants.setForeground(d_keyWordStyle, cs.getColor(EltaBexColors.FDS_KEYWORD_COLOR));
			StyleConstants.setForeground(d_specCharStyle, cs.getColor(EltaBexColors.FDS_SPECIAL_COLOR));
			StyleConstants.setForeground(d_referenceStyle, cs.getColor(EltaBexColors.FDS_REFERENCE_COLOR));
			StyleConstants.setForeground(d_valueStyle, cs.getColor(EltaBexColors.FDS_VALUE_COLOR));
			StyleConstants.setForeground(d_commentStyle, cs.getColor(EltaBexColors.FDS_COMMENT_COLOR));
		}
		StyleConstants.setBold(d_keyWordStyle, true);
		StyleConstants.setBold(d_specCharStyle, true);
		StyleConstants.setBold(d_referenceStyle, true);
		StyleConstants.setItalic(d_commentStyle, true);
	}

	private void updateColors() {
		updateStyles();
		if (d_proc != null) ((TextPane) d_proc).updateSyntax();
	}

	/**
	 * Puts the text component in the center and a painted line-number gutter on the west. It
	 * implements Scrollable by delegating to the text component, and scrolls one line height for
	 * both unit and block steps.
	 */
	private static class TextPaneWithLineNumbers extends guiPanel implements Scrollable {
		private static final long serialVersionUID = 4399351684684845435L;
		private static Color
		COLOR_FG = new Color(127,127,127),
		COLOR_BG = new Color(237,237,237);
		private JTextComponent d_textPane;
		private JComponent d_rowHeader;

		public TextPaneWithLineNumbers(JTextComponent textPane) {
			d_textPane = textPane;
			setLayout(new BorderLayout());
			add(d_textPane, BorderLayout.CENTER);
			// Draws the numbers for rows that meet the clip, right-aligned against the margin,
			// with the baseline one pixel above the row's bottom. With a 16-pixel row, the clip's
			// lower edge at 80 gives a last row of 80/16+1 = 6 at y = 95. The gutter only grows: a
			// number 33 pixels wide needs 4+33+4 = 41, so the 40-pixel header widens to 41 and
			// revalidates.
			d_rowHeader = new JComponent() {
				private static final long serialVersionUID = -1527734596283354023L;

				@Override
				public void paintComponent(Graphics g) {
					super.paintComponent(g);
					Rectangle headerBounds = getBounds();
					Rectangle clip = g.getClipBounds();
					FontMetrics fm = g.getFontMetrics();
					int margin = 4;
					int rightWall = headerBounds.width-margin;
					int reqWidth = 2*margin;
					int rowHt = fm.getHeight();
					g.setColor(COLOR_FG);
					int row0_start = Math.min(rowHt,clip.y/rowHt);
					int row0_end = (clip.y+clip.height)/rowHt+1;
					for (int row0 = row0_start; row0 <= row0_end; row0++) {
						String rowStr = Integer.toString(row0);
						Rectangle2D rowStrBounds = fm.getStringBounds(rowStr, g);
						reqWidth = Math.max(reqWidth, margin+(int)rowStrBounds.getWidth()+margin);
						int x = rightWall-(int)rowStrBounds.getWidth();
						int y = row0*rowHt-1;
						g.drawString(rowStr, x, y);
					}
					// grow if needed
					if (getPreferredSize().width < reqWidth) {
						d_rowHeader.setPreferredSize(new Dimension(reqWidth, 1));
						d_rowHeader.revalidate();
					}
				}
			};
			// The gutter uses the text's font so its row height matches the text lines; setFont
			// below keeps the two in step.
			d_rowHeader.setFont(d_textPane.getFont());
			d_textPane.setBackground(Color.WHITE);
			setBackground(Color.WHITE);
			setOpaque(true);
			// Only the width matters, because BorderLayout stretches a west component to the full
			// height.
			d_rowHeader.setPreferredSize(new Dimension(40,1));
			add(d_rowHeader, BorderLayout.WEST);
		}

		/**
		 * The null checks cover calls made before the constructor has assigned the fields.
		 */
		@Override
		public void updateUI() {
			if (d_rowHeader != null) d_rowHeader.updateUI();
			if (d_textPane  != null) d_textPane.updateUI();
			super.updateUI();
		}

		@Override
		public void setFont(Font f) {
			super.setFont(f);
			if (d_rowHeader != null) d_rowHeader.setFont(f);
			if (d_textPane  != null) d_textPane.setFont(f);
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() { return d_textPane.getPreferredScrollableViewportSize(); }

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight(); }

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return d_textPane.getFontMetrics(d_textPane.getFont()).getHeight(); }

		@Override
		public boolean getScrollableTracksViewportWidth() { return d_textPane.getScrollableTracksViewportWidth(); }

		@Override
		public boolean getScrollableTracksViewportHeight() { return d_textPane.getScrollableTracksViewportHeight(); }
	}

	/**
	 * Lets RecordView drive either pane kind through casts of d_proc. isRich tells them apart, and
	 * updateSyntax replays the pane's SyntaxMap as character styles.
	 */
	private interface TextPane {
		public SyntaxMap getSyntaxMap();
		public void updateColors();
		public void updateSyntax();
		public void updateSyntax(int start, int end);
		public boolean isRich();
	}

	@SuppressWarnings("serial")
	private class BasicTextPane extends JTextArea implements TextPane {
		private static final long serialVersionUID = 4686426398407311194L;

		private SyntaxMap d_sMap = null;

		public BasicTextPane(StyledDocument doc, SyntaxMap sMap) {
			super(doc);
			d_sMap = sMap;
			updateColors();
		}

		@Override
		public SyntaxMap getSyntaxMap() {
			return d_sMap;
		}

		@Override
		public void updateColors() {
			ColorScheme colors = EltaBex.getApp().getColorScheme();
			String lafName = UIManager.getLookAndFeel().getName();
			// Change colors based on laf name
			if(lafName.equals("FlatLaf Dark") || lafName.equals("FlatLaf Darcula")){
				setSelectionColor(colors.getColor(EltaBexColors.FDS_SEL_COLOR_DARK));
				setSelectedTextColor(colors.getColor(EltaBexColors.FDS_SEL_TEXT_COLOR_DARK));
			}
			else{
				setSelectionColor(colors.getColor(EltaBexColors.FDS_SEL_COLOR));
				setSelectedTextColor(colors.getColor(EltaBexColors.FDS_SEL_TEXT_COLOR));
			}
		}

		@Override
		public void updateSyntax() { }

		@Override
		public void updateSyntax(int start, int end) { }

		@Override
		public boolean isRich() { return false; }
		
		@Override
		public Color getSelectedTextColor(){ return null; }

		/**
		 * Swing calls this on a look-and-feel change. Styles and selection colors are recomputed
		 * first so they match the new theme's name.
		 */
		public void updateUI() {
			updateStyles();
			updateColors();
			super.updateUI();
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			// force text antialiasing
			RenderingHints rh = new RenderingHints(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHints(rh);
			super.paintComponent(g);
		}

		/**
		 * Only the right-button press acts; its release and click are dropped. The caret moves
		 * only outside an already-selected object, so right-clicking inside a multi-object
		 * selection keeps it. Moving the caret queues updateModelSel through the caret listener
		 * ahead of the popup runnable, so the menu sees the updated selection.
		 */
		@Override
		protected void processMouseEvent(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				if (e.getID() != MouseEvent.MOUSE_PRESSED) return;
				int newcaret = viewToModel(e.getPoint());
				ObjDisp disp = getDisplay(newcaret);
				if (disp == null || !d_mediator.getSelectionModel().isSelected(disp.obj))
					d_proc.setCaretPosition(newcaret);
				// show the context menu after pending events have been processed
				SwingUtilities.invokeLater(()->{
					JPopupMenu popup = Actions.getContextMenu(d_mediator.getSelectionModel().getSelection());
					if (popup != null) popup.show(this, e.getX(), e.getY());
				});
			} else
				super.processMouseEvent(e);
		}

		/**
		 * Long lines scroll horizontally instead of being squeezed to the viewport width.
		 */
		@Override
		public boolean getScrollableTracksViewportWidth() { return false; }
	}

	@SuppressWarnings("serial")
	private class RichTextPane extends JTextPane implements TextPane {
		private static final long serialVersionUID = 4686426398407311194L;

		private SyntaxMap d_sMap = null;

		public RichTextPane(StyledDocument doc, SyntaxMap sMap) {
			super(doc);
			d_sMap = sMap;
			updateColors();
		}

		@Override
		public SyntaxMap getSyntaxMap() {
			return d_sMap;
		}

		@Override
		public void updateColors() {
			ColorScheme colors = EltaBex.getApp().getColorScheme();
			String lafName = UIManager.getLookAndFeel().getName();
			// Change colors based on laf name
			if(lafName.equals("FlatLaf Dark") || lafName.equals("FlatLaf Darcula")){
				setSelectionColor(colors.getColor(EltaBexColors.FDS_SEL_COLOR_DARK));
				setSelectedTextColor(colors.getColor(EltaBexColors.FDS_SEL_TEXT_COLOR_DARK));
			}
			else{
				setSelectionColor(colors.getColor(EltaBexColors.FDS_SEL_COLOR));
				setSelectedTextColor(colors.getColor(EltaBexColors.FDS_SEL_TEXT_COLOR));
			}
		}
		
		@Override
		public Color getSelectedTextColor(){ return null; }

		public void updateUI() {
			updateStyles();
			updateColors();
			updateSyntax();
			super.updateUI();
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			// force text antialiasing
			RenderingHints rh = new RenderingHints(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHints(rh);
			super.paintComponent(g);
		}

		@Override
		protected void processMouseEvent(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				if (e.getID() != MouseEvent.MOUSE_PRESSED) return;
				int newcaret = viewToModel(e.getPoint());
				ObjDisp disp = getDisplay(newcaret);
				if (disp == null || !d_mediator.getSelectionModel().isSelected(disp.obj))
					d_proc.setCaretPosition(newcaret);
				// show the context menu after pending events have been processed
				SwingUtilities.invokeLater(()->{
					JPopupMenu popup = Actions.getContextMenu(d_mediator.getSelectionModel().getSelection());
					if (popup != null) popup.show(this, e.getX(), e.getY());
				});
			} else
				super.processMouseEvent(e);
		}

		@Override
		public boolean getScrollableTracksViewportWidth() { return false; }

		/**
		 * Replays every run from offset 0; used after color changes and by clearSelection for
		 * large selections.
		 */
		public void updateSyntax() {
			if (d_sMap != null) {
				updateSyntax(d_sMap.getMap(), 0);
			}
		}

		@Override
		public void updateSyntax(int start, int end) {
			Map<Integer, String> filteredMap =
					d_sMap.getMap().entrySet().stream()
					.filter(p -> p.getKey() >= start && p.getKey() <= end)
					.sorted((p1, p2) -> Integer.compare(p1.getKey(), p2.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
							(e1, e2) -> e1, LinkedHashMap<Integer, String>::new));
			updateSyntax(filteredMap, start);
		}

		@Override
		public boolean isRich() { return true; }

		public void updateSyntax(Map<Integer, String> filteredColl, int beginIx) {
			StyledDocument doc = (StyledDocument) d_proc.getDocument();
			int prevIx = beginIx;
			for (Map.Entry<Integer, String> entr : filteredColl.entrySet()) {
				// Passing true replaces existing attributes, so a run that was highlighted returns
				// to exactly its named style.
				doc.setCharacterAttributes(
						prevIx,
						entr.getKey() - prevIx,
						doc.getStyle(entr.getValue()),
						true);
				prevIx = entr.getKey();
			}
		}
	}

	@Override
	public boolean isModified() { return d_modified; }

	@Override
	public void setModified(boolean modified) { d_modified = modified; }

	/**
	 * Skipped while the text is dirty, because the next updateText(true) overwrites this pane from
	 * the mediator.
	 */
	public void applyChanges() {
		if (!d_dirty)
			d_mediator.setUnprocessedRecords(d_unproc.getText());
	}

	@Override
	public void paint(Graphics g) {
		// Rendering is deferred to paint, so several events between repaints cause one render. The
		// text is built before the selection, because selection ranges come from the new displays.
		updateText(true); // may be lazy evaluated here
		updateTextSel();  // may be lazy evaluated here
		super.paint(g);
	}

	@Override
	public void update(Events events) {
		if (d_renderingRecords)
			return;
		d_renderingRecords = true;

		boolean changed, updateSel;
		changed = updateSel = false;
		IEventRecord<PyroMod> pevts = events.getEvents(PyroMod.class);
		// Any of these model-level events invalidates the whole text.
		changed |= pevts.containsChange(PyroMod.EVT_MODEL_CHANGED);
		changed |= pevts.containsChange(PyroMod.EVT_UNPROC_RECS_CHANGED);
		changed |= pevts.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED);
		changed |= pevts.containsChange(PyroMod.EVT_RAST_PROPS);
		changed |= pevts.containsChange(PyroMod.EVT_PREFS_CHANGED);
		changed |= pevts.containsChange(PyroMod.EVT_FILENAME_CHANGED);

		IEventRecord<Object> oevts = events.getEvents(Object.class, PyroMod.class);
		// Any object change dirties the selection, but the text is dirtied only when some change
		// is not a selection change. A pure selection event therefore re-applies only the
		// highlight.
		updateSel |= oevts.isModified();
		changed |= oevts.isModified() && (!oevts.areChangesOnly() || !oevts.areChangesExclusiveTo(PyroMod.EVT_SEL));

		// preferences changed? update font sizes.
		if (changed && pevts.containsChange(PyroMod.EVT_PREFS_CHANGED))
			updateFontSizes(d_proc.getFont());

		// most events only invalidate the text and if that is the case, we do this lazily
		d_dirty |= changed;
		d_selDirty |= changed | updateSel;

		// if modifying dirty text, clear the cache now
		if (d_dirty) clearCache();

		repaint();

		d_renderingRecords = false;
	}

	private void clearCache() {
		// True only if there was something to release; the GC request is made only in that case.
		boolean modified = d_displayList.size() > 0 || d_proc.getDocument().getLength() > 0;
		d_displayList = new ArrayList<ObjDisp>(0);
		d_selDisplays = d_displayList;
		d_displays = Collections.EMPTY_MAP;
		d_proc.setDocument(createStyledDocument());
		// force a GC so the released document memory is reclaimed promptly
		if (modified) SwingUtilities.invokeLater(()->System.gc()); // invoke later to bias toward getting view updated immediately
	}

	/**
	 * Rebuilds the ranges, the syntax map and the document from the model, then picks the pane
	 * kind by size. Returns at once when nothing is dirty or a render is already running.
	 */
	private void updateText(boolean updateUnproc) {
		if (d_renderingRecords) return;
		if (!d_dirty) return;

		d_renderingRecords = true;

		// reset display map
		d_displayList = new ArrayList<ObjDisp>();
		d_displays = new IdentityHashMap<IPyroObject,ObjDisp>();

		// Saved before the document swap, which resets the scroll position.
		int pos = d_procScroller.getVerticalScrollBar().getValue();

		// write to document
		FDS6Renderer writer = (FDS6Renderer) FDS.newRenderer(d_mediator, EltaBex.getApp().getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT);

		// The pane's SyntaxMap is cleared here and refilled by the Renderer as records are
		// written.
		SyntaxMap sMap = ((TextPane) d_proc).getSyntaxMap(); sMap.clearSyntax();
		StyledDocument sdoc = createStyledDocument();
		// Writes into a new document that is attached only after rendering, so the visible pane
		// isn't updated for every insert.
		Renderer render = new Renderer(writer.getProps(), sdoc, sMap);

		EltaBex app = EltaBex.getApp();
		PyroMod pyMod = app.getMediator();
		String filename = app.getFilename();
		// The file name is forced to the .fds extension: "model.psm" becomes "model.fds", "model"
		// becomes "model.fds", and no name gives "untitled.fds". Its base name and the default
		// scenario then give the chid.
		if (filename == null)
			filename = "untitled.fds";
		else {
			if (!filename.endsWith(".fds")) {
				int idx = filename.lastIndexOf(".");
				if (idx == -1) idx = filename.length();
				filename = filename.substring(0, idx)+".fds";
			}
		}
		File fdsInputFile = new File(filename);
		final String chid = FDSRenderer.generateChid(fdsInputFile.getName(), FDSRenderer.getDefaultScenarioNameForChid(pyMod.getScenarios()));
		final FDSRenderer.Filenames fns = new FDSRenderer.Filenames(fdsInputFile.getParentFile(), chid);

		final Collection<IPyroObject> allObjs = writer.collectPyroObjects();

		final FDSRenderer.Prep fobjs = writer.prepareObjs(allObjs,
				PyroPrefs.getBoolean(PyroPrefs.RESULTS_WRITEPYROGEOM),
				d_mediator.getUnprocessedRecords());

		// An IOException is printed and the document keeps whatever was written before it.
		try {
			writer.renderFileForVersion(fns,
					fobjs.objs,
					fobjs.deps,
					render,
					Collections.EMPTY_MAP);
		} catch (IOException e) { e.printStackTrace(); } //TODO: BetterError Message
		d_displayList.trimToSize();

		if (sdoc.getLength() > LARGE_FILE_SIZE) swapProc(false, (guiPanel)d_splitter.getTopComponent());
		else swapProc(true, (guiPanel) d_splitter.getTopComponent());

		d_proc.setDocument(sdoc);

		// restore the previous scroll position once the new document has been laid out
		SwingUtilities.invokeLater(()->d_procScroller.getVerticalScrollBar().setValue(pos));

		// setText fires the document listener, so d_modified becomes true here as well.
		if (updateUnproc)
			d_unproc.setText(d_mediator.getUnprocessedRecords());

		d_dirty = false;
		d_renderingRecords = false;
	}

	/**
	 * Restyles the ranges highlighted last time back to their syntax styles. With 100 displays the
	 * threshold is 100*3/4 = 75, so 76 selected replays the whole map instead of 76 ranges.
	 */
	public void clearSelection() {
		if (d_selDisplays.size() > d_displayList.size()*3/4) { // if more than 75% of the records are selected, just rerender everything for speed
			((TextPane) d_proc).updateSyntax();
		} else {
			for (ObjDisp disp : d_selDisplays)
				((TextPane) d_proc).updateSyntax(disp.i1, disp.i2);
		}
	}

	/**
	 * Setting and then moving the caret makes begin..end the selection, with the caret at end.
	 * Each call replaces any earlier selection.
	 */
	public void select(int begin, int end) {
		d_proc.setCaretPosition(begin);
		d_proc.moveCaretPosition(end);
		d_proc.requestFocus();
	}

	/**
	 * Runs after updateText in paint, so d_displays holds the current ranges.
	 */
	private void updateTextSel() {
		if (d_renderingRecords) return;
		if (!d_selDirty) return;

		d_renderingRecords = true;
		
		// update caret and selection ranges based on model
		Collection<IPyroObject> sel = d_mediator.getSelectionModel().flatten(IPyroObject.class);
		// caret should be here, assuming we don't have any selection
		int oldCaret = d_proc.getCaretPosition();
		// clear existing selection
		clearSelection();
		// set up temporary collection
		d_selDisplays = new ArrayList<ObjDisp>();
		// select text for each object
		for (Object obj : sel) {
			ObjDisp disp = d_displays.get(obj);
			// skip objects that have no displayed records
			if (disp == null)
				continue;

			// The caret listener ignores these moves because the guard is set.
			select(disp.i1, disp.i2);
			// record this disp as having been selected in case of re-render
			d_selDisplays.add(disp);
		}

		d_selDisplays.trimToSize();

		// now work out the caret placement for the text display
		if (d_selDisplays.size() > 0) {
			ObjDisp firstSel = d_selDisplays.get(0);
			d_proc.setCaretPosition(firstSel.i1); // first selection begin
			d_proc.moveCaretPosition(firstSel.i2); // first selection end
		} else {
			d_proc.setCaretPosition(oldCaret);
			d_proc.moveCaretPosition(oldCaret);
		}

		d_selDirty = false;
		d_renderingRecords = false;
	}

	// calculate model selection based on text
	private void updateModelSel() {
		if (d_renderingRecords)
			return;

		d_renderingRecords = true;
		// if selected area overlaps a displays area, select that display
		//   ensure all underlying objects are included in the set
		d_mediator.pauseUpdates();
		d_mediator.getSelectionModel().clearSelection();
		int start = d_proc.getSelectionStart();
		int end = d_proc.getSelectionEnd();
		if (end >= start && !d_displayList.isEmpty()) {
			// Only displays between the start and end indices can overlap, since the list is
			// sorted by start.
			int beginix = getDisplayIndex(start);
			int endix   = getDisplayIndex(end);

			for (int m = beginix; m <= endix; m++) {
				ObjDisp disp = d_displayList.get(m);
				// i2 is an inclusive end, so a range of 10–19 overlaps a selection of 19–25, while
				// a bare caret at 20 selects nothing there.
				if (start <= disp.i2 && end >= disp.i1)
					d_mediator.getSelectionModel().select(disp.obj);
			}
		}

		// For a bare caret the guard is cleared before updates resume, so update can handle the
		// events they release. For a range, updates resume while the guard is still set, so update
		// returns early for anything delivered during that call.
		if(start==end){
			d_renderingRecords = false;
			d_mediator.resumeUpdates();
		}else{
			d_mediator.resumeUpdates();
			d_renderingRecords = false;
		}
	}

	private int getDisplayIndex(int cursor) {
		ObjDisp tdisp = new ObjDisp(null, cursor, cursor);
		int ix = theUtil.binarySearch(d_displayList,tdisp,new Comparator<ObjDisp>(){
			@Override
			public int compare(ObjDisp o1, ObjDisp o2) {
				return o1.i1 - o2.i1;
			}
		});
		// If the cursor is not found, the insertion point is recovered and then moved back one,
		// giving the display that starts before the cursor. With starts 0, 10 and 20 and a cursor
		// of 15, the search returns -3, which becomes 2 and then 1, the display at 10. An exact
		// hit returns the display that starts at the cursor. The result is
		// never negative, and it is 0 on an empty list.
		if (ix < 0) {
			ix = -1-ix;
			if (ix > 0) ix--;
		}
		return ix;
	}

	/**
	 * Returns the display whose inclusive range holds the offset, or null. With a display of 0–8
	 * and the next starting at 10, offset 9 gives index 0 but fails 9 <= 8, so it returns null.
	 */
	private ObjDisp getDisplay(int caretpos) {
		int ix = getDisplayIndex(caretpos);
		if (ix >= 0 && ix < d_displayList.size()) {
			ObjDisp disp = d_displayList.get(ix);
			return (caretpos >= disp.i1 && caretpos <= disp.i2) ? disp : null;
		}
		return null;
	}

	/**
	 * Prints records through a PrintWriter over DocWriter into the new document. For each record
	 * it notes the object's character range and adds the record's syntax runs to the pane's map.
	 */
	private class Renderer extends FDSPrintRenderer {
		private final StyledDocument d_doc;
		private IPyroObject d_prev = null;
		private final SyntaxMap d_sMap;
		private int d_syntaxCounter;

		public Renderer(FDSRenderProps props, StyledDocument doc, SyntaxMap sMap) {
			super(new PrintWriter(new DocWriter(doc)), props);
			d_doc = doc;
			d_sMap = sMap;
			d_syntaxCounter = 0;
		}

		private int size() { return d_doc.getLength(); }

		@Override
		public void render(FDSRenderRecord rec, IPyroObject src) {
			// size counts only text that DocWriter has inserted, which stops at the last newline
			// written.
			int begin = size();

			SyntaxMap objSynMap = renderWithSyntax(rec, src);


			int end = size();
			// necessary to make only when transitioning between syntaxMaps
			d_sMap.put(begin, "SYMBOL_EMPTY");
			if (src != null && src.getDomain() != null) {
				// Makes the end inclusive: a record covering offsets 100 to 140 is stored as
				// 100–139.
				if (end > begin)
					end--;

				// Only back-to-back records of the same object extend its range. A later,
				// separated record of an object already seen leaves its first range unchanged.
				ObjDisp disp = d_displays.get(src);
				if (disp == null) {
					disp = new ObjDisp(src, begin, end);
					d_displays.put(src, disp);
					d_displayList.add(disp);
				} else if (src == d_prev) {
					disp.append(begin, end);
				}
			}
			d_prev = src;

			// check if syntax highlighting is enabled
			boolean syntaxHiFlag = true;
			int syntaxHiObstHoleLimit = 4_000;
			EltaBex pySim = EltaBex.getApp();
			if (pySim != null) {
				syntaxHiFlag          = PyroPrefs.getBoolean(PyroPrefs.SYNTAX_HIGHLIGHT_ENABLE);
				syntaxHiObstHoleLimit = PyroPrefs.getInt(PyroPrefs.SYNTAX_HIGHLIGHT_OBSTHOLELIMIT);
			}
				
			// override syntaxHiFlag if too many OBST and HOLE records have been rendered
			boolean syntaxHiBypassFlag = false;
			// The counter spans the whole render. With a limit of 4000, the 4001st OBST or HOLE
			// and everything counted after it go uncolored, while other record types stay styled.
			if (rec.getType().equals("OBST")
			 || rec.getType().equals("HOLE"))
			{
				d_syntaxCounter ++;
				// bypass coloring if exceeds limit for OBST & HOLE
				syntaxHiBypassFlag = syntaxHiObstHoleLimit < d_syntaxCounter;
			}
			else
			// highlighting each geometry entity can be very expensive;
			// every 21 syntax entries are counted as one OBST/HOLE
			// before deciding whether to bypass coloring.
			if (rec.getType().equals("GEOM") && objSynMap != null) {
				// A GEOM record with 50 syntax entries counts as ceil(50/21) = 3.
				int equivObsts = (int)Math.ceil(objSynMap.getMap().size()/21.0);
				d_syntaxCounter += equivObsts;
				syntaxHiBypassFlag =  syntaxHiObstHoleLimit < d_syntaxCounter;
			}

			// INNER LOOP
			// apply local syntax highlighting
			if (syntaxHiFlag && !syntaxHiBypassFlag && objSynMap != null) {
				// FIXME: This needs to be optimized by going through and planning a single O(n) or O(nlogn) algorithm
				// Perform local syntax styling on the non-static highlight
				if (((TextPane) d_proc).isRich()) {
					Iterator<Map.Entry<Integer,String>  > iter = objSynMap.getMap().entrySet().iterator();
					// The record's keys are offsets within the record and are shifted by this base
					// index. Each run ends at its key, like the runs replayed in updateSyntax.
					int beginningIx = d_sMap.getCurrIx();
					int prevIx = beginningIx;
					while (iter.hasNext()) {
						Map.Entry<Integer, String> entr = iter.next();
						d_doc.setCharacterAttributes(
								prevIx,
								(entr.getKey()+beginningIx) - prevIx,
								// apply style on entire range based on determined vs other paired style
								((RichTextPane) d_proc).getStyle(entr.getValue()),
								true);
						prevIx = beginningIx+entr.getKey();
					}
				}
				// Merged even for the plain pane, so the map stays complete if the pane kind
				// changes.
				d_sMap.mergeSyntaxToRoot(objSynMap);
			}
			
		}
		

		/**
		 * Writes the record through the inherited writer and returns its syntax runs, which may be
		 * null.
		 */
		public SyntaxMap renderWithSyntax(FDSRenderRecord rec, IPyroObject src) {
			return rec.renderRecord(d_writer, props(), d_fieldRenderer);
		}
	}

	/**
	 * Buffers written text and inserts it into the document in pieces that end just before each
	 * newline.
	 */
	private static class DocWriter extends Writer {
		private final StyledDocument d_doc;
		private final StringBuilder d_buffer;

		public DocWriter(StyledDocument doc) {
			d_doc = doc;
			d_buffer = new StringBuilder();
		}

		@Override
		public void close() throws IOException {}

		@Override
		public void flush() throws IOException {}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			write(new String(cbuf,off,len));
		}
		
		@Override
		public void write(String str) throws IOException {
			int off = 0;
			int endlix = str.indexOf('\n');
			// Each newline starts the next piece. Writing "a\nb" inserts "a" and leaves "\nb" in
			// the buffer until a later write brings another newline; flush and close insert
			// nothing.
			while (endlix >= 0 && endlix < str.length()) {
				d_buffer.append(str, off, endlix);

				try {
					d_doc.insertString(d_doc.getLength(), d_buffer.toString(), null);
				} catch(BadLocationException e) { assert(false); }

				d_buffer.setLength(0);
				off = endlix;
				endlix = str.indexOf('\n', endlix+1);
			}
			d_buffer.append(str, off, str.length());
		}
	}

	/**
	 * i1 is the first offset and i2 the inclusive last offset of an object's text. append moves
	 * only the end, so a range grows over consecutive records.
	 */
	private static class ObjDisp {
		public final IPyroObject obj;
		public int i1, i2;
		public ObjDisp(IPyroObject obj, int i1, int i2) {
			this.obj = obj;
			this.i1 = i1;
			this.i2 = i2;
		}

		public void append(int i1, int i2) {
			this.i2 = i2;
		}
	}

	private class FontBiggerAction extends guiAction {
		private static final long serialVersionUID = 2157730166712308476L;

		public FontBiggerAction() {
			super(Intl.intl("Font Size Increase"),
					PyroGuiUtil.loadEltaBexIcon("font-bigger.png", 16));
			putValue(SHORT_DESCRIPTION, Intl.intl("Font Size Increase"));
		}

		@Override
		public void actionPerformed(ActionEvent e) { setTextSize(d_proc.getFont().getSize()+1); }
	}

	private class FontSmallerAction extends guiAction {
		private static final long serialVersionUID = 661777269162981666L;

		public FontSmallerAction() {
			super(Intl.intl("Font Size Decrease"),
					PyroGuiUtil.loadEltaBexIcon("font-smaller.png", 16));
			putValue(SHORT_DESCRIPTION, Intl.intl("Font Size Decrease"));
		}

		@Override
		public void actionPerformed(ActionEvent e) { setTextSize(d_proc.getFont().getSize()-1); }
	}

	/**
	 * Clamps the size to 1..36 and stores it as the preference. updateFontSizes then reads that
	 * preference back, so the stored value is what takes effect.
	 */
	private void setTextSize(float newSize) {
		if (newSize < 1) newSize = 1;
		if (newSize > 36) newSize = 36;

		try {
			PyroPrefs.set(PyroPrefs.RECORD_VIEW_FONTSIZE, newSize,true);
		} catch (Exception ee) {
			ee.printStackTrace();
		}

		updateFontSizes(d_proc.getFont()); 
	}

	/**
	 * Requests focus on every press, release and click, so clicking puts the pane in focus, and
	 * leaving it later applies the edits.
	 */
	private static class UnprocessedPane extends JTextPane {
		private static final long serialVersionUID = 1L;

		public UnprocessedPane() {
			super();
			createMouseListener();
		}

		private void createMouseListener() {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					requestFocusInWindow();
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					requestFocusInWindow();
				}
				@Override
				public void mouseClicked(MouseEvent e) {
					requestFocusInWindow();
				}
			});
		}

	}

	/**
	 * Does nothing when the pane kind already matches. Otherwise it replaces the scroller at index
	 * 1, relabels the label at index 0, and marks the text dirty.
	 */
	private void swapProc(boolean rich, guiPanel top) {
		if (((TextPane) d_proc).isRich() == rich) return;

		top.remove(1);

		if (!rich) {
			((JLabel) top.getComponent(0)).setText("Model Records (Read-Only) (Large File Mode):");
		} else {
			((JLabel) top.getComponent(0)).setText("Model Records (Read-Only):");
		}
		generateProc(rich, top);
		d_dirty = true;
	}

	/**
	 * Builds a fresh pane with its own empty document and SyntaxMap, then wraps it in the
	 * line-number gutter and a new scroller.
	 */
	private void generateProc(boolean rich, guiPanel top) {
		d_proc = null;
		if (rich)
			d_proc = new RichTextPane(createStyledDocument(),new SyntaxMap());
		else
			d_proc = new BasicTextPane(createStyledDocument(), new SyntaxMap());

		d_proc.setEditable(false);
		d_proc.addCaretListener(e -> {
			if (d_renderingRecords) return;
			// Deferred so the caret move finishes before the model selection is recomputed from
			// it.
			SwingUtilities.invokeLater(()->updateModelSel());
		});
		d_proc.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					// A left press removes the old highlight styling before the new caret position
					// selects anything.
					clearSelection();
				}
			}
		});

		d_lineNos = new TextPaneWithLineNumbers(d_proc);

		d_procScroller = new JScrollPane(d_lineNos);
		d_procScroller.getViewport().setBackground(d_proc.getBackground());
		d_procScroller.addMouseWheelListener((e) -> {
			if (e.isControlDown()) {
				// Ctrl+wheel resizes the text: at 12 points a rotation of -1 gives 13, and +1
				// gives 11.
				setTextSize(d_proc.getFont().getSize()-e.getWheelRotation());
			}
		});

		top.add(d_procScroller, BorderLayout.CENTER);
	}

}
