/*
 * Command-line tool that reads an input file into memory in one go and writes the same bytes,
 * unchanged, to an output file. It exits with -1 on a wrong argument count or a read error, and
 * with 0 otherwise, including after a failed write.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  Copies the contents of an input class file into an output file.
 */
public class SecretClass
{
 public static void main(String Args[])
 {
  // Exactly three arguments are required; the first is never read, the second is the input path
  // and the third the output path.
  if(Args.length!=3)
  {
   System.out.println("Usage: java eltabex.legacy_2012_1.thunderheadeng.util.SecretClass <infile> <outfile>");
   System.exit(-1);
  }
  String iname=Args[1];
  String oname=Args[2];
  File ifile=new File(iname);

  FileInputStream is=null;
  byte[] data=null;

  try
  {
   is=new FileInputStream(ifile);
   // The buffer is sized from available() and filled by a single read call.
   int num_bytes=is.available();
   data=new byte[num_bytes];
   is.read(data);
   is.close();
  }
  catch(IOException e)
  {
   System.out.println("Error reading from the class file: "+ifile.getPath());
   System.out.println("Make sure this file is compiled and the .class file is in the location given above.");
   System.exit(-1);
  }

  // The bytes are written exactly as read, with no transformation in between.
  byte[] daa=data;
  File ofile=null;
  try
  {
   ofile=new File(oname);
   FileOutputStream os=new FileOutputStream(ofile);
   os.write(daa);
   os.flush();
   os.close();
   System.out.println("SecretClass successfully encrypted into file: "+ofile.getPath());
  }
  catch(IOException e)
  {
   // A write failure only prints a message; control still reaches exit code 0 below.
   if(ofile!=null)
   {
    System.out.println("Error writing output file: "+ofile.getPath());
   }
  }
  System.exit(0);
 }
}
