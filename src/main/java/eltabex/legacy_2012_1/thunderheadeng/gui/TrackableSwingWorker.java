package eltabex.legacy_2012_1.thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.Timer;

import eltabex.legacy_2012_1.thunderheadeng.util.Stopwatch;

/**
 * This extends the SwingWorker and adds the ability to see the
 * progress of the worker in a JProgressBar object.
 */
public abstract class TrackableSwingWorker extends SwingWorker implements Trackable {

  /**
   * The time interval in milliseconds when the progress bar will be updated
   * with a new value
   */
  public static final int ProgressCheckInterval = 250;


  /** This holds the timer that periodically checks the progress */
  private Timer d_progressTimer;

  /** This holds the model for the progress */
  private BoundedRangeModel d_brModel;

  /** The stopwatch is available to all subclasses */
  public Stopwatch d_sw = new Stopwatch();

  /** the flag that indicates whether or not the task is finished */
  private boolean d_isFinished;

  /*--------------------------------------------------------------------------*\
   | Ctors                                                                      |
   \*--------------------------------------------------------------------------*/

  /** Creates a new instance of TrackableSwingWorker */
  public TrackableSwingWorker() {
    super();

    // create the progress display timer
    d_progressTimer = new Timer(ProgressCheckInterval, new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        checkProgress();
      }
    });

    // create the progress model
    d_brModel = new DefaultBoundedRangeModel(0, 0, 0, 100);
  }

  /** This prepares the progress model for use */
  private void initProgressModel() {
    // Resets progress to 0 out of 100 so a restarted worker does not show the last run's values.
    d_brModel.setRangeProperties(0, 0, 0, 100, false);
  }

  /**
   * This starts the Thread worker, also starts the Timer.
   * Should be called from the EventThread to avoid concurrency problems
   */
  public void start() {
    d_isFinished = false;
    initProgressModel();
    // The timer is started before the worker thread, so the first check may run before any work.
    d_progressTimer.start();
    super.start();
  }

  /** This is called when the task is finished */
  public void finished() {
    d_progressTimer.stop();
    // also, set the progress model to done!
    System.out.println("Task completed!!!");
    // On completion the bar is forced full using the task's own total.
    d_brModel.setMaximum(getTotal());
    d_brModel.setValue(getTotal());
    d_isFinished = true;
  }

  /** This returns the finished state of the task */
  public boolean isFinished() {
    return d_isFinished;
  }

  /** stop the task if it hasn't finished on its own */
  public void interrupt() {
    // The timer stops first so no progress check follows the interruption; the model keeps its
    // last value.
    d_progressTimer.stop();
    super.interrupt();
  }

  /** Query the object for its current status */
  public void checkProgress() {
    // Maximum is set before value, since the model clips the value to the current maximum.
    d_brModel.setMaximum(getTotal());
    d_brModel.setValue(getCurrent());
  }

  /** This returns the model for the progress */
  public BoundedRangeModel getProgressModel() {
    return d_brModel;
  }

}
