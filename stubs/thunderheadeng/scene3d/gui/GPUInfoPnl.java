// Stand-in for the maker's 3D renderer library (thunderheadeng.scene3d, not available): a panel showing the graphics card and OpenGL driver the renderer runs on.
package thunderheadeng.scene3d.gui;

import java.util.function.Supplier;

import javax.swing.JTextArea;
import javax.swing.UIManager;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

/**
 * Shows the OpenGL vendor, renderer and version; the text can be selected and copied.
 */
public class GPUInfoPnl extends guiPanel
{
	private static final long serialVersionUID = 1L;

	private final Supplier<IRenderSurface.OpenGLInfo> d_getInfo;
	private final JTextArea d_text = new JTextArea();
	private boolean d_loaded;

	/**
	 * @param getInfo gives the information (null while the renderer is not running)
	 * @param lazy ask for the information only when the panel is first shown
	 */
	public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> getInfo, boolean lazy)
	{
		d_getInfo = getInfo;
		d_text.setEditable(false);
		d_text.setOpaque(false);
		d_text.setFont(UIManager.getFont("Label.font"));
		GridBagHelper gb = new GridBagHelper(this);
		gb.addFilledRow(d_text);
		if(!lazy)
			load();
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		if(!d_loaded)
			load();
	}

	private void load()
	{
		d_loaded = true;
		IRenderSurface.OpenGLInfo info = d_getInfo.get();
		if(info == null)
			d_text.setText("No graphics information available.");
		else
			d_text.setText(String.format("Vendor: %s%nRenderer: %s%nOpenGL version: %s", info.vendor,
					info.renderer, info.version));
	}
}
