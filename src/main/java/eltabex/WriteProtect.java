package eltabex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.JPasswordField;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Write protection of a model. A protected model refuses changes until the protection is
 * removed. The protection may have a password; the model keeps only a hash of it, and an empty
 * hash means no password.
 */
public class WriteProtect {

	private WriteProtect() {}

	/** Whether removing the model's protection needs a password. */
	public static boolean isPasswordProtected(PyroMod mod) {
		byte[] hash = mod.getWriteProtectedPassHash();
		// A null hash and an empty hash both mean no password.
		return hash != null && hash.length > 0;
	}

	/**
	 * Protects the model, with the password unless it is null or empty.
	 */
	public static void addProtection(PyroMod mod, String password) {
		// A missing or empty password is stored as an empty array, never as the hash of an empty
		// string.
		mod.setWriteProtected(true, password == null || password.isEmpty() ? new byte[0] : hash(password));
	}

	public static void removeProtection(PyroMod mod) {
		// The hash is cleared along with the flag, so a later protection without a password does
		// not keep an old one.
		mod.setWriteProtected(false, new byte[0]);
	}

	/** Whether password is the password of the model's protection. */
	public static boolean checkPassword(PyroMod mod, String password) {
		// Always false when the model has no password, whatever is entered. isEqual compares the
		// digests in time independent of where they differ.
		return isPasswordProtected(mod) && MessageDigest.isEqual(hash(password), mod.getWriteProtectedPassHash());
	}

	private static byte[] hash(String password) {
		try {
			// SHA-256 of the UTF-8 bytes, 32 bytes long. Changing the algorithm or encoding makes
			// stored hashes of existing models stop matching.
			return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Asks to remove the protection of the current model; with checkPassword, OK is accepted only
	 * with the right password.
	 */
	public static class RemoveProtectionDlg extends guiDialog {
		private static final long serialVersionUID = 1L;

		private final boolean d_checkPassword;
		private final JPasswordField d_password = new JPasswordField(20);

		public RemoveProtectionDlg(Window owner, boolean checkPassword) {
			super(owner, Intl.intl("Remove Write Protection"), OK | CANCEL);
			d_checkPassword = checkPassword;

			guiPanel panel = getDialogPane();
			panel.setLayout(new GridBagLayout());
			MultiLineLabel header = new MultiLineLabel(checkPassword
				? Intl.intl("This model is write-protected. Enter the password to remove the protection.")
				: Intl.intl("This model is write-protected. Remove the protection?"));
			header.setColumns(30);
			GridBagUtil.add(panel, header, 0, 0, 2, 1, 0, 0, 12, 0);
			if (checkPassword) {
				// Only shown and checked when checkPassword is set.
				d_password.setEchoChar('*');
				GridBagUtil.add(panel, new guiLabel(Intl.intl("Password:")), 0, 1, 1, 1, 0, 0, 0, 6,
					GridBagConstraints.NONE, 0.0, 0.0);
				GridBagUtil.add(panel, d_password, 1, 1, 1, 1, 0, 0, 0, 0,
					GridBagConstraints.HORIZONTAL, 1.0, 0.0);
			}
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// Checks against the application's current model. Without checkPassword, OK passes
			// this step unconditionally.
			if (d_checkPassword
				&& !checkPassword(EltaBex.getApp().getMediator(), new String(d_password.getPassword())))
				return invalidateFld(showWarn, allowModify, d_password, Intl.intl("The password is not correct."));
			return super.validateData(showWarn, allowModify);
		}
	}

	/** Asks how to protect the current model: with or without a password. */
	public static class AddProtectionDlg extends guiDialog {
		private static final long serialVersionUID = 1L;

		/**
		 * Unchecked by default, so the password fields start disabled.
		 */
		private final guiCheckBox d_usePassword = new guiCheckBox(Intl.intl("Protect with a password"), false);
		private final JPasswordField d_password = new JPasswordField(20);
		private final JPasswordField d_confirm = new JPasswordField(20);

		public AddProtectionDlg(Window owner) {
			super(owner, Intl.intl("Add Write Protection"), OK | CANCEL);

			guiPanel panel = getDialogPane();
			panel.setLayout(new GridBagLayout());
			MultiLineLabel header = new MultiLineLabel(
				Intl.intl("A write-protected model cannot be changed until the protection is removed."));
			header.setColumns(30);
			d_password.setEchoChar('*');
			d_confirm.setEchoChar('*');
			GridBagUtil.add(panel, header, 0, 0, 2, 1, 0, 0, 12, 0);
			GridBagUtil.add(panel, d_usePassword, 0, 1, 2, 1, 0, 0, 6, 0);
			GridBagUtil.add(panel, new guiLabel(Intl.intl("Password:")), 0, 2, 1, 1, 0, 0, 6, 6,
				GridBagConstraints.NONE, 0.0, 0.0);
			GridBagUtil.add(panel, d_password, 1, 2, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
			GridBagUtil.add(panel, new guiLabel(Intl.intl("Confirm Password:")), 0, 3, 1, 1, 0, 0, 0, 6,
				GridBagConstraints.NONE, 0.0, 0.0);
			GridBagUtil.add(panel, d_confirm, 1, 3, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);

			d_usePassword.addActionListener(e -> updateEnabled());
			// Sets the initial enabled state to match the checkbox.
			updateEnabled();
		}

		private void updateEnabled() {
			d_password.setEnabled(d_usePassword.isSelected());
			d_confirm.setEnabled(d_usePassword.isSelected());
		}

		public boolean getPasswordProtection() {
			return d_usePassword.isSelected();
		}

		public String getPassword() {
			// Returns the field's text even when the checkbox is off. Check getPasswordProtection
			// first.
			return new String(d_password.getPassword());
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// With the checkbox off, the password fields are not validated at all.
			if (d_usePassword.isSelected()) {
				// An empty password is refused, since addProtection would treat it as no password.
				if (d_password.getPassword().length == 0)
					return invalidateFld(showWarn, allowModify, d_password, Intl.intl("Enter a password."));
				if (!getPassword().equals(new String(d_confirm.getPassword())))
					return invalidateFld(showWarn, allowModify, d_confirm, Intl.intl("The passwords do not match."));
			}
			return super.validateData(showWarn, allowModify);
		}
	}
}
