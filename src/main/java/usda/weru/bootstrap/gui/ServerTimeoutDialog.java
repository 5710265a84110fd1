/*
 * Builds an application-modal, always-on-top notice that explains, in a read-only text pane and a
 * scaled screenshot, what happens when the WEPS server cannot be reached and how to switch to
 * local runs. The constructor must call initComponents before initMessage and loadPic, since those
 * two write into components it creates. OK stores 0 and Cancel stores 2 in returnValue, and both
 * hide the dialog, which ends the modal wait; the caller then reads getReturnValue. The title-bar
 * close does nothing, so only the buttons dismiss the dialog. The cancel button, text pane and
 * picture panel are static, so each new instance replaces them for all others.
 */
package usda.weru.bootstrap.gui;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

/**
 * Notice shown when WebStart WEPS cannot communicate with the server,
 * explaining how WEPS can still be used and how to switch to local runs.
 */
public class ServerTimeoutDialog extends javax.swing.JDialog {
    public static boolean wepsLaunched = false;
    /**
     * 0 means OK and launch; 2 means cancel and exit. It starts at 0, the same as OK.
     */
    int returnValue = 0;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel connectionImage;
    /**
     * Static so enableCancelButton can reach it without an instance; it refers to the button of
     * the most recently constructed dialog.
     */
    private static JButton cancelButton;
    private javax.swing.JScrollPane jScrollPane2;
    private JButton okButton;
    /**
     * Static so the static initMessage can fill it; it is null until the first constructor has run
     * initComponents.
     */
    private static javax.swing.JTextPane timeoutText;
    private static javax.swing.JPanel infoPicPanel;

    /** Creates new form ServerTimeoutDialog */
    public ServerTimeoutDialog() {
        initComponents();
        initMessage();
        loadPic();
    }

    /**
     * Returns false, changing nothing, when no dialog has been constructed yet; otherwise enables
     * the latest dialog's Cancel button and returns true.
     */
    public static boolean enableCancelButton() {
        if (cancelButton != null) {
            cancelButton.setEnabled(true);
            return true;
        }
        return false;
    }

    private void loadPic() {
        // Scales the screenshot to 1030 by 245 pixels so it fits inside the 1040 by 267 picture
        // panel; the image must be on the classpath for the icon to be built.
        connectionImage.setIcon(new javax.swing.ImageIcon(new ImageIcon(getClass().getResource("/usda/weru/resources/connectionWindow.png")).getImage().getScaledInstance(1030, 245, java.awt.Image.SCALE_SMOOTH)));

    }

    private static void initMessage() {
        // This first setText replaces any previous text, and every later call appends by reading
        // the text back, so the order of these calls is the order of the paragraphs.
        timeoutText.setText("  WebStart WEPS failed to communicate with the ARS “infosys.ars.usda.gov” WebStart server.\n" +
"  There are several possibilities as to what the issue may be:\n");

        timeoutText.setText(timeoutText.getText()+"\n1. Internet connectivity is available, but WebStart WEPS for some reason cannot communicate with the server.\n"+
"    In this situation, a WEPS user may be able to run WebStart WEPS normally. It just couldn’t complete the WEPS update check\n"+
"    prior to initiating WebStart WEPS on the user’s computer.\n"+
"    a. If all the CSIP remote services specified in the configuration file(s) are NOT being provided by the “infosys.ars.usda.gov” server,\n"+
"        WebStart WEPS should operate normally and also be able to remotely execute WEPS Runs.\n"+
"    b. If one or more CSIP remote services are being provided by the “infosys.ars.usda.gov” server (like the first three services shown in the screenshot below),\n"+
"        the user should be able to interact with the WebStart WEPS interface normally, but they will not be able to execute a remote WEPS simulation Run.\n"+
"        A WEPS Run can only be made if the “infosys.ars.usda.gov” CSIP services specified in the Config Panel\n"+
"        are substituted with another server that provides those CSIP services.\n"+
"        Instructions are provided below on how to make such changes.\n");
        // Second case: no connectivity at all, which also blocks the remote soil sources.
        timeoutText.setText(timeoutText.getText()+"\n2. Internet connectivity is unavailable.  In this situation, WebStart WEPS cannot access any remote services for executing a WEPS Run.\n"+
"    If a user has WebStart WEPS configured to execute WEPS Runs remotely via CSIP services, they will not be able to make WEPS Runs,\n"+
"    unless they reconfigure WEPS to not use the CSIP services and to make WEPS Runs locally on their computer.\n"+
"    Likewise, one cannot select soils using the provided remote access methods, e.g. the “NRCS Soil Data Mart db” or the “CSIP Soil Service” connections.\n"+
"    All other local soil files should still be accessible.\n");
        // Steps a to d refer to the screenshot that loadPic places below the text.
        timeoutText.setText(timeoutText.getText()+"\nThe steps to re-configure WebStart WEPS to make local WEPS simulation Runs are outlined here:\n"+
"    a. Open the Configuration Panel via the “Tools/Edit Configuration” menu option.  Select the “Server” tab on the Config Panel.\n");
        timeoutText.setText(timeoutText.getText()+"    b. The following screenshot shows the five CSIP services checkmarked to make a fully remote WEPS Run simulation.\n"+
"    c. To make a fully local WebStart WEPS simulation Run, uncheck all the checkboxes.\n"+
"    d. Then click on the “OK” button in the bottom right corner of the screen.");
        timeoutText.setText(timeoutText.getText()+"\nThe user will then be able to make local WebStart WEPS simulation runs without an internet connection.\n");
        // Last paragraph, appended after the steps; nothing follows it in the pane.
        timeoutText.setText(timeoutText.getText()+"\nNote: The user will need to manually re-inserting the checkmarks and saving the Config Panel settings,\n"+
"      to revert back to making fully remote WEPS simulation runs, once internet connectivity is again restored.");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane2 = new javax.swing.JScrollPane();
        timeoutText = new javax.swing.JTextPane();
        infoPicPanel = new javax.swing.JPanel();
        connectionImage = new JLabel();
        okButton = new JButton();
        cancelButton = new JButton();

        // Ignoring the title-bar close means returnValue is set only by a button press.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Internet Connectivity with Server Notice");
        // Always on top and application modal: the notice stays in front and blocks input to the
        // program's other windows until a button is pressed.
        setAlwaysOnTop(true);
        setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);

        // The scroll pane is disabled, unfocusable and ignores the mouse wheel, so the text reads
        // as a fixed block rather than a scrolling view.
        jScrollPane2.setEnabled(false);
        jScrollPane2.setFocusable(false);
        jScrollPane2.setMinimumSize(new java.awt.Dimension(1040, 385));
        jScrollPane2.setName(""); // NOI18N
        jScrollPane2.setPreferredSize(new java.awt.Dimension(1040, 385));
        jScrollPane2.setWheelScrollingEnabled(false);

        // Read-only, so the user cannot change the instructions.
        timeoutText.setEditable(false);
        timeoutText.setMinimumSize(new java.awt.Dimension(6, 24));
        timeoutText.setPreferredSize(new java.awt.Dimension(6, 24));
        jScrollPane2.setViewportView(timeoutText);

        // The etched border marks off the screenshot area; its fixed 1040 by 267 size leaves room
        // around the 1030 by 245 image.
        infoPicPanel.setBorder(BorderFactory.createEtchedBorder());
        infoPicPanel.setMinimumSize(new java.awt.Dimension(1040, 267));
        infoPicPanel.setPreferredSize(new java.awt.Dimension(1040, 267));

        connectionImage.setText("configPanelImage");

        GroupLayout infoPicPanelLayout = new GroupLayout(infoPicPanel);
        infoPicPanel.setLayout(infoPicPanelLayout);
        infoPicPanelLayout.setHorizontalGroup(
            infoPicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPicPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(connectionImage)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        infoPicPanelLayout.setVerticalGroup(
            infoPicPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(infoPicPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(connectionImage)
                .addContainerGap(239, Short.MAX_VALUE))
        );

        // The button labels state the caller's intended handling; the dialog itself only records 0
        // or 2 and hides.
        okButton.setText("OK (Launch WEPS)");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel (Exit Bootloader)");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the text pane and picture panel share one column with a preferred width of
        // 1050 pixels, and both buttons sit in a row beneath, at the left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 1050, Short.MAX_VALUE)
                        .addComponent(infoPicPanel, GroupLayout.DEFAULT_SIZE, 1050, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        // Vertically, the scroll pane is fixed at 469 pixels, followed by the picture panel at its
        // preferred height, a wider unrelated gap, and the button row on one baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 469, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(infoPicPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Hiding ends the modal wait in the caller's setVisible; 2 tells the caller the user chose to
     * exit.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        setVisible(false);
        returnValue = 2;
    }//GEN-LAST:event_cancelButtonActionPerformed

    /**
     * 0 tells the caller to continue; it is also the starting value.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        setVisible(false);
        returnValue = 0;
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Meaningful once a button has hidden the dialog; before that it returns 0.
     */
    public int getReturnValue() {
        return returnValue;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // setVisible(true) blocks here until a button is pressed. The dialog is then disposed, so
        // the program can end.
        ServerTimeoutDialog std = new ServerTimeoutDialog();
        std.setVisible(true);
        std.dispose();
    }
}
