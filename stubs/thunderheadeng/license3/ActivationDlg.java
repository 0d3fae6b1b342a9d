// Stand-in for the maker's thunderheadeng library (not available): license activation dialog.
// The user gives a license folder and/or a license server (port@host); the dialog stores them in
// the preferences, restarts the license manager from them and reports whether a license was
// granted or why it was refused.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class ActivationDlg extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final LicenseManager d_lm;
	private final TeciProps d_prefs;
	private final TypedProp<String> d_dirProp;
	private final TypedProp<String> d_serverProp;

	private final JTextField d_dirFld;
	private final JTextField d_serverFld;
	private final JTextArea d_statusTxt;

	/**
	 * @param title    product name and version shown at the top
	 * @param logo     image shown next to the title, or null
	 * @param bg       background colour of the title bar
	 */
	public ActivationDlg(Frame owner, LicenseManager lm, String title, Icon logo, TeciProps prefs,
			TypedProp<String> dirProp, TypedProp<String> serverProp, Color bg)
	{
		super(owner, "License", true);
		d_lm = lm;
		d_prefs = prefs;
		d_dirProp = dirProp;
		d_serverProp = serverProp;

		JLabel header = new JLabel(title, logo, JLabel.LEFT);
		header.setOpaque(true);
		header.setBackground(bg);
		header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		d_dirFld = new JTextField(prefs.get(dirProp), 30);
		d_serverFld = new JTextField(prefs.get(serverProp), 30);
		JButton browseBtn = new JButton("Browse...");
		browseBtn.addActionListener(e -> browse());

		d_statusTxt = new JTextArea(4, 30);
		d_statusTxt.setEditable(false);
		d_statusTxt.setLineWrap(true);
		d_statusTxt.setWrapStyleWord(true);
		showStatus();

		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		fields.add(new JLabel("License folder:"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		fields.add(d_dirFld, c);
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		fields.add(browseBtn, c);
		c.gridy = 1;
		fields.add(new JLabel("License server (port@host):"), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		fields.add(d_serverFld, c);
		c.gridy = 2;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		fields.add(new JScrollPane(d_statusTxt), c);

		JButton activateBtn = new JButton("Activate");
		activateBtn.addActionListener(e -> activate());
		JButton closeBtn = new JButton("Close");
		closeBtn.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(activateBtn);
		buttons.add(closeBtn);

		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	public void doModal()
	{
		setVisible(true);
	}

	private void showStatus()
	{
		d_statusTxt.setText(d_lm.isAuthorized() ? "Licensed.\n" + d_lm.getDescription()
				: "Not licensed: " + d_lm.getDescription());
	}

	private void browse()
	{
		JFileChooser fc = new JFileChooser(d_dirFld.getText());
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File dir = fc.getSelectedFile();
			d_dirFld.setText(dir.getAbsolutePath());
		}
	}

	/** Stores the locations, restarts the license manager from them and reports the result. */
	private void activate()
	{
		d_prefs.set(d_dirProp, d_dirFld.getText().trim());
		d_prefs.set(d_serverProp, d_serverFld.getText().trim());

		d_lm.closeLM();
		d_lm.startFromPrefs(d_prefs, d_dirProp, d_serverProp);
		showStatus();

		if (d_lm.isAuthorized()) {
			dispose();
		} else if (!d_lm.inQueue()) {
			JOptionPane.showMessageDialog(this, d_lm.getDescription(), "Activation Failed",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
