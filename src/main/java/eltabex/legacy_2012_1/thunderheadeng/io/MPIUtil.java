/*
 * Authorizes MPI by running the given mpiexec executable as child processes on a port. It first
 * asks for validation, and only if that fails does it ask who the user is, prompt for a name and
 * password, and feed them to a register run before validating again. The prompt repeats until
 * validation succeeds or the dialog is cancelled. Each run's stdout and stderr are drained by
 * InputCatcher objects on separate threads, and only stdout lines are returned; failures end as an
 * error dialog and a false result.
 */
package eltabex.legacy_2012_1.thunderheadeng.io;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import eltabex.Intl;
import eltabex.legacy_2012_1.thunderheadeng.gui.GridBagUtil;
import eltabex.legacy_2012_1.thunderheadeng.gui.MultiLineLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiDialog;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiLabel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiPanel;
import eltabex.legacy_2012_1.thunderheadeng.gui.guiTextField;

/**
 * utility class for managing mpi.
 */
public class MPIUtil
{
	/**
	 * authorizes MPI.
	 * 
	 * @param parent - parent window for showing error messages
	 * @param mpi - mpiexec executable
	 * @param mpiPort - port to run the authorization over
	 * @return whether MPI was successfully authenticated 
	 */
	public static boolean mpiAuth( final Window parent, final File mpi, final int mpiPort )
	{
		// An IOException from starting or reading a process, or an MPIAuthException from output
		// with no verdict, leaves the loop and shows one error dialog.
		try {
			if (checkValidation( mpi, mpiPort )) {
				return true;
			}
			
			final List<String> listing = listInput( mpi, mpiPort, "-whoami" );
			// The last line printed by -whoami becomes the suggested user name; with no output the
			// field starts empty.
			String name = listing.isEmpty() ? "" : listing.get( listing.size() - 1 );
			final int sep = name.indexOf( '\\' );
			// For a name such as "corp\jo" the domain part is upper-cased, giving "CORP\jo"; names
			// without a backslash are kept as printed.
			if (0 <= sep) {
				final String domain = name.substring( 0, sep );
				final String uname = name.substring( sep + 1 );
				
				name = String.format( "%s\\%s", domain.toUpperCase(), uname );
			}
			
			for (;;) {
				// Each pass builds a new dialog seeded with the original suggestion, so a
				// re-prompt does not keep what the user typed.
				final PasswordDlg dlg = new PasswordDlg( parent, name );
				if (guiDialog.OK != dlg.doModal()) {
					return false;
				}
				
				final String uname = dlg.getUser();
				if (uname.isEmpty()) {
					authError( parent, Intl.intl( "MPI requires a user name." ) );
					
					continue;
				}
				
				final char[] pw = dlg.getPassword();
				if (0 == pw.length) {
					authError( parent, Intl.intl( "MPI requires a non-blank password." ) );
					
					continue;
				}
				
				final String[] args = getMPIArgs( mpi, mpiPort, "-register" );
				final Process p = Runtime.getRuntime().exec( args, null, mpi.getParentFile() );
				final PrintWriter stdin = new PrintWriter( p.getOutputStream() );
				// The user name is written first, then the password twice, one per line; the flush
				// sends the lines before the output is drained.
				stdin.println( uname );
				stdin.println( pw );
				stdin.println( pw );
				stdin.flush();
				// Overwrites this copy of the password once it has been written to the process.
				Arrays.fill( pw, '0' ); // try to remove password from memory.
				
				// Waits for the register run to finish and discards its output; success is judged
				// only by the validation that follows.
				listInput( p, false );
				if (checkValidation( mpi, mpiPort )) {
					return true;
				}
				
				authError( parent, Intl.intl( "The password you entered is invalid." ) );
			}
		}
		catch (final MPIAuthException e) {
			String msg = e.getLocalizedMessage();
			// An empty message means validation printed only blank lines, so the generic text
			// naming the exception class is shown instead.
			if (msg.isEmpty()) {
				msg = formatException( e );
			}
			authError( parent, msg );
		}
		catch (final IOException e) {
			e.printStackTrace();
			final String msg = formatException( e );
			authError( parent, msg );
		}
		return false;
	}
	
	private static String formatException( final Exception e )
	{
		return String.format( Intl.intl( "An unknown error ocurred running mpiexec:%n%s" ), e.getClass().getSimpleName() + ": " + e.getLocalizedMessage() );
	}
	
	private static void authError( final Window parent, final String msg )
	{
		JOptionPane.showMessageDialog( parent, msg, Intl.intl( "Authorization Error" ), JOptionPane.ERROR_MESSAGE );
	}
	
	private static class MPIAuthException extends Exception
	{
		private static final long serialVersionUID = -905313115129454536L;
		
		public MPIAuthException( final String msg )
		{
			super( msg );
		}
	}
	
	/**
	 * Lines are checked in order, and the first one that starts with SUCCESS or FAIL, ignoring
	 * case, decides the result. Other non-empty lines are joined with newlines into the exception
	 * message, so output of "", "error x" with no verdict throws "error x".
	 */
	private static boolean checkValidation( final File mpi, final int port ) throws IOException, MPIAuthException
	{
		final List<String> listing = listInput( mpi, port, "-validate" );
		String exceptionMsg = "";
		for (final String line: listing) {
			System.out.println( line );
			if (line.toUpperCase().startsWith( "SUCCESS" )) {
				return true;
			}
			
			if (line.toUpperCase().startsWith( "FAIL" )) {
				return false;
			}
			if (line.isEmpty()) {
				continue;
			}
			if (!exceptionMsg.isEmpty()) {
				exceptionMsg += "\n";
			}
			exceptionMsg += line;
		}
		throw new MPIAuthException( exceptionMsg );
	}
	
	private static List<String> listInput( final File mpi, final int port, final String mpiArgument ) throws IOException
	{
		final String[] args = getMPIArgs( mpi, port, mpiArgument );
		final File dir = mpi.getParentFile();
		final Process p = Runtime.getRuntime().exec( args, null, dir );
		return listInput( p, false );
	}
	
	/**
	 * Inline mode reads stdout to its end and then stderr on the calling thread. Otherwise both
	 * streams are read at once so neither pipe fills and stalls the child, and the call waits for
	 * the process and both readers, ignoring interrupts.
	 */
	private static List<String> listInput( final Process p, final boolean inline ) throws IOException
	{
		final InputCatcher inCatcher = new InputCatcher( p.getInputStream() );
		if (inline) {
			inCatcher.run();
			new InputCatcher( p.getErrorStream() ).run();
		}
		else {
			final Thread tIn = new Thread( inCatcher );
			final Thread tErr = new Thread( new InputCatcher( p.getErrorStream() ) );
			
			tIn.start();
			tErr.start();
			
			try {
				p.waitFor();
			}
			catch (final InterruptedException e1) {
			}
			try {
				tIn.join();
			}
			catch (final InterruptedException e) {
			}
			try {
				tErr.join();
			}
			catch (final InterruptedException e) {
			}
		}
		
		// Only a stdout read error is rethrown; stderr lines and stderr errors are dropped.
		if (null != inCatcher.d_caughtError) {
			throw inCatcher.d_caughtError;
		}
		return inCatcher.d_input;
	}
	
	private static String[] getMPIArgs( final File mpi, final int mpiPort, final String arg )
	{
		// For example, port 52401 and "-validate" give the executable's absolute path,
		// "-validate", "-port", "52401".
		return new String[] { mpi.getAbsolutePath(), arg, "-port", Integer.toString( mpiPort ) };
	}
	
	/**
	 * dialog prompt for password
	 */
	private static class PasswordDlg extends guiDialog
	{
		/**
		 * the serial version id
		 */
		private static final long serialVersionUID = -466812672112895258L;

		private final JPasswordField d_password;
		
		private final guiTextField d_user;
		
		public PasswordDlg( final Window owner, final String username )
		{
			super( owner, Intl.intl( "Enter Password" ), 9 );
			
			final MultiLineLabel header = new MultiLineLabel( Intl.intl( "Please enter a password for MPI to start processes on your computer." ) );
			header.setColumns( 30 );
			final guiLabel userLabel = new guiLabel( Intl.intl( "Username:" ) );
			final guiLabel passLabel = new guiLabel( Intl.intl( "Password:" ) );
			
			this.d_user = new guiTextField( username );
			this.d_password = new JPasswordField();
			this.d_password.setEchoChar( '*' );
			
			final guiPanel panel = getDialogPane();
			panel.setLayout( new GridBagLayout() );
			// The header spans both columns of row 0; labels sit in column 0, and the fields in
			// column 1 take all the extra width through their 1.0 weight.
			GridBagUtil.add( panel, header, 0, 0, 2, 1, 0, 0, 12, 0, 0, 0.0, 0.0, GridBagConstraints.WEST );
		
			GridBagUtil.add( panel, userLabel, 0, 1, 1, 1, 0, 0, 12, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
			GridBagUtil.add( panel, this.d_user, 1, 1, 1, 1, 0, 0, 12, 0, 2, 1.0, 0.0, GridBagConstraints.WEST );
			
			GridBagUtil.add( panel, passLabel, 0, 2, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, GridBagConstraints.WEST );
			GridBagUtil.add( panel, this.d_password, 1, 2, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0, GridBagConstraints.WEST );
			
			// Every time the dialog gains focus, focus moves back to the user field.
			addWindowFocusListener( new WindowAdapter() {
				@Override
				public void windowGainedFocus( final WindowEvent e )
				{
					PasswordDlg.this.d_user.requestFocusInWindow();
				}
			} );
		}
		
		/**
		 * @return the entered password.
		 */
		public char[] getPassword()
		{
			// JPasswordField hands out a fresh array on each call, so the caller may clear it
			// without touching the field.
			return this.d_password.getPassword();
		}
		
		/**
		 * @return the entered user.
		 */
		public String getUser()
		{
			return this.d_user.getValue();
		}
	}
	
	// test method
	public static void main( final String[] args )
	{
		// Runs one authorization against a fixed executable path and port, with no parent window.
		final File mpi = new File( "C:\\Program Files\\EltaBex 2011\\fds64\\mpiexec.exe" );
		mpiAuth( null, mpi, 52401 );
	}
	
	/**
	 * input catcher.
	 */
	private static class InputCatcher implements Runnable
	{
		private final List<String> d_input;
		
		private final InputStream d_stream;
		
		/**
		 * Set when reading stops on an IOException; the lines read before the error stay in
		 * d_input.
		 */
		private IOException d_caughtError = null;
		
		public InputCatcher( final InputStream is )
		{
			this.d_stream = is;
			this.d_input = new ArrayList<String>();
		}
		
		@Override
		public void run()
		{
			try {
				final BufferedReader reader = new BufferedReader( new InputStreamReader( this.d_stream ) );
				String line = null;
				// Collects every line until end of stream; the list is only read after the thread
				// has been joined or the run has returned.
				while ((line = reader.readLine()) != null) {
					this.d_input.add( line );
				}
			}
			catch (final IOException e) {
				this.d_caughtError = e;
			}
		}
	}
}
