package usda.weru.bootstrap.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import usda.weru.bootstrap.boot.WepsBootException;
import usda.weru.bootstrap.boot.WepsBootException.BootExceptionType;

/**
 * Non-modal window that shows the bootloader's install and uninstall progress: the step messages,
 * an overall and a step progress bar, and the file being downloaded with its size and speed.
 * Cancel raises a UserCancel runtime exception, which the bootloader's uncaught exception handler
 * turns into an interrupt of the boot thread.
 */
public class DownloadProgressDialog extends javax.swing.JDialog {

    private final JLabel versionLabel = new JLabel(" ");
    private final JTextArea msgText = new JTextArea(12, 60);
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JProgressBar stepProgressBar = new JProgressBar(0, 100);
    private final JLabel fileLabel = new JLabel(" ");
    private final JLabel sizeLabel = new JLabel(" ");
    private final JLabel speedLabel = new JLabel(" ");

    private DownloadProgressFileWatcher fileWatcher;
    private long speedStartTime = -1;
    private long speedTotalBytes;
    private long speedTotalMillis;

    public DownloadProgressDialog() {
        setTitle("WEPS Bootloader");
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        msgText.setEditable(false);
        progressBar.setStringPainted(true);
        stepProgressBar.setStringPainted(true);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(evt -> {
            throw WepsBootException.getAsRuntimeEx("Download cancelled by the user", BootExceptionType.UserCancel);
        });

        JPanel statusPanel = new JPanel(new GridLayout(0, 1, 0, 4));
        statusPanel.add(progressBar);
        statusPanel.add(stepProgressBar);
        statusPanel.add(fileLabel);
        statusPanel.add(sizeLabel);
        statusPanel.add(speedLabel);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(cancelButton);
        statusPanel.add(buttonPanel);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(versionLabel, BorderLayout.NORTH);
        content.add(new JScrollPane(msgText), BorderLayout.CENTER);
        content.add(statusPanel, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Shows the text, such as "Installing: NRCS Release", as the window title.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        setTitle(name);
    }

    public void setBootLoaderVersionStr(String version) {
        versionLabel.setText("WEPS Bootloader " + version);
    }

    public void appendMsgTxtLine(String line) {
        msgText.append(line + "\n");
        msgText.setCaretPosition(msgText.getDocument().getLength());
    }

    public void replaceMsgTxtLastLine(String line) {
        String text = msgText.getText();
        int lastLineStart = text.lastIndexOf('\n', text.length() - 2) + 1;
        msgText.replaceRange(line + "\n", lastLineStart, text.length());
    }

    public void setProgress(int percent) {
        progressBar.setValue(percent);
    }

    public void incProgress(int percent) {
        progressBar.setValue(progressBar.getValue() + percent);
    }

    public void incProgress() {
        incProgress(1);
    }

    public void setStepProgress(int percent) {
        stepProgressBar.setValue(percent);
    }

    /**
     * @param length the size in bytes, or a negative value when it is not known
     */
    public void setDownloadFile(String name, long length) {
        fileLabel.setText("Downloading: " + name + (length >= 0 ? String.format(" (%,d bytes)", length) : ""));
    }

    public void endDownloadFile() {
        fileLabel.setText(fileLabel.getText().replaceFirst("^Downloading: ", "Downloaded: "));
    }

    public void clearDownloadFile() {
        fileLabel.setText(" ");
        sizeLabel.setText(" ");
        speedLabel.setText(" ");
    }

    public void startSpeedTimer() {
        speedStartTime = System.currentTimeMillis();
    }

    /**
     * Ends the timing begun by startSpeedTimer; a second call without a new start is ignored.
     * @param bytes the number of bytes transferred since the start
     */
    public void stopSpeedTimer(long bytes) {
        if (speedStartTime < 0) {
            return;
        }
        long millis = Math.max(1, System.currentTimeMillis() - speedStartTime);
        speedStartTime = -1;
        speedTotalBytes += bytes;
        speedTotalMillis += millis;
        showSpeed(bytes * 1000.0 / millis);
    }

    /**
     * @return the average speed of all timed transfers, in bytes per second
     */
    public double getSpeedAvg() {
        return speedTotalMillis > 0 ? speedTotalBytes * 1000.0 / speedTotalMillis : 0;
    }

    /**
     * Shows the size and speed of the given file while it grows, until removeFileSizeWatcher.
     */
    public void setFileSizeWatcher(File file) {
        removeFileSizeWatcher();
        fileWatcher = new DownloadProgressFileWatcher(file, this::fileWatcherChange);
        fileWatcher.start();
    }

    public void removeFileSizeWatcher() {
        if (fileWatcher != null) {
            fileWatcher.stop();
            fileWatcher = null;
        }
    }

    private void fileWatcherChange(PropertyChangeEvent evt) {
        if (DownloadProgressFileWatcher.propChangeDownloadProgressFileWatcherSizeMsg.equals(evt.getPropertyName())) {
            sizeLabel.setText("Received: " + evt.getNewValue() + " MB");
        } else if (DownloadProgressFileWatcher.propChangeDownloadProgressFileWatcherSpeedMsg.equals(evt.getPropertyName())) {
            showSpeed((Float) evt.getNewValue());
        }
    }

    private void showSpeed(double bytesPerSecond) {
        speedLabel.setText(String.format("Speed: %,.0f bytes/s", bytesPerSecond));
    }
}
