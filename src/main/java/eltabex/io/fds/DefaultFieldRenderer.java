package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes fields as they are rendered.
 */
public class DefaultFieldRenderer implements IFDSFieldRenderer {

	/**
	 * Holds no state, so one shared instance serves every renderer that needs it.
	 */
	public static final DefaultFieldRenderer INSTANCE = new DefaultFieldRenderer();

	@Override
	public void render(PrintWriter out, String fieldName, String renderString) {
		// The field name is not needed; the rendered string already holds the name and the value.
		out.print(renderString);
	}
}
