// Stand-in for the maker's thunderheadeng library (not available): SimpleColorChooser, an OK/Cancel
// dialog to pick a color (Swing's color chooser) and its opacity; picks go to the ColorHistory.
package thunderheadeng.gui.colorscheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiDialog;

public class SimpleColorChooser extends guiDialog
{
	private static final long serialVersionUID = 324998146549309706L;

	/** Option: use the chooser shared by the application, whose picks are kept in ColorHistory. */
	public static final int SHARED_CHOOSER = 1;

	private static JColorChooser s_chooser;

	private final JColorChooser d_chooser;
	private final JSpinner d_alphaFld = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1.0, 0.05));

	public SimpleColorChooser(Window owner, String title)
	{
		this(owner, title, SHARED_CHOOSER);
	}

	/**
	 * @param options SHARED_CHOOSER or 0 (a chooser of its own)
	 */
	public SimpleColorChooser(Window owner, String title, int options)
	{
		super(owner, title, OK | CANCEL);
		d_chooser = (options & SHARED_CHOOSER) != 0 ? getSharedChooser() : new JColorChooser();

		JPanel alphaPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		alphaPanel.add(new JLabel("Alpha:"));
		alphaPanel.add(d_alphaFld);

		getDialogPane().setLayout(new BorderLayout(0, 6));
		getDialogPane().add(alphaPanel, BorderLayout.NORTH);
		getDialogPane().add(d_chooser, BorderLayout.CENTER);
	}

	/** The chosen color, with the alpha of the alpha field. */
	public Color getColor()
	{
		Color c = d_chooser.getColor();
		int alpha = (int)Math.round(((Number)d_alphaFld.getValue()).doubleValue() * 255);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	public void setColor(Color c)
	{
		d_chooser.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
		d_alphaFld.setValue(c.getAlpha() / 255.0);
	}

	private static JColorChooser getSharedChooser()
	{
		if(s_chooser == null)
		{
			s_chooser = new JColorChooser();
			s_chooser.getSelectionModel().addChangeListener(e -> {
				// the dialog showing the chooser adds its alpha
				SimpleColorChooser scc = (SimpleColorChooser)SwingUtilities.getAncestorOfClass(SimpleColorChooser.class, s_chooser);
				ColorHistory.add(scc != null ? scc.getColor() : s_chooser.getColor());
			});
		}
		return s_chooser;
	}
}
