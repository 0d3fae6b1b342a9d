package eltabex;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The program's default keyboard accelerators (the user may change them, see PyroActionMap).
 */
public final class Accelerators {

	/**
	 * The extended *_DOWN_MASK modifiers are combined with | below. Every stroke here uses Ctrl.
	 */
	private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
	private static final int ALT = InputEvent.ALT_DOWN_MASK;

	public static final KeyStroke NEW = KeyStroke.getKeyStroke(KeyEvent.VK_N, CTRL);
	public static final KeyStroke OPEN = KeyStroke.getKeyStroke(KeyEvent.VK_O, CTRL);
	public static final KeyStroke SAVE = KeyStroke.getKeyStroke(KeyEvent.VK_S, CTRL);
	public static final KeyStroke UNDO = KeyStroke.getKeyStroke(KeyEvent.VK_Z, CTRL);
	public static final KeyStroke REDO = KeyStroke.getKeyStroke(KeyEvent.VK_Y, CTRL);
	public static final KeyStroke CUT = KeyStroke.getKeyStroke(KeyEvent.VK_X, CTRL);
	public static final KeyStroke COPY = KeyStroke.getKeyStroke(KeyEvent.VK_C, CTRL);
	public static final KeyStroke PASTE = KeyStroke.getKeyStroke(KeyEvent.VK_V, CTRL);
	public static final KeyStroke FIND = KeyStroke.getKeyStroke(KeyEvent.VK_F, CTRL);
	/**
	 * Several strokes share a key and differ only in modifiers: F (FIND/FILTER), H (HIDE/SHOW), N
	 * (NEW/NEW_VIEW), V (PASTE/SAVE_VIEWPOINT), B, and C (COPY/CRASH). Changing one modifier set
	 * can make two actions collide.
	 */
	public static final KeyStroke FILTER = KeyStroke.getKeyStroke(KeyEvent.VK_F, CTRL | SHIFT);
	public static final KeyStroke HIDE = KeyStroke.getKeyStroke(KeyEvent.VK_H, CTRL);
	public static final KeyStroke SHOW = KeyStroke.getKeyStroke(KeyEvent.VK_H, CTRL | SHIFT);
	public static final KeyStroke SHOW_ALL = KeyStroke.getKeyStroke(KeyEvent.VK_A, CTRL | SHIFT);
	public static final KeyStroke NEW_VIEW = KeyStroke.getKeyStroke(KeyEvent.VK_N, CTRL | SHIFT);
	public static final KeyStroke SAVE_VIEWPOINT = KeyStroke.getKeyStroke(KeyEvent.VK_V, CTRL | SHIFT);
	public static final KeyStroke SHOW_VIEWPOINT = KeyStroke.getKeyStroke(KeyEvent.VK_R, CTRL | SHIFT);
	public static final KeyStroke NEW_SECTION_BOX = KeyStroke.getKeyStroke(KeyEvent.VK_B, CTRL);
	public static final KeyStroke RESET_SECTION_BOX = KeyStroke.getKeyStroke(KeyEvent.VK_B, CTRL | SHIFT);
	/**
	 * GARBAGE_COLLECTOR and CRASH need Ctrl, Shift and Alt held together. No ordinary shortcut
	 * above matches them.
	 */
	public static final KeyStroke GARBAGE_COLLECTOR = KeyStroke.getKeyStroke(KeyEvent.VK_G, CTRL | SHIFT | ALT);
	public static final KeyStroke CRASH = KeyStroke.getKeyStroke(KeyEvent.VK_C, CTRL | SHIFT | ALT);

	/**
	 * Constants only; never instantiated.
	 */
	private Accelerators() {
	}
}
