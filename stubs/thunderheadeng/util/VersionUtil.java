// Stand-in for the maker's thunderheadeng library (not available): the "check for updates" support: reads the latest released version from the update server and shows it in a dialog.
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import com.reprisesoftware.rlm.RlmLicense;

import thunderheadeng.license3.LicenseManager;

public class VersionUtil
{
	/**
	 * Where the latest version of a product (%s) is published: first line the version, second line
	 * the download page. Taken from the setting (system property) "thunderheadeng.updateURL";
	 * without it, this machine.
	 */
	private static final String UPDATE_URL = System.getProperty("thunderheadeng.updateURL", "http://localhost/updates/%s/latest.txt");

	/** The latest released version of a product. */
	public interface IVersionSource
	{
		String getLatestVersion();

		/** The page to download the latest version from (may be null). */
		String getDownloadURL();
	}

	/** A version source read from a text file on a web server. */
	public static class URLVersionSource implements IVersionSource
	{
		private final String d_version;
		private final String d_downloadURL;

		/** Reads the source; blocks until the server answers. */
		public URLVersionSource(URL url) throws IOException
		{
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)))
			{
				String version = in.readLine();
				if (version == null || version.trim().isEmpty())
					throw new IOException("No version found at " + url);
				d_version = version.trim();
				String download = in.readLine();
				d_downloadURL = download == null || download.trim().isEmpty() ? null : download.trim();
			}
		}

		@Override
		public String getLatestVersion() { return d_version; }

		@Override
		public String getDownloadURL() { return d_downloadURL; }
	}

	/** Reads the latest version of the product from the update server, in the background. */
	public static CompletableFuture<URLVersionSource> getDefaultSrc(String product)
	{
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				return new URLVersionSource(new URL(String.format(UPDATE_URL, product)));
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** Supplies the version of the product license held by the license manager (null if none). */
	public static Supplier<String> getVersionSupplier(LicenseManager lm)
	{
		return () -> {
			RlmLicense lic = lm.getProductLicense();
			return lic == null ? null : lic.getVersion();
		};
	}

	/**
	 * Compares versions made of dot-separated numbers, such as "2023.3.1206"; missing or
	 * non-numeric parts count as 0.
	 */
	static int compareVersions(String v1, String v2)
	{
		String[] p1 = v1.split("\\."), p2 = v2.split("\\.");
		for (int m = 0; m < Math.max(p1.length, p2.length); m++)
		{
			int c = Long.compare(part(p1, m), part(p2, m));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static long part(String[] parts, int ix)
	{
		try
		{
			return ix < parts.length ? Long.parseLong(parts[ix].replaceAll("\\D", "")) : 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * If checking on startup is on, reads the latest version in the background and, when it is
	 * newer than the running one and not skipped by the user, shows the dialog made by newDialog.
	 * The user's choice of checking on startup is then passed to setCheckOnStartup.
	 */
	public static void checkForUpdatesOnStartup(String product, TeciProps prefs,
		TypedProp<Boolean> checkLatestProp, TypedProp<Boolean> skipUpdateProp, TypedProp<String> skipVersionProp,
		Supplier<String> licenseVersion, Function<? super URLVersionSource, ? extends CheckForUpdatesDlg> newDialog,
		Consumer<Boolean> setCheckOnStartup)
	{
		if (!Boolean.TRUE.equals(prefs.get(checkLatestProp)))
			return;
		getDefaultSrc(product).thenAccept(src -> EventQueue.invokeLater(() -> {
			if (Boolean.TRUE.equals(prefs.get(skipUpdateProp))
				&& src.getLatestVersion().equals(prefs.get(skipVersionProp)))
				return;
			CheckForUpdatesDlg dlg = newDialog.apply(src);
			if (!dlg.isUpdateAvailable())
				return;
			if (dlg.doModal() == 1)
				setCheckOnStartup.accept(dlg.isCheckOnStart());
		}));
	}

	/**
	 * Tells whether a newer version is available, with buttons to download it or to skip it, and
	 * the choice of checking on startup.
	 */
	public static class CheckForUpdatesDlg extends JDialog
	{
		private static final long serialVersionUID = 1L;

		private final String d_currVersion;
		private final Supplier<String> d_licenseVersion;
		private final Consumer<String> d_skipVersion;
		private final JLabel d_message = new JLabel("Checking for updates...");
		private final JCheckBox d_checkOnStart = new JCheckBox("Check for updates on startup");
		private final JButton d_download = new JButton("Download");
		private final JButton d_skip = new JButton("Skip This Version");
		private IVersionSource d_src;
		private int d_result = 0;

		/**
		 * @param versionSource the latest version, when read
		 * @param isCheckOnStart initial state of the "check on startup" choice
		 * @param licenseVersion supplies the version of the user's license
		 * @param currVersion the running version
		 * @param skipVersion called with the latest version when the user skips it
		 */
		public CheckForUpdatesDlg(JFrame owner, CompletableFuture<? extends IVersionSource> versionSource,
			boolean isCheckOnStart, Icon icon, Supplier<String> licenseVersion, String currVersion,
			Consumer<String> skipVersion)
		{
			super(owner, "Check for Updates", true);
			d_currVersion = currVersion;
			d_licenseVersion = licenseVersion;
			d_skipVersion = skipVersion;
			d_checkOnStart.setSelected(isCheckOnStart);

			JButton close = new JButton("Close");
			close.addActionListener(e -> close(1));
			d_download.addActionListener(e -> download());
			d_skip.addActionListener(e -> {
				d_skipVersion.accept(d_src.getLatestVersion());
				close(1);
			});
			d_download.setEnabled(false);
			d_skip.setEnabled(false);

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(d_download);
			buttons.add(d_skip);
			buttons.add(close);
			JPanel south = new JPanel(new BorderLayout());
			south.add(d_checkOnStart, BorderLayout.WEST);
			south.add(buttons, BorderLayout.EAST);
			JPanel content = new JPanel(new BorderLayout(12, 12));
			content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			if (icon != null)
				content.add(new JLabel(icon), BorderLayout.NORTH);
			content.add(d_message, BorderLayout.CENTER);
			content.add(south, BorderLayout.SOUTH);
			setContentPane(content);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override public void windowClosing(WindowEvent e) { close(0); }
			});

			// A source already read is shown at once, so isUpdateAvailable() answers right away.
			if (versionSource.isDone() && !versionSource.isCompletedExceptionally())
				showSource(versionSource.join());
			else
				versionSource.whenComplete((src, err) -> EventQueue.invokeLater(() -> {
					if (err != null)
						d_message.setText("Unable to check for updates: " + err.getMessage());
					else
						showSource(src);
					pack();
				}));
			pack();
			setLocationRelativeTo(owner);
		}

		private void showSource(IVersionSource src)
		{
			d_src = src;
			String latest = src.getLatestVersion();
			if (!isUpdateAvailable())
			{
				d_message.setText(String.format("<html>You have the latest version (%s).</html>", d_currVersion));
				return;
			}
			String text = String.format("A new version is available: %s (you have %s).", latest, d_currVersion);
			String licVersion = d_licenseVersion.get();
			if (licVersion != null && compareVersions(licVersion, latest) < 0)
				text += String.format("<br>Your license covers versions up to %s; this update needs a renewed license.", licVersion);
			d_message.setText("<html>" + text + "</html>");
			d_download.setEnabled(src.getDownloadURL() != null);
			d_skip.setEnabled(true);
		}

		/** True once the latest version is known and is newer than the running one. */
		public boolean isUpdateAvailable()
		{
			return d_src != null && compareVersions(d_src.getLatestVersion(), d_currVersion) > 0;
		}

		public boolean isCheckOnStart()
		{
			return d_checkOnStart.isSelected();
		}

		private void download()
		{
			try
			{
				Desktop.getDesktop().browse(new URI(d_src.getDownloadURL()));
				close(1);
			}
			catch (Exception e)
			{
				d_message.setText("<html>Unable to open " + d_src.getDownloadURL() + "</html>");
			}
		}

		private void close(int result)
		{
			d_result = result;
			setVisible(false);
			dispose();
		}

		/** Shows the dialog until it is closed; returns 1 when closed with a button, 0 otherwise. */
		public int doModal()
		{
			setVisible(true);
			return d_result;
		}
	}
}
