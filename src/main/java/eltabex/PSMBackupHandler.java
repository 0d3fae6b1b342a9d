package eltabex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import eltabex.io.EltaBexObjectOutputStream;

import thunderheadeng.gui.ModelBackup;

/** Backup Handler for PyroModel files */

public class PSMBackupHandler implements ModelBackup.IHandler
{
    /** Saves the PyroModel to the input file. If the save fails it passes up
    * the exception. A read lock on the model is held while saving. */
    @Override
    public void save(File saveFile) throws Exception
    {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        // The read lock is held until the stream is closed, so the model cannot change mid-write.
        try (PyroMod.Lock lock = pyMod.beginRead())
        {
            ObjectOutputStream oos = null;
            try
            {
                // If the constructor throws, oos stays null and the finally block skips the close.
                oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(saveFile)));
                pySim.writeModel(pySim.getMediator(), oos);
                ObjectOutputStream toClose = oos;
                oos = null;
                toClose.close();
            } catch (Exception t)
            {
                //passes up the exception
                throw t;
            } finally
            {
                 if (oos != null)
                 {
                    try {
                        // A close failure is only printed, so it never replaces an exception
                        // already thrown by writeModel.
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                 }
            }
        }
    }
}
