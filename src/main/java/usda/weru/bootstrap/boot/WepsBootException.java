/*
 * Checked exception for the boot process that carries a BootExceptionType alongside the usual
 * message and cause, so callers can branch on the kind of failure. The type is null unless it is
 * given to the two-argument message constructor or set through setType. setType returns the
 * exception itself, so it can be chained onto a constructor in a throw.
 */
package usda.weru.bootstrap.boot;

public class WepsBootException extends Exception {
   
   public enum BootExceptionType {

      NoInternetConnection,
      InstallFailedRetries,
      ReadBuildVersionFailed,
      ReadJnlpFailed,
      ParseJnlpFailed,
      DownloadBuildVersionFailed,
      LocalDownloadVersionFileFailure,
      DownloadWepsDataAndLibsFailed,
      InstallOrUpdateDataAndLibsFailed,
      UpdateWepsDataFilesFailed,
      DownloadWepsExecutableFailed,
      GetWepsExecutableVersionFailed,
      JarDownloadFailed, 
      JarInstallFailed,
      SpawnWepsRunCmdEmpty,
      SpawnWepsFailed,
      BootWepsFailedNotInstalled,
      CsipDownloadIfDownloadFailed,
      CsipDownloadIfDownloadFileFailed,
      CsipZipFailure,
      DeleteTreeFailure,
      UninstallFailed,
      GenerateJarListFailed,
      InvalidVersion,
      Interrupted,
      InstallCancelled,
      UserCancel
   };

   protected BootExceptionType wepsType;
   
   public WepsBootException(String message) {
      super(message);
   }

   public WepsBootException(String message, BootExceptionType type) {
      super(message);
      wepsType = type;
   }

   public WepsBootException(String message, Throwable cause) {
      super(message, cause);
   }

   public WepsBootException(Throwable cause) {
      super(cause);
   }
   
   public WepsBootException setType(BootExceptionType type){
      wepsType = type;
      return this;
   }
   
   public BootExceptionType getType(){
      return wepsType;
   }
   
   /**
    * Wraps a typed exception in an unchecked one for code that cannot declare WepsBootException;
    * the typed exception is the RuntimeException's cause.
    */
   public static RuntimeException getAsRuntimeEx(String message, BootExceptionType type){
        return new RuntimeException(new WepsBootException(message, type));
   }

}
