/*
 * Creates and shows a borderless, centered window holding one image as soon as it is constructed,
 * and takes it down when hideSplash is called or the window is clicked. showSplash builds the
 * window and stores it in d_splash. hideSplash disposes it and clears the field, so afterwards
 * toFront does nothing and getWindow returns null.
 */
package eltabex.legacy_2012_1.thunderheadeng.gui;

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

/**
 * A borderless window showing a centered splash image.
 */

public class SplashScreen {

  /*--------------------------------------------------------------------------*\
  | Class Static                                                               |
  \*--------------------------------------------------------------------------*/

  private static final int DefaultMillisVisible = 7000;

  /*--------------------------------------------------------------------------*\
  | Instance                                                                   |
  \*--------------------------------------------------------------------------*/

  private JWindow d_splash;

  private URL d_imageURL;

  private int d_minMillisVisible;

  /**
   * Counts hideSplash calls. The window is only taken down once the count is positive after
   * incrementing.
   */
  private int d_hideCount;

  /*--------------------------------------------------------------------------*\
  | Ctors                                                                      |
  \*--------------------------------------------------------------------------*/

  public SplashScreen(URL imageURL) {

    this(imageURL, DefaultMillisVisible);
  }

  public SplashScreen(URL imageURL, int minMillisVisible) {

    d_hideCount = 0;
    d_imageURL = imageURL;
    d_minMillisVisible = minMillisVisible;

    // The constructor shows the splash itself, so the caller never needs to call showSplash after
    // construction.
    showSplash();
  }

  /*--------------------------------------------------------------------------*\
  | Getters/Setters/Queries                                                    |
  \*--------------------------------------------------------------------------*/

  public JWindow getWindow() {

    return d_splash;
  }

  /*--------------------------------------------------------------------------*\
  | Methods - Operations                                                       |
  \*--------------------------------------------------------------------------*/

  public void showSplash() {

    // Create the splash screen.
    d_splash = new JWindow();
    // The image is loaded from the URL through the default toolkit. It is wrapped in a label with
    // a black line border, and that label is the window's only content.
    JLabel label =
      new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().createImage(d_imageURL)));
    label.setBorder(BorderFactory.createLineBorder(Color.black));
    d_splash.getContentPane().add(label);

    // Center the splash screen.
    d_splash.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // pack must run first so getSize reflects the image. For example, a 1920x1080 screen and a
    // 400x300 window give a location of (760, 390).
    d_splash.setLocation(
      (screenSize.width / 2) - d_splash.getSize().width / 2, 
      (screenSize.height / 2) - d_splash.getSize().height / 2);

    // Show it; a click hides it. 
    d_splash.addMouseListener(new MouseAdapter() {
      // A mouse click anywhere on the window goes through the same hideSplash path as a
      // programmatic hide.
      public void mouseClicked(MouseEvent e) {
        hideSplash();
      }
    });
    d_splash.setVisible(true);
  }

  public void toFront() {

    if (d_splash != null) {
      d_splash.toFront();
    }
  }

  public void hideSplash() {

    d_hideCount++;
    // d_hideCount starts at 0, so the first call raises it to 1 and hides the window.
    if (d_hideCount <= 0) {
      return;
    }

    if (d_splash != null) {
      d_splash.setVisible(false);
      d_splash.dispose();
      // Clearing the reference makes later hides and toFront calls no-ops instead of touching a
      // disposed window.
      d_splash = null;
    }
  }
}
