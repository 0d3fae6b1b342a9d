// Stand-in for the maker's thunderheadeng library (not available): the splash screen, a borderless
// window with a centered image shown while the program starts.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shown by the constructor. {@link #hideSplash()} closes it, but not before it has been up for
 * the minimum time; a click closes it at once.
 */
public class SplashScreen
{
	private JWindow d_splash;
	private final int d_minMillisVisible;
	private long d_shownAt;


	public SplashScreen(URL imageURL, int minMillisVisible)
	{
		d_minMillisVisible = minMillisVisible;
		if(SwingUtilities.isEventDispatchThread())
			showSplash(imageURL);
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(() -> showSplash(imageURL));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	private void showSplash(URL imageURL)
	{
		d_splash = new JWindow();
		JLabel label = new JLabel(new ImageIcon(imageURL));
		label.setBorder(BorderFactory.createLineBorder(Color.black));
		d_splash.getContentPane().add(label);

		d_splash.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		d_splash.setLocation((screenSize.width - d_splash.getWidth()) / 2,
			(screenSize.height - d_splash.getHeight()) / 2);

		d_splash.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				close();
			}
		});
		d_splash.setVisible(true);
		d_shownAt = System.currentTimeMillis();
	}


	/** Hides the splash screen once it has been up for the minimum time. */
	public void hideSplash()
	{
		SwingUtilities.invokeLater(() -> {
			long left = d_minMillisVisible - (System.currentTimeMillis() - d_shownAt);
			if(left <= 0)
				close();
			else
			{
				Timer t = new Timer((int) left, e -> close());
				t.setRepeats(false);
				t.start();
			}
		});
	}


	private void close()
	{
		if(d_splash != null)
		{
			d_splash.setVisible(false);
			d_splash.dispose();
			d_splash = null;
		}
	}
}
