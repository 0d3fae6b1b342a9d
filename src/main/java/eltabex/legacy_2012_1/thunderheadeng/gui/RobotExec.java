package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.AWTException;
import java.awt.Robot;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;

/**
 * Replays a recorded file of keyboard and mouse events through java.awt.Robot. Every constructor
 * plays the whole file before it returns, on the calling thread.
 */
public class RobotExec
{
	private File d_file;
	private boolean d_skipMouseMovements;
	private Robot d_robot;
	private Scanner d_scanner;

	/**
	 * parseEvents skips every token up to the first one equal to this string. If a file lacks it,
	 * Scanner.next() throws NoSuchElementException before any event is played.
	 */
	private final String versionNumber = "3.25";

	// Mouse button masks passed to Robot
	private final int LEFT_BUTTON = 1024;
	private final int MIDDLE_BUTTON = 2048;
	private final int RIGHT_BUTTON = 4096;

	// Scan codes as stored in the recorded event file
	private final int A = 30;
	private final int B = 48;
	private final int C = 46;
	private final int D = 32;
	private final int E = 18;
	private final int F = 33;
	private final int G = 34;
	private final int H = 35;
	private final int I = 23;
	private final int J = 36;
	private final int K = 37;
	private final int L = 38;
	private final int M = 50;
	private final int N = 49;
	private final int O = 24;
	private final int P = 25;
	private final int Q = 16;
	private final int R = 19;
	private final int S = 31;
	private final int T = 20;
	private final int U = 22;
	private final int V = 47;
	private final int W = 17;
	private final int X = 45;
	private final int Y = 21;
	private final int Z = 44;
	private final int CONTROL = 29;
	private final int L_SHIFT = 42;
	private final int R_SHIFT = 54;
	private final int CAPS_LOCK = 58;
	private final int TAB = 15;
	private final int ZERO = 11;
	private final int ONE = 2;
	private final int TWO = 3;
	private final int THREE = 4;
	private final int FOUR = 5;
	private final int FIVE = 6;
	private final int SIX = 7;
	private final int SEVEN = 8;
	private final int EIGHT = 9;
	private final int NINE = 10;
	private final int N_ZERO = 82;
	private final int N_ONE = 79;
	private final int N_TWO = 80;
	private final int N_THREE = 81;
	private final int N_FOUR = 75;
	private final int N_FIVE = 76;
	private final int N_SIX = 77;
	private final int N_SEVEN = 71;
	private final int N_EIGHT = 72;
	private final int N_NINE = 73;
	private final int ESCAPE = 1;
	private final int F1 = 59;
	private final int F2 = 60;
	private final int F3 = 61;
	private final int F4 = 62;
	private final int F5 = 63;
	private final int F6 = 64;
	private final int F7 = 65;
	private final int F8 = 66;
	private final int F9 = 67;
	private final int F10 = 68;
	private final int F11 = 87;
	private final int F12 = 88;
	private final int N_PERIOD = 83;
	private final int N_PLUS = 78;
	private final int N_MINUS = 74;
	private final int N_MULTIPLY = 55;
	private final int N_DIVIDE = 53;
	private final int NUM_LOCK = 69;
	private final int BACK_SPACE = 14;
	private final int EQUALS = 13;
	private final int MINUS = 12;
	private final int BACK_SLASH = 43;
	private final int CLOSE_BRACKET = 27;
	private final int OPEN_BRACKET = 26;
	private final int ENTER = 28;
	private final int APOSTROPHE = 40;
	private final int SEMICOLON = 39;
	private final int PERIOD = 52;
	private final int COMMA = 51;
	private final int FORWARD_APS = 41;
	private final int ALT = 56;
	private final int SPACE = 57;
	private final int SCROLL_LOCK = 70;

	public RobotExec(String fileName, boolean skipMouseMovements) throws FileNotFoundException
	{
		this(fileName, skipMouseMovements, (guiDialog)null);
	}

	public RobotExec(URL fileName, boolean skipMouseMovements) throws FileNotFoundException
	{
		this(fileName, skipMouseMovements, (guiDialog)null);
	}

	/**
	 * If the URL cannot be turned into a URI, the stack trace is printed and execute still runs.
	 */
	public RobotExec(URL fileName, boolean skipMouseMovements, guiDialog dlg) throws FileNotFoundException
	{
		try {
			d_file = new File(fileName.toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		execute(fileName.getPath(), skipMouseMovements, dlg);
	}

	public RobotExec(String fileName, boolean skipMouseMovements, guiDialog dlg) throws FileNotFoundException
	{
		d_file = new File(fileName);
		execute(fileName, skipMouseMovements, dlg);
	}

	/**
	 * Because Robot waits for idle after each event, this must not run on the AWT event dispatch
	 * thread, where Robot's waitForIdle throws.
	 */
	private void execute(String path, boolean skipMouseMovements, guiDialog dlg) throws FileNotFoundException
	{
		d_skipMouseMovements = skipMouseMovements;
		if (!d_file.exists())
		{
			System.out.println("Invalid File Name: " + path);
			return;
		}

		try
		{
			d_robot = new Robot();
		}
		catch (AWTException e)
		{
			e.printStackTrace();
		}
		d_scanner = new Scanner(d_file);
		// Each generated event waits until the event queue is idle, so the GUI handles one input
		// before the next arrives.
		d_robot.setAutoWaitForIdle(true);
		if (dlg != null)
		{
			// The dialog's doModal runs on its own thread because it blocks until the dialog
			// closes, and replay has to go on meanwhile.
			Thread t = new DlgLauncher(dlg);
			t.start();
			// This spins until the launcher leaves RUNNABLE, that is, until it blocks inside the
			// modal dialog or finishes. Only then does replay start.
			while (t.getState() == Thread.State.RUNNABLE)
			{
				Thread.yield();
			}
		}
		parseEvents();
	}

	private void parseEvents()
	{
		int keyCode;
		int x, y;
		boolean isN = false;
		boolean button1IsPressed = false;
		boolean button2IsPressed = false;
		boolean button3IsPressed = false;
		String[] tokens;
		String event;
		int delay;

		// The version string is consumed here, so the loop below starts at the first record.
		while (!d_scanner.next().equals(versionNumber)) {}
		while (d_scanner.hasNext())
		{
			// Each record is an int, which is read and ignored, then an event code and one
			// comma-separated field. The field holds the delay in ms first. For keys it then has
			// the scan code and a flag, for mouse events x and y, and for wheel events the wheel
			// amount as well.
			d_scanner.nextInt();
			event = d_scanner.next();
			tokens = d_scanner.next().split(",");

			delay = Integer.valueOf(tokens[0]);
			if (event.charAt(0) == 'K') // Keyboard Event
			{
				// Any flag other than "N" picks the second key code of the numpad keys in
				// getCorrectKeyCode.
				isN = (tokens[2].equals("N"));
				keyCode = getCorrectKeyCode(Integer.parseInt(tokens[1]), isN);
				// With mouse movements skipped, key events are sent without their recorded delay.
				if (!d_skipMouseMovements)
				{
					d_robot.delay(delay);
				}
				if (event.equals("KD"))
				{
					d_robot.keyPress(keyCode);
				}
				else
				{
					d_robot.keyRelease(keyCode);
				}
			}
			else // Mouse Event
			{
				x = Integer.parseInt(tokens[1]);
				y = Integer.parseInt(tokens[2]);
				// Moves are dropped when skipping, except while any button is held, so drags still
				// follow their path.
				if ((event.equals("MO") && (!d_skipMouseMovements)) || (event.equals("MO") && (button1IsPressed || button2IsPressed || button3IsPressed)))
				{
					d_robot.delay(delay);
					d_robot.mouseMove(x, y);
					d_robot.waitForIdle();
				}
				else if (event.equals("MD"))
				{
					// Press events use no delay. Only the matching release waits, so a click's
					// recorded hold time is kept.
					d_robot.mouseMove(x, y);
					d_robot.mousePress(MIDDLE_BUTTON);
					button2IsPressed = true;
				}
				else if (event.equals("MU"))
				{
					d_robot.delay(delay);
					d_robot.mouseMove(x, y);
					d_robot.mouseRelease(MIDDLE_BUTTON);
					button2IsPressed = false;
				}
				else if (event.equals("LD"))
				{
					d_robot.mouseMove(x, y);
					d_robot.mousePress(LEFT_BUTTON);
					button1IsPressed = true;
				}
				else if (event.equals("LU"))
				{
					d_robot.delay(delay);
					d_robot.mouseMove(x, y);
					d_robot.mouseRelease(LEFT_BUTTON);
					button1IsPressed = false;
				}
				else if (event.equals("RD"))
				{
					d_robot.mouseMove(x, y);
					d_robot.mousePress(RIGHT_BUTTON);
					button3IsPressed = true;
				}
				else if (event.equals("RU"))
				{
					d_robot.delay(delay);
					d_robot.mouseMove(x, y);
					d_robot.mouseRelease(RIGHT_BUTTON);
					button3IsPressed = false;
				}
				else if (event.equals("WH"))
				{
					d_robot.delay(delay);
					d_robot.mouseMove(x, y);
					d_robot.mouseWheel(Integer.parseInt(tokens[3]));
				}
			}
		}
		// Runs only after the last record, so keys or buttons the file left down are let go.
		releaseAll();
	}

	private void releaseAll()
	{
		// Release any possibly
		// pressed keys.
		d_robot.mouseRelease(LEFT_BUTTON);
		d_robot.mouseRelease(MIDDLE_BUTTON);
		d_robot.keyRelease(getCorrectKeyCode(A, true));
		d_robot.keyRelease(getCorrectKeyCode(B, true));
		d_robot.keyRelease(getCorrectKeyCode(C, true));
		d_robot.keyRelease(getCorrectKeyCode(D, true));
		d_robot.keyRelease(getCorrectKeyCode(E, true));
		d_robot.keyRelease(getCorrectKeyCode(F, true));
		d_robot.keyRelease(getCorrectKeyCode(G, true));
		d_robot.keyRelease(getCorrectKeyCode(H, true));
		d_robot.keyRelease(getCorrectKeyCode(I, true));
		d_robot.keyRelease(getCorrectKeyCode(J, true));
		d_robot.keyRelease(getCorrectKeyCode(K, true));
		d_robot.keyRelease(getCorrectKeyCode(L, true));
		d_robot.keyRelease(getCorrectKeyCode(M, true));
		d_robot.keyRelease(getCorrectKeyCode(N, true));
		d_robot.keyRelease(getCorrectKeyCode(O, true));
		d_robot.keyRelease(getCorrectKeyCode(P, true));
		d_robot.keyRelease(getCorrectKeyCode(Q, true));
		d_robot.keyRelease(getCorrectKeyCode(R, true));
		d_robot.keyRelease(getCorrectKeyCode(S, true));
		d_robot.keyRelease(getCorrectKeyCode(T, true));
		d_robot.keyRelease(getCorrectKeyCode(U, true));
		d_robot.keyRelease(getCorrectKeyCode(V, true));
		d_robot.keyRelease(getCorrectKeyCode(W, true));
		d_robot.keyRelease(getCorrectKeyCode(X, true));
		d_robot.keyRelease(getCorrectKeyCode(Y, true));
		d_robot.keyRelease(getCorrectKeyCode(Z, true));
		d_robot.keyRelease(getCorrectKeyCode(CONTROL, true));
		d_robot.keyRelease(getCorrectKeyCode(L_SHIFT, true));
		d_robot.keyRelease(getCorrectKeyCode(R_SHIFT, true));
		d_robot.keyRelease(getCorrectKeyCode(CAPS_LOCK, true));
		d_robot.keyRelease(getCorrectKeyCode(TAB, true));
		d_robot.keyRelease(getCorrectKeyCode(ZERO, true));
		d_robot.keyRelease(getCorrectKeyCode(ONE, true));
		d_robot.keyRelease(getCorrectKeyCode(TWO, true));
		d_robot.keyRelease(getCorrectKeyCode(THREE, true));
		d_robot.keyRelease(getCorrectKeyCode(FOUR, true));
		d_robot.keyRelease(getCorrectKeyCode(FIVE, true));
		d_robot.keyRelease(getCorrectKeyCode(SIX, true));
		d_robot.keyRelease(getCorrectKeyCode(SEVEN, true));
		d_robot.keyRelease(getCorrectKeyCode(EIGHT, true));
		d_robot.keyRelease(getCorrectKeyCode(NINE, true));
		// Numpad keys map to two different codes, so each is released in both forms.
		d_robot.keyRelease(getCorrectKeyCode(N_ZERO, true));
		d_robot.keyRelease(getCorrectKeyCode(N_ONE, true));
		d_robot.keyRelease(getCorrectKeyCode(N_TWO, true));
		d_robot.keyRelease(getCorrectKeyCode(N_THREE, true));
		d_robot.keyRelease(getCorrectKeyCode(N_FOUR, true));
		d_robot.keyRelease(getCorrectKeyCode(N_FIVE, true));
		d_robot.keyRelease(getCorrectKeyCode(N_SIX, true));
		d_robot.keyRelease(getCorrectKeyCode(N_SEVEN, true));
		d_robot.keyRelease(getCorrectKeyCode(N_EIGHT, true));
		d_robot.keyRelease(getCorrectKeyCode(N_NINE, true));
		d_robot.keyRelease(getCorrectKeyCode(N_ZERO, false));
		d_robot.keyRelease(getCorrectKeyCode(N_ONE, false));
		d_robot.keyRelease(getCorrectKeyCode(N_TWO, false));
		d_robot.keyRelease(getCorrectKeyCode(N_THREE, false));
		d_robot.keyRelease(getCorrectKeyCode(N_FOUR, false));
		d_robot.keyRelease(getCorrectKeyCode(N_FIVE, false));
		d_robot.keyRelease(getCorrectKeyCode(N_SIX, false));
		d_robot.keyRelease(getCorrectKeyCode(N_SEVEN, false));
		d_robot.keyRelease(getCorrectKeyCode(N_EIGHT, false));
		d_robot.keyRelease(getCorrectKeyCode(N_NINE, false));
		d_robot.keyRelease(getCorrectKeyCode(ESCAPE, true));
		d_robot.keyRelease(getCorrectKeyCode(F1, true));
		d_robot.keyRelease(getCorrectKeyCode(F2, true));
		d_robot.keyRelease(getCorrectKeyCode(F3, true));
		d_robot.keyRelease(getCorrectKeyCode(F4, true));
		d_robot.keyRelease(getCorrectKeyCode(F5, true));
		d_robot.keyRelease(getCorrectKeyCode(F6, true));
		d_robot.keyRelease(getCorrectKeyCode(F7, true));
		d_robot.keyRelease(getCorrectKeyCode(F8, true));
		d_robot.keyRelease(getCorrectKeyCode(F9, true));
		d_robot.keyRelease(getCorrectKeyCode(F10, true));
		d_robot.keyRelease(getCorrectKeyCode(F11, true));
		d_robot.keyRelease(getCorrectKeyCode(F12, true));
		d_robot.keyRelease(getCorrectKeyCode(N_PERIOD, true));
		d_robot.keyRelease(getCorrectKeyCode(N_PERIOD, false));
		d_robot.keyRelease(getCorrectKeyCode(N_PLUS, true));
		d_robot.keyRelease(getCorrectKeyCode(N_MINUS, true));
		d_robot.keyRelease(getCorrectKeyCode(N_MULTIPLY, true));
		d_robot.keyRelease(getCorrectKeyCode(N_MULTIPLY, false));
		d_robot.keyRelease(getCorrectKeyCode(N_DIVIDE, true));
		d_robot.keyRelease(getCorrectKeyCode(N_DIVIDE, false));
		d_robot.keyRelease(getCorrectKeyCode(NUM_LOCK, true));
		d_robot.keyRelease(getCorrectKeyCode(BACK_SPACE, true));
		d_robot.keyRelease(getCorrectKeyCode(EQUALS, true));
		d_robot.keyRelease(getCorrectKeyCode(MINUS, true));
		d_robot.keyRelease(getCorrectKeyCode(BACK_SLASH, true));
		d_robot.keyRelease(getCorrectKeyCode(CLOSE_BRACKET, true));
		d_robot.keyRelease(getCorrectKeyCode(OPEN_BRACKET, true));
		d_robot.keyRelease(getCorrectKeyCode(ENTER, true));
		d_robot.keyRelease(getCorrectKeyCode(APOSTROPHE, true));
		d_robot.keyRelease(getCorrectKeyCode(SEMICOLON, true));
		d_robot.keyRelease(getCorrectKeyCode(PERIOD, true));
		d_robot.keyRelease(getCorrectKeyCode(COMMA, true));
		d_robot.keyRelease(getCorrectKeyCode(FORWARD_APS, true));
		d_robot.keyRelease(getCorrectKeyCode(ALT, true));
		d_robot.keyRelease(getCorrectKeyCode(SPACE, true));
		d_robot.keyRelease(getCorrectKeyCode(SCROLL_LOCK, true));
	}

	/**
	 * Maps a recorded scan code to the key code Robot expects. For example, A (30) gives 65 and
	 * ONE (2) gives 49. isN picks between the two codes of a numpad key.
	 */
	private int getCorrectKeyCode(int key, boolean isN)
	{
		// The fields are final with constant values, so they can serve as case labels. A new
		// constant that repeats another's scan code will not compile here.
		switch(key)
		{
			case A:
				return 65;
			case B:
				return 66;
			case C:
				return 67;
			case D:
				return 68;
			case E:
				return 69;
			case F:
				return 70;
			case G:
				return 71;
			case H:
				return 72;
			case I:
				return 73;
			case J:
				return 74;
			case K:
				return 75;
			case L:
				return 76;
			case M:
				return 77;
			case N:
				return 78;
			case O:
				return 79;
			case P:
				return 80;
			case Q:
				return 81;
			case R:
				return 82;
			case S:
				return 83;
			case T:
				return 84;
			case U:
				return 85;
			case V:
				return 86;
			case W:
				return 87;
			case X:
				return 88;
			case Y:
				return 89;
			case Z:
				return 90;
			case CONTROL:
				return 17;
			case L_SHIFT:
				return 16;
			// Both shift keys give the same code, so replay cannot tell left from right.
			case R_SHIFT:
				return 16;
			case CAPS_LOCK:
				return 20;
			case TAB:
				return 9;
			case ZERO:
				return 48;
			case ONE:
				return 49;
			case TWO:
				return 50;
			case THREE:
				return 51;
			case FOUR:
				return 52;
			case FIVE:
				return 53;
			case SIX:
				return 54;
			case SEVEN:
				return 55;
			case EIGHT:
				return 56;
			case NINE:
				return 57;
			// isN true gives the numpad digit code, false gives the code of the key's other
			// function.
			case N_ZERO:
				return (isN ? 96 : 155);
			case N_ONE:
				return (isN ? 97 : 35);
			case N_TWO:
				return (isN ? 98 : 40);
			case N_THREE:
				return (isN ? 99 : 34);
			case N_FOUR:
				return (isN ? 100 : 37);
			// N_FIVE ignores isN and always gives 101.
			case N_FIVE:
				return 101;
			case N_SIX:
				return (isN ? 102 : 39);
			case N_SEVEN:
				return (isN ? 103 : 36);
			case N_EIGHT:
				return (isN ? 104 : 38);
			case N_NINE:
				return (isN ? 105 : 33);
			case ESCAPE:
				return 27;
			case F1:
				return 112;
			case F2:
				return 113;
			case F3:
				return 114;
			case F4:
				return 115;
			case F5:
				return 116;
			case F6:
				return 117;
			case F7:
				return 118;
			case F8:
				return 119;
			case F9:
				return 120;
			case F10:
				return 121;
			case F11:
				return 122;
			case F12:
				return 123;
			case N_PERIOD:
				return (isN ? 46 : 127);
			case N_PLUS:
				return 107;
			case N_MINUS:
				return 45;
			case N_MULTIPLY:
				return (isN ? 106 : 154);
			case N_DIVIDE:
				return (isN ? 111 : 47);
			case NUM_LOCK:
				return 144;
			case BACK_SPACE:
				return 8;
			case EQUALS:
				return 61;
			case MINUS:
				return 45;
			case BACK_SLASH:
				return 92;
			case CLOSE_BRACKET:
				return 93;
			case OPEN_BRACKET:
				return 91;
			case ENTER:
				return 10;
			case APOSTROPHE:
				return 222;
			case SEMICOLON:
				return 59;
			case PERIOD:
				return 46;
			case COMMA:
				return 44;
			case FORWARD_APS:
				return 96;
			case ALT:
				return 18;
			case SPACE:
				return 32;
			case SCROLL_LOCK:
				return 145;
			// An unknown scan code is reported on stderr and yields 0, which is then passed to
			// Robot as the key.
			default:
				System.err.println("Case not found: " + key);
				return 0;
		}
	}

	/**
	 * Holds the modal dialog open on its own thread while replay runs.
	 */
	private class DlgLauncher extends Thread
	{
		private guiDialog d_dlg;

		public DlgLauncher(guiDialog dlg)
		{
			d_dlg = dlg;
		}

		public void run()
		{
			d_dlg.doModal();
		}
	}


}
