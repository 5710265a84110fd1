/*
 * Locates, downloads and reads the launch and boot JNLP files of a build. setBuildType must run
 * first, because it builds the server URLs and local paths that every other method uses.
 * downloadAndInstallJnlps then copies both files locally. readAndParseJnlpFileData extracts config
 * arguments from the boot file and the codebase from the launch file. That codebase is prefixed to
 * every library entry that parseLibJarListFromServerJnlp pulls from the local launch file, so it
 * must be read before the list is built.
 */
package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.gui.DownloadProgressDialog;

   /*
   This class manages the JNLP files for the bootstrap class.
   Including downloading them and parsing some data out of them.
   */
   
   public class JnlpManager {

      protected final Logger logger = LogManager.getLogger(this.getClass());
      
      protected String serverLaunchJnlpUrl;
      protected String serverBootJnlpUrl;
      protected String launchJnlpFilePathStr; 
      protected String bootJnlpFilePathStr;
      protected String versionFolder;  
      protected String jnlpFolder;
      protected String codebase;

      protected UrlDownloadInterface urlDownloadInterface;
      protected DownloadProgressDialog downloadDlg;

   
     public JnlpManager(UrlDownloadInterface urlDownloadInterface, DownloadProgressDialog downloadDlg){
        this.urlDownloadInterface = urlDownloadInterface;
        this.downloadDlg = downloadDlg;
     }

     public String getCodeBase(){
        return codebase;
     }

     /**
      * Example: build b with intlMode gives the name b_Intl.jnlp. For endpoint E the server file
      * is E/wepstart/b/WebStartGui/launch-weps-b_Intl.jnlp, and the local copy is the user's home
      * plus /AppData/Roaming/.weps/b/WepsBoot/WebStartBoot/launch-local-weps-b_Intl.jnlp.
      */
     public void setBuildType(String buildName, boolean intlMode, String serverEndpoint){
      
      String jnlpName = buildName+".jnlp";
      
      if(intlMode){
         jnlpName = jnlpName.replace(".jnlp", "_Intl.jnlp");
      }
      
      this.serverLaunchJnlpUrl = serverEndpoint + "/wepstart/" + buildName + "/WebStartGui/launch-weps-"+jnlpName;
      this.serverBootJnlpUrl = serverEndpoint + "/wepstart/" + buildName + "/WebStartBoot/boot-weps-"+jnlpName;

      this.versionFolder = System.getProperty("user.home")+"/AppData/Roaming/.weps/"+buildName+"/";
      this.jnlpFolder = versionFolder+"WepsBoot/WebStartBoot/";
      
      this.launchJnlpFilePathStr = jnlpFolder+"launch-local-weps-"+jnlpName;
      this.bootJnlpFilePathStr = jnlpFolder+"boot-local-weps-"+jnlpName;         
   }

   /**
    * Creates the local JNLP folder only for updates; downloadFile also creates missing parent
    * folders itself.
    */
   public void initInstallDirs(boolean isUpdate){
      if(isUpdate){
         File jnlpDirectory = new File(this.jnlpFolder);
         if(!jnlpDirectory.exists()){
            jnlpDirectory.mkdirs();
         }
      }
   }
   
   /**
    * Overwrites both local copies; a failure on the launch file stops before the boot file is
    * fetched.
    */
   public void downloadAndInstallJnlps() throws WepsBootException {
      logger.info("Downloading JNLPs");
      this.downloadDlg.appendMsgTxtLine("Downloading Software: jnlp's");

      this.urlDownloadInterface.downloadFile(serverLaunchJnlpUrl, launchJnlpFilePathStr);
      this.urlDownloadInterface.downloadFile(serverBootJnlpUrl, bootJnlpFilePathStr);
   }

   /**
    * Appends run-command pieces to runCmd from each boot line mentioning cfg/, then sets codebase
    * from the launch file. A missing file or an absent codebase raises ReadJnlpFailed and leaves
    * codebase unchanged, though runCmd may already hold the appended pieces.
    */
   public void readAndParseJnlpFileData(ArrayList<String> runCmd, String workingDirName,
      String mainConfigFileName, boolean isNrcsDevMode) throws WepsBootException {
   
      File bootFile = new File(bootJnlpFilePathStr);
      File launchFile = new File(launchJnlpFilePathStr);
      Scanner in = null;

      try {
         in = new Scanner(bootFile);

         while (in.hasNextLine()) {
            String line = in.nextLine();
            if (line.contains("cfg/")) { 
               WepsBootUtils.parseJnlpConfigLine(line, runCmd, workingDirName, mainConfigFileName, isNrcsDevMode);
            }
         }

         in.close();

         // Read the codebase now:
         String codebaseStr = null;
         in = new Scanner(launchFile);
         
         while (in.hasNextLine()) {
            String line = in.nextLine();
            if (line.contains("codebase")) { 
               // Each matching line overwrites the previous result, so the last line containing
               // codebase wins; a null parse from it counts as none found.
               codebaseStr = parseCodebaseFromJnlpLine(line);
            }
         }
         in.close();   
         
         if(codebaseStr == null){
            logger.error("Unable to parse codebase");
            throw new WepsBootException("Unable to parse codebase").setType(WepsBootException.BootExceptionType.ReadJnlpFailed);
         } else {
            codebase = codebaseStr;
         }         
      } catch (FileNotFoundException fnf) {
         logger.error("Unable to open launch/boot jnlps file.");         
         throw new WepsBootException(fnf).setType(WepsBootException.BootExceptionType.ReadJnlpFailed);         
      } finally{
         if(in != null){
            // Closing again is harmless because Scanner.close has no effect on a closed scanner.
            // It covers the paths where an exception skipped the earlier closes.
            in.close();
         }
      }
   }

   /**
    * Builds the library URL list from the local launch JNLP: jar lines other than the main jar,
    * stripped of markup, deduplicated, then prefixed with codebase. Any failure, including a
    * missing file, is rethrown as GenerateJarListFailed.
    */
   protected LinkedList<URL> parseLibJarListFromServerJnlp() throws WepsBootException {
      LinkedList<URL> finalLibList = null;
      
      try {
         ArrayList<String> libList = new ArrayList<String>();

         /* Parse out jar entries from downloaded build JNLP */
         File serverList = new File(launchJnlpFilePathStr);

         Scanner serverScanner = new Scanner(serverList);
         String line;

         while (serverScanner.hasNext()) {
            line = serverScanner.nextLine();
            // The main jar is excluded because JarInstaller fetches it separately before the
            // libraries.
            if (line.contains("<jar href=\"") && !line.contains(JarInstaller.WEPS_GUI_JAR_NAME)) {
               // Trace: <jar href="lib/a.jar" main="true"/> loses its opening, then its closing,
               // then the main marker, leaving lib/a.jar.
               line = line.replace("<jar href=\"", "");
               line = line.replace("\"/>", "");
               line = line.replace("\" main=\"true", "");
               line = line.trim();
               libList.add(line);
            }
         }

         serverScanner.close();

         /* Check for and remove any duplicates */
         libList = WepsBootUtils.removeDupes(libList);

         // Build the listing of lib files:
         finalLibList = buildLibJarUrlList(libList);
      } catch (Exception e) {
         if (e instanceof FileNotFoundException) {
            logger.error("Library list not properly downloaded from the server.");                    
         } else if(e instanceof WepsBootException) {
            logger.error("Unable to generate library list."); 
         }    
         
         throw new WepsBootException(e).setType(WepsBootException.BootExceptionType.GenerateJarListFailed);
      }
      
      return finalLibList;
   }

   protected LinkedList<URL> buildLibJarUrlList(ArrayList<String> libsList) throws WepsBootException {
      LinkedList<URL> urls = new LinkedList<URL>();
      
      try {
         for(String s : libsList){
            // Plain concatenation, so codebase must end with a separator: codebase X/ and entry
            // lib/a.jar give X/lib/a.jar.
            URL url = new URL(codebase+s);
            urls.add(url);
         }
      } catch (MalformedURLException mue) {         
         logger.error("Unable to generate list of WEPS libraries.");                    
         throw new WepsBootException(mue).setType(WepsBootException.BootExceptionType.GenerateJarListFailed);
      } 
      
      return urls;
   }

   /**
    * Returns the text on the line after the -wsMinDataVer marker in the boot JNLP, with argument
    * tags removed. It returns -1 when the file is missing or no marker is found.
    */
   protected String getMinDataVerFromBootJnlp(){
      String version = "-1";

      try{
         File launchFile = new File(bootJnlpFilePathStr);
         Scanner launchFileScanner = new Scanner(launchFile);
         String line;

         while(launchFileScanner.hasNextLine()){
            line = launchFileScanner.nextLine();

            if(line.contains("-wsMinDataVer")){
               line = launchFileScanner.nextLine();
               line = line.replace("<argument>", "");
               line = line.replace("</argument>", "");
               line = line.trim();
               version = line;
               break;
            }
         }
         launchFileScanner.close();
      } catch (FileNotFoundException fnf){
         logger.info("Unable to read the version number from the boot jnlp file.");
         version = "-1";
      }

       return version;
   }

   /**
    * True only if both server JNLP URLs answer. &= still tests the second URL after the first
    * fails, and a malformed URL gives false.
    */
   public boolean checkJnlpUrlConnection(){
      boolean retVal = true;

      try {
         URL jnlpUrl = new URL(serverLaunchJnlpUrl);
         retVal = WepsBootUtils.testConnection(jnlpUrl);
         jnlpUrl = new URL(serverBootJnlpUrl);
         retVal &= WepsBootUtils.testConnection(jnlpUrl);
      } catch (MalformedURLException e) {
         retVal = false;
      }

      return retVal;
   }
   
   /**
    * Takes the text after the codebase opening up to the last quote before href, or, without href,
    * up to the last quote-and-bracket. For example, <jnlp codebase="X/" href="l.jnlp"> and <jnlp
    * codebase="X/"> both give X/.
    */
   public static String parseCodebaseFromJnlpLine(String line) {
    
      String codebaseLine = line.replace("<jnlp codebase=\"", "");
      int idx = codebaseLine.lastIndexOf("\" href");
      if (idx >= 0) {
         codebaseLine = codebaseLine.substring(0, idx);
      } else {
         idx = codebaseLine.lastIndexOf("\">");
         if (idx < 0) {
            // no end to the codebase on this line: the caller reports it as unparsed
            return null;
         }
         codebaseLine = codebaseLine.substring(0, idx);            
      }

      return codebaseLine;
   }
}
