package usda.weru.bootstrap.boot;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Dialog;
import java.awt.Dialog.ModalityType;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.boot.WepsBootException.BootExceptionType;
import usda.weru.bootstrap.gui.DownloadProgressDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;

/**
 * This is a general utilities class used by the Weps bootstrap process.
 * 
 * This class contains many low-level utility functions and constants that are
 * used in the WEPS MSI bootstrap procedures.
 */
public class WepsBootUtils {
	/**
	 * Seconds; multiplied by 1000 where used.
	 */
	public static final int CONNECTION_TIMEOUT = 10; // in seconds for URL operations
	public static final int READ_BUFFER_SIZE = 8192; // bytes per batch when reading data
	
	protected static final Logger logger = LogManager.getLogger(WepsBootUtils.class);
	
	/**
	 * Removes the XML like tags from the line.
	 * 
	 * Removes argument tags from passed string. Although single line, this
	 * whole function should be replaced with proper XML parser someday.
	 * 
	 * @param line the string to process
	 * @return the processed string
	 */
	public static String stripTags(String line) {
		// Remove the argument tags.
		String strippedLine = line.replace("<argument>", "");
		strippedLine = strippedLine.replace("</argument>", "");
		strippedLine = strippedLine.trim();
		return strippedLine;
	}
	
	/**
	 * Initializes the command line to default values.
	 * 
	 * Calling this clears out any additions made by the
	 * parseJnlpConfigLine function to the passed in command list and rebuilds
	 * it to the defaults. If you are building multiple calls to parseJnlpConfigLine
	 * from the input stream, call this when first entering the loop so you
	 * get only one set. The runCmd has 4 entries initially:
	 *   java
	 *   -jar
	 *   ./bin/Java/weps.gui-webstart.jar
	 *   -cfg
	 *
	 * @param runCmd	Current command line built up.
	 */
	public static void initRunCommand(ArrayList<String> runCmd) {
		runCmd.clear();
		// build the run command
		runCmd.add("java");
		runCmd.add("-jar");
		runCmd.add("./bin/Java/weps.gui-webstart.jar");
		// Kept last so that the first argument parseJnlpConfigLine adds becomes the value of -cfg.
		runCmd.add("-cfg");  // this is expected to be at the end
	}
	
	/**
	 * Checks that the base Weps code directory exists and holds at least two entries.
	 * 
	 * @param libDirFull
	 * @return
	 */
	public static boolean checkWepsCodeDirsExist(String libDirFull) {
		boolean retVal = true;
		File libDir = new File(libDirFull != null ? libDirFull : "");
		if (libDirFull == null || !libDir.exists()) {
			retVal = false;
		}
		// Fewer than two entries in the directory counts as not installed.
		if (!libDir.isDirectory() || libDir.list().length < 2) {
			retVal = false;
		}
		if (retVal == false) {
			logger.info("Weps code dirs do not exist");
		}
		return retVal;
	}
	
	/**
	 * Checks if the Weps data files are installed.
	 * 
	 * This is a 'shallow' check that only verifies the existence of the
	 * cfg folder below the working directory.
	 * @param workingDirFull
	 * @return
	 */
	public static boolean checkWepsDataDirsExist(String workingDirFull) {
		boolean retVal = true;
		// workingDirFull must end with a separator, since "cfg" is appended directly.
		if (workingDirFull == null || !new File(workingDirFull + "cfg").exists()) {
				retVal = false;
				logger.info("Weps data dirs do not exist");
			}
		return retVal;
	}

	/**
	 * Checks if the main Weps config file exists.
	 * @param mainConfigFileName
	 * @return
	 */
	public static boolean checkWepsMainCfgFileExist(String mainConfigFileName) {
		boolean retVal = new File(mainConfigFileName).exists();
		if (retVal == false) {
			logger.info("Weps cfg file does not exist:"+mainConfigFileName);
		}
		return retVal;
	}
	
	/**
	 * Compares the installed dataset against the minimum version required.
	 * @return
	 */
	public static boolean compareInstalledWepsDataVer(String minDataVer, String workingDirFull) {
		boolean retVal = false;
		// An empty minimum version returns false, and so does a missing version file, since
		// getInstalledWepsDataVer then returns "".
		if (minDataVer.length() > 0) {
			String installVer = WepsBootUtils.getInstalledWepsDataVer(workingDirFull);
			logger.info("checkInstalledWepsDataVer: Specified version:"+minDataVer+" Installed version:"+installVer);
			if (installVer.length() > 0) {
				Integer[] checkVerArray = WepsBootUtils.parseDataVersion(minDataVer);
				Integer[] installVerArray = WepsBootUtils.parseDataVersion(installVer);
				if (installVerArray[0] > checkVerArray[0]) { // Major
					retVal = true;
				} else if (installVerArray[0].intValue() == checkVerArray[0].intValue()) {
					if (installVerArray[1] > checkVerArray[1]) { // Minor
						retVal = true;
					} else if (installVerArray[1].intValue() == checkVerArray[1].intValue()) {
						if (installVerArray[2] >= checkVerArray[2]) { // Release
							retVal = true;
						} else {
							// Installed data is too old
						}
					} else {
						// Installed data is too old
					}
				} else {
					// Installed data is too old
				}
			}
		}
		return retVal;
	}

	/**
	 * Deletes the local Zip files from processing the new bundle.
	 * @param workingDirFull
	 * @param databaseDirFull
	 */
	public static void deleteZips(String workingDirFull, String databaseDirFull) {
		// workingDirFull is concatenated directly and must end with a separator, while
		// databaseDirFull gets "/" added.
		File dataZip = new File(workingDirFull + "Data.zip");
		File databaseZip = new File(databaseDirFull + "/Databases.zip");
		if (dataZip.exists()) {
			dataZip.delete();
		}
		if (databaseZip.exists()) {
			databaseZip.delete();
		}
	}
	
	/**
	 * Parses the data version string into a Integer array
	 * 
	 * @param verString
	 * @return a array with the version string values, Major, Minor, Release
	 */
	public static Integer[] parseDataVersion(String verString) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		int idx1 = 0;
		// The string must hold at least two dots and numeric parts; otherwise substring or
		// Integer.valueOf throws. "7.0.0" gives {7, 0, 0}, and "10.2.15" gives {10, 2, 15}.
		int idx2 = verString.indexOf(".");
		list.add(Integer.valueOf(verString.substring(idx1, idx2)));
		idx1 = idx2+1;
		idx2 = verString.indexOf(".", idx2+1);
		list.add(Integer.valueOf(verString.substring(idx1, idx2)));
		idx1 = idx2+1;
		list.add(Integer.valueOf(verString.substring(idx1)));
		return list.toArray(new Integer[0]);
	}
	
	public static void clearInstalledWepsDataFiles(String workingDirFull) {
		clearInstalledWepsDataFiles(workingDirFull, false);
	}
	
	public static void clearInstalledWepsDataFiles(String workingDirFull, boolean deleteOnExit) {
		File cfgDir = new File(workingDirFull + "cfg");
		// This is the same file getInstalledWepsDataVer reads, so once it is deleted that method
		// returns "" and compareInstalledWepsDataVer returns false.
		File verFile = new File(workingDirFull + "/../dataHandler/dataHandler.csip-weps-data-version.txt");
		try {
			if (deleteOnExit) {
				// Deletion is deferred to JVM exit, for files that may still be in use now.
				FileUtils.forceDeleteOnExit(verFile);
				FileUtils.forceDeleteOnExit(cfgDir);
			} else {
				Files.deleteIfExists(verFile.toPath());
				FileUtils.deleteDirectory(cfgDir);
			}
		} catch (IOException ex) {
		}
	}

	public static void clearInstalledWepsCodeFiles(String workingDirFull) {
		clearInstalledWepsCodeFiles(workingDirFull, false);
	}

	public static void clearInstalledWepsCodeFiles(String workingDirFull, boolean deleteOnExit) {
		File jarDir = new File(workingDirFull + "bin/Java/");
		try {
			if (deleteOnExit) {
				FileUtils.forceDeleteOnExit(jarDir);
			} else {
				FileUtils.deleteDirectory(jarDir);
			}
		} catch (IOException ex) {
		}
	}
	
	/**
	 * Gets the installed data version.
	 * @param workingDirFull - the full path name of the WorkingDir containing the data handler version file
	 * @return
	 */
	public static String getInstalledWepsDataVer(String workingDirFull) {
		// looks for the installed version file: workingDir/../dataHandler/dataHandler.csip-weps-data-version.txt
		String verString = "";
		File verFile = new File(workingDirFull + "/../dataHandler/dataHandler.csip-weps-data-version.txt");
		if (verFile.exists()) {	
			try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
				verString = Objects.toString(reader.readLine(), "");
				logger.info("getInstalledWepsDataVer: file ver:"+verString);
				// if we have the long format version string, strip out just the version info
				// like: 20200930-1751|CropRotationVol7 v 7.0.0|xSoilVol4 v 4.0.0|TillageVol5 v 5.0.0
				if (verString.length() > 3 && verString.contains(" v ")) {
					// This keeps what follows the first " v " in the line, up to the next "|".
					verString = verString.substring(verString.indexOf(" v ")+3).split("\\|")[0];
				}
			} catch (FileNotFoundException ex) {
			} catch (IOException ex) {
			}
		}

		return verString;
	}

	/**
	 * Loads the needed configuration file information into the configuration manager.
	 * 
	 * @param mainConfigFile - path/name of primary config file that contains default values for all
	 * 						   used values, plus a few needed magic ones like the CD-SCloader tags
	 * @param devWSFolder - the location of any user specific configuration file
	 * @return
	 */
	public static ConfigData loadConfigData(String mainConfigFile, String devWSFolder) {
		// mainConfigFile is expected to be the <path><north_central><cfg><filename>
		// example:  autoupdate-manager/north_central/cfg/nrcs-msi-full-develop.cfg
		
		// TFile allows the use of paths that start with '/' which indicates local path starting point (user.dir)
		TFile mainConfig = new TFile(mainConfigFile).getCanOrAbsFile();
		logger.info("loadConfigData: mainConfigFile = "+mainConfigFile);

		// This is a plain concatenation, so devWSFolder must end with a separator. For
		// "autoupdate-manager/north_central/cfg/nrcs-msi-full-develop.cfg" the user file is
		// devWSFolder + "nrcs-msi-full-develop.cfg".
		String userConfig = devWSFolder + mainConfig.getName();
		if (userConfig == null) {
			logger.info("userConfig is null.");
			logger.info("Null userConfig set to: "+userConfig);
		}
		logger.info("userConfig set to: " + userConfig);
		ConfigData.getDefault().load(mainConfig, new TFile(userConfig).getCanOrAbsFile());
		return ConfigData.getDefault();
	}

	/**
	 * Initializes and loads ConfigData with appropriate defaults
	 * 
	 * @param mainConfigFileName - the default name containing all required keys
	 * @param versionFolderName - the name of the folder containing any user settings file (Desktop)
	 * @param dataServerEndpoint - the Endpoint from the current Auto-update manager config
	 * @return - the loaded configData object
	 */
	public static ConfigData initConfigData(String mainConfigFileName, String versionFolderName,
			String dataServerEndpoint) {
		ConfigData configData = WepsBootUtils.loadConfigData(mainConfigFileName, versionFolderName);
		// override the installer endpoint info
		configData.setData("CD-WS-InstallerEndpoint",
				dataServerEndpoint);
		// override the dataHandler endpoint info
		configData.setData("CD-SC-dataHandler-endpoint",
				dataServerEndpoint);
		return configData;
	}
	
	/**
	 * Makes any local folders needed by the project.
	 * @param localWepsDir
	 */
	public static void makeLocalWepsDirectories(String localWepsDir) {
		File projDir = new File(localWepsDir+"Project.wpj");
		File runsDir = new File(localWepsDir+"Project.wpj/Runs");
		File cropsDir = new File(localWepsDir+"LocalDB/crops");
		File manDir = new File(localWepsDir+"LocalDB/man");
		File opsDir = new File(localWepsDir+"LocalDB/operations");
		File skelDir = new File(localWepsDir+"LocalDB/skel");
		File soilDir = new File(localWepsDir+"LocalDB/soil/SDM");
		if (!projDir.exists()) {
			logger.info("Local folders don't exist, creating them.");
			// First time, create everthing
			projDir.mkdirs();
		}
		// Must insure existence of folders
		runsDir.mkdirs();
		cropsDir.mkdirs();
		manDir.mkdirs();
		opsDir.mkdirs();
		skelDir.mkdirs();
		soilDir.mkdirs();		
	}
	
	/**
	 * Returns the current version number from file at buildVersionUrlName.
	 * @param buildVersionUrlName
	 * @param localVersionFileName
	 * @return
	 * @throws usda.weru.bootstrap.boot.WepsBootException
	 */
	public static String processBuildVersion(String buildVersionUrlName, String localVersionFileName) throws WepsBootException {
		// get the current build version from file at buildVersionUrlName
		//  download the file to the local file at localVersionFileName
		String versionLine = "";
		WepsBootUtils.downloadBuildVersionFile(buildVersionUrlName, localVersionFileName);
		File buildFile = new File(localVersionFileName);
		int major = -1; int minor = -1; int release = -1;
		try {
			Scanner in = new Scanner(buildFile);
			versionLine = in.hasNextLine() ? in.nextLine().trim() : "";
			logger.info("Build version from buildCodeVersARS.txt file: "+versionLine);
			in.close();
			// "1.2.3" is the shortest well-formed line at 5 characters. Shorter lines are rejected
			// before parsing.
			if (versionLine.length() < 5) {
				logger.error("Build version line not formatted properly.");
				throw (new WepsBootException("Build version line not formatted properly.").setType(
						BootExceptionType.ReadBuildVersionFailed));
			}
			Integer[] version = WepsBootUtils.parseDataVersion(versionLine);
			major = version[0]; minor = version[1];	release = version[2];
			// The parsed version is published through About's build properties for later readers.
			About.getBuildProperties().setProperty("version.major", Integer.toString(major));
			About.getBuildProperties().setProperty("version.minor", Integer.toString(minor));
			About.getBuildProperties().setProperty("version.release", Integer.toString(release));
		} catch (FileNotFoundException ex) {
			logger.error("Unable to read build version.");
			throw (new WepsBootException(ex).setType(BootExceptionType.ReadBuildVersionFailed));
		}
		return versionLine;
	}
	
	/**
	 * Downloads the build version file to the local file for
	 * local storage in the PC data folders.
	 * @param buildVersionUrlName
	 * @throws usda.weru.bootstrap.boot.WepsBootException
	 */
	private static void downloadBuildVersionFile(String buildVersionUrlName, String localVersionFileName) 
			throws WepsBootException {
		try (BufferedInputStream in = new BufferedInputStream(new URL(buildVersionUrlName).openStream())) {
			File localFile = new File(localVersionFileName);
			
			// Create the directory path to the local file
			File parentFolder = new File(localFile.getParent());
			if (!parentFolder.exists()) {
				parentFolder.mkdirs();
			}

			// The local copy is replaced on every call.
			if (localFile.exists()) {
				localFile.delete();
			}
			FileOutputStream fileOut = new FileOutputStream(localFile);
			final byte buffer[] = new byte[READ_BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = in.read(buffer, 0, READ_BUFFER_SIZE)) != -1) {
				fileOut.write(buffer, 0, bytesRead);
			}
			fileOut.close();
		} catch (FileNotFoundException fnf) {
			logger.error("Unable to download version file.");
			throw (new WepsBootException(fnf).setType(BootExceptionType.DownloadBuildVersionFailed));
		} catch (IOException ioe) {
			logger.error("Unable to read version file:");
			throw (new WepsBootException(ioe).setType(BootExceptionType.DownloadBuildVersionFailed));
		}
	}

	/**
	 * Blindly deletes a folder tree and all files below.
	 * 
	 * There is no way of interrupting the delete once started.
	 * @param treePath
	 * @throws usda.weru.bootstrap.boot.WepsBootException
	 */
	public static void delTree(Path treePath, DownloadProgressDialog downloadDlg) throws WepsBootException {
		downloadDlg.appendMsgTxtLine("Deleting WEPS application files: "+treePath);
		logger.info("Deleting WEPS application files: "+treePath);
		ArrayList<Exception> caughtErrors = new ArrayList<Exception>();
		try {
			// Errors are collected rather than thrown so the walk keeps deleting as much as it
			// can. Directories are removed in postVisitDirectory, after their contents.
			Files.walkFileTree(treePath, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					try {
						Files.delete(file);
					} catch (IOException ex) {
						caughtErrors.add(ex);
					}
					// Progress advances once per file and once per directory, whether or not the
					// delete succeeded.
					downloadDlg.incProgress();
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
					try {
						Files.delete(dir);
					} catch (IOException ex) {
						caughtErrors.add(ex);
					}
					downloadDlg.incProgress();
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException ex) {
			caughtErrors.add(ex);
			logger.error("Exception in delTree:" + ex, true);
		}
		for (Exception ex : caughtErrors) {
			logger.error("Exception list in delTree:" + ex, true);
		}
		// Only the first error becomes the cause; the full list goes to the log above.
		if (!caughtErrors.isEmpty()) {
			throw (
					(new WepsBootException("DelTree failed, exception list in log", caughtErrors.get(0))).
					setType(BootExceptionType.DeleteTreeFailure));
		}
	}

	/**
	 * Returns an array holding the default build name available to the launcher.
	 * 
	 * @return
	 */
	public static String[] getBootDefaultVersionNames() {
		return new String[] {"NRCS Release"};
	}

	/**
	 * Returns the array of Weps Launcher version choice options read from the given file.
	 *
	 * Lines containing '#' are skipped. An empty array is returned if the file
	 * does not exist or has no usable lines.
	 *
	 * @param msiBuildChoiceOptionsFileName - the name of the file, on the file branch, containing MSI build version file names.
	 * @return
	 */
	public static String[] readBootVersionNames(String msiBuildChoiceOptionsFileName) {
		String[] retVal = new String[] {};
		File optionListFile = new File(msiBuildChoiceOptionsFileName);
		if (optionListFile.exists()) {
			try {
				Scanner in = new Scanner(optionListFile);
				ArrayList<String> buildNames = new ArrayList<String>();
				while (in.hasNextLine()) {
					String line = in.nextLine();
					// A '#' anywhere in the line drops the whole line. Blank lines have no '#' and
					// are kept.
					if (line.contains("#")) {
						// Skip the line as some part is commented out.
					} else {
						buildNames.add(line);
					}
				}
				in.close();
				if (buildNames.size() < 1) {
					logger.warn("WEPS bootloader choices file:"+msiBuildChoiceOptionsFileName+" is empty or has all options disabled.");
				} else {
					// build a proper length String[] from the List
					String[] newList = new String[buildNames.size()];
					for (int i = 0; i < buildNames.size(); i++) {
						newList[i] = buildNames.get(i);
					}
					retVal = newList;
				}
			} catch (FileNotFoundException ex) {
				logger.warn("WEPS bootloader choices file:"+msiBuildChoiceOptionsFileName+" not found.");
			}
		}
		return (retVal);
	}

	/**
	 * Parses the config option line read from the JNLP file.
	 * Generates the WEPS options line for the MSI version of Weps.
	 * 
	 * @param line			The current JNLP file strream line
	 * @param runCmd		The command line object
	 * @param workingDirName - the workingDir name
	 * @param mainConfigFileName -  the full path/name to the MSI version of the Weps config,
	 *                              this is what wepsMain.java is expected to load
	 * @param isNrcsDevMode - True if in developer mode
	 * @throws WepsBootException 
	 */
	public static void parseJnlpConfigLine(String line, ArrayList<String> runCmd, 
			String workingDirName, String mainConfigFileName, boolean isNrcsDevMode) throws WepsBootException {
		
		line = WepsBootUtils.stripTags(line);
		// The 'real' line that matters.
		String configLine = line.replace("<argument>", "");
		configLine = configLine.replace("</argument>", "");
		configLine = configLine.trim();
		
		// The replace hits every ".cfg" in the line, not just the file extension.
		if (isNrcsDevMode) {
			// if we used a -develop config file, fix it up
			configLine = configLine.replace(".cfg", "_dev.cfg");  // example autoupdate-manager/north_central/cfg/nrcs-msi-full-develop_dev.cfg 
		}					
		
		// Build the argument line for the run.
		runCmd.add(configLine);
		// workingDirName is like ~/Weps/ or ~/demo/
		runCmd.add("-wsBuildName");   // just the directory path (workingDir)
		runCmd.add(workingDirName);
		// Indicates to the Weps code that this is not an install.
		runCmd.add("-wsMsiBuild");	 // no additional argument expected for this option

		// Make sure that the name of the Weps config file we started with
		// matches the name used for the parsed line or bad things will happen.
		String parsedConfigName = configLine.replace("cfg/defaults/", "");
		// The name check compares the file name of mainConfigFileName with configLine minus
		// "cfg/defaults/", so "cfg/defaults/nrcs-msi-full-develop.cfg" must match a main config
		// named "nrcs-msi-full-develop.cfg". In dev mode the "_dev.cfg" name is what gets
		// compared. runCmd has already been extended when this throws.
		if (!new File(mainConfigFileName).getName().contentEquals(parsedConfigName)) {
			throw (new WepsBootException("Parsed config name does not match expected").setType(BootExceptionType.ParseJnlpFailed));
		}
	}
	
	/**
	 * Sets the working directory of the current VM.
	 * @param workingDirFull
	 * @return
	 */
	public static boolean setSystemWorkingDirectory(String workingDirFull) {
		boolean result = false;
		File directory = new File(workingDirFull).getAbsoluteFile();
		//create the directory. may or may not be needed
		if (!directory.exists()) {
			directory.mkdirs();
		}
		if (directory.exists()) {
			// setProperty returns the previous value, so this returns true only if user.dir was
			// already set.
			result = (System.setProperty("user.dir", directory.getAbsolutePath()) != null);
		}
		return result;
	}


	public static boolean setSystemUserDir(String workingDirFull) {
		File directory = new File(workingDirFull).getAbsoluteFile();
		if (directory.exists()) {
			System.setProperty("user.dir", directory.getAbsolutePath());
			logger.info("user.dir (working directory) is now set to: " + System.getProperty("user.dir"));
			return true;
		}
		logger.info("user.dir (working directory) NOT set, System.getProperty(\"user.dir\") path is currently: "+System.getProperty("user.dir"));
		return false;
	}

	public static void sleep(int ms) {
		try {
			// An interrupt ends the sleep early and is not passed on. The flag is cleared when
			// InterruptedException is thrown, so a later checkInterrupted will not see it.
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	public static int showWsBootDialogOk(String msg) {
		// will return 1 in this case
		return WepsBootUtils.showWsBootDialog(msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
				"OK"
		);
	}

	public static int showWsBootDialogOk(String msg, int msgType) {
		// will return 1 in this case
		return WepsBootUtils.showWsBootDialog(msg, msgType, JOptionPane.DEFAULT_OPTION,
				"OK"
		);
	}

	public static int showWsBootDialogYN(String msg) {
		// will return 0 in this case if yes
		return WepsBootUtils.showWsBootDialog(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
				 new String[] {"Yes", "No"}, 0
		);
	}

	public static int showWsBootDialogYN(String msg, int defaultOption) {
		// will return 0 in this case if yes; 1 if No
		return WepsBootUtils.showWsBootDialog(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
				 new String[] {"Yes", "No"}, defaultOption
		);
	}

	public static int showWsBootDialog(String msg, int msgType, int optionType, String option) {
		// will always return 1 in this case
		return WepsBootUtils.showWsBootDialog(msg, msgType, optionType, new String[] {option}, 0);
	}
	
	public static int showWsBootDialog(String msg, int msgType, int optionType,  String[] options, int defaultOption) {
		// SHOW A MESSAGE DIALOG
		int ret = 1;
		ImageIcon wepsIcon = new ImageIcon(
			new ImageIcon(About.getWeruIconImage()).getImage().getScaledInstance(50, 50, Image.SCALE_SMOOTH));
		// defaultOption must index into options, or this throws.
		JOptionPane pane = new JOptionPane(msg, msgType, optionType, wepsIcon, options, options[defaultOption]);
		JDialog dialog = pane.createDialog("Weps Boot message");
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setAlwaysOnTop(true); // toFront before setVisible
		dialog.setModalityType(ModalityType.APPLICATION_MODAL);
		dialog.setVisible(true);
		dialog.dispose();
		// Any chosen option containing "Yes" maps to 0 (YES_OPTION), and any other option maps to
		// 1. When no option was chosen the value is null and ret stays 1.
		Object o = pane.getValue();
		if (o != null) {
			// An "OK" option never contains "Yes", so single-option dialogs return 1.
			ret = ((String) o).contains("Yes") ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
		}
		return ret;
	}
	
	public static JDialog showWsBootDialogModeless(String msg) {
		// SHOW A MESSAGE DIALOG that floats.
		ImageIcon wepsIcon = new ImageIcon(
				new ImageIcon(About.getWeruIconImage()).getImage().getScaledInstance(50, 50, Image.SCALE_SMOOTH));
		// With an empty options array no buttons are shown. setVisible does not block for a
		// modeless dialog, so the caller gets the dialog back and must dispose of it.
		JOptionPane pane = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, wepsIcon, new String[] {});
		JDialog dialog = pane.createDialog("Weps Boot message");
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); 
		dialog.setAlwaysOnTop(true); // toFront before setVisible
		dialog.setModalityType(ModalityType.MODELESS);
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Gets the protocol portion of the url
	 * @param url - the string containing the url to work on
	 * @return the url portion before the "://"
	 */
	public static String getUrlProtocol(String url) {
		return(url.substring(0, url.indexOf("://")));
	}

	/**
	 * Strips the protocol portion of the url
	 * @param url - the string containing the url to work on
	 * @return the url portion starting with the "://"
	 */
	public static String stripUrlProtocol(String url) {
		return(url.substring(url.indexOf("://")));
	}
	
        /**
         * get the name of a URL
         * @param url
         * @return 
         */
        public static String getURLFileName (URL url){
            // "/a/b/Data.zip" gives "Data.zip".
            File f = new File(url.getFile());
            return f.getName();
        }
	
	/**
	 * Remove duplicate entries from the String arraylist, keeping the first occurrence
	 * @param oldList the arraylist to process
	 * @return the arraylist with duplicates removed
	 */
	public static ArrayList<String> removeDupes(ArrayList<String> oldList) {
		ArrayList<String> newList = new ArrayList<String>();
		for (int i = 0; i < oldList.size(); i++) {
			// contains makes this quadratic in the list size. The first occurrence wins and order
			// is kept.
			if (!newList.contains(oldList.get(i))) {
				newList.add(oldList.get(i));
			}
		}
		return newList;
	}
	
	/**
	 * Checks the length of the log and truncates it to approximately the max size
	 * 
	 * @param logFileName - the full path name of the log file
	 * @param logLengthMax - the maximum size in bytes of the file to allow
	 * @return 
	 */
	public static boolean checkLogLength(String logFileName, int logLengthMax) {
		boolean retVal = false;
		if (logFileName != null) {
			File f = new File(logFileName);
			if (f.length() > logLengthMax) {
				// keep only the tail of the file, about 2/3 of the max length
				// renaming arbitrary name that hopefully wont be used
				if (!f.renameTo(new File(f.getParentFile(), "logTmp.bak"))) {
					// the log stays as it is rather than be cut without its copy
					return retVal;
				}
				File tmpf = new File(f.getParentFile(), "logTmp.bak");
				try {
					FileOutputStream outStream = new FileOutputStream(f);
					FileInputStream inStream = new FileInputStream(tmpf);
					// skip to the last 2/3 of the max length
					inStream.skip(tmpf.length() - (logLengthMax*2/3));
					// then skip up to the nearest newline for a clean break
					int ch;
					while ((ch = inStream.read()) != 0xA && ch != -1) {
					}
					byte[] buffer = new byte[READ_BUFFER_SIZE];
					int count;
					while ((count = inStream.read(buffer, 0, READ_BUFFER_SIZE)) > 0) {
						outStream.write(buffer, 0, count);
					}
					outStream.close();
					inStream.close();
					tmpf.delete();
					// true only when truncation ran to the end. A file at or under the max, a failed
					// rename, or any I/O error, returns false.
					retVal = true;
				} catch (FileNotFoundException ex) {
				} catch (IOException e) {
				}
			}
		}
		return retVal;
	}

	/**
	 * Gets the latest modification date of the resource
	 * @param url the url to the resource in question
	 * @return long int of the date in milliseconds
	 */
	public static long getDateMillisUrl(URL url) {
		long dateMillis;
		try {
			URLConnection con = url.openConnection();
			// getLastModified gives 0 when the header is absent, the same as on an I/O failure.
			dateMillis = con.getLastModified();
		} catch (IOException ex) {
			dateMillis = 0l;
		}
		return dateMillis;
	}
	
	/**
	 * Gets the size of the resource at this url
	 * @param urlStr url string to the resource with size obtained
	 * @return size in bytes
	 */
	public static long getLengthUrl(String urlStr) {
		long retVal = 0l;
		try {
			retVal = getLengthUrl(new URL(urlStr));
		} catch (MalformedURLException ex) {
			// suppress exception
		}
		return retVal;
	}

	/**
	 * Gets the size of the resource at this url
	 * @param url url to the resource with size obtained
	 * @return size in bytes
	 */
	public static long getLengthUrl(URL url) {
		long len;
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// This gives -1 when the length is unknown. A failure to connect gives 0 instead.
			len = con.getContentLengthLong();
		} catch (IOException ex) {
			len = 0l;
		}
		return len;
	}
	
	public static boolean testConnection(URL url) {
		boolean connected = false;
		// try to connect to url
		// if no connection within TIMEOUT then return false.
		long timeout = System.currentTimeMillis() + WepsBootUtils.CONNECTION_TIMEOUT*1000;
		while (System.currentTimeMillis() < timeout && !connected) {
			try {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(WepsBootUtils.CONNECTION_TIMEOUT*1000);
				connection.connect();
				connected = true;
			} catch (java.io.IOException io) {
				// delay to reduce connection request load
				WepsBootUtils.sleep(500);
			}
		}
		return connected;
	}

	/**
	 * Check to see if the current Thread has been interrupted.
	 * If it has, the WepsBootException with the Interrupted flag
	 * will be thrown.
	 */
	static public void checkInterrupted() throws WepsBootException  {
		// Check the current thread to see whether it has been interrupted.
		checkInterrupted(Thread.currentThread());
	}

	/**
	 * Check to see if the current thread has been interrupted.
	 * If it has, the WepsBootException with the Interrupted flag
	 * will be thrown.
	 * @param thread
	 */
	static public void checkInterrupted(Thread thread) throws WepsBootException {
		// Thread.interrupted() tests the current thread and clears its flag, so a second check
		// will not see the same interrupt.
		if (Thread.interrupted()) throw (
				new WepsBootException("URLDownload interupted")
					.setType(BootExceptionType.Interrupted));
	}

}
