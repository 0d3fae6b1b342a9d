package eltabex.legacy_2012_1.io.fds;

import eltabex.legacy_2012_1.thunderheadeng.io.StringPrintWriter;

/**
 * A class for rendering FDS data directly to a string.
 */
public class FDSStringRenderer extends FDSPrintRenderer {
	/**
	 * Creates a renderer with a default buffer size.
     * 
     * @param props the user settings to process while rendering
	 */
	public FDSStringRenderer(FDSRenderProps props) {
		// The default initial buffer holds 1024 characters; this is only a hint for the buffer,
		// not a limit on output size.
		this(1024, props);
	}

	
	/**
	 * Creates a renderer with a specified buffer size.
	 *
	 * @param lengthHint the initial length of the buffer
     * @param props the user settings to process while rendering
	 */
	public FDSStringRenderer(int lengthHint, FDSRenderProps props) {
		super(new StringPrintWriter(lengthHint), props);
	}
	
	
	/**
	 * Creates a renderer with specified initial contents.
     * 
	 * @param initStr the initial contents of the render buffer
	 * @param props the user settings to process while rendering
	 */
    public FDSStringRenderer(String initStr, FDSRenderProps props) {
		// Rendered text is appended after initStr, so size and toString include the initial
		// contents.
		super(new StringPrintWriter(initStr), props);
	}
    
	
    /**
     * Returns the size of the string (in characters) that has been
     * rendered so far.
     * 
     * @return the size of the rendered string so far
     */
    public int size() {
        // The cast relies on every constructor here supplying a StringPrintWriter.
        return ((StringPrintWriter)getWriter()).size();
    }
    
	
    /**
     * Returns a string containing all the characters that have been
     * rendered through this renderer.
     * 
     * @return a string containing all the characters written to this 
     *   renderer
     */
    @Override
	public String toString() {
		return ((StringPrintWriter)getWriter()).toString();
	}
}
