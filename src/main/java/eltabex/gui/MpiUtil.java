/*
 * Starts a simulation run as one command chain (a run executable, then mpiexec, then the solver,
 * each followed by its arguments), prepares the environment, thread count and process count for
 * that run, and checks or stores MPI credentials through dialogs. Every external program,
 * including Windows tools such as sc and wmic, runs either through ProcessUtil.run, which returns
 * captured text, or through listInput, which returns stdout lines. mpiAuth drives the credential
 * path: it checks for stored credentials, test-runs mpiexec with them, and otherwise loops over a
 * password dialog, registers the entered credentials and tests again. All members are static and
 * share no state.
 */
package eltabex.gui;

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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;

import javax.security.auth.login.FailedLoginException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import eltabex.Intl;
import eltabex.domain.GridProcessUtil;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class MpiUtil {

	/**
	 * Returns the captured result of the run, or empty when the process cannot be started or
	 * ProcessUtil.run throws; timeout is in seconds and is passed straight to ProcessUtil.run.
	 */
	public static Optional<ProcessUtil.ProcessResult> runFds(
			File cwd, 
			File runFdsExe, List<String> runFdsArgs, 
			File mpiexecExe, List<String> mpiexecArgs, 
			File fdsExe, List<String> fdsArgs, 
			Map<String,String> ompEnvOpts, 
			int timeout) 
	{
			
		List<String> args = new ArrayList<>();
		args.add(runFdsExe.getPath());
		args.addAll(runFdsArgs);
		
		// mpiexec and the solver are given by file name only; the PATH set below holds their
		// parent folders, so the names resolve through PATH.
		args.add(mpiexecExe.getName());
		args.addAll(mpiexecArgs);
		
		args.add(fdsExe.getName());
		args.addAll(fdsArgs);
		
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.directory(cwd);
		// The environment inherited from this JVM is emptied first, so the child sees only the
		// OpenMP options and the PATH added next; PATH is put last and so replaces any PATH entry
		// in ompEnvOpts.
		MpiUtil.scrubEnvMpi(pb.environment());
		pb.environment().putAll(ompEnvOpts);
		// origPath is empty, so PATH holds only the listed folders joined by the path separator,
		// in order and with duplicates dropped.
		pb.environment().put("PATH", buildEnvPath("", 
				fdsExe.getParentFile().getPath(),
				mpiexecExe.getParentFile().getPath(),
				System.getenv("WINDIR"),
				System.getenv("WINDIR") + "\\system32"));

        // Environment, command line and working directory are printed to stdout before the process
        // starts.
        System.out.println("ENV:  " + pb.environment());
		System.out.println("CMD:  " + buildCmdStr(pb.command()));
		System.out.println("WDIR: " + pb.directory());

		try {
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start(), timeout);
			return Optional.of(pr);
		} catch (Exception e) {
			e.printStackTrace();
			return Optional.empty();
		}
	}

	/**
	 * Removes every entry from the map, not only MPI-related ones; callers pass a ProcessBuilder
	 * environment so the child starts with no inherited variables.
	 */
	public static void scrubEnvMpi(Map<String, String> env) {
		env.clear();
	}

	/**
	 * Appends the folders to origPath, dropping repeated folders while keeping their first
	 * position. Example on Windows: origPath "C:\a" and folders "X", "Y", "X" give "C:\a;X;Y". A
	 * null origPath returns only the joined folders; an empty origPath, or one already ending in
	 * the separator, gets no extra separator.
	 */
	public static String buildEnvPath(String origPath, String... addFolders) {
		Collection<String> noDups = new LinkedHashSet<>(Arrays.asList(addFolders));
		StringBuilder sb = new StringBuilder();
		for (String addFolder : noDups) {
			if (sb.length() > 0)
				sb.append(File.pathSeparator);
			sb.append(addFolder);
		}
		if (origPath == null)
			return sb.toString();
		if (!origPath.isEmpty() && !origPath.endsWith(File.pathSeparator))
			return origPath + File.pathSeparator + sb.toString();
		else
			return origPath + sb.toString();
	}

	/**
	 * The I_MPI_WAIT_MODE system property overrides the default value; each OpenMP variable is
	 * added only when its flag is set, and its text is passed through unchecked.
	 */
	public static Map<String, String> getMpiEnvEx(FDSRunMonitor.OpenMpOptions omp) {
		Map<String,String> env = new LinkedHashMap<>();
		if (System.getProperty("I_MPI_WAIT_MODE") != null) {
			env.put("I_MPI_WAIT_MODE", System.getProperty("I_MPI_WAIT_MODE"));
		} else {
			env.put("I_MPI_WAIT_MODE", "1");
		}
		if (omp.numThreadsFlag)
			env.put("OMP_NUM_THREADS", omp.numThreads);
		if (omp.stacksizeFlag)
			env.put("OMP_STACKSIZE", omp.stacksize);
		return env;
	}

	/**
	 * Returns 1 when the thread-count flag is off or the text is not an integer, otherwise the
	 * parsed value, which may be zero or negative.
	 */
	public static int getNumOpenMPThreads(FDSRunMonitor.OpenMpOptions omp) {
		int numThreads = 1;
		if (omp.numThreadsFlag) {
			try {
				numThreads = Integer.parseInt(omp.numThreads);
			} catch (Exception e) {
				return numThreads;
			}
		}
		return numThreads;
	}

	/**
	 * Process count for a run. Example: with 8 enabled meshes on a machine reporting 4 processors,
	 * ONE_PROC gives 1, PER_CORE gives 4 and PER_MESH gives 8; zero meshes give 1 for every rule.
	 */
	public static int getNumProcs(GridProcessUtil.PROC_COUNT processAllocRule, int numEnabledMeshes) {
		if (GridProcessUtil.PROC_COUNT.ONE_PROC == processAllocRule) {
			return 1;
		} else if (GridProcessUtil.PROC_COUNT.PER_CORE == processAllocRule) {
			int numCores = Runtime.getRuntime().availableProcessors();
			return Math.min(Math.max(1, numEnabledMeshes), numCores);
		} else if (GridProcessUtil.PROC_COUNT.PER_MESH == processAllocRule) {
			return Math.max(1, numEnabledMeshes);
		} else {
			assert false : "Unknown process allocation parameter.";
			return 1;
		}
	}

	/**
	 * Runs wmic with a 1-second timeout and parses the first run of digits in its stdout, so only
	 * the first number in the output is returned; any failure, or output with no digits, gives
	 * empty.
	 */
	public static Optional<Integer> getNumPhysicalCores() {
		//  This call is brittle...there is no way to say whether the output text will match the expected pattern or not.
		try {
			ProcessBuilder pb = new ProcessBuilder("wmic", "cpu", "get", "NumberOfCores");
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start(), 1);
			try (Scanner scan = new Scanner(pr.stdout)) {
				String found = scan.findWithinHorizon("\\d+", pr.stdout.length());
				if (found != null) {
					return Optional.of(Integer.parseInt(found));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Optional.empty();
	}

	/**
	 * Joins the arguments with spaces for display only, quoting any argument that contains a
	 * space: ["a b", "c"] gives "\"a b\" c". Quotes already inside an argument are not escaped.
	 */
	public static String buildCmdStr(List<String> args) {
		StringBuilder fullCmd = new StringBuilder();
		for (String arg : args) {
			if (fullCmd.length() != 0)
				fullCmd.append(" ");
			if (arg.contains(" "))
				fullCmd.append("\"" + arg + "\"");
			else
				fullCmd.append(arg);
		}
		return fullCmd.toString();
	}

	/**
	 * Returns 0 when sc reports the service as RUNNING. Otherwise it shows a dialog and returns
	 * the index of the chosen button (0 for Ignore, 1 for Cancel), or JOptionPane.CLOSED_OPTION if
	 * the dialog is closed, so 0 means either running or ignored. The mpiexec argument is not
	 * used.
	 */
	public static int testHydraServiceReady(Window parent, File mpiexec) {
		ProcessBuilder pb = new ProcessBuilder("sc", "query", "EltaBex MPI Hydra Service");
		try {
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start());
			if (!pr.stdout.contains("RUNNING")) {
				throw new Exception(pr.stderr);
			}
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append(Intl.intl("Error connecting to MPI process manager (hydra service):"));
			sb.append(System.lineSeparator());
			sb.append(e.getLocalizedMessage());
			e.printStackTrace();
			return JOptionPane.showOptionDialog(
					parent, 
					sb.toString(), 
					Intl.intl("Hydra Service Warning"), 
					JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.WARNING_MESSAGE, null, 
					new String[] { Intl.intl("Ignore"), Intl.intl("Cancel") }, 
					Intl.intl("Ignore")
					);
		}
		return 0;
	}

	/**
	 * Returns true only when stderr is empty and stdout starts with SUCCESS. Empty stderr with
	 * FAIL returns false with no dialog; any other output, or a launch failure, shows an error
	 * dialog and also returns false.
	 */
	public static boolean testMpiCredentialsPresent(Window parent, File mpiexec) {
		//  CMD_LINE> mpiexec.exe -validate
		//  The output from "mpiexec -validate" is split between stdout and stderr.
		ProcessBuilder pb = new ProcessBuilder(mpiexec.getPath(), "-validate");
		MpiUtil.scrubEnvMpi(pb.environment());
		try {
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start());
			if (pr.stderr.isEmpty() && pr.stdout.startsWith("SUCCESS")) {
				return true;
			} else if (pr.stderr.isEmpty() && pr.stdout.startsWith("FAIL")) {
				return false;
			} else {
				throw new Exception(pr.stderr + System.lineSeparator() + pr.stdout);
			}
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append(Intl.intl("Error validating stored credentials:"));
			sb.append(System.lineSeparator());
			sb.append(e.getLocalizedMessage());
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, sb.toString(), "MPIEXEC -VALIDATE", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	
	/**
	 * Test-runs "mpiexec hostname" with a 20-second limit and the environment cleared. The checks
	 * run in order, so a timeout is reported before credential text is examined. Rejected
	 * credentials become a dialog whose result is returned; every other failure is thrown to the
	 * caller.
	 */
	public static boolean validateMpiAuth(Window parent, File mpiexec) throws Exception {
		//  Run a test using the credentials from the user.
		ProcessBuilder pb = new ProcessBuilder(mpiexec.getPath(), "hostname");
		MpiUtil.scrubEnvMpi(pb.environment());
		try {
			ProcessUtil.ProcessResult pr = ProcessUtil.run(pb.start(), 20);
			//  There are three common errors that we want to handle differently.
			//  #1 - something else went wrong, like the hydra services is not started
			//  #2 - the supplied authorization credentials were incorrect
			//  #3 - rank 0 was not started correctly, probably due to mismatched versions of MPI or bad DLLs
			//  SUCCESS = We can exit and use these credentials
			if (!pr.success) {
				// pr.success is false only when the process did not exit within the limit.
				StringBuffer sb = new StringBuffer();
				sb.append(Intl.intl("Error: mpiexec hostname took too long to execute"));
				sb.append(System.lineSeparator());
				sb.append(pr.stdout.trim());
				sb.append(System.lineSeparator());
				sb.append(pr.stderr.trim());
				throw new Exception(sb.toString());
			} else if (pr.stdout.contains("Credentials") && pr.stdout.contains("rejected")) {
				//  Likely credential error.
				throw new FailedLoginException(pr.stdout);
			} else if (pr.stdout.contains("bind error") || pr.stderr.contains("bind error")) {
				StringBuffer sb = new StringBuffer();
				sb.append(Intl.intl("Error starting test process using stored credentials:"));
				sb.append(System.lineSeparator());
				sb.append(pr.stdout.trim());
				sb.append(System.lineSeparator());
				sb.append(pr.stderr.trim());
				sb.append(System.lineSeparator());
				sb.append(Intl.intl("This error usually indicates multiple conflicting MPI installations."));
				throw new Exception(sb.toString());
			} else if (pr.stdout.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				sb.append(Intl.intl("Error starting test process using stored credentials:"));
				sb.append(System.lineSeparator());
				sb.append(pr.stdout.trim());
				sb.append(System.lineSeparator());
				sb.append(pr.stderr.trim());
				throw new Exception(sb.toString());
			}
			return true;
		} catch (FailedLoginException e) {
			e.printStackTrace();
			StringBuffer sb = new StringBuffer();
			sb.append(Intl.intl("Error starting test process using stored credentials:"));
			sb.append(System.lineSeparator());
			sb.append(e.getLocalizedMessage().trim());
			sb.append(System.lineSeparator());
			sb.append(System.lineSeparator());
			sb.append(Intl.intl("Click Cancel to re-enter credentials."));
			return 0 == JOptionPane.showOptionDialog(
					parent, 
					sb.toString(), 
					Intl.intl("MPI Authentication Test"), 
					JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.WARNING_MESSAGE, null, 
					new String[] { Intl.intl("Ignore"), Intl.intl("Cancel") }, 
					Intl.intl("Ignore")
					);
		}
	}

	/**
	 * Returns true once stored or newly entered credentials pass validateMpiAuth. Returns false
	 * when the user cancels the password dialog or when an exception is caught, after showing an
	 * error dialog.
	 */
	public static boolean mpiAuth(Window parent, File mpiexec) {
		try {
			if (testMpiCredentialsPresent(parent, mpiexec)) {
				if (validateMpiAuth(parent, mpiexec)) {
					return true;
				}
			}

			//  Get the name of the user from mpiexec.exe
			List<String> listing = listInput(mpiexec, getMPIArgs(mpiexec, "-whoami"));
			// The last line printed by "mpiexec -whoami" is taken as the default user name; no
			// output gives an empty name.
			String name = listing.isEmpty() ? "" : listing.get(listing.size() - 1);
			//  Uppercase the domain part:  core\xxx ==> CORE\xxx
			int sep = name.indexOf('\\');
			if (0 <= sep) {
				String domain = name.substring(0, sep);
				String uname = name.substring(sep + 1);
				name = String.format("%s\\%s", domain.toUpperCase(), uname);
			}
			// Each pass shows a new dialog; blank fields show an error and restart the pass, and a
			// failed validation also loops back to the prompt.
			while (true) { // retry loop
				PasswordDlg dlg = new PasswordDlg(parent, name);
				if (dlg.doModal() != guiDialog.OK)
					return false;
				//  If the user provided empty strings for the username or password, error out and prompt again.
				String uname = dlg.getUser();
				if (uname.isEmpty()) {
					authError(parent, Intl.intl("MPI requires a user name."));
					continue;
				}
				char[] pw = dlg.getPassword();
				if (pw.length == 0) {
					authError(parent, Intl.intl("MPI requires a non-blank password."));
					continue;
				}

				//  Store the credentials using the mpiexec -register command.
				String[] args = getMPIArgs(mpiexec, "-register");
				// The entered user name is written to the register command's stdin, followed by
				// the password on two separate lines, and then flushed.
				Process p = Runtime.getRuntime().exec(args, null, mpiexec.getParentFile());
				PrintWriter stdin = new PrintWriter(p.getOutputStream());
				stdin.println(uname);
				stdin.println(pw);
				stdin.println(pw);
				stdin.flush();
				//  Clear the password array before waiting for the process to finish.
				Arrays.fill(pw, '0');
				// Waits for registration to finish while draining its output; the lines are
				// discarded, so success is judged only by the validateMpiAuth call that follows.
				listInput(p);

				if (validateMpiAuth(parent, mpiexec)) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			String msg = formatException(e);
			authError(parent, msg);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, e.getLocalizedMessage(), Intl.intl("MPI Authentication Test"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	private static String formatException(Exception e) {
		return String.format(Intl.intl("An unknown error ocurred running mpiexec:%n%s"), e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
	}

	private static void authError(Window parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("Authorization Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Runs the command with the executable's folder as working directory and inherits this JVM's
	 * environment, unlike the methods that clear it.
	 */
	private static List<String> listInput(File mpi, String[] args) throws IOException {
		File dir = mpi.getParentFile();
		Process p = Runtime.getRuntime().exec(args, null, dir);
		return listInput(p);
	}

	/**
	 * stdout and stderr are read on separate threads while waiting, so a full pipe cannot block
	 * the process. stderr lines are read and dropped. Interrupts are ignored, and only a read
	 * error from stdout is rethrown.
	 */
	private static List<String> listInput(Process p) throws IOException {
		InputCatcher inCatcher = new InputCatcher(p.getInputStream());
		Thread tIn = new Thread(inCatcher);
		Thread tErr = new Thread(new InputCatcher(p.getErrorStream()));
		tIn.start();
		tErr.start();

		try {
			p.waitFor();
		} catch (InterruptedException e) {
		}
		try {
			tIn.join();
		} catch (InterruptedException e) {
		}
		try {
			tErr.join();
		} catch (InterruptedException e) {
		}
		// d_caughtError is read after join, so the value set by the reader thread is visible here.
		if (inCatcher.d_caughtError != null)
			throw inCatcher.d_caughtError;
		return inCatcher.d_input;
	}

	/**
	 * Reads an entire stream line by line on its own thread; d_input and d_caughtError are read by
	 * listInput only after the thread is joined.
	 */
	private static class InputCatcher implements Runnable {
		private final List<String> d_input;
		private final InputStream d_stream;
		private IOException d_caughtError = null;

		public InputCatcher(InputStream is) {
			d_stream = is;
			d_input = new ArrayList<String>();
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(d_stream));
				String line = null;
				while ((line = reader.readLine()) != null)
					d_input.add(line);
			} catch (IOException e) {
				d_caughtError = e;
			}
		}
	}

	/**
	 * Command array with the absolute path of mpiexec and a single option.
	 */
	private static String[] getMPIArgs(File mpi, String arg) {
		return new String[] { mpi.getAbsolutePath(), arg };
	}

	/**
	 * Modal dialog with a header, a user name field filled with the given name, and a masked
	 * password field.
	 */
	private static class PasswordDlg extends guiDialog {
		private static final long serialVersionUID = 8419347243881908319L;
		private final JPasswordField d_password;
		private final guiTextField d_user;

		public PasswordDlg(Window owner, String username) {
			super(owner, Intl.intl("Enter Password"), 9);

			MultiLineLabel header = new MultiLineLabel(Intl.intl("Please enter a password for MPI to start processes on your computer."));
			header.setColumns(30);

			guiLabel userLabel = new guiLabel(Intl.intl("Username:"));
			guiLabel passLabel = new guiLabel(Intl.intl("Password:"));

			d_user = new guiTextField(username);
			d_password = new JPasswordField();
			d_password.setEchoChar('*');

			guiPanel panel = getDialogPane();
			panel.setLayout(new GridBagLayout());

			GridBagUtil.add(panel, header, 0, 0, 2, 1, 0, 0, 12, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(panel, userLabel, 0, 1, 1, 1, 0, 0, 12, 6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(panel, d_user, 1, 1, 1, 1, 0, 0, 12, 0, 2, 1.0, 0.0, 17);
			GridBagUtil.add(panel, passLabel, 0, 2, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
			GridBagUtil.add(panel, d_password, 1, 2, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 17);

			// Each time the dialog gains focus, focus moves to the user name field.
			addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(WindowEvent e) {
					d_user.requestFocusInWindow();
				}
			});

		}

		/**
		 * Returns the characters of the password field; mpiAuth overwrites the array it receives
		 * after writing it to the register process.
		 */
		public char[] getPassword() {
			return d_password.getPassword();
		}

		public String getUser() {
			return d_user.getValue();
		}
	}
}
