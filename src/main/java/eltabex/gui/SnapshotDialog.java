package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.io.POVRayWriter;
import eltabex.mv.ModelView;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IntVR;

/**
 *  This dialog allows the user to select properties for a screen shot to be
 *  taken (ie: what size it should be).  If the user clicks OK, then the
 *  output file will be overwritten (so some warning should be displayed
 *  first if the file exists).
 */
public class SnapshotDialog extends guiDialog {

  private static final long serialVersionUID = -246230779389540893L;

  /**
   *  The newline string for this platform
   */
  private final static String nl = System.getProperty("line.separator");

  /**
   * This file is written over whenever the user confirms with OK.
   */
  private final File d_outFile;

  private final ModelView d_mv;
  private final EltaBex d_pyro;

  private final JRadioButton d_snapshotButton;
  private final JRadioButton d_povrayButton;
  private final JCheckBox d_antiAlias;
  private final JCheckBox d_shadows;
  private final JCheckBox d_povFile;
  private final TitleSeparator d_exportTypeTitle;
  private final guiPanel d_dlgPanel;

  private ValueField<Integer> d_widthField;
  private ValueField<Integer> d_heightField;
  private final JButton d_useWindowSizeButton;


  /**
   *  Constructor for the snapshot properties dialog
   *
   *@param  owner     {@inheritDoc}
   *@param  sim       The application instance
   *@param  mv        The model view to take the snapshot of
   *@param  outFile   The output file
   */
  public SnapshotDialog(JFrame owner, EltaBex sim, ModelView mv, File outFile) {
    //9 selects the dialog's button set
    super(owner, Intl.intl("Snapshot Properties"), 9);
    d_outFile = outFile;
    d_mv = mv;
    d_pyro = sim;

    d_dlgPanel = super.getDialogPane();
    d_dlgPanel.setLayout(new GridBagLayout());

    //create the components
    d_snapshotButton = new JRadioButton(Intl.intl("EltaBex"));
    d_povrayButton = new JRadioButton(Intl.intl("POV-Ray"));
    d_antiAlias = new JCheckBox(Intl.intl("Anti-alias"));
    d_shadows = new JCheckBox(Intl.intl("Shadows"));
    d_povFile = new JCheckBox(Intl.intl("Export POV File"));
    d_exportTypeTitle = new TitleSeparator(Intl.intl("Render Program"));
    d_widthField = ValueFields.intFld();
    d_heightField = ValueFields.intFld();
    d_useWindowSizeButton = new JButton(Intl.intl("Use window size"));

    // The two radio buttons pick the renderer; doModal reads only whether the built-in one is
    // selected.
    new guiButtonGroup(new AbstractButton[]{d_snapshotButton, d_povrayButton});
    LinkStatus.link(d_povrayButton, new Component[]{d_antiAlias, d_shadows, d_povFile});

    //set the initial properties for all of the components
    setInitialProperties();

    //build the panel
    buildPanel();
  }//constructor()





  /**
   *  Run the screen shot dialog.  This will cause the screen shot to be taken
   *  and saved.
   *
   *@return    The dialog result (1 if OK was hit)
   */
  @Override
  public int doModal() {
    // Rendering happens only on OK. Any other result is returned without writing a file.
    int result = super.doModal();

    if (result == guiDialog.OK) {
      d_pyro.beginWaitCursor();

      // Neither path checks whether d_outFile already exists.
      if (d_snapshotButton.isSelected()) takeShot();
      else {
        //rendering with POV-Ray could take a while
        runPOV();
      }

      d_pyro.endWaitCursor();
    }//if(yes)

    return result;
  }//doModal()




  /**
   *  This method builds the contents of this dialog.
   *
   */
  private void buildPanel() {

    guiLabel sizeL = new guiLabel(Intl.intl("Size") + ":");
    guiLabel eltaBexL = new guiLabel(Intl.intl("(fast, medium quality)"));
    guiLabel povrayL = new guiLabel(Intl.intl("(slow, high quality)"));
    guiLabel x = new guiLabel("x");

    //make the panel where the user picks the size of the image
    guiPanel sizePanel = new guiPanel(new GridBagLayout());
    int row = 0;
    row++;
    GridBagUtil.add(sizePanel, sizeL, 0, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(sizePanel, d_widthField, 1, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(sizePanel, x, 2, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(sizePanel, d_heightField, 3, row, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(sizePanel, d_useWindowSizeButton, 4, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

    //make the panel where the user picks EltaBex or POV-Ray
    guiPanel progPanel = new guiPanel(new GridBagLayout());
    row = 0;
    GridBagUtil.add(progPanel, d_exportTypeTitle, 0, row, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

    GridBagUtil.add(progPanel, d_snapshotButton, 0, ++row, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(progPanel, eltaBexL, 1, row, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

    GridBagUtil.add(progPanel, d_povrayButton, 0, ++row, 1, 1, 0, 12, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(progPanel, povrayL, 1, row, 1, 1, 0, 6, 2, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);


    //add the various check boxes
    guiPanel povPanel = new guiPanel(new GridBagLayout());
    row = 0;
    GridBagUtil.add(povPanel, d_antiAlias, 0, row, 1, 1, 0, 24, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(povPanel, d_shadows, 1, row, 1, 1, 0, 0, 6, 6, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(povPanel, d_povFile, 2, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

    //add the size panel to the main panel
    row = 0;
    GridBagUtil.add(d_dlgPanel, sizePanel, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_dlgPanel, progPanel, 0, ++row, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_dlgPanel, povPanel, 0, ++row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
  }//buildPanel()




  /**
   *  This method sets the initial properties for all of the components of this
   *  dialog.
   *
   */
  private void setInitialProperties() {

    //set up the constraints on the value fields
    if (PyroPrefs.getBoolean(PyroPrefs.LastScreenShotPyroButton)) {
      // The selection has not been restored yet, so the range follows the renderer used last. The
      // built-in generator is capped at its maximum size, and POV-Ray at 5000000 per side.
      Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
      d_widthField.setFilter(IntVR.between(1, maxSize.width, true, true));
      d_heightField.setFilter(IntVR.between(1, maxSize.height, true, true));
    }//if EltaBex button was used previously
    else {
      d_widthField.setFilter(IntVR.between(1, 5000000, true, true));
      d_heightField.setFilter(IntVR.between(1, 5000000, true, true));
    }//if POV button was used previously
    d_widthField.setColumns(5);
    d_heightField.setColumns(5);

    //fill in the size from the view
    fillSizeFromView();

    //now get the last screen shot size from the preferences
    try {
      // Both values are read before either is set, so if either fails to parse, both fields keep
      // the view size filled in above.
      int ssWidth = PyroPrefs.getInt(PyroPrefs.LastScreenShotWidth);
      int ssHeight = PyroPrefs.getInt(PyroPrefs.LastScreenShotHeight);
      d_widthField.setValue(ssWidth);
      d_heightField.setValue(ssHeight);
    }
    catch (NumberFormatException e) {
    }

    d_useWindowSizeButton.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e){
        fillSizeFromView();
      }
    });

    //restore the last used render program and POV-Ray options
    boolean pyroButton = PyroPrefs.getBoolean(PyroPrefs.LastScreenShotPyroButton);
    // Selection is set programmatically here and fires no action event, so the POV-Ray options are
    // enabled or disabled directly.
    d_snapshotButton.setSelected(pyroButton);
    d_povrayButton.setSelected(!pyroButton);
    d_antiAlias.setSelected(PyroPrefs.getBoolean(PyroPrefs.POVScreenShotAntiAlias));
    d_antiAlias.setEnabled(!pyroButton);
    d_shadows.setSelected(PyroPrefs.getBoolean(PyroPrefs.POVScreenShotShadows));
    d_shadows.setEnabled(!pyroButton);
    d_povFile.setSelected(PyroPrefs.getBoolean(PyroPrefs.POVScreenShotPOVFile));
    d_povFile.setEnabled(!pyroButton);

    d_snapshotButton.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e){
        // The generator's maximum is read again on each switch back, so the range follows the
        // current generator.
        Dimension maxSize = d_mv.getScreenshotGenerator().getMaximumSize();
        d_widthField.setFilter(IntVR.between(1, maxSize.width, true, true));
        d_heightField.setFilter(IntVR.between(1, maxSize.height, true, true));
      }
    });

    d_povrayButton.addActionListener(new ActionListener(){
      @Override
      public void actionPerformed(ActionEvent e){
        //MegaPOV must be available to render with POV-Ray
        String megaPovLocation = PyroPrefs.getString(PyroPrefs.PREF_MPOVLOCATION);
        // A missing or nonexistent MegaPOV path sends the choice back to the built-in renderer.
        // setSelected fires no action event, so the size filter stays as it was before this click.
        if(megaPovLocation == null || !(new File(megaPovLocation).exists())){
          JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                                        Intl.intl("The location specified for MegaPOV is invalid.  Please specify a valid file by\n" +
                                                  "going to \"File->Preferences.\""),
                                        Intl.intl("Invalid MegaPOV File Specified"),
                                        JOptionPane.ERROR_MESSAGE);
          d_snapshotButton.setSelected(true);
          return;
        }//if MegaPOV location is invalid


        //MegaPOV can only write PNG, TGA and PPM files
        String ext = FilenameManager.getExtension(d_outFile.getName());
        if(!ext.equalsIgnoreCase("png") &&
           !ext.equalsIgnoreCase("tga") &&
           !ext.equalsIgnoreCase("targa") &&
           !ext.equalsIgnoreCase("ppm")    ){
          JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                                        Intl.intl("Only PNG, TGA, and PPM files may be output by MegaPOV."),
                                        Intl.intl("Invalid File Type"),
                                        JOptionPane.ERROR_MESSAGE);
          d_snapshotButton.setSelected(true);
          return;
        }
        // POV-Ray sizes are filtered from below only, unlike the built-in generator's maximum.
        d_widthField.setFilter(IntVR.above(1, true));
        d_heightField.setFilter(IntVR.above(1, true));
      }
    });

  }//setInitialProperties()


  private void fillSizeFromView(){
    // The fields are filled from the render component's current pixel size, from both the
    // constructor and the "Use window size" button.
    d_widthField.setValue(d_mv.getRenderComponent().getWidth());
    d_heightField.setValue(d_mv.getRenderComponent().getHeight());
  }//fill the size fields given the selected view size


  /**
   *  This method takes a screen shot in POV-Ray (high fidelity) mode.
   */
  private void runPOV() {

    // Options are read before writing so the same values are stored as preferences afterwards.
    int width = d_widthField.getValue();
    int height = d_heightField.getValue();
    boolean antiAlias = d_antiAlias.isSelected();
    boolean shadows = d_shadows.isSelected();
    boolean povFile = d_povFile.isSelected();

    //write the POV-Ray file
    POVRayWriter.writePOVRayFile(d_pyro, d_outFile.getAbsolutePath(), width, height, antiAlias, shadows, povFile);

    //save the current setting for pov anti aliasing, shadows, and pov file
    //and save the width and height
    PyroPrefs.set(PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false);
    PyroPrefs.set(PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false);
    // A false here makes the next dialog open with POV-Ray selected and the POV-Ray size range.
    PyroPrefs.set(PyroPrefs.POVScreenShotAntiAlias, Boolean.valueOf(antiAlias), false);
    PyroPrefs.set(PyroPrefs.POVScreenShotShadows, Boolean.valueOf(shadows), false);
    PyroPrefs.set(PyroPrefs.POVScreenShotPOVFile, Boolean.valueOf(povFile), false);
    //and save the last feature used to make the screen shot
    PyroPrefs.set(PyroPrefs.LastScreenShotPyroButton, Boolean.valueOf(false), true);
  }//runPOV()




  /**
   *  This method takes a screen shot using the built in screen shot generator
   *  (medium fidelity mode, fast).
   *
   */
  private boolean takeShot() {

    // The generator's size must be set before writeFile, since the fields may differ from the view
    // size.
    d_mv.getScreenshotGenerator().setSize(d_widthField.getValue(),
                                          d_heightField.getValue());

    //write the screen shot file
    d_mv.getScreenshotGenerator().writeFile(d_outFile.getAbsolutePath());

    //save the last properties
    PyroPrefs.set(PyroPrefs.LastScreenShotWidth, d_widthField.getValue(), false);
    PyroPrefs.set(PyroPrefs.LastScreenShotHeight, d_heightField.getValue(), false);

    //and save the last feature used to make the screen shot
    PyroPrefs.set(PyroPrefs.LastScreenShotPyroButton, Boolean.valueOf(true), true);

    //repaint the view
    d_mv.getRenderComponent().repaint();
    // The result is always true, and doModal ignores it.
    return true;
  }//takeShot()



}//SnapshotDialog
