/*
 * Command-line tool that reads one file whole and writes its bytes to another. It demands exactly
 * three arguments but uses only the second and third: arguments x a.class b.bin read a.class and
 * write b.bin. Exit status is -1 for a wrong argument count or a read error and 0 otherwise.
 */
package eltabex.legacy_2012_1.thunderheadeng.license2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SecretClass
{
    public static void main(String[] args)
    {
        File inFile;
        byte data[] = null;
        FileInputStream is;
        byte encData[];
        String inFilename;
        String outFilename;

        if(args.length!=3)
        {
            System.out.println("Usage: java eltabex.legacy_2012_1.thunderheadeng.util.SecretClass <infile> <outfile>");
            System.exit(-1);
        }

        inFilename = args[1];
        outFilename = args[2];

        //  create a File object for the filename
        inFile = new File(inFilename);

        //  read input data
        is = null;
        data = null;

        try
        {
            is = new FileInputStream(inFile);

            //  read data from file
            int numBytes = is.available();
            // The buffer is sized by available() and filled by one read call; an empty input gives
            // a zero-length array and so an empty output file.
            data = new byte[numBytes];
            is.read(data);
            is.close();
        }
        catch(IOException e2)
        {
            System.out.println("Error reading from the class file: "+inFile.getPath());
            System.out.println("Make sure this file is compiled and the .class file is in the "+
							   "location given above.");
            System.exit(-1);
        }

        //  data is written out unchanged
        encData = data;

        // destination file is where the .class file will be written
        File outFile=null;
        try
        {
            outFile = new File(outFilename);
            FileOutputStream os = new FileOutputStream(outFile);
            os.write(encData);
            os.flush();
            os.close();
            System.out.println("SecretClass successfully encrypted into file: "+outFile.getPath());
        }
        catch(IOException e)
        {
            if (outFile!=null)
                System.out.println("Error writing output file: "+outFile.getPath());
        }
        // Also reached after a write error, so the process reports status 0 in that case too.
        System.exit(0);
    }	
}
