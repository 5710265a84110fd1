/*
 * Polls the length of one file every second on a SwingWorker background thread and reports its
 * size in whole megabytes and an estimated speed in bytes per second as property-change events. A
 * listener passed to the constructor is registered at once; start runs the worker, and stop
 * cancels it and unregisters that listener. The loop never ends by itself: it stops only when
 * cancel(true) interrupts the sleep.
 */
package usda.weru.bootstrap.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.SwingWorker;

public class DownloadProgressFileWatcher extends SwingWorker<Integer, Integer> implements PropertyChangeListener {

    /**
     * The size event carries a String of whole megabytes; the speed event carries a Float of bytes
     * per second.
     */
    public final static String propChangeDownloadProgressFileWatcherSizeMsg = "DPFWIF_Size_Msg";
    public final static String propChangeDownloadProgressFileWatcherSpeedMsg = "DPFWIF_Speed_Msg";

    PropertyChangeListener listener;
    protected File fileToMonitor;
    /**
     * Time in milliseconds at which the current speed-measuring interval began.
     */
    protected long speedStartTime;
    public DownloadProgressFileWatcher(File fileToMonitor) {
        this(fileToMonitor, null);
    }

    public DownloadProgressFileWatcher(File fileToMonitor, PropertyChangeListener listener) {
        super();
        this.fileToMonitor = fileToMonitor;
        this.listener = listener;
        if (listener != null){
            addPropertyChangeListener(listener);
        }
    }

    public void start(){
        try{
            execute();
        }catch (Exception e){

        }
    }

    /**
     * cancel(true) interrupts the worker thread, so Thread.sleep throws InterruptedException and
     * doInBackground ends.
     */
    public void stop(){
        cancel(true);
        if (listener !=null)
            removePropertyChangeListener(listener);
    }

    @Override
    protected Integer doInBackground() throws Exception {
        long len = fileToMonitor.length();
        long lenSave = len;
        speedStartTime = System.currentTimeMillis();
        while (true) {
            len = fileToMonitor.length();
            // Integer division truncates: 2,500,000 bytes reports 2.
            bkgndDlgWriteSize(len / 1000000);         // MB

            // estimate download speed
            long stopTime;
            long bytes = len - lenSave;
            // Below 100,000 new bytes, the baseline and start time are kept, so slow downloads are
            // measured over several polls; at 60,000 bytes per second, the second poll sees
            // 120,000 bytes and computes a speed over about 2 seconds.
            if (bytes > 100000) {  // 0.1MB difference
                stopTime = System.currentTimeMillis();
                if (speedStartTime > -1 && speedStartTime != stopTime && bytes > 100000){
                    // For example, 1,500,000 bytes over 3,000 ms gives 1,500,000 / 3.0 = 500,000
                    // bytes per second; equal times are excluded above to avoid dividing by zero.
                    float speed = (float) bytes/((stopTime - speedStartTime)/1000.0f);
                    bkgndDlgWriteSpeed(speed);
                }
                lenSave = len;
                speedStartTime = System.currentTimeMillis();
            }
            Thread.sleep(1000); // sleep for a second

        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected void bkgndDlgWriteSize(long size){
        // The null old value makes every call fire, even when the size equals the last one
        // reported.
        firePropertyChange(propChangeDownloadProgressFileWatcherSizeMsg, null, Long.toString(size));
    }

    protected void bkgndDlgWriteSpeed(float speed){
        firePropertyChange(propChangeDownloadProgressFileWatcherSpeedMsg, null, speed);
    }
}
