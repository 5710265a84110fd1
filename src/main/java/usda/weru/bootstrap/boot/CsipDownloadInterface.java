/*
 * Downloads the WEPS data set from a CSIP data-handler service and installs it under a local
 * directory. A caller builds the object, calls init to turn a boot-service URL into the
 * data-handler endpoint, and then may call checkLocalDownloadVersionisCurrent and doDownload;
 * setRetryIteration rebuilds the three HTTP clients with longer timeouts between attempts.
 * doDownload writes an in-progress version file, picks the package for the build variant and mode,
 * lists its files, fetches each through downloadFile with retries, unpacks zips and rewrites
 * percent-escaped names, then promotes the version file to its final name. Progress and messages
 * go to the shared DownloadProgressDialog, and doDownload closes the clients when it ends.
 */
package usda.weru.bootstrap.boot;

import csip.utils.Client;
import csip.utils.JSONUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import usda.weru.bootstrap.gui.DownloadProgressDialog;

public class CsipDownloadInterface {
    
    public static final String CSIPDOWNLOADINTERFACE_VERSION = "2.0.8";
    /**
     * Base name of the version marker; the code prefixes it with "dataHandler." and adds
     * ".inProgress" while a download is running, so only a finished install carries the plain
     * name.
     */
    public static final String csipVerFileName = "csip-weps-data-version.txt";
    
    /**
     * validateUnzip returns false for zip names starting with any of these prefixes, so unzip
     * extracts nothing from them.
     */
    protected final String[] ZipNamePrefixesToSkip = { "CRLMOD4" } ;
    /**
     * Total attempts per file in downloadFile, counting the first, since its loop runs retryNum
     * from 0 to 3.
     */
    protected final int DOWNLOAD_RETRY_COUNT = 4; 

    protected final Logger logger;
    /**
     * java.util.logging logger named after the Client class, set to WARNING in the constructor and
     * handed to every Client built here.
     */
    protected final java.util.logging.Logger clientLogCsip;
    
    /**
     * Starts as the endpoint given to the constructor; init may replace it with the resolved
     * data-handler URL, which all later GET and POST calls use.
     */
    protected String serverUrl;
    protected String destDirName;
    /**
     * Install root; besides holding the files, its name selects the Daily, Prerel or Release
     * package in parsePackagesRes.
     */
    protected File destDir; 

    protected DownloadProgressDialog downloadDlg;

    /**
     * clientForPost sends every command; clientForGetShort reads the service listing and metainfo;
     * clientForGetLong is only handed to getCsipDownloadResults.
     */
    protected Client clientForPost;
    protected Client clientForGetShort;
    protected Client clientForGetLong;

    //-- used for local download version 
    protected File verFile; 
    /**
     * Data version taken from the service metainfo, the text after "data version:"; it is both
     * written into and compared against the version file.
     */
    protected String versionStr;     
    /**
     * Always set to "dataHandler" by the version methods; it names the subdirectory and the prefix
     * of the version file.
     */
    protected String workingDirName;
    
    protected boolean isNRCSmode;
    /**
     * Protocol prefix of the URL given to the constructor, set by init; when non-null it replaces
     * the protocol of the resolved endpoint and of every download URL.
     */
    protected String CsipUrlProtocol;
    
    /**
     * All three timeouts start at 1 and only grow, through setRetryIteration; their unit is
     * whatever Client takes.
     */
    protected int clientTimeoutForPost = 1;
    protected int clientTimeoutForGetShort = 1;
    protected int clientTimeoutForGetLong = 1;
    protected int timeoutInc = 1;
    
    /**
     * Base of the bin/Java/lib directory that createLibDir makes after a download.
     */
    protected String wepsWsDataDirName;
    protected String wepsWsDataBaseDirName;
    UrlDownloadInterface urlDownloadInterface;
    
    /**
     * Stores the paths, dialog and endpoint and builds the three clients with the starting
     * timeouts; no request is sent here, so init must run first when the endpoint is a
     * boot-service URL.
     */
    public CsipDownloadInterface(String endPoint, String destDirName, String dataDirName, 
            String dataBaseDirName,  UrlDownloadInterface urlDownloadInterface,
            DownloadProgressDialog downloadDlg, boolean isNRCSmode) {
        
        this.urlDownloadInterface = urlDownloadInterface;
        
        this.destDirName = destDirName;
        this.destDir = new File(this.destDirName);
        
        wepsWsDataDirName = dataDirName;
        wepsWsDataBaseDirName = dataBaseDirName;
        
        this.downloadDlg = downloadDlg;
        
        //-- Create logger for the Csip supporting client java classes
        String loggerName = "csip.utils.Client";
        logger = LogManager.getLogger(getClass());
        logger.info("CsipDownloadInterface version:" + CSIPDOWNLOADINTERFACE_VERSION);
        this.clientLogCsip = java.util.logging.Logger.getLogger(loggerName);
        this.clientLogCsip.setLevel(Level.WARNING);

        this.clientForPost = new Client(clientTimeoutForPost, clientLogCsip);
        this.clientForGetShort = new Client(clientTimeoutForGetShort, clientLogCsip);
        this.clientForGetLong = new Client(clientTimeoutForGetLong, clientLogCsip);

        // Cleared here and filled by checkLocalDownloadVersionisCurrent or the version-file
        // writers.
        this.verFile = null;
        this.versionStr = null;
        this.workingDirName = null;

        serverUrl = endPoint;
        this.isNRCSmode = isNRCSmode;
    }
    
    /**
     * Try to resolve the current location of the WEPS-DataHandler using the hosts 
     * WepsBootHandler sevice.  
     * 
     * @throws IOException
     */
    public void init() throws IOException {
        
        // get the protocol used by the wepsBoot URL
        CsipUrlProtocol = WepsBootUtils.getUrlProtocol(serverUrl);
                
        //-- Resolve CSIP server if needed
        if ( !serverUrl.contains("d/dataHandler") ) {
            // Stays empty when no listed service matches, which the length check after the loop
            // turns into an IOException.
            String newEndpoint = "";
            JSONObject resObj;
            // We are being called with the WEPS-boot endpoint, grab the actual
            // endpoint for the WEPS-DataHandler from here.
            try {
                // The boot service answers with a JSON array of services; the first entry whose
                // name starts with WEPS-DataHandler and whose version starts with 1.1 wins, and a
                // matching name with another version is passed over while the search continues.
                JSONArray resJson = new JSONArray(clientForGetShort.doGET(serverUrl));
                for ( int i=0; i<resJson.length(); i++) {
                    resObj = resJson.getJSONObject(i);
                    if ( resObj.getString("name").startsWith("WEPS-DataHandler") ) {
                        // Found it
                        if ( resObj.getString("version").startsWith("1.1") ) {
                            newEndpoint = resObj.getString("service_url");
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure in the GET or in parsing is logged with its cause and rethrown as a
                // plain IOException naming the URL.
                logger.error("Failed to retrieve model endpoint from specified URL:" + serverUrl, ex);
                throw new IOException("CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:" +
                                      serverUrl);
            } 
            if (  newEndpoint.length() < 1 ) {
                throw new IOException("CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:" +
                                      serverUrl);
            }
            // The returned endpoint may contain a doubled slash before the d,
            // so we need to fix that, leaving the one after the protocol
            newEndpoint = newEndpoint.replaceAll("([^:])//d", "$1/d"); 
            serverUrl = newEndpoint;
            
            // Check serverURL protocol:
            // The WepsBoot URL, used to get the server endpoint 
            // can come from the AltURL and have a protocol that is different
            // from what the WEPS-DataHandler service has registered, so we always
            // use the protocol we used when calling the WepsBoot URL
            if ( this.CsipUrlProtocol != null ) {
                // Swaps the resolved URL's protocol for the one used to reach the boot service,
                // since the service may have registered a different one.
                serverUrl = CsipUrlProtocol +
                        WepsBootUtils.stripUrlProtocol(serverUrl);
            }            
        }        
    }
    
    /**
     * Timeouts add up across calls: each call adds timeoutInc times retryIteration to the current
     * value, so calls with 1, 2 and 3 move a timeout from 1 to 2, 4 and then 7; all three clients
     * are rebuilt with the new values.
     */
    public void setRetryIteration(int retryIteration) {
        // increase timeout values based on retry interation
        clientTimeoutForPost += timeoutInc *retryIteration;
        clientTimeoutForGetShort += timeoutInc *retryIteration;
        clientTimeoutForGetLong += timeoutInc *retryIteration;
        
        this.clientForPost = new Client(clientTimeoutForPost, clientLogCsip);
        this.clientForGetShort = new Client(clientTimeoutForGetShort, clientLogCsip);
        this.clientForGetLong = new Client(clientTimeoutForGetLong, clientLogCsip);
        
        logger.info("CsipDownloadInterface post timeout:" + clientTimeoutForPost); 
        logger.info("CsipDownloadInterface get short timeout:" + clientTimeoutForGetShort); 
        logger.info("CsipDownloadInterface get long timeout:" + clientTimeoutForGetLong);
    }

    //
    //--------------------------------Download version
    //

    /**
     *
     * @param buildName
     * @throws WepsBootException
     */
    public void doDownload(String buildName) throws WepsBootException {
        // One-element array reused for every file passed to downloadPackage.
        String[] names = new String[1];
        JSONObject serviceParms, serviceResult, packageObj;
        String packageId;
        JSONArray resultSubset;
        String csipPackageName;
        File currentDownloadDir, packageFile;
        
        // Rows from parsePackageNames: [0] name of the file's immediate parent directory, [1] file
        // name, [2] path as listed by the service.
        String[][] packageInfo; 
        
        downloadDlg.appendMsgTxtLine("Doing data install");
        logger.info("Doing data install");
        
        // Any failure becomes a WepsBootException of type CsipDownloadIfDownloadFailed, except an
        // Interrupted one, which passes through unchanged; the finally closes the clients, and
        // setRetryIteration is the only method here that makes new ones.
        try {
            //-- create the ver file now with .inProgress
            putTempLocalDownloadVersionFile();
            
            if (downloadDlg != null) {
                downloadDlg.setProgress(0);
                downloadDlg.setStepProgress(0);
            }

            downloadDlg.setStepProgress(100);

            //--------- Get the list of packages for the specified model version
            serviceParms = loadParmsForPackagesCmd();

            //-- do the data request
            serviceResult = this.clientForPost.doPOST(serverUrl, serviceParms);

            //-- parse data 
            packageObj = parsePackagesRes(serviceResult);
            // The resourceID of the matched package goes into the file-list request and into every
            // file request that follows.
            packageId = packageObj.getString("resourceID");
            
            //--------- Get packageFiles for above package
            serviceParms = loadParmsForListPackageFiles(packageId);

            //-- do the data request
            serviceResult = this.clientForPost.doPOST(serverUrl, serviceParms);
            
            // Process result
            resultSubset = serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");
            // The file list sits in result[0].value.
            packageInfo = parsePackageNames(resultSubset);
            downloadDlg.setProgress(5);
            // Splits 40 points of overall progress by integer division: 3 files give 13 each, so
            // progress reaches 5 + 39 = 44, and more than 40 files give 0; an empty list divides
            // by zero, which the outer catch reports as a download failure.
            int progressInc = 40 / packageInfo.length;

            // download each file listed in packageInfo
            for (int i = 0; i<packageInfo.length; i++) {
                downloadDlg.setStepProgress(0);                
                // An entry with no parent directory is not fetched at all; only the progress bar
                // advances.
                if (packageInfo[i][0].length()==0) {
                    downloadDlg.incProgress(progressInc);
                    //no need to remove directory or create directory as the file is in the 
                    // current working directory                                        
                } else {
                    csipPackageName = packageInfo[i][0];
                    //-- need to remove download directory 
                    currentDownloadDir = new File(this.destDir, csipPackageName);
                    try{
                        //-- drop dir and content
                        FileUtils.deleteDirectory(currentDownloadDir);
                    }catch (IOException ex){
                        //-- already exists and will just continue
                        logger.warn("Could not clean install dir:" + currentDownloadDir + " but install continuing.");
                        logger.warn("Usual cause of this error is another instance of the WEPS program running concurrently");
                    }
                    // The file lands under destDir at its full listed path, so the listed
                    // subdirectories are recreated locally.
                    packageFile = new File(this.destDir.getPath(), packageInfo[i][2]);
                    // Lets the dialog track the growing file size while the transfer runs.
                    downloadDlg.setFileSizeWatcher(packageFile);
                    logger.info("Downloading for data package:" + packageInfo[i][1]);
                    downloadDlg.appendMsgTxtLine("Downloading for data package:" + packageInfo[i][1]);
                    names[0] = packageInfo[i][2];                
                    // Fetches this single name; retries happen inside downloadFile, and a failure
                    // ends the whole install through the outer catch.
                    this.downloadPackage(this.destDir, names, csipPackageName, packageId);                                  
                    downloadDlg.removeFileSizeWatcher();          
                    // if we downloaded a zip file, unzip in place, delete zipfile and then rename directories
                    if (packageFile.getName().endsWith(".zip")) {
                        downloadDlg.appendMsgTxtLine("unpacking:" + packageFile.getPath());
                        // Extracts beside the archive, deletes the archive, then walks the parent
                        // directory so nested zips are unpacked and names holding %20, %28 or %29
                        // are rewritten.
                        this.unzip(packageFile);
                        packageFile.delete();
                        this.stripAfterUnzip(packageFile.getParentFile());
                    } else {
                        // force rename of a downloaded file since they sometimes have %28 instead of '(' and %29 instead of ')' in them
                        this.stripFileName(packageFile);
                    }
                    downloadDlg.incProgress(progressInc);
                }
            }
            
            //-- check and if any thing wrong will abort and not process the .inProgress
            putFinalLocalDownloadVersionFile();
            
            // Runs only after the version file has been promoted, that is after every file was
            // handled.
            createLibDir();
            
        } catch (Exception ex) {
            // An interrupt keeps its own type so the caller can tell a cancel from a failure.
            if (ex instanceof WepsBootException && 
                ((WepsBootException)ex).getType() == WepsBootException.BootExceptionType.Interrupted) throw (WepsBootException)ex;
            throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.CsipDownloadIfDownloadFailed);
        } finally {
            closeClients();
        }
    }
    
    public void closeClients() {
        this.clientForPost.close();
        this.clientForGetShort.close();
        this.clientForGetLong.close();
    } 
   
    private void createLibDir(){
        // Example: with data dir "C:/weps/" this gives "C:/weps//bin/Java/lib", and the replace
        // below turns it into "C:/weps/bin/Java/lib".
        String libDirName = this.wepsWsDataDirName+"/bin/Java/lib";
        //remove double slash
        libDirName = libDirName.replaceAll("//", "/");
        File libDir = new File(libDirName);
        if (!libDir.exists())
            libDir.mkdirs();
    }

    //
    //--------------------------------Service CMD parms
    //

    protected JSONObject loadParmsForGetFileCmd(String fileName, String packageId) throws JSONException {
        // Request body for one file: {"metainfo":{},"parameter":[{dataRequest:
        // getPackageFile},{packageId},{fileName}]}, each parameter written as a name/value pair.
        JSONArray jsonParmsArr =  new JSONArray() 
             .put(new JSONObject().put("name", "dataRequest").
                put("value", "getPackageFile"));
        
        jsonParmsArr.put(new JSONObject().put("name", "packageId").
                put("value", packageId));
        
        jsonParmsArr.put(new JSONObject().put("name", "fileName").
                put("value", fileName));
    
    	JSONObject modelParms =
            new JSONObject()
            	.put("metainfo",  new JSONObject())	
                .put("parameter", jsonParmsArr);
        return(modelParms);
    }     

    /**
     * Same body shape with the single parameter dataRequest=listAllPackages, answered with every
     * package the service offers.
     */
    protected JSONObject loadParmsForPackagesCmd() throws JSONException {
        JSONArray jsonParmsArr =  new JSONArray() 
             .put(new JSONObject().put("name", "dataRequest").
                put("value", "listAllPackages"));
    
    	JSONObject modelParms =
            new JSONObject()
            	.put("metainfo",  new JSONObject())	
                .put("parameter", jsonParmsArr);
        return(modelParms);
    }

    /**
     * Same body shape asking for the files of one package, whose id comes from parsePackagesRes.
     */
    protected JSONObject loadParmsForListPackageFiles(String packageId) throws JSONException {
        JSONArray jsonParmsArr =  new JSONArray()
             .put(new JSONObject().put("name", "dataRequest").
                put("value", "listPackageFiles"))
            .put(new JSONObject().put("name", "packageId").
                put("value", packageId));
        
        JSONObject modelParms =
            new JSONObject()
            	.put("metainfo",  new JSONObject())	
                .put("parameter", jsonParmsArr);
        
        return(modelParms);
    }
    
    protected JSONObject parsePackagesRes(JSONObject serviceResult) throws JSONException {
        JSONArray packages;
        JSONObject packageObj;
        String packageNameInResult, dataVerTypeName, dataVerModeName, buildName, packageName;
        int idx;
        //-- this version uses the buildname to determine the variant of weps: daily, prerelease or release
        buildName = this.destDir.getName();
        dataVerTypeName = "Daily";
        if (buildName!=null) {
            if (buildName.contains("_pre_release")) {
                dataVerTypeName = "Prerel";
            } else if (buildName.contains("_release")) {
                dataVerTypeName = "Release";
            }
        }
        dataVerModeName = this.isNRCSmode ? "NRCS" : "ARS";
        // Example: a release build in NRCS mode looks for the package named exactly
        // "Release/NRCS".
        packageName = dataVerTypeName+"/"+dataVerModeName;

        // The first package whose name matches exactly is returned; if none matches, the
        // JSONException below is wrapped by doDownload as a download failure.
        packages = serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");
        for (idx = 0; idx<packages.length(); idx++) {
            packageObj = packages.getJSONObject(idx);
            packageNameInResult = packageObj.getString("packageName");
            if (packageNameInResult.contentEquals(packageName)) {
                return packageObj;
            }
        }
        throw new JSONException("No matching package found to download");
    }    

    protected String[][] parsePackageNames(JSONArray serviceResult) throws JSONException {
        int idx;
        List<String[]> result = new ArrayList<String[]>();
        JSONObject tObj;
        String[] tStrArr;
        File file;
        String fileName, parentFileName;
        // Example: "data/climate/x.zip" gives ["climate", "x.zip", "data/climate/x.zip"], and
        // "x.txt" with no directory gives ["", "x.txt", "x.txt"].
        for (idx = 0; idx < serviceResult.length(); idx++) {
            tObj = serviceResult.getJSONObject(idx);
            tStrArr = new String[3];
            fileName = tObj.getString("value");
            file = new File(fileName);
            parentFileName = file.getParent();
            parentFileName = parentFileName == null ? "" : new File(parentFileName).getName();
            tStrArr[0] = parentFileName;
            tStrArr[1] = file.getName();
            tStrArr[2] = fileName;
            result.add(tStrArr);
        }
        // toArray copies the rows into a new array of the right length, keeping the service's
        // order.
        String[][] ret = new String[0][0];
        ret = result.toArray(ret);
        return ret;
    }    
    
    //
    //-------------------------------- Download
    //
    
    public void downloadPackage(File destDirBase, String[] fileNames, 
            String packageName, String packageId) throws Exception {
        
        // For each name the dialog's speed timer is started, the file is fetched, and the timer is
        // stopped with the size now on disk.
        try {
            for (String fileName : fileNames) {
                if (this.downloadDlg!=null){
                    this.downloadDlg.startSpeedTimer();
                }
                downloadFile(destDirBase, fileName, packageName, packageId);
                if (this.downloadDlg!=null) {
                    long fsize = new File(destDirBase, fileName).length();
                    this.downloadDlg.stopSpeedTimer(fsize);                    
                }
            }
            this.downloadDlg.clearDownloadFile();
        } catch (Exception ex) {
            throw ex;
        }
    }    

    protected void downloadFile(File destDirBase, String fileName, 
            String packageName, String packageId) throws WepsBootException {
        File dlFile;
        int retryNum;
        Exception errorDuringRetry = null;

        // Each attempt POSTs getPackageFile and then fetches the URL named in the reply; an
        // attempt counts as good only when a file comes back and exists, and the break then leaves
        // retryNum below the limit.
        for (retryNum = 0; retryNum < DOWNLOAD_RETRY_COUNT; retryNum++) {
            dlFile = null;
            try {
                this.downloadDlg.setDownloadFile(fileName, -1);
                this.downloadDlg.startSpeedTimer();

                logger.info("Downloading data file:" + fileName);
        
                // Start download
                JSONObject serviceParms = loadParmsForGetFileCmd(fileName, packageId);
                JSONObject serviceResult = this.clientForPost.doPOST(serverUrl, serviceParms);

                dlFile = getCsipDownloadResults(serviceResult, destDirBase, this.clientForGetLong, fileName);

                this.downloadDlg.stopSpeedTimer(dlFile.exists()? dlFile.length() : 0 );
                this.downloadDlg.endDownloadFile();

            } catch (Exception e) {
                // A WepsBootException, such as an interrupt or a missing output file, is rethrown
                // at once with no further attempts.
                if (e instanceof WepsBootException) throw (WepsBootException)e;

                // The " retrying" suffix appears on every failed attempt but the last.
                logger.error("CSIP file download failed: " + fileName + (retryNum < DOWNLOAD_RETRY_COUNT-1 ? " retrying" : ""));
                downloadDlg.appendMsgTxtLine( "Data file download failed: " + fileName +
                                              (retryNum < DOWNLOAD_RETRY_COUNT-1 ? " retrying" : ""));
                errorDuringRetry = e;
                dlFile = null;
            }

            // When no URL in the reply matched, the returned file is null and the loop tries
            // again, keeping the error from any earlier attempt.
            if (dlFile != null && dlFile.exists()) break;
        }

        // retryNum only reaches the limit when no attempt hit the break, so every attempt failed.
        if (retryNum >= DOWNLOAD_RETRY_COUNT) {
            logger.error("CSIP file retry exceeded: " + fileName);
            throw new WepsBootException(errorDuringRetry).setType(WepsBootException.BootExceptionType.CsipDownloadIfDownloadFileFailed);
        }
    }

    /***
     * 
     * @param resp
     * @param resultFolder
     * @param client
     * @param fileName -- fileName is used to save the downloaded file. The name of filter 
     *                     on filekey pulled from each handle, is used just for the name 
     *                     of the parameter key into the transaction
     * @return
     * @throws Exception 
     */
    protected File getCsipDownloadResults(JSONObject resp, File resultFolder, Client client, String fileName) throws Exception {
        JSONArray arr;
        JSONObject val;
        Map<String, JSONObject> rmap;
        String url;
        File outFile = null;
        arr = resp.getJSONArray("result");

        // The result array becomes a map from key to entry, and each entry's "value" is expected
        // to be a URL.
        rmap = JSONUtils.preprocess(arr);
        for (String key : rmap.keySet()) {
            val = rmap.get(key);

            url = val.getString("value"); 
            if (url == null) throw new Exception("Expecting file in result: " + key);
            if (url.startsWith("http")) {
                if (url.contains("/q/") && url.endsWith(key)) {
                    
                    if (resultFolder.exists() == false)
                        resultFolder.mkdirs();
                    
                    // use the protocol of the WepsBoot URL if one was found
                    if ( this.CsipUrlProtocol != null ) {                        
                        url = CsipUrlProtocol +
                                    WepsBootUtils.stripUrlProtocol(url);
                    }
                    
                    // Saved under the requested fileName rather than the key, so the local path
                    // follows the request.
                    outFile = new File(resultFolder, fileName);
                    
                    //-- set the correct size
                    long lenTest = WepsBootUtils.getLengthUrl(url);
                    this.downloadDlg.setDownloadFile(fileName, lenTest);

                    this.urlDownloadInterface.downloadFile(new URL(url), outFile.getAbsolutePath());

                    if (!outFile.exists()) throw new WepsBootException("Missing output file: " + key).setType(WepsBootException.BootExceptionType.CsipDownloadIfDownloadFileFailed);
                }
            }
        }
        // null when no entry matched, which downloadFile treats as a failed attempt.
        return(outFile);
    }

    //
    //-------------------------------- Handle Zips
    //
  
    protected class CsipInterfaceZipFileVisitor extends SimpleFileVisitor<Path> {
        /**
         * Zips are extracted beside themselves; the WepsBootException is wrapped because a visitor
         * can only throw IOException, and stripAfterUnzip passes that IOException up. Every other
         * file goes through stripFileName.
         */
        @Override
        public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
            if (filePath.toString().endsWith(".zip")) {
                try {
                    unzip(filePath.toFile());
                } catch (WepsBootException ex) {
                    throw new IOException(ex);
                }
            } else {
                stripFileName(filePath.toFile());                        
            }
            return FileVisitResult.CONTINUE;
        }
        
        @Override
        public FileVisitResult postVisitDirectory(Path dirPath, IOException ex) throws IOException {
            // An error from visiting the directory's entries stops the walk.
            if (ex != null) throw ex;
            String name = dirPath.getFileName().toString();
            // Only the directory's last name is tested; its files were already moved to the
            // unescaped path by stripFileName, so the escaped directory is expected to be empty,
            // and a failed delete is only logged.
            if ( nameNeedsSubstitute(name) ) {
                // this is also deleting files after the rename so there
                // is no deleting the top most directory.
                try {
                    Files.delete(dirPath);
                } 
                catch(IOException e){
                    // already exists and will just continue
                    logger.warn("Could not clean install dir:" + dirPath + " but install continuing.");
                    logger.warn("Usual cause of this error is another instance of the WEPS program running concurrently");
                }
            }
            return FileVisitResult.CONTINUE;
        }
        
    }
    
    /*
    * stripAfterUnzip
    *   file -- this folder and all file and folder underneath are processed in the following manner :
    *    + If file src" is a directory then if name of the directory includes "%20", "%28", 
    *      or "%29" then removed directories along the way after renaming any files in it
    *    + If src" is file:  if name of the file includes "%20", "%28", or "%29" then 
    *      file rename removing the "%20", "%28", or "%29" otherwise,  from "dir/%28name.dat" to be "dir/(name.dat" 
    *      if name.dat preexists then that file is stomped upon
    *    + If file name end with .zip then the file is unzipped
    * name = dir/%20contents
    * 
    */
    
    protected void stripAfterUnzip(File file) throws Exception {
        try {
            // The walk covers the given directory and everything under it, with the work done in
            // CsipInterfaceZipFileVisitor.
            Files.walkFileTree(file.toPath(), new CsipInterfaceZipFileVisitor());
        } catch (IOException ex) {
            logger.error("Error in stripAfterUnzip", ex);
            throw ex;
        } 
    }
    
    protected void stripFileName(File file) throws IOException {
        // The whole path is tested, so a plain file under an escaped directory is moved too:
        // "dir%28x%29/f.dat" goes to "dir(x)/f.dat", the parent is created if needed, and an
        // existing target is overwritten.
        String name = file.getPath();
        if (nameNeedsSubstitute(name)) {
            name = unSubstituteNameStr(name);
            //-- become sure the parent dir exists
            File parent = new File(name).getParentFile();
            if (parent.exists() == false)
                parent.mkdirs();
            try {
                // strip of the added %20, %28, or %29                    
                Files.move(file.toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                logger.error("Renaming FAILED: " + "from:" + file.getPath() + " to:" + name, ex);
                throw ex;
            }
        }
    }
    
    protected boolean nameNeedsSubstitute(String name) {
        // The non-short-circuit | tests all three escapes, giving the same result as ||.
        return name.contains("%20") | name.contains("%28") | name.contains("%29");        
    }
    
    /**
     * Handles only these three escapes: "a%20b%28c%29" becomes "a b(c)"; other %-sequences are
     * left as they are.
     */
    protected String unSubstituteNameStr(String name) {
        // strip of the added %20, %28, or %29                    
        if ( name.contains("%20") ) name = name.replace("%20", " ");            
        if ( name.contains("%28") ) name = name.replace("%28", "(");            
        if ( name.contains("%29") ) name = name.replace("%29", ")");            
        return name;
    }
    
    //
    //-------------------------------- Version 
    //
    
    /**
     * check the metainfo version returned from the csip service against 
     *  the local version file 
     * 
     *   The check returns true if the download version is the same
     * 
     * @return boolean -- true if local download version is current
     */
    public  boolean checkLocalDownloadVersionisCurrent(){
        // Reads metainfo.version from a GET on serverUrl and keeps the text after "data version:",
        // which is 13 characters long; text shorter than 5 characters becomes "0.0.0".
        boolean ret = false;              
        String res;
        JSONObject obj;
        BufferedReader reader = null;
        try{
            res = this.clientForGetShort.doGET(serverUrl);
            obj = new JSONObject(res);
            JSONObject metaInfo = obj.getJSONObject("metainfo");
            versionStr = metaInfo.getString("version");
            versionStr = versionStr.substring( versionStr.indexOf("data version:") + 13);
            if(versionStr == null || versionStr.length() < 5){
                versionStr = "0.0.0";
            }
            workingDirName = "dataHandler";
            // Looks only for the final name, so a leftover .inProgress file from an unfinished
            // download never counts as current.
            verFile = new File(destDirName +"/" +workingDirName, workingDirName+"."+csipVerFileName);
            //-- check file exists and content 
            if(verFile.exists()){
                //-- compare file version
                reader = new BufferedReader(new FileReader(verFile));
                // Only the first line is read and tested with contains, using the same "CSIP
                // DataHandler: v " prefix that putTempLocalDownloadVersionFile writes; an empty
                // file gives null here, and the catch turns that into false.
                String existingVer = reader.readLine();
                if(existingVer.contains( "CSIP DataHandler: v " + this.versionStr)){
                    ret = true;
                    String t = "";
                    t += String.format("Directory %s is current with the server",workingDirName);
                    t += String.format(" version: %s",versionStr);
                    this.logger.info(t);
                }
            }
        }catch(Exception ex){
            // Any failure, whether network, parsing or file, reports the data as not current, so
            // the caller will download.
            ret = false;
            logger.error("checkLocalDownloadVersion error", ex);
        }finally{
            if (reader != null) {try{ reader.close(); }catch(IOException e){}}
        }
        return(ret);        
    }     
    
    /**
     * write the local metainfo version for the download
     * 
     * the file is written as workingfolder.csip-weps-data-version.txt.inProgress;
     * any errors are logged and otherwise ignored
     */
    protected void putTempLocalDownloadVersionFile(){
        String res;
        JSONObject obj;
        BufferedWriter writer = null;
        try{
            // Uses the same GET and version extraction as checkLocalDownloadVersionisCurrent so
            // the written line matches what that check looks for.
            res = this.clientForGetShort.doGET(serverUrl);
            obj = new JSONObject(res);
            JSONObject metaInfo = obj.getJSONObject("metainfo");
            versionStr = metaInfo.getString("version");
            versionStr = versionStr.substring( versionStr.indexOf("data version:") + 13);
            workingDirName = "dataHandler";
            // Path is destDirName/dataHandler/dataHandler.csip-weps-data-version.txt.inProgress;
            // the directory is made first.
            verFile = new File(destDirName +"/" +workingDirName, workingDirName+"."+csipVerFileName+".inProgress");
            verFile.getParentFile().mkdirs();
            verFile.createNewFile();
            //-- write the version file
            writer = new BufferedWriter(new FileWriter(verFile));
            writer.write( "CSIP DataHandler: v " + this.versionStr + "\n");
            writer.flush();
            writer.close();

        }catch(Exception ex){
            // Errors are swallowed, so the download goes on; if no temp file was written,
            // putFinalLocalDownloadVersionFile later fails to move it and ends the install.
            logger.error("putTempLocalDownloadVersionFile error", ex);
        }finally{
            if (writer != null) {try{ writer.close(); }catch(IOException e){}}
        }
    }     
    
    protected void putFinalLocalDownloadVersionFile() throws WepsBootException{
        // Renames the .inProgress file to the final name, replacing an older one; since doDownload
        // calls this only after every file, the final file marks a complete install.
        try{
            workingDirName = "dataHandler";
            verFile = new File(destDirName +"/" +workingDirName, workingDirName+"."+csipVerFileName);
            Files.move(new File(verFile.getParentFile(),verFile.getName()+".inProgress").toPath(), verFile.toPath(), 
                       StandardCopyOption.REPLACE_EXISTING);
        }catch(IOException ex){
            logger.error("putFinalLocalDownloadVersionFile error", ex);
            throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.LocalDownloadVersionFileFailure);
        }
    }  
    
    //
    //-------------------------------- Unzip
    //

    protected byte zip_buffer[] = new byte[READ_BUFFER_SIZE];
    /**
     * 8 KiB; a compile-time constant, so the buffer field above can use it even though it is
     * declared later.
     */
    public static final int READ_BUFFER_SIZE = 8*1024;

    /**
     * Extracts next to the archive and returns that directory.
     */
    public File unzip(File zip) throws WepsBootException {
        return unzip(zip, zip.getParentFile());
    }
    
    public File unzip(File zip, File dir) throws WepsBootException {
        ZipFile archive;
        Enumeration<? extends ZipEntry> e;
        ZipEntry entry;
        File file;
        InputStream in = null;
        BufferedOutputStream out = null;
        int read;
        
        // see if should process this zip file
        if (validateUnzip(zip, dir)) {
            downloadDlg.setStepProgress(0);
            archive = null;
            try {
                archive = new ZipFile(zip);
                e = archive.entries();
                double progress = 0;
                // Each non-directory entry adds an equal share: 4 entries give 25 each; directory
                // entries add nothing, so the step bar can stay below 100 until it is set to 100
                // after the loop.
                double progressInc = 100.0/archive.size();
                
                while (e.hasMoreElements()) {
                    entry = e.nextElement();
                    file = new File(dir, entry.getName());
                    // Canonical paths resolve ".." and links, so an entry such as "../x.dat" that
                    // ends up outside dir stops extraction with CsipZipFailure.
                    if (!isInsideDir(dir, file)) {
                        throw new WepsBootException("Zip entry outside target directory: " + entry.getName())
                                .setType(WepsBootException.BootExceptionType.CsipZipFailure);
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        // directory entries do not advance the step progress
                        continue;
                    } else {
                        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
                        
                        // Checked before each entry and after each buffer write so a cancel stops
                        // extraction promptly.
                        WepsBootUtils.checkInterrupted();
                        logger.info("Unzipping: " + file.getCanonicalPath());
                        
                        try {
                            in = archive.getInputStream(entry);
                            out = new BufferedOutputStream(new FileOutputStream(file));
                            while ((read = in.read(zip_buffer, 0, READ_BUFFER_SIZE)) != -1) {
                                out.write(zip_buffer, 0, read);
                                WepsBootUtils.checkInterrupted();
                            }
                        } catch (Exception ex) {
                            // An interrupt keeps its type; any other error while copying becomes
                            // CsipZipFailure.
                            if (ex instanceof WepsBootException && 
                                ((WepsBootException)ex).getType() == WepsBootException.BootExceptionType.Interrupted) 
                                throw ex;
                            
                            throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.CsipZipFailure);
                        } finally {
                            if (in != null) {try{ in.close(); }catch(IOException ex){}}
                            if (out != null) {try{ out.close(); }catch(IOException ex){}}
                        }
                        
                        // getTime returns -1 when the archive holds no time, and then the file
                        // keeps its extraction time.
                        if (entry.getTime() != -1) file.setLastModified(entry.getTime());
                    }
                    
                    progress +=progressInc;
                    downloadDlg.setStepProgress((int)progress);
                }
            } catch (Exception ex) {
                // WepsBootExceptions from the loop pass through; anything else, such as a bad
                // archive, becomes CsipZipFailure.
                if (ex instanceof WepsBootException) throw (WepsBootException)ex;
                throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.CsipZipFailure);
            } finally {
                if (archive != null) {try{ archive.close(); }catch(IOException ex){}}        
            }
            
            downloadDlg.setStepProgress(100);
        }
        
        return(dir);
    }
    
    /**
     * Path.startsWith compares whole name elements, so "/data/dirX/f" is not taken as inside
     * "/data/dir".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        Path base = dir.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base);
    }

    protected boolean validateUnzip(File zip, File dir) {
        // Only the archive name is tested against the skip prefixes; dir plays no part.
        String zipFileName = zip.getName();
        for (String s : ZipNamePrefixesToSkip) if (zipFileName.startsWith(s)) {
            logger.info("Skipping unzip for:" + zipFileName);
            return(false);
        }
        return(true);
    }    
}
