package eltabex.gui.geom;

import java.awt.BorderLayout;

import eltabex.Intl;
import eltabex.domain.rasterization.RasterizationOptions;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiDialog;

/**
 * Asks for the options of converting the selected objects to blocks (see
 * {@link RastOptionsPnl}).
 */
public class RasterizationPropsDlg extends guiDialog
{
	private static final long serialVersionUID = -8409128633174935206L;

	private final RastOptionsPnl d_optionsPnl = new RastOptionsPnl();

	public RasterizationPropsDlg()
	{
		// The owner is whatever frame is active when the dialog is built.
		super(Application.getApp().getActiveFrame(), Intl.intl("Convert to Blocks"), OK | CANCEL);
		getDialogPane().add(d_optionsPnl, BorderLayout.CENTER);
	}

	public void load(RasterizationOptions props)
	{
		// The panel does the work; this dialog only hosts it with OK and Cancel.
		d_optionsPnl.load(props);
	}

	public RasterizationOptions save()
	{
		// The options are built from the panel's fields as they stand.
		return d_optionsPnl.save();
	}
}
