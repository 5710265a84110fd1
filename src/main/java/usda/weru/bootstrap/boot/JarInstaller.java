/*
 * Downloads and installs the program's jar files into a local library folder and decides whether
 * that install is out of date. The library URL list comes from the JnlpManager, each file is
 * fetched through the shared UrlDownloadInterface, and the DownloadProgressDialog shows progress;
 * install fetches the main GUI jar before the libraries. Up-to-date checks compare the server's
 * modification time with the local file's, which downloadAndInstallJar makes equal by stamping
 * each download with the server time. Daily builds instead compare today's date with the one
 * stored in ConfigData. setCodebase must run before install or the main-jar check, since both
 * build the main jar URL from codebase.
 */
package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.gui.DownloadProgressDialog;
import usda.weru.util.ConfigData;

public class JarInstaller {

   public static final String JARINSTALLER_VERSION = "2.0.6";
   public static final String WEPS_GUI_JAR_NAME = "weps.gui-webstart.jar";
   public static final String JAR_INSTALLER_TEMP_NAME = ".jarInstallerTmp";

   protected final Logger logger = LogManager.getLogger(this.getClass());  
   
   protected JnlpManager jnlpManager;
   protected UrlDownloadInterface urlDownloadInterface;   
   protected String versionFolder;  
   protected String jnlpFolder;
   protected String codebase;  
   protected String installLibDirName;
   
   protected DownloadProgressDialog downloadDlg;
   protected ConfigData configData;
   boolean dailyMode;

   protected int downloadRetryCount;

   /**
    * Library jar URLs cached by setCodebase. It stays null until then, or when parsing the server
    * JNLP failed; in that case checkAllLocalJarFilesExist skips its check and install parses
    * again.
    */
   LinkedList<URL> jarList;
      
   public JarInstaller(String installLibDirName, String buildName, ConfigData configData, UrlDownloadInterface urlDownloadInterface, 
      JnlpManager jnlpManager, DownloadProgressDialog downloadDlg, boolean intlMode) {
      logger.info("JarInstaller version:"+JARINSTALLER_VERSION);

      this.installLibDirName = installLibDirName;
      this.configData = configData;
      this.urlDownloadInterface = urlDownloadInterface;
      this.jnlpManager = jnlpManager;
      this.downloadDlg = downloadDlg;
      jarList = null;
      // Derives dailyMode and versionFolder from the build name; the JNLP paths are kept by
      // jnlpManager.
      setBuildType(buildName, intlMode);
   }

   /**
    * Creates the library folder and, through jnlpManager, the JNLP folder, but only when an update
    * will happen; with isUpdate false nothing is touched.
    */
   public void initInstallDirs(boolean isUpdate){
      
      if(isUpdate){
         File libDirectory = new File(this.installLibDirName);
         if(!libDirectory.exists()){
            libDirectory.mkdirs();
         }
      
         jnlpManager.initInstallDirs(isUpdate);
      }
   }

   /**
    * Forwards to the downloader, which lengthens its connect and read timeouts for later attempts.
    */
   public void setRetryIteration(int retryIteration){
      this.urlDownloadInterface.setRetryIteration(retryIteration);
   }

   /**
    * Stores the server base URL used for the main jar and refreshes the cached library list from
    * the downloaded launch JNLP. The list's URLs are built from jnlpManager's own codebase, not
    * from the value stored here, and a parse failure is swallowed here.
    */
   public void setCodebase(String newCodebase){
      codebase = newCodebase;   
      try {
         jarList = jnlpManager.parseLibJarListFromServerJnlp();
      } catch (WepsBootException ex) {
         jarList = null;
      }
   }

   public void install() throws WepsBootException {
      // setCodebase leaves the list null when it cannot be built; building it again gives its error
      install(jarList != null ? jarList : jnlpManager.parseLibJarListFromServerJnlp());
   }
      
   /**
    * Installs the main jar, then empties the library folder and downloads each URL into it. It
    * stops at the first failure with a JarInstallFailed exception, so the folder can be left
    * partly filled.
    */
   protected void install(LinkedList<URL> urls) throws WepsBootException  {
      int numLibs = urls.size();
      // Each finished library advances the bar by an equal share, e.g. 4 libraries give 25, 50,
      // 75, 100. With an empty list the loop never runs and only the final 100 is shown.
      float progressInc = 100.0f / numLibs;
      float progress = 0;
      this.downloadDlg.setStepProgress(0);   

      // Download weps main jar file first:
      // WEPS_GUI_JAR_NAME
      try {
         // The main jar lands outside the library folder (see getLocalFilename), so the folder
         // wipe below does not remove it.
         URL wepsURL = new URL(codebase+WEPS_GUI_JAR_NAME);
         this.downloadAndInstallJar(wepsURL);
      } catch (IOException ex) {
         logger.error("Main Weps software installation failed");
         downloadDlg.appendMsgTxtLine("Main Weps software installation failed");   
         throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.JarInstallFailed);
      }              
      
      downloadDlg.appendMsgTxtLine("Installing Software: (0/"+numLibs+")");   
      
      File libDirectory = new File(installLibDirName);
      
      try {
         // Wiping the folder removes jars the server no longer lists. A failed delete is ignored,
         // and downloadFile replaces any file still present.
         FileUtils.deleteDirectory(libDirectory);
      } catch (IOException ex) {
      }
      libDirectory.mkdirs();

      int counter = 1;      
      for(URL url : urls){         
         // Rewrites the same status line each time instead of adding one line per jar.
         downloadDlg.replaceMsgTxtLastLine("Installing Software: ("+counter+"/"+numLibs+")"); 
         ++counter;   
         try {
            this.downloadAndInstallJar(url);
         } catch (IOException ex) {
            logger.error("Software installation failed");
            downloadDlg.appendMsgTxtLine("Software installation failed");   
            throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.JarInstallFailed);
         } 

         progress += progressInc;
         downloadDlg.setStepProgress((int)progress);   
      }
      
      // Recording today's date makes checkDailyUpdateRequired report no update for the rest of the
      // day; it is written only after every jar succeeded.
      if(dailyMode){
         String currentDate = LocalDate.now().toString();
         configData.setData("CD-WS-UpdateDaily", currentDate);
      }

      downloadDlg.clearDownloadFile();
      // Forces 100 because the float sum, cast to int, can fall short of it.
      downloadDlg.setStepProgress(100);   
   }

   private void setBuildType(String buildName, boolean intlMode){
      // Any build name containing daily switches the update check from file times to the stored
      // date.
      dailyMode = buildName.contains("daily");

      versionFolder = System.getProperty("user.home")+"/AppData/Roaming/.weps/"+buildName+"/";
   }

   /**
    * Returns true when the library folder is missing or holds fewer than two entries, when the
    * mode-specific check asks for it, or when any cached library jar is missing locally.
    */
   public boolean checkUpdateRequired(){
      boolean retVal = true;
      
      File libDirectory = new File(installLibDirName);
      
      if(libDirectory.exists() && libDirectory.list().length >= 2){
         if(this.dailyMode){
            retVal = checkDailyUpdateRequired();
         } else {
            retVal = checkWepsMainJarNeedsDownload();
         }
      } else {
         // Library folder does not exist, we do need to update.
         retVal = true;
      } 
      
      // Additional check. If any of the local files do not exist, 
      // then we do need to update.
      retVal |=  !checkAllLocalJarFilesExist();
      
      return retVal;
   }
   
   /**
    * True unless the date stored by install equals today's LocalDate string; without ConfigData it
    * returns true.
    */
   protected boolean checkDailyUpdateRequired(){
      boolean retVal = true;      

      if(this.configData!=null){
         String oldDate = configData.getData("CD-WS-UpdateDaily");
         String currentDate = LocalDate.now().toString();
         
         if(oldDate!=null && oldDate.equals(currentDate)){
            logger.info("Daily build update not required.");
            retVal = false;
         } else {
            logger.info("Daily build update required.");
         }
         
      }
      
      
      return retVal;
   }
      
   /**
    * Compares the server's modification time for the main jar with the installed copy's. Any
    * difference, or any failure such as no network or a missing local file, means download.
    */
   public boolean checkWepsMainJarNeedsDownload(){
      boolean retVal = true;

      try {
         URL wepsURL = new URL(codebase+WEPS_GUI_JAR_NAME);         
         long srcUrlDateMillis = WepsBootUtils.getDateMillisUrl(wepsURL);
         
         wepsURL = new File(this.versionFolder+"Data/bin/Java/"+WEPS_GUI_JAR_NAME).toURI().toURL();
         long localDateMillis = WepsBootUtils.getDateMillisUrl(wepsURL);         
         
         retVal = srcUrlDateMillis != localDateMillis;
      } catch (Exception ex) {
         retVal = true;
      }   
      
      if(retVal){
         logger.info("Weps main jar needs download");
      } else {
         logger.info("Weps main jar does not need download");
      }
      
      return retVal;
   }
   
   /**
    * True when every cached library has a local file, or when no list is cached; it stops at the
    * first missing file.
    */
   protected boolean checkAllLocalJarFilesExist(){
      boolean retVal = true;
      
      if(jarList != null){
         for(URL jarUrl : jarList){
            File localJarFile = new File(getLocalFilename(jarUrl));
            
            if(!localJarFile.exists()){
               retVal = false;
               break;
            }
         }
      }

      if(retVal){
         logger.info("All local jar files exist");
      } else {
         logger.info("All local jar files do not exist");
      }
      
      
      return retVal;
   }
   
   /**
    * Maps a jar URL to its install path: the URL's file name under the library folder, with
    * doubled slashes collapsed. For the main jar every /lib or \lib is removed, so
    * X/Java/lib/weps.gui-webstart.jar becomes X/Java/weps.gui-webstart.jar.
    */
   protected String getLocalFilename(URL url){
      String outURLStr = this.installLibDirName+"/"+WepsBootUtils.getURLFileName(url);
      outURLStr = outURLStr.replaceAll("//", "/");
      
      // If we're downloading the main weps jar, we handle this a little differently.
      if(outURLStr.contains(WEPS_GUI_JAR_NAME)){
         // For the main weps jar, this needs to go in the Data\Bin\Java root directory.
         outURLStr = outURLStr.replace("/lib", "");
         outURLStr = outURLStr.replace("\\lib", "");
      }
      
      return outURLStr;
   }
         
   /**
    * Downloads one jar to its install path while the dialog tracks size and speed. It then sets
    * the file's modified, access and creation times to the server's modification time, which
    * checkWepsMainJarNeedsDownload compares later.
    */
   protected File downloadAndInstallJar(URL url) throws IOException, WepsBootException{   
      try{
         String outURLStr = getLocalFilename(url);
         // The server length only sizes the progress display; the speed uses the bytes actually on
         // disk.
         long lenTest = WepsBootUtils.getLengthUrl(url);      
         downloadDlg.setDownloadFile(url.getFile(), lenTest);
         downloadDlg.startSpeedTimer();
         this.urlDownloadInterface.downloadFile(url, outURLStr);

         File downloadFile = new File(outURLStr);

         long fileSize = downloadFile.exists()? downloadFile.length() : 0;
         downloadDlg.stopSpeedTimer(fileSize);
         downloadDlg.endDownloadFile();
               
         long srcUrlTime = WepsBootUtils.getDateMillisUrl(url);               
         BasicFileAttributeView basicView = Files.getFileAttributeView(downloadFile.toPath(), BasicFileAttributeView.class);
         FileTime newAccessTime = FileTime.fromMillis(srcUrlTime);
         basicView.setTimes(newAccessTime, newAccessTime, newAccessTime);
         
         return downloadFile;
      } catch(IOException ioe){
         // Logs and rethrows so install can wrap the error as JarInstallFailed.
         logger.error("WEPS library did not download properly.");      
         throw ioe;
      } 
   }
}
