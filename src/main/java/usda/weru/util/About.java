/*
 * Gathers build metadata from a lazily cached /build.properties, JVM and host details, and the
 * directories WEPS uses, and getAbout joins them into a plain-text report. Directory lookups check
 * override values stored in static fields before falling back to system properties, environment
 * variables or the working directory. getUserWepsRoot is cached on first use, so setWsBuildName or
 * setUserWepsRoot must run before that to have an effect. The NRCS flag is written into the same
 * cached Properties object that getReleaseId reads. A marker file, wepsRunning.txt in the working
 * directory, is written, checked and deleted by the last four methods.
 */
package usda.weru.util;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.resources.Resources;

public class About {

	public static final String VERSION_MAJOR   = "version.major";
	public static final String VERSION_MINOR   = "version.minor";
	public static final String VERSION_RELEASE = "version.release";
	
    private static final String BUILD_NUMBER   = "build.number";
    private static final String BUILD_RELEASE  = "build.release";
    private static final String BUILD_REVISION = "build.revision";
    private static final String BUILD_DATE     = "build.date";
    private static final String BUILD_BUILDER   = "build.builder";
    private static final String BUILD_ID   = "build.id";
    private static final String RELEASE_ID     = "release.id";
    private static final String WS_NRCS_FLAG   = "release.id.NRCS.flag";

    
    /**
     * Null until getBuildProperties first runs; from then on every getter and both mode-flag
     * setters share this one object.
     */
    private static Properties c_properties = null;

    private static final Logger logger = LogManager.getLogger(About.class);
    
    /**
     * Cleared after their first message so that getWepsDatabases logs its info lines once per
     * process rather than on every call.
     */
    static boolean About_weps_db_msg_print = true;
    static boolean About_weps_db_type_msg_print = true;

    // UI variable used to set the user_Home (override default)
    private static String user_Home_path;

    // UI variable used to set the Databases path (override default)
    private static String Weps_Databases_path;

    /**
     * Get the version properties for the build, loaded once from /build.properties.
     * @return Properties
     */
    public synchronized static Properties getBuildProperties() {
        // A failed load still leaves an empty Properties object here, so the load is never retried
        // and every getter falls back to its default.
        if (c_properties == null) {
            c_properties = new Properties();
            try (InputStream in = About.class.getResourceAsStream("/build.properties")) {
                if (in == null) {
                    // A missing resource is thrown so that it reaches the same catch and warning
                    // as a read failure.
                    throw new FileNotFoundException("/build.properties");
                }
                c_properties.load(in);
            } catch (IOException ioe) {
                logger.warn("Unable to load build.properties.", ioe);
            }
        }
        return c_properties;
    }

	/**
	 * Builds the about string.
	 * @param app the application whose name is shown
	 * @param configFiles whether to include the config file paths
	 * @return
	 */
	public static String getAbout(Application app, Boolean configFiles) {

		StringBuilder buffer = new StringBuilder();
		// The whole report is built inside one try, so if any lookup throws, the text gathered up
		// to that point is still returned.
		try {

			buffer.append("Product Version: " + app.getName() + " " + getVersion() + "\n");
			buffer.append("Product Release: " + getBuildRelease() + "\n");
			buffer.append("Weps data version: " + getWepsDataVersion() + "\n");
			buffer.append("Weps Webstart build name: " + getWsBuildName()+ "\n");
			// Zero is the default when build.number is absent and -1 when it cannot be parsed, so
			// both cases print the dev block.
			if (getBuildNumber() > 0) {
				buffer.append("Build: " + getBuildNumber() + "\n");
				Date buildDate = getBuildDate();
                String date;
				// getBuildDate returns null when the date is absent or unparseable, which shows as
				// an empty value.
				if (buildDate == null) {
					date = "";
				} else {
					date = buildDate.toString();
				}
				buffer.append("Build Date: " + date + "\n");
				buffer.append("Build Revision: " + getBuildRevision() + "\n");
				buffer.append("Build Builder: " + getBuildBuilder() + "\n");
				buffer.append("Build ID: " + getBuildID() + "\n\n");
			} else {
				buffer.append("Build: dev\n");
				buffer.append("Build Date: \n");
				buffer.append("Build Revision: \n\n");
			}

			buffer.append("Java: " + About.getJava() + "\n");
			buffer.append("Java Home: " + About.getJavaHome() + "\n");
			buffer.append("JVM Arguments: " + About.getJVMArgs() + "\n");
            buffer.append("System: " + About.getSystem() + "\n");
            buffer.append("Machine: " + About.getHostName() + " (" + About.getHostAddress() + ")\n\n");

			// The download statistics are raw ConfigData values and print as-is, including null
			// when they are unset.
			buffer.append("InstallWepsData: latest download speed average: "+ ConfigData.getDefault().getData("CD-WS-DownloadSpeedActualAverage") +  " (bytes/sec) and elapsed time: "+ ConfigData.getDefault().getData("CD-WS-DownloadTimeActual")
					   + " (sec)\n\n");

			buffer.append("User: " + About.getUserName() + "\n");
			buffer.append("User Home - ${user.home}: " + (Util.getProperty("user.home"))+ "\n");
			buffer.append("User Documents - ${user.documents}: " + (Util.getProperty("user.documents")) + "\n\n");

			buffer.append("WEPS Home - ${weps.home}: " + (Util.getProperty("weps.home")) + "\n");
			buffer.append("WEPS Working Directory: " + (About.getUserWorking()) + "\n");

			buffer.append("WEPS Database relative_path - ${weps_db.rdir}: " + (Util.getProperty("weps_db.rdir")) + "\n");
			buffer.append("WEPS Database Directory - ${weps.databases}: " + (About.getWepsDatabases().getAbsolutePath()) + "\n\n");

			// configFiles is unboxed here, so a null argument throws; the catch below logs it and
			// the report stops at this point.
			if (configFiles) {
				buffer.append("Default (Master) Config: " + (nonNullFilePath(About.getConfig())) + "\n");
				buffer.append("User (Local) Config: " + (nonNullFilePath(About.getUserConfig())) + "\n\n");
			}
			buffer.append("Log: " + (nonNullFilePath(About.getLog())) + "\n");
			buffer.append("Log Config: " + (nonNullFilePath(About.getLogConfig())) + "\n\n");

			buffer.append("Project Path - ${project.path}: " + (Util.getProperty("project.path")) + "\n");
			buffer.append("Project Directory: " + (Util.getProperty("project.directory")) + "\n\n");

			buffer.append("WEPS System Operations Folder (unparsed): " + ConfigData.getDefault().getData("CD-system_oper_folder") + "\n");
			buffer.append("WEPS System Operations Folder (parsed): " + ConfigData.getDefault().getDataParsed("CD-system_oper_folder") + "\n\n");

			buffer.append("WEPS System Crop/Residue Folder (unparsed): " + ConfigData.getDefault().getData("CD-system_cropres_folder") + "\n");
			buffer.append("WEPS System Crop/Residue Folder (parsed): " + ConfigData.getDefault().getDataParsed("CD-system_cropres_folder") + "\n\n");

			buffer.append("Cligen Data: " + (Util.getProperty("cligen.data")) + "\n");
			buffer.append("Cligen Index: " + (Util.getProperty("cligen.index")) + "\n");
			buffer.append("Windgen Data: " + (Util.getProperty("windgen.data")) + "\n");
			buffer.append("Windgen Index: " + (Util.getProperty("windgen.index")) + "\n");
			} catch (Exception e) {
				logger.warn("Error creating about dialog.", e);
			}
		return buffer.toString();
	}
    
    /**
     * Prints an empty string instead of "null" for config or log files that are not set, such as
     * getLog's result.
     */
    private static String nonNullFilePath(TFile file) {
      return file != null ? file.getAbsolutePath() : "";
    }
    
    public static String getVersion() {
        // Joins the three parsed parts, for example major 2, minor 5 and release 0 give "2.5.0"; a
        // part that cannot be parsed appears as -1.
        return getMajorVersion() + "." + getMinorVersion() + "." + getReleaseVersion();
    }

    public static int getMajorVersion() {
        int major = 0;
        String text = getBuildProperties().getProperty(VERSION_MAJOR, "0");
        // A blank value becomes "0" and other values are trimmed, so " 3 " parses as 3 while "x"
        // falls into the catch and yields -1.
        text = text != null && text.length() > 0 ? text.trim() : "0";
        
        try {
            major = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            major = -1;
            logger.warn("Unable to parse build.version: " + text);
        }
        return major;
    }

    public static int getMinorVersion() {
        int minor = 0;
        // Uses the same defaults and parsing as getMajorVersion.
        String text = getBuildProperties().getProperty(VERSION_MINOR, "0");
        text = text != null && text.length() > 0 ? text.trim() : "0";
        
        try {
            minor = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            minor = -1;
            logger.warn("Unable to parse build.version: " + text);
        }
        return minor;
    }

    public static int getReleaseVersion() {
        int release = 0;
        // Uses the same defaults and parsing as getMajorVersion.
        String text = getBuildProperties().getProperty(VERSION_RELEASE, "0");
        text = text != null && text.length() > 0 ? text.trim() : "0";
        
        try {
            release = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            release = -1;
            logger.warn("Unable to parse build.version: " + text);
        }
        return release;
    }
    
    
    public static int getBuildNumber() {
        int number = 0;
        // An absent value gives 0 and an unparseable one gives -1; getAbout treats both as a
        // development build.
        String text = getBuildProperties().getProperty(BUILD_NUMBER, "0");
        text = text != null && text.length() > 0 ? text.trim() : "0";
        
        try {
            number = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            number = -1;
            logger.warn("Unable to parse build.number: " + text);
        }
        return number;
    }
    
    public static String getBuildRelease() {
    	String text = getBuildProperties().getProperty(BUILD_RELEASE, "development");
    	// A key that is present but blank also falls back to "development".
    	if (text == null || text.trim().length() == 0) {
    		text = "development";
    	}
    	return text.trim();
    }
    
    public static int getBuildRevision() {
        int number = -1;
        // Unlike the version parts, this defaults to -1 when the key is absent or blank.
        String text = getBuildProperties().getProperty(BUILD_REVISION, "-1");
        text = text != null && text.length() > 0 ? text.trim() : "-1";
        
        try {
            number = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            number = -1;
            logger.warn("Unable to parse build.revision: " + text);
        }
        return number;
    }
    
    public static String getBuildBuilder() {
    	// A blank value falls back to the same default as a missing one.
    	String text = getBuildProperties().getProperty(BUILD_BUILDER, "ARS");
    	if (text == null || text.trim().length() == 0) {
    		text = "ARS";
    	}
    	return text.trim();
    }
    
    public static String getBuildID() {
    	// A blank or missing id is reported as "unk".
    	String text = getBuildProperties().getProperty(BUILD_ID, "");
    	if (text == null || text.trim().length() == 0) {
    		text = "unk";
    	}
    	return text.trim();
    }
    
    public static java.util.Date getBuildDate() {
        String text = getBuildProperties().getProperty(BUILD_DATE, null);
        java.util.Date date = null;

        if (text != null && text.trim().length() != 0) {
            // The pattern expects the date and time joined by an underscore, with hyphens inside
            // the time; any other shape is logged and returns null.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            try {
                date = format.parse(text.trim());
            } catch (ParseException pe) {
                logger.warn("Unable to parse build.date: " + text);
                date = null;
            }
        }
        return date;
    }
    
    /**
     * Used as the directory name under .weps in getUserWepsRoot, so it must be set before that
     * root is first cached.
     */
    protected static String wsBuildname = "ARS_daily";
    
    public static  String getWsBuildName() {
	return wsBuildname;
    }
    
    public static  void setWsBuildName(String name) {
     	wsBuildname = name;
   }

    /**
     * A settable file name that this class only stores and returns.
     */
    protected  static String wsEntitiesFileName = "nrcs_WEPS_entities.ent";
    
    public static  String getWsEntitiesFileName() {
	return wsEntitiesFileName;
    }
    
    public static  void setWsEntitiesFileName(String name) {
     	wsEntitiesFileName = name;
   }

    public static String getJava() {
        // Concatenation prints "null" for any of these properties that the running JVM does not
        // define.
        return System.getProperty("java.version") + " (" + System.getProperty("sun.arch.data.model") + " bit) from " + System.getProperty("java.vendor");
    }
    
    public static String getJavaHome() {
       return System.getProperty("java.home");
    }

    public static String getJVMArgs() {
        RuntimeMXBean runtimeMxBean = ManagementFactory
                .getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        StringBuilder sb = new StringBuilder();
        // Each argument is followed by a space, so a non-empty result ends in a trailing space.
        for (String arg : arguments) {
        	sb.append(arg + " ");
            logger.debug("-Xbootclasspath: "  + arg);
        }
        return sb.toString();
    }
    
    public static float getJavaSpecificationVersion() {
        String specVersion = System.getProperty("java.specification.version");
        // The string-to-float conversion is delegated to Util.parseVersionStringToFloat.
        return Util.parseVersionStringToFloat(specVersion);
	
    }
    
    public static String getSystem() {
	// Combines OS name, version, architecture, default file encoding and default locale into one
	// line for the report.
	return System.getProperty("os.name") + " " + System.getProperty("os.version") + " running on " +
        	System.getProperty("os.arch") + "; " + System.getProperty("file.encoding") + "; " + Locale.getDefault().toString();
    } 
    
    public static String getOS() {
	return System.getProperty("os.name");
    } 

    public static String getOSVersion() {
	return System.getProperty("os.version");
    } 

    public static String getPlatform() {
	return System.getProperty("os.arch");
    } 
    
    public static TFile getConfig() {
        try {
          // Any NullPointerException from the ConfigData lookup, for example when no main file is
          // set up, is turned into a null result.
          return ConfigData.getDefault().getMainFile();
        } catch (NullPointerException npe) {
            return null;
        }
    }
    
    public static String getUserName() {
        return System.getProperty("user.name");
    }
    
    public static String getHostName() {
        try {
          return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
          // Falls back to an empty name when the local host cannot be resolved.
          return "";
        }
    }
	
	public static String getReleaseId() {
		String text = getBuildProperties().getProperty(RELEASE_ID, "dev");
		// A blank release.id falls back to "dev" just as a missing one does.
		if (text == null || text.trim().length() == 0) {
			text = "dev";
		}
		// Only the exact text "true" adds the suffix, so "dev" with the flag set becomes
		// "devNRCS".
		if (getBuildProperties().getProperty(WS_NRCS_FLAG, "false").contentEquals("true")) {
			text = text + "NRCS";
		}
		return text.trim();
	}
	
    public static String getHostAddress() {
        try {
          return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
          // Falls back to an all-zero address string when the local host cannot be resolved.
          return "0.0.0.0";
        }
    }
     
    public static TFile getUserConfig() {
        try {
          // Handled the same way as getConfig, with null returned on a NullPointerException.
          return ConfigData.getDefault().getUserFile();
        } catch (NullPointerException npe) {
            return null;
        }
    }
    
    // UI variable used to reset (override default)
    private static TFile c_logConfig; 
    
    public static TFile getLogConfig() {
        return c_logConfig;
    }
    
    public static void setLogConfig(TFile file) {
    	c_logConfig = file;
    }
    
    public static TFile getLog() {
        // Always null, so the report's Log line is always empty.
        return null;
    }
    
    public static void setUserHome(String path) {
        user_Home_path = path;
    }
     
    public static TFile getUserHome() {
    	// The override is used only when the path exists; otherwise, or when opening it throws,
    	// the JVM's user.home is returned.
    	if(user_Home_path != null ) { 
    		try { 
    			TFile userHome_file  = new TFile(user_Home_path);
    			if(userHome_file.exists() ) {
    				return userHome_file;
    			}
    		} catch (Exception e) {
    			logger.error("User Home: " + user_Home_path + " FAILED TO OPEN.");
    		} 
      	}      	  
     	
        
    	
       return new TFile(System.getProperty("user.home" ));
    }
    
    public static TFile getWepsHome() {
    	String os = System.getProperty("os.name");
    	String[] osName = os.split(" ");
    	// Only the first word of os.name is compared, so any name starting with "Windows" takes
    	// this branch.
    	if (osName[0].equalsIgnoreCase("Windows")) {
    		TFile direct = new TFile(System.getenv("APPDATA"));
    		// Each candidate is tried in turn, APPDATA then LOCALAPPDATA then the home directory,
    		// moving on only when the previous one is not writable; TEMP is returned without a
    		// write check.
    		if (!direct.canWrite()) {
    			direct = new TFile(System.getenv("LOCALAPPDATA"));
    			if (!direct.canWrite()) {
    				direct = new TFile(System.getProperty("user.home"));
    				if (!direct.canWrite()) {
    					direct = new TFile(System.getenv("TEMP"));
    				}
    			}
    		}
    		return direct;
    	} else {
    		return new TFile(System.getProperty("user.home"));
    	}
    }
    
    public static TFile getUserDocuments() {
       // Always the Documents folder under user.home, whether or not it exists.
       return new TFile(System.getProperty("user.home") + "/Documents");
    }

    // UI variable used to set the /.weps 
    private static TFile c_userWepsRoot = null;
    
    public static TFile getUserWepsRoot() {
      if (c_userWepsRoot == null) {
          // Built once and cached, for example the WEPS home directory plus ".weps/ARS_daily/"
          // with the default build name.
          c_userWepsRoot = new TFile(getWepsHome(), ".weps/" + getWsBuildName() + "/");
      }
      return c_userWepsRoot;
    }
    
    public static void setUserWepsRoot(TFile file){
      c_userWepsRoot = file;
    }
    
    /**
     * Get user specific WEPS directory for this version of WEPS
     * @return
     */
       public static TFile getUserWeps() {
         // One folder per release id and version under the root, for example "dev_2.5.0" for a dev
         // build at version 2.5.0.
         return new TFile(getUserWepsRoot(), getReleaseId() + "_" + About.getVersion());
       }
       
    public static TFile getUserWorking() {
       // The JVM's current directory, which also holds the running marker file.
       return new TFile(System.getProperty("user.dir"));
    }

    public static Image getWeruIconImage() {    	
        return Resources.getImage("weruface3.gif");
    	
    }
    
    public static void setDatabases(String path) {
        Weps_Databases_path = path;
    }
   
    private static boolean printDataBaseError = true;

	public static TFile  getWepsDatabases() {

		// The override wins only if it exists; a missing path is logged once through
		// printDataBaseError, and an exception is logged every time.
		if(Weps_Databases_path != null ) { 
			try { 
				TFile db_file  = new TFile(Weps_Databases_path);
				if(db_file.exists() ) {
					return db_file; 
				} else if (printDataBaseError) {
					logger.error("Databases path: " + Weps_Databases_path + " FAILED TO OPEN.");
					printDataBaseError = false;
				}
			} catch (Exception e) {
				logger.error("Databases path: " + Weps_Databases_path + " FAILED TO OPEN.");
			} 
		}     

		// Parse linux based file paths
		String env = System.getenv("WEPS_DATABASES");
		// A non-blank WEPS_DATABASES variable is returned without checking that it exists, on any
		// OS.
		if (env != null && env.trim().length() > 0){
			TFile envDatabases = new TFile(env);
			if (About_weps_db_msg_print ) {
				About_weps_db_msg_print = false;
				logger.info("Using WEPS_DATABASES environment variable for database location (Linux): " + envDatabases);
			}
			return envDatabases;
		}
		if (About_weps_db_msg_print ) {
			About_weps_db_msg_print = false;
			logger.info("No WEPS_DATABASES env variable set (Linux)");
		}

		// On Windows each installer location is used only if it is an existing directory;
		// otherwise the search falls through to the current directory.
		if (Util.isWindows()) { 
			TFile result = null;

			// Windows (MSI): Windows Vista and later
			String programdataPath = System.getenv("programdata");
			if (programdataPath != null && programdataPath.trim().length() > 0){
				result = new TFile(programdataPath, "USDA\\WEPS\\Databases");
				if (result.isDirectory()){
					if (About_weps_db_type_msg_print ) {
						About_weps_db_type_msg_print = false;
						logger.info("Using MSI databases (Windows Vista/7/10 etc.): " + result);
					}
					return result;
				}
			}

			// Windows (MSI): Windows XP (and earlier)
			String allusersprofilePath = System.getenv("allusersprofile");
			if (allusersprofilePath != null && allusersprofilePath.trim().length() > 0) {
				result = new TFile(allusersprofilePath, "Application Data\\USDA\\WEPS\\Databases");
				if (result.isDirectory()){
					if (About_weps_db_type_msg_print ) {
						About_weps_db_type_msg_print = false;
						logger.info("Using MSI databases (Windows XP and earlier): " + result);
					}
					return result;
				}
			}
			// The current directory is returned in canonical form when available, otherwise
			// absolute, and this line is logged on every call.
			TFile currentDir = new TFile(".").getCanOrAbsFile();
			logger.info("Which databases(1): " + currentDir);

			
		return currentDir;
		} else {
			// On non-Windows systems, with no override or environment value, the empty path
			// resolves to the current directory.
			TFile currentDir = new TFile("").getCanOrAbsFile();
			logger.info("Which databases(2): " + currentDir);
			return currentDir;
		}
	}
    

    public static void setWsNRCSModeFlag() {
    	// This changes the shared cached properties in memory, so later getReleaseId calls add the
    	// NRCS suffix.
    	getBuildProperties().setProperty(WS_NRCS_FLAG, "true");
    }
    
    public static void setWsARSModeFlag() {
    	// Any value other than "true" removes the NRCS suffix from getReleaseId.
    	getBuildProperties().setProperty(WS_NRCS_FLAG, "false");
    }
    public static String getWepsDataVersion() {
        String dataVersion = "";
        // The path is relative to the working directory, so it resolves to a sibling dataHandler
        // folder.
        TFile verFile = new TFile("../dataHandler/dataHandler.csip-weps-data-version.txt");
        if (verFile.exists()){
        	try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
		        // Only the first line is used; an empty file makes readLine return null, and that
		        // null is returned.
		        dataVersion = reader.readLine();
        	} catch (FileNotFoundException ex) {
        		dataVersion = "Error: File not found: " + verFile.getAbsolutePath();
        	} catch (IOException ex) {
        		dataVersion = "Error: File read error: " + verFile.getAbsolutePath();
        	}
        }
        else {
        	// A missing file is reported as text in the returned value rather than as an
        	// exception.
        	dataVersion = "Error: File not found: " + verFile.getAbsolutePath();
        }
        logger.info("Which databases?: " + dataVersion);
        return dataVersion;
        }
    
    public static TFile getWepsCacheDir() {
    	return new TFile(getUserWepsRoot(), "filesCache");
    }
    
    public static TFile getWepsCacheDirTiles() {
    	// The tile cache is nested inside the directory returned by getWepsCacheDir.
    	return new TFile(getUserWepsRoot(), "filesCache/tileCache");
    }
    
    public static TFile getOpDirUncat() {
    	return new TFile(getWepsCacheDir(), "CrLmod Operations uncat");
    }
    
    public static void writeWepsRunningFile() {
    	// The marker's contents are one formatted timestamp line; any IOException is ignored, so a
    	// failed write leaves no marker and no log entry.
    	File runningFile = getWepsRunningFile();
    		try {
    			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
    			String line = dateFormat.format(new Date());
                FileWriter writer = new FileWriter(runningFile); 
                writer.write(line + System.lineSeparator());
                writer.close();
    		} catch (IOException e) {}
    }

    public static void clearWepsRunningFile() {
    	File runningFile = getWepsRunningFile();
    		try {
    			// Deleting a marker that does not exist is not an error here.
    			Files.deleteIfExists(runningFile.toPath());
    		} catch (IOException e) {}
    }
    
    public static boolean checkWepsRunningFileExists() {
    	// Looks at the same path that getWepsRunningFile builds, in the working directory.
    	return new File(getUserWorking(), "wepsRunning.txt").exists();
    }

    public static File getWepsRunningFile() {
    	return new File(getUserWorking(), "wepsRunning.txt");
    }
}
