package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.boot.WepsBootException.BootExceptionType;
import usda.weru.bootstrap.gui.BootOptionsDialog;
import usda.weru.bootstrap.gui.DownloadProgressDialog;
import usda.weru.bootstrap.gui.ServerTimeoutDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;
import usda.weru.util.Log4jWepsConfigurationFactory;

/**
 * Also handles uncaught exceptions for the boot process. Any such exception interrupts the boot
 * thread and clears the installed data and code files.
 */
public class BootLoader implements Thread.UncaughtExceptionHandler {

	protected final Logger logger = LogManager.getLogger();
	protected final String dataServerEndpoint = System.getProperty("weps.dataServerEndpoint", "https://infosys.ars.usda.gov"),
			serverUrl = dataServerEndpoint + "/csip-weps-dataHandler/d/dataHandler/1.1";
	protected static final String BOOT_LOADER_VERSION = "2.0.25";
	protected static final int MAX_LOG_LENGTH = 2000000;

	/**
	 * Total number of install/update attempts for a full install. Attempts are numbered 0 through
	 * 3 in runUpdateAndLaunch.
	 */
	protected final int installUpdateRetryCnt = 4;

	protected String logFileName;

	protected ConfigData configData;
	protected String workingDirName, wepsDirFullName, libDirFullName, workingDirFullName, databaseDirFullName,
			buildDirFullName, mainConfigFileName, buildVersionUrlName;
	protected ArrayList<String> runCmd;
	protected boolean isNRCSMode, isNrcsDevMode, isIntlMode, isDailyMode;

	protected DownloadProgressDialog downloadDlg;
	protected JDialog loaderModelessDialog;
	protected ServerTimeoutDialog serverTimeoutDialog;

	JarInstaller jarInstaller;
	CsipDownloadInterface csipDownloadInterface;
	UrlDownloadInterface urlDownloadInterface;
	JnlpManager jnlpManager;

	Thread bootLoaderThread = null;

	static {
		// force defined properties and resources *before* any log4j code is executed
		System.setProperty("log4j.configurationFactory", Log4jWepsConfigurationFactory.class.getName());
		System.setProperty("log4j.configurationFile", "usda/weru/util/log4jWeps.xml");
		System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
	}

	/**
	 * Instantiates a new bootstrap.
	 */
	public BootLoader() {
		// Captures the constructing thread so uncaughtException can interrupt it. In main this is
		// the thread that later runs runBootloader.
		bootLoaderThread = Thread.currentThread();
		downloadDlg = new DownloadProgressDialog();
		logFileName = null;
		jarInstaller = null;
		csipDownloadInterface = null;
		urlDownloadInterface = new UrlDownloadInterface(downloadDlg);
		jnlpManager = new JnlpManager(urlDownloadInterface, downloadDlg);
		loaderModelessDialog = null;
		serverTimeoutDialog = null;
		isNRCSMode = false;
		isNrcsDevMode = false;
		isIntlMode = false;
		isDailyMode = false;
		// Windows roaming profile path, which matches the Windows-only check in main. All
		// per-build folders are created below it.
		wepsDirFullName = System.getProperty("user.home") + "/AppData/Roaming/.weps/";
		runCmd = new ArrayList<String>();
	}

	/**
	 * Perform initialization functions.
	 * 
	 * @return true, if successful
	 */
	public boolean initialize() {
		// Installs this object as the handler for every thread without its own, so failures on
		// worker threads also end the boot.
		Thread.setDefaultUncaughtExceptionHandler(this);

		// New Log File naming and log file BOOTSTRAP REV
		logFileName = About.getWepsHome().getAbsolutePath() + "/.weps/WEPS_Bootloader/log/WebStartBoot.log";

		// fix log4j2.xml data and initialize logging
		boolean logReset = WepsBootUtils.checkLogLength(logFileName, MAX_LOG_LENGTH);

		// The factory is null if log4j was not configured through it. Logging then keeps its
		// default file name.
		Log4jWepsConfigurationFactory logFactory = Log4jWepsConfigurationFactory.getCurrentFactory();
		if (logFactory != null) {
			logFactory.updateLogFileName(logFileName);
		} else {
			logger.error("Log4jWepsConfigurationFactory value is null, cannot reset logfile name to:" + logFileName);
		}

		// log length check and show on dialog
		if (logReset) {
			logger.info("Log length truncated");
		}

		downloadDlg.setBootLoaderVersionStr("version " + BOOT_LOADER_VERSION);

		logger.info("\n\n--- New bootloader invocation ---\n");
		logger.info("Bootloader version:" + BOOT_LOADER_VERSION);
		logger.info("Java version: " + System.getProperty("java.version"));

		return true;
	}

	/**
	 * Run the bootstrap.
	 * This is the main execution sequence of the bootloader ex:
	 * 1: process startup options dialog
	 * 2: set the installation build version
	 * 3: set version specific paths
	 * 4: initialize version specific configdata
	 * 5: install and or update jar files
	 * 6: check if run after install
	 * 7: set startup and runtime java parameters
	 * 8: spawn the WEPS interface
	 * 
	 * @throws WepsBootException
	 */
	public int runBootloader() throws WepsBootException {
		logger.info("Starting WEPS bootloader execution");
		String versionLine;
		String versionFolderName;
		String versionFolderPrefix;

		// process the startup dialog
		boolean skipBuildSelect = false;
		String bootVersionName;
		String[] installChoices = WepsBootUtils
				.readBootVersionNames(wepsDirFullName + "WEPS_Bootloader/WEPS_Bootloader_choices.cfg");
		// A missing or unreadable choices file yields no names. The dialog is then skipped and the
		// first default build is installed/updated and launched as choice 0.
		if (installChoices.length <= 0) {
			// error in reading config file - use default
			skipBuildSelect = true;
			installChoices = WepsBootUtils.getBootDefaultVersionNames();
		}

		int bootChoice = 0;
		if (!skipBuildSelect) {
			BootOptionsDialog optionsDlg = new BootOptionsDialog();
			optionsDlg.setBootLoaderVersion("version " + BOOT_LOADER_VERSION);
			optionsDlg.setVersions(installChoices);
			optionsDlg.setVisible(true);

			bootChoice = optionsDlg.getOption();
			bootVersionName = optionsDlg.getVersion();
		} else {
			bootVersionName = installChoices[0];
		}

		logger.info("Bootloader options: version: '" + bootVersionName + "' choice: " + bootChoice);

		//@formatter:off
		boolean isInstallUpdate = true;
		// Only choice 1 leaves both isInstallUpdate and isLaunchOnly true. The launch-only error
		// branch below depends on that pairing.
		boolean isLaunchOnly = true;
		int retVal = 1;
		switch (bootChoice) {
			case 0: // install/update and launch
				isLaunchOnly = false;
				break;
			case 1: // launch only
				// Keeping this dialog makes runFinish wait before disposing it, so the message
				// stays visible after the GUI is spawned.
				loaderModelessDialog = WepsBootUtils.showWsBootDialogModeless("Starting Weps interface...");
				break;
			case 2: // uninstall
				isInstallUpdate = false;
				break;
			case 3: // cancel
				logger.info("User cancel from options dialog.");
				retVal = -1;
				break;
			default:
				retVal = -1;
		}
		//@formatter:on

		if (bootChoice < 3) {
			// Choices 0 to 2 enter here and start from success. Uninstall changes it to 1, and any
			// exception changes it to -1.
			retVal = 0; // run was successful
			try {
				WepsBootUtils.initRunCommand(runCmd);

				// Sets workingDirName and the mode flags that updatePaths and the jnlp manager
				// read. It must come before updatePaths.
				setBuildVersion(bootVersionName);

				updatePaths();
				jnlpManager.setBuildType(workingDirName, isIntlMode, dataServerEndpoint);

				// read the build version at the download URL
				versionLine = WepsBootUtils.processBuildVersion(buildVersionUrlName,
						buildDirFullName + "buildCodeVerARS.txt");
				versionFolderPrefix = "devWS_";
				if (isNRCSMode)
					versionFolderPrefix = "devWSNRCS_";
				// For example, versionLine "1234" in ARS mode gives "<user weps
				// root>/devWS_1234/".
				versionFolderName = About.getUserWepsRoot().getAbsolutePath() + "/" + versionFolderPrefix + versionLine
						+ "/";
				configData = WepsBootUtils.initConfigData(mainConfigFileName, versionFolderName, dataServerEndpoint);

				// global system parameters
				WepsBootUtils.setSystemUserDir(workingDirFullName);

				// also need a check for if weps gui is still running from install
				// and disable the install/uninstall weps buttons

				// version displayed on the bootLoader progress bar
				downloadDlg.setName("Installing: " + bootVersionName);

				jarInstaller = new JarInstaller(libDirFullName, workingDirName, configData, urlDownloadInterface,
						jnlpManager, downloadDlg, isIntlMode);
				jarInstaller.initInstallDirs(false);

				// Stops here if uncaughtException has interrupted this thread, before anything is
				// installed.
				WepsBootUtils.checkInterrupted();

				if (isInstallUpdate) {
					downloadDlg.appendMsgTxtLine("New WebStart WEPS build version to be installed: " + versionLine);
					// Launch-only (choice 1) passes false, which skips every download and only
					// reads the local jnlp data.
					runUpdateAndLaunch(installUpdateRetryCnt, !isLaunchOnly);
				} else {
					downloadDlg.appendMsgTxtLine("WebStart WEPS build version to be uninstalled: " + versionLine);
					runUninstall();

					// A positive result marks an uninstall. main turns it into exit code 0, but
					// runFinish is called without the forced delay.
					retVal = 1;
				}

				WepsBootUtils.checkInterrupted();
			} catch (Exception e) {
				retVal = -1;
				if (e instanceof WepsBootException) {
					WepsBootException wEx = (WepsBootException) e;
					// This message applies only to launch-only. After an install attempt, a
					// not-installed failure falls through to the general error branch.
					if (isInstallUpdate && isLaunchOnly
							&& wEx.getType() == BootExceptionType.BootWepsFailedNotInstalled) {
						logger.error("Run Weps failed: not installed.");
						WepsBootUtils.showWsBootDialogOk("ERROR: Unable to run WEPS.\n" + "Version: " + workingDirName
								+ "\nWeps version not installed.", JOptionPane.ERROR_MESSAGE);
					} else if (wEx.getType() == BootExceptionType.NoInternetConnection
							|| wEx.getType() == BootExceptionType.DownloadBuildVersionFailed) {
						serverTimeoutDialog = new ServerTimeoutDialog();
						serverTimeoutDialog.setVisible(true);
						serverTimeoutDialog.setAlwaysOnTop(true);

						serverTimeoutDialog.setAutoRequestFocus(true);

						logger.error("No internet connection.");

						// Offers to launch the build already on disk when the server cannot be
						// reached.
						handleServerTimeOutDialogResponse();

					} else if (wEx.getType() == BootExceptionType.InstallFailedRetries
							|| wEx.getType() == BootExceptionType.ReadBuildVersionFailed) {
						downloadDlg.appendMsgTxtLine("ERROR: Unable to install/launch WEPS, exiting...");
						downloadDlg.appendMsgTxtLine(e.getMessage());
						logger.error("Unable to install/launch WEPS, exiting...");
						logger.error(e.getMessage());
						WepsBootUtils.showWsBootDialogOk("ERROR: Unable to install/launch WEPS.\n" + e.getMessage()
								+ "\nCheck the internet connection.", JOptionPane.ERROR_MESSAGE);
					} else if (wEx.getType() == BootExceptionType.UninstallFailed) {
						WepsBootUtils.showWsBootDialogOk("ERROR: Unable to uninstall WEPS.\n" + e.getMessage() + "\n",
								JOptionPane.ERROR_MESSAGE);
					} else if (wEx.getType() == BootExceptionType.ReadJnlpFailed) {
						downloadDlg.appendMsgTxtLine("ERROR: Unable to read local jnplp files, exiting...");
						downloadDlg.appendMsgTxtLine(e.getMessage());
						logger.error("Unable to read local jnplp files, exiting...");
						logger.error(e.getMessage());
						WepsBootUtils.showWsBootDialogOk("ERROR: Unable to read local jnplp files.\n" + e.getMessage()
								+ "\nCannot proceed.", JOptionPane.ERROR_MESSAGE);
					} else if (wEx.getType() == BootExceptionType.Interrupted) {
						// The interrupt can arrive before updatePaths has set this path. In that
						// case there is nothing to clear.
						if (workingDirFullName != null) {
							WepsBootUtils.clearInstalledWepsDataFiles(workingDirFullName);
							WepsBootUtils.clearInstalledWepsCodeFiles(workingDirFullName);
						}
					} else {
						downloadDlg.appendMsgTxtLine(e.getMessage());
						logger.error("Unable to install/launch WEPS (general error), exiting...");
						logger.error(e.getMessage());
						WepsBootUtils.showWsBootDialogOk("ERROR: Unable to install/launch WEPS.\n" + e.getMessage(),
								JOptionPane.ERROR_MESSAGE);
					}
				} else {
					if (!isInstallUpdate) {
						downloadDlg.appendMsgTxtLine("ERROR: Uninstall failed, exiting...");
						downloadDlg.appendMsgTxtLine(e.getMessage());
						logger.error("Uninstall failed, exiting...");
						logger.error(e.getMessage());
						e.printStackTrace();
						WepsBootUtils.showWsBootDialogOk("ERROR: Unable to uninstall WEPS\n" + e.getMessage(),
								JOptionPane.ERROR_MESSAGE);
					} else {
						logger.error("Unexpected error, exiting...");
						logger.error(e.getMessage());
						e.printStackTrace();
						WepsBootUtils.showWsBootDialogOk("ERROR: Unable to uninstall WEPS\nUnexpected error:\n" + e.getMessage(),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		return retVal;

	}

	/**
	 * Run update and launch.
	 * Run the most recently installed build exe,
	 * Do not check for or install new build
	 * Do not use startup options prompt.
	 */
	public void runWepsWithoutInstall(String versionName) {
		try {
			loaderModelessDialog = WepsBootUtils.showWsBootDialogModeless("Launching Weps");

			// One attempt with no install: only local jnlp data is read before launch.
			runUpdateAndLaunch(1, false);
		} catch (Exception e) {
			WepsBootUtils.showWsBootDialogOk("ERROR: Unable to run WEPS\n" + e.getMessage(),
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// Always waits the full delay so the modeless launch message can be read.
			runFinish(true);
		}
	}

	/**
	 * Dispose the bootloader dialogs, optionally after a delay.
	 */
	public void runFinish(boolean doDelay) {
		// delay before exit if was minimal run
		if (doDelay || loaderModelessDialog != null) {
			// Six-second pause. It applies after a successful run or whenever the modeless launch
			// dialog is showing.
			WepsBootUtils.sleep(6000);
		}

		if (loaderModelessDialog != null) {
			loaderModelessDialog.dispose();
		}

		downloadDlg.dispose();
	}
	
	public void handleServerTimeOutDialogResponse(){
		if (serverTimeoutDialog != null) {
			int retVal = serverTimeoutDialog.getReturnValue();

			// A return value of 0 chooses launching the existing install. Any other value just
			// ends the boot.
			if (retVal == 0) {
				if (WepsBootUtils.checkWepsDataDirsExist(workingDirFullName)
						&& WepsBootUtils.checkWepsCodeDirsExist(libDirFullName)) {
					try {
						logger.info("Running Weps after no internet");
						// runWepsWithoutInstall reports its own errors and finishes the dialogs
						// itself.
						runWepsWithoutInstall(workingDirName);
					} catch (Exception e) {
					}
				} else {
					logger.info("Running Weps after no internet failed, not installed");
					WepsBootUtils.showWsBootDialogOk("ERROR: WEPS is not installed. Exiting...",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Create protected lock file.
	 * This prevents more than one session from running at any time.
	 *
	 * @return true, if successful
	 */
	protected boolean lockInstance() {
		final String lockFileName = wepsDirFullName + "WEPS_Bootloader/wepslock.txt";
		try {
			final File lockFile = new File(lockFileName);

			final File parentFolder = new File(lockFile.getParent());
			if (!parentFolder.exists()) {
				parentFolder.mkdirs();
			}

			if (!lockFile.exists()) {
				lockFile.createNewFile();
			}
			final RandomAccessFile lockRandomAccessFile = new RandomAccessFile(lockFile, "rw");
			// tryLock returns null when another process holds the lock. In that case this instance
			// must not run.
			final FileLock fileLock = lockRandomAccessFile.getChannel().tryLock();
			if (fileLock == null) { // locking failed, file is owned by other app instance
				return false;
			}
			// The file and channel stay open for the life of the JVM so the lock is kept. It is
			// released and the file deleted only at shutdown.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						fileLock.release();
						lockRandomAccessFile.close();
						lockFile.delete();
					} catch (IOException e) {
						logger.error("Unable to remove lock file: " + lockFileName);
						logger.error(e.getCause());
					}
				}
			});
			return true;
		} catch (IOException e) {
			logger.error("Unable to create and/or lock file: " + lockFileName);
			logger.error(e.getCause());
			return false;
		}
	}

	/**
	 * Function used as callback for handling bootloader uncaughtExceptions.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		// Only the cause is checked, so a user cancel counts only when it arrives wrapped in
		// another exception.
		if ((e.getCause() instanceof WepsBootException)
				&& (((WepsBootException) e.getCause()).getType() == BootExceptionType.UserCancel)) {
			LogManager.getLogger().info("User cancel from download dialog, exiting");
		} else {
			LogManager.getLogger().error("Uncaught exception, exiting");
			LogManager.getLogger().error(e);
		}
		// Interrupting the boot thread makes its next interrupt check abort the install. Partial
		// files are then cleared below.
		bootLoaderThread.interrupt();
		WepsBootUtils.clearInstalledWepsDataFiles(workingDirFullName, true);
		WepsBootUtils.clearInstalledWepsCodeFiles(workingDirFullName, true);
	}

	/**
	 * main method
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		int bootLoaderResult = -1;

		boolean isDebug = false;
		for (String arg : args) {
			if (arg.startsWith("-wsDebug"))
				isDebug = true;
		}

		String os = System.getProperty("os.name").toLowerCase();
		// TODO: add check for mac not using the os.name check
		if (!(os.contains("win")) && !isDebug) {
			System.exit(-1);
		}

		BootLoader bootLoader = new BootLoader();
		// Logging must be configured before lockInstance, which logs its failures.
		bootLoader.initialize();

		if (!bootLoader.lockInstance()) {
			WepsBootUtils.showWsBootDialogOk(
					"ERROR: The WEPS Bootloader is already running.\nThere can be only one instance.",
					JOptionPane.ERROR_MESSAGE);
		} else {
			try {
				bootLoaderResult = bootLoader.runBootloader();
				// On success the dialogs linger for the delay. On cancel or error they close at
				// once unless the modeless dialog is showing.
				bootLoader.runFinish(bootLoaderResult == 0);
				// An uninstall result (1) is a normal exit. Only negative values reach System.exit
				// as failures.
				if (bootLoaderResult > 0)
					bootLoaderResult = 0;
			} catch (Exception e) {
				bootLoader.logger.error("Unexpected error in main");
				bootLoader.logger.error(e.getMessage());
				bootLoaderResult = -1;
			}
		}

		System.exit(bootLoaderResult);
	}

	/**
	 * Set the build version to be used
	 * 
	 * @throws WepsBootException Signals that a bootstrap exception has occurred.
	 */
	protected void setBuildVersion(String installBuildName) throws WepsBootException {
		//@formatter:off
		switch (installBuildName) {
			case "NRCS Release":
				setNrcsMode();
				setBuildName("NRCS_release");
				buildVersionUrlName = dataServerEndpoint + "/wepstart/NRCS_release/buildCodeVerARS_release.txt";
				break;
			case "NRCS Pre-Release":
				setNrcsMode();
				setBuildName("NRCS_pre_release");
				buildVersionUrlName = dataServerEndpoint + "/wepstart/NRCS_pre_release/buildCodeVerARS_pre_release.txt";
				break;
			case "NRCS Daily":
				setNrcsMode();
				setBuildName("NRCS_daily");
				buildVersionUrlName = dataServerEndpoint + "/wepstart/NRCS_daily/buildCodeVerARS_daily.txt";
				break;
			// Development variants use the same build folder and version URL as the plain variant.
			// The dev flag changes only the config file and the jnlp parsing.
			case "NRCS Release Development":
				setNrcsMode();
				setBuildName("NRCS_release");
				setNrcsDevMode();
				buildVersionUrlName = dataServerEndpoint + "/wepstart/NRCS_release/buildCodeVerARS_release.txt";
				break;
			case "NRCS Pre-Release Development":
				setNrcsMode();
				setBuildName("NRCS_pre_release");
				setNrcsDevMode();
				buildVersionUrlName = dataServerEndpoint + "/wepstart/NRCS_pre_release/buildCodeVerARS_pre_release.txt";
				break;
			case "NRCS Daily Development":
				setNrcsMode();
				setBuildName("NRCS_daily");
				setNrcsDevMode();
				buildVersionUrlName = dataServerEndpoint + "/wepstart/NRCS_daily/buildCodeVerARS_daily.txt";
				break;
			// Falls through on purpose: the international flag is added, and the ARS release
			// settings below are shared.
			case "ARS International Release":
				setInternationalMode();
			case "ARS Release":
				setArsMode();
				setBuildName("ARS_release");
				buildVersionUrlName = dataServerEndpoint + "/wepstart/ARS_release/buildCodeVerARS_release.txt";
				break;
			// Falls through to the ARS pre-release settings.
			case "ARS International Pre-Release":
				setInternationalMode();
			case "ARS Pre-Release":
				setArsMode();
				setBuildName("ARS_pre_release");
				buildVersionUrlName = dataServerEndpoint + "/wepstart/ARS_pre_release/buildCodeVerARS_pre_release.txt";
				break;
			// Falls through to the ARS daily settings.
			case "ARS International Daily":
				setInternationalMode();
			case "ARS Daily":
				setArsMode();
				setBuildName("ARS_daily");
				buildVersionUrlName = dataServerEndpoint + "/wepstart/ARS_daily/buildCodeVerARS_daily.txt";
				break;
			default:
				logger.error("Invalid build choice.");
				throw new WepsBootException("Invalid build choice").setType(WepsBootException.BootExceptionType.InvalidVersion);
		}
		//@formatter:on
	}

	protected void setBuildName(String buildName) {
		workingDirName = buildName;
		About.setWsBuildName(buildName);
	}

	protected void setNrcsMode() {
		isNRCSMode = true;
		About.setWsNRCSModeFlag();
	}

	protected void setArsMode() {
		isNRCSMode = false;
		About.setWsARSModeFlag();
	}

	public void setNrcsDevMode() {
		isNrcsDevMode = true;
	}

	public void setInternationalMode() {
		isIntlMode = true;
	}

	/**
	 * sets the version-specific variable values
	 * called by:
	 * 		runBootloader
	 */
	protected void updatePaths() {
		// Build name is set again here, so About matches workingDirName even if it was set
		// directly.
		About.setWsBuildName(workingDirName);
		// For example, build "ARS_release" gives "<home>/AppData/Roaming/.weps/ARS_release/Data/".
		// The trailing slash is relied on when appending "bin/Java".
		workingDirFullName = wepsDirFullName + workingDirName + "/Data/";
		buildDirFullName = wepsDirFullName + workingDirName + "/";
		databaseDirFullName = wepsDirFullName + workingDirName + "/DataBases";
		libDirFullName = wepsDirFullName + workingDirName + "/Data/bin/Java/lib";
		mainConfigFileName = wepsDirFullName + workingDirName + "/Data/cfg/defaults/";
		// In NRCS mode the international flag is ignored. Only the dev flag chooses between
		// nrcs_dev.cfg and nrcs.cfg.
		if (isNRCSMode) {
			if (isNrcsDevMode) {
				mainConfigFileName += "nrcs_dev.cfg";
			} else
				mainConfigFileName += "nrcs.cfg";
		} else {
			if (isIntlMode)
				mainConfigFileName += "weps_intl.cfg";
			else
				mainConfigFileName += "weps.cfg";
		}
		WepsBootUtils.setSystemWorkingDirectory(workingDirFullName);
	}

	/**
	 * Run process to checks, install or update, jar files or launch Weps
	 * 
	 * @param retryCnt the number of tries to attempt a failed download.
	 * @param doInstallUpdateFlag flag to indicate if the weps code and data updater should be executed.
	 * @throws Exception generic exception mainly of type WepsBootException.
	 */
	//@formatter:off
	public void runUpdateAndLaunch(int retryCnt, boolean doInstallUpdateFlag) throws Exception {
		if (doInstallUpdateFlag) {
			csipDownloadInterface = new CsipDownloadInterface(serverUrl, buildDirFullName, workingDirFullName,
					databaseDirFullName, urlDownloadInterface, downloadDlg, isNRCSMode); // new w/dialog

			csipDownloadInterface.init();

			String localWepsDirName = System.getProperty("user.home") + "/Documents/WEPS Files/";
			WepsBootUtils.makeLocalWepsDirectories(localWepsDirName);

			// Snapshot of the run command before any jnlp parsing. Each retry, and each exception
			// that leaves the loop, restarts from it, because readAndParseJnlpFileData is given
			// runCmd.
			ArrayList<String> runCmdSave = new ArrayList<String>(runCmd);

			int installRetryNum = 0;
			while (installRetryNum < retryCnt) {
				try {
					jarInstaller.setRetryIteration(installRetryNum);

					// Without the jnlp URL, an existing install raises NoInternetConnection, which
					// leaves the loop at once. A missing install raises a data failure, which
					// clears data and retries.
					if (!jnlpManager.checkJnlpUrlConnection()) {
						// no connection to the jnlp URL, use the local jnlp data
						readAndParseJnlpFileData();
						if (WepsBootUtils.checkWepsDataDirsExist(workingDirFullName) && WepsBootUtils.checkWepsCodeDirsExist(libDirFullName)) {
							throw new WepsBootException("Install failed (internet connection), attempt launch", WepsBootException.BootExceptionType.NoInternetConnection);
						} else {
							// user does not have either code or data installed
							// must throw an exception to terminate execution/retry
							downloadDlg.appendMsgTxtLine("WEPS not previously installed, retrying install");
							throw new WepsBootException("WEPS not previously installed, retrying install", WepsBootException.BootExceptionType.InstallOrUpdateDataAndLibsFailed);
						}
					}

					jnlpManager.downloadAndInstallJnlps();
					readAndParseJnlpFileData();
					installOrUpdateDataAndLibs(installRetryNum);
					downloadDlg.setProgress(100);
					break;
				} catch (Exception e) {
					downloadDlg.setProgress(0);
					downloadDlg.setStepProgress(0);

					if (e instanceof WepsBootException) {
						WepsBootException wEx = (WepsBootException) e;
						if (wEx.getType() == BootExceptionType.InstallOrUpdateDataAndLibsFailed) {
							WepsBootUtils.clearInstalledWepsDataFiles(workingDirFullName);
						} else if (wEx.getType() == BootExceptionType.JarInstallFailed
								|| wEx.getType() == BootExceptionType.JarDownloadFailed) {
							WepsBootUtils.clearInstalledWepsCodeFiles(workingDirFullName);
						} else if (wEx.getType() == BootExceptionType.NoInternetConnection
								|| wEx.getType() == BootExceptionType.ParseJnlpFailed
								|| wEx.getType() == BootExceptionType.Interrupted) {
							// These types end the retry loop immediately and go to runBootloader's
							// handler.
							runCmd = new ArrayList<String>(runCmdSave);
							throw wEx;
						} else if (wEx.getType() == BootExceptionType.ReadJnlpFailed) {
							downloadDlg.appendMsgTxtLine("ERROR: Unable to read local jnplp files");
							downloadDlg.appendMsgTxtLine(e.getMessage());
							logger.error("Unable to read local jnplp files");
							logger.error(e.getMessage());
							WepsBootUtils.clearInstalledWepsDataFiles(workingDirFullName);
							WepsBootUtils.clearInstalledWepsCodeFiles(workingDirFullName);
						} else {
							// maybe can't connect to URL
							WepsBootUtils.clearInstalledWepsDataFiles(workingDirFullName);
							WepsBootUtils.clearInstalledWepsCodeFiles(workingDirFullName);
						}
					}

					if (installRetryNum < retryCnt) {
						runCmd = new ArrayList<String>(runCmdSave);
						downloadDlg.appendMsgTxtLine("Download failed, retrying install/update.");
						logger.warn("Download failed, retrying install/update.");
					}
					installRetryNum++;
				}
			} //while

			// Reached only after every attempt failed. For example, 4 failures in a row with
			// installUpdateRetryCnt.
			if (installRetryNum >= retryCnt) {
				logger.error("All download retries failed.");
				throw new WepsBootException("All download retries failed", WepsBootException.BootExceptionType.InstallFailedRetries);
			}
		} else {
			downloadDlg.appendMsgTxtLine("Launch WEPS...");
			logger.info("Launch WEPS...");
			readAndParseJnlpFileData();
		}

		// Runs after a successful install/update, or straight after reading local jnlp data when
		// no install was requested.
		launchWeps(doInstallUpdateFlag);
	}
	//@formatter:on

	/**
	 * run uninstall mode
	 * 
	 * @throws WepsBootException Signals that a bootstrap exception has occurred.
	 */
	protected void runUninstall() throws WepsBootException {
		logger.info("Uninstalling a WEPS build.");
		downloadDlg.setVisible(true);

		try {
			uninstallWeps(false, false);
		} catch (WepsBootException ex) {
			downloadDlg.appendMsgTxtLine("Uninstall failed");
			logger.error("Uninstall failed.", ex);
			// Rewrapped as UninstallFailed so runBootloader shows the uninstall error.
			throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.UninstallFailed);
		}
	}

	/**
	 * Read and parse jnlp file data.
	 * 
	 * @throws WepsBootException the bootstrap exception
	 */
	protected void readAndParseJnlpFileData() throws WepsBootException {
		jnlpManager.readAndParseJnlpFileData(runCmd, workingDirName, mainConfigFileName, isNrcsDevMode);
		// jarInstaller is not created yet when the server could not be reached for the build version
		if (jarInstaller != null)
			jarInstaller.setCodebase(jnlpManager.getCodeBase());
	}

	/**
	 * Downloads the Weps data files if the local data is missing or not current.
	 *
	 * @param installRetryNum the current retry iteration
	 * @throws WepsBootException an exception from the data/lib download process
	 */
	protected void downloadWepsData(int installRetryNum) throws WepsBootException {
		// check for local base data file
		try {
			csipDownloadInterface.setRetryIteration(installRetryNum);

			// needed to detect copy pasting of a new build and running it w/o deleting the download folder
			boolean isDataCur = csipDownloadInterface.checkLocalDownloadVersionisCurrent();
			// Non-short-circuit & runs every check even after one has failed.
			isDataCur = isDataCur & WepsBootUtils.checkWepsDataDirsExist(workingDirFullName);
			isDataCur = isDataCur & WepsBootUtils.checkWepsMainCfgFileExist(mainConfigFileName);

			if (!isDataCur) {
				// show download box for file downloads
				downloadDlg.setVisible(true);

				// save the current Java folder
				File javaDir = new File(workingDirFullName + "bin/Java");
				// bin/Java is moved aside before the data download and put back afterwards, so
				// installed code is kept across a data refresh. A leftover temp folder from an
				// earlier attempt whose download failed is put back first.
				File tempJavaDir = new File(buildDirFullName + "WepsBoot/tmpJava");
				if (tempJavaDir.exists()) {
					FileUtils.deleteDirectory(javaDir);
					Files.move(tempJavaDir.toPath(), javaDir.toPath());
				}
				if (javaDir.exists())
					Files.move(javaDir.toPath(), tempJavaDir.toPath());

				// download the weps data
				csipDownloadInterface.doDownload(workingDirName);
				// Recorded only after a download completes. LocalDate.toString gives the
				// yyyy-MM-dd form.
				configData.setData("CD-WS-DataUpdateLast", LocalDate.now().toString());
				configData.save();

				// move back the original Java folder
				if (tempJavaDir.exists()) {
					// Whatever the download placed at bin/Java is replaced by the saved folder.
					FileUtils.deleteDirectory(javaDir);
					Files.move(tempJavaDir.toPath(), javaDir.toPath());
				}
			}

			// Set data installer complete
			downloadDlg.setStepProgress(100);

		} catch (IOException ioe) {
			logger.error("Unable to create the CSIP Download Interface.");
			downloadDlg.appendMsgTxtLine("ERROR: Unable to create the CSIP Download Interface");
			throw new WepsBootException(ioe).setType(WepsBootException.BootExceptionType.DownloadWepsDataAndLibsFailed);
		} catch (WepsBootException e) {
			logger.info("Error in the download process");
			downloadDlg.appendMsgTxtLine("ERROR: download process failed");
			// Interrupted passes through unwrapped so callers can still see its type. Other
			// failures become DownloadWepsDataAndLibsFailed.
			if (e.getType() == BootExceptionType.Interrupted) {
				throw e; // rethrow for retries or cancel
			}
			throw new WepsBootException(e).setType(WepsBootException.BootExceptionType.DownloadWepsDataAndLibsFailed);
		}
	}

	/**
	 * Downloads and installs the Weps database files.
	 *
	 * @param installRetryNum the current retry iteration
	 * @throws WepsBootException an exception from the data/lib download process
	 */
	protected void installOrUpdateDataAndLibs(int installRetryNum) throws WepsBootException {
		if (!WepsBootUtils.checkWepsDataDirsExist(workingDirFullName)) {
			File tFile = new File(workingDirFullName);

			if (!tFile.exists()) {
				tFile.mkdirs();
			}
		}

		try {
			downloadWepsData(installRetryNum);
		} catch (WepsBootException e) {
			if (e.getType() == BootExceptionType.Interrupted) {
				throw e; // rethrow for retries or cancel
			}
			// The retry loop treats this type by clearing the data files and trying again.
			throw new WepsBootException(e).setType(WepsBootException.BootExceptionType.InstallOrUpdateDataAndLibsFailed);
		}
		// Overall progress milestones: 40 after data, 50 before the code check, 80 after code, 90
		// after cleanup, 100 in the caller.
		downloadDlg.setProgress(40);

		if (!WepsBootUtils.checkWepsCodeDirsExist(libDirFullName)) {
			File libDir = new File(libDirFullName);
			libDir.mkdirs();
		}

		downloadDlg.appendMsgTxtLine("Checking for software updates");
		downloadDlg.setStepProgress(0);
		downloadDlg.setProgress(50);
		if (jarInstaller.checkUpdateRequired()) {
			downloadDlg.setVisible(true);
			downloadDlg.appendMsgTxtLine("Doing software install/update");
			logger.info("Doing software install/update");
			jarInstaller.install();
			configData.setData("CD-WS-DownloadSpeedActualAverage",
					String.format("%,.2f", downloadDlg.getSpeedAvg()));
			configData.setData("CD-WS-JarUpdateLast", LocalDate.now().toString());
			configData.save();
			downloadDlg.appendMsgTxtLine("Software install/update complete");
			logger.info("Software install/update complete");
		} else {
			downloadDlg.appendMsgTxtLine("Software updates not required");
			logger.info("Software updates not required");
		}
		downloadDlg.setStepProgress(100);
		downloadDlg.setProgress(80);

		// delete no longer needed zips
		WepsBootUtils.deleteZips(workingDirFullName, databaseDirFullName);
		downloadDlg.setProgress(90);
	}

	/**
	 * Launch the Weps GUI program
	 * 
	 * @param isInstallUpdate the install update is the module that calls this method.
	 * @throws WepsBootException Signals that a bootstrap exception has occurred.
	 */
	public void launchWeps(boolean isInstallUpdate) throws WepsBootException {
		if (WepsBootUtils.checkWepsDataDirsExist(workingDirFullName)
				&& WepsBootUtils.checkWepsCodeDirsExist(libDirFullName)) {
			downloadDlg.appendMsgTxtLine("Starting WEPS GUI");
			logger.info("Starting WEPS GUI");
			spawnWepsGui(isInstallUpdate);
		} else {
			downloadDlg.appendMsgTxtLine("WEPS not installed, cannot execute");
			throw new WepsBootException("WEPS boot failure: not properly installed",
					WepsBootException.BootExceptionType.BootWepsFailedNotInstalled);
		}
	}

	/**
	 * Spawn the Weps GUI program
	 * 
	 * @param isInstallUpdate the install update is the module that calls this method.
	 * @throws WepsBootException Signals that a bootstrap exception has occurred.
	 */
	protected void spawnWepsGui(boolean isInstallUpdate) throws WepsBootException {
		File dir = new File(workingDirFullName);

		// An empty command means no jnlp data supplied one. Starting a process would fail anyway.
		if (runCmd.isEmpty()) {
			logger.error("No run command set. Aborting.");
			throw new WepsBootException("spawn error: no run command set",
					WepsBootException.BootExceptionType.SpawnWepsRunCmdEmpty);
		}

		ProcessBuilder pb = new ProcessBuilder(runCmd);
		pb.directory(dir);
		// Merges stderr into stdout so the child process has a single output stream, which goes
		// to the bootloader's own output and so is never left unread.
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);

		String cmdLine = "";
		for (String s : runCmd) {
			cmdLine = cmdLine + " " + s;
		}

		logger.info("Startup, java command line: " + cmdLine);
		logger.info("Startup, directory = " + dir);
		System.out.println("Startup, java command line: " + cmdLine);
		System.out.println("Startup, directory = " + dir);

		try {
			// The process is not waited on. The bootloader goes on to exit while WEPS keeps
			// running.
			pb.start();
			if (!isInstallUpdate) {
				// Enabled only when launching without an install.
				ServerTimeoutDialog.enableCancelButton();
			}
		} catch (IOException ex) {
			logger.error("Error executing Weps startup.");
			logger.error(ex.getMessage());
			throw new WepsBootException("Error executing Weps startup.", ex)
					.setType(WepsBootException.BootExceptionType.SpawnWepsFailed);
		}
	}

	/**
	 * Uninstall Weps mode
	 * 
	 * @throws WepsBootException Signals that a bootstrap exception has occurred.
	 */
	protected void uninstallWeps(boolean alsoDeleteRuns, boolean uninstallAll) throws WepsBootException {
		logger.info("uninstallWeps");
		// A result of 0 confirms. The whole build folder, including its data, is then deleted.
		if (WepsBootUtils.showWsBootDialogYN(
				"WEPS will now uninstall itself and all of its local data files. \nPlease confirm.") == JOptionPane.YES_OPTION) {

			downloadDlg.setName("Uninstalling: " + workingDirName);

			Path dirPath = Paths.get(buildDirFullName);
			logger.info("Deleting build dir" + dirPath.toString());
			downloadDlg.appendMsgTxtLine("Deleting build dir: " + dirPath.toString());
			WepsBootUtils.delTree(dirPath, downloadDlg);
		} else
			logger.info("Delete build dir declined");

		downloadDlg.appendMsgTxtLine("Weps uninstall complete");
		WepsBootUtils.showWsBootDialogOk("WEPS uninstall process complete");
	}
}
