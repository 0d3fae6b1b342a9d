package eltabex.gui;

/**
 * Thrown when the user cancels an operation (a dialog, a prompt). Callers that catch it stop the
 * operation quietly, since the user has already been told whatever was needed.
 */
public class CancelledException extends Exception {

	private static final long serialVersionUID = -2297469318441637652L;

	public CancelledException() {
		super();
	}

	public CancelledException(String message) {
		super(message);
	}
}
