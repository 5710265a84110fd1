/*
 * Fetches a URL into a local file with Apache HttpClient, retrying a bounded number of times with
 * the timeouts held in this instance. Each attempt uses a fresh client, rejects any status but
 * 200, replaces the destination file, and copies the body through one buffer shared by every
 * download on this instance. It checks for interruption between chunks. Failures are reported to
 * the log and the progress dialog and, once attempts run out, thrown as JarDownloadFailed; an
 * interruption is thrown at once without retrying.
 */
package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import usda.weru.bootstrap.gui.DownloadProgressDialog;

public class UrlDownloadInterface {
   
   /**
    * 32 KiB, used both as the read chunk and as the HTTP connection buffer.
    */
   public static final int DOWNLOAD_BUFFER_SIZE = 32*1024;
   public static final int DOWNLOAD_RETRY_COUNT = 3;   
      
   protected final Logger logger;
   protected byte downloadBuffer[];
   int connectTimeout;
   int readTimeout;
   protected int timeoutInc;
   protected int downloadRetryCount;
   protected DownloadProgressDialog downloadDlg;
   
   public UrlDownloadInterface(DownloadProgressDialog downloadDlg){
      this.downloadDlg = downloadDlg;
      this.logger = LogManager.getLogger(this.getClass());
      this.downloadBuffer = new byte[DOWNLOAD_BUFFER_SIZE];
            
      this.connectTimeout = 1000; // initial timeout, we will use 1 second
      // Read timeout of 500 ms, with a 500 ms step per retry iteration.
      this.readTimeout = 500;
      this.timeoutInc = 500;
      this.downloadRetryCount = DOWNLOAD_RETRY_COUNT;
   }
   
   /**
    * Adds the step times retryIteration to the current values, so increases accumulate. Iterations
    * 1 then 2 take connect from 1000 to 1500 to 2500 ms, and read from 500 to 1000 to 2000 ms.
    */
   public void setRetryIteration(int retryIteration){
      this.connectTimeout += this.timeoutInc*retryIteration;
      this.readTimeout += this.timeoutInc*retryIteration;

      System.out.println("JarInstaller connect timeout:"+this.connectTimeout);
      System.out.println("JarInstaller read timeout:"+this.readTimeout);

      logger.info("JarInstaller connect timeout:"+this.connectTimeout);
      logger.info("JarInstaller read timeout:"+this.readTimeout);
   }
   
   /**
    * A malformed URL fails at once as JarDownloadFailed, without any attempt.
    */
   public void downloadFile(String srcUrlStr, String destFileName) throws WepsBootException {
      
      try {
         URL srcUrl = new URL(srcUrlStr);
         downloadFile(srcUrl, destFileName);   
      } catch (MalformedURLException ex) {
         throw new WepsBootException(ex).setType(WepsBootException.BootExceptionType.JarDownloadFailed);      
      }
   }

   static int externalRetryCnt = 0;

   /**
    * Makes up to downloadRetryCount attempts. Success is recognised by the read loop reaching end
    * of stream, which leaves bytesRead at -1.
    */
   public void downloadFile(URL srcUrl, String destFileName) throws WepsBootException {

      InputStream stream = null;
      FileOutputStream localFileOutStream = null;
      CloseableHttpClient client = null;
      File localOutFile = null;
      
      Exception errorDuringRetry = null;

     int bytesRead = 0;
     int retryNum = 0;
     do {
         try{
            HttpClientBuilder httpBuilder = HttpClientBuilder.create().
               setDefaultConnectionConfig(ConnectionConfig.custom().setBufferSize(DOWNLOAD_BUFFER_SIZE).build());
            
            client = httpBuilder.build();

            // Connection-request and connect waits use connectTimeout; socket inactivity uses
            // readTimeout.
            RequestConfig requestConfig = RequestConfig.custom()
             .setConnectionRequestTimeout(connectTimeout)
             .setConnectTimeout(connectTimeout)
             .setSocketTimeout(readTimeout) 
             .build();

            HttpGet request = new HttpGet(srcUrl.toURI());
            request.setConfig(requestConfig);

            CloseableHttpResponse response = client.execute(request);
            // A non-200 answer is handled like a network error, so it is retried.
            if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
               throw new IOException("Server answered: "+response.getStatusLine());
            }

            stream = response.getEntity().getContent();
            localOutFile = new File(destFileName);
            File parentFolder = new File(localOutFile.getParent());

            if(!parentFolder.exists()){
               parentFolder.mkdirs();
            }

            if(localOutFile.exists()){
               localOutFile.delete();            
            }
            
            System.out.println("Downloading file: "+srcUrl.toExternalForm()+" to: "+destFileName);
            
            logger.info("Downloading file: "+srcUrl.toExternalForm()+" to: "+destFileName);
           
            localFileOutStream = new FileOutputStream(destFileName);

            // Interruption checks throw WepsBootException, which the second catch passes on
            // without retrying.
            WepsBootUtils.checkInterrupted();
            
            while((bytesRead = stream.read(downloadBuffer, 0, DOWNLOAD_BUFFER_SIZE)) != -1){
               localFileOutStream.write(downloadBuffer, 0, bytesRead);
               
               WepsBootUtils.checkInterrupted();
            }
          } catch(IOException | UnsupportedOperationException | URISyntaxException ex){
            // The retrying suffix is shown for every failure except the last allowed attempt, e.g.
            // on the first and second of 3.
            logger.error( "file download failed: "+ srcUrl.toExternalForm() + ((retryNum < this.downloadRetryCount-1)?" retrying":"") );
            downloadDlg.appendMsgTxtLine("file download failed: "+ (new File(destFileName)).getName() + ((retryNum < this.downloadRetryCount-1)?" retrying":""));
         
            errorDuringRetry = ex;
          
            // Deletes the partial file so an incomplete download is not left at the destination.
            if(localOutFile != null){
               localOutFile.delete();
            }
         } catch(WepsBootException wbe){
            throw wbe;   
         } finally {                      
            // Close errors are ignored so cleanup of the remaining resources still runs.
            try {
               if(stream != null){
                  stream.close();
               }
            } catch (IOException ex) {}
            
            try {
               if(client != null){
                  client.close();
               }
            } catch (IOException ex) {}
            
            try {
               if(localFileOutStream != null){
                  localFileOutStream.close();
               }
            } catch (IOException ex) {}            
         }

         if(bytesRead == -1){
            break;
         }
         ++retryNum;
         if(retryNum >= this.downloadRetryCount){
            break;
         }      
      } while(true);
      
      // After any failed attempt the dialog gets a fresh line, so later messages start below the
      // failure notes.
      if(retryNum > 0){
         downloadDlg.appendMsgTxtLine("");
      }
      
      // Reached only after every attempt failed; the last attempt's error becomes the cause.
      if(retryNum >= this.downloadRetryCount){
         logger.error("Jar file retry exceeded: "+ srcUrl.toExternalForm());
         downloadDlg.replaceMsgTxtLastLine("Software file retry exceeded: "+ srcUrl.toExternalForm()+"\n");
         throw new WepsBootException(errorDuringRetry).setType(WepsBootException.BootExceptionType.JarDownloadFailed);
      }
   }
}
