/*
 * Shows a modal, ownerless dialog in which the user picks a WEPS version from a combo box and one
 * of four actions: install or update, run, uninstall or cancel. A caller fills the list with
 * setVersions and the header label with setBootLoaderVersion, then calls setVisible(true), which
 * blocks because the dialog is modal. Each button handler stores its action code in selectedOption
 * and calls close, which hides and disposes the window and so releases the caller. The caller then
 * reads getOption and getVersion. Closing from the title bar leaves the option at its starting
 * value 3, which reads as cancel.
 */
package usda.weru.bootstrap.gui;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class BootOptionsDialog extends javax.swing.JDialog {

    /**
     * Creates new form BootOptionsDialog
     */
    public BootOptionsDialog() {
        // Casting null to JFrame selects the JDialog(Frame, boolean) constructor, giving a dialog
        // with no owner; true makes it modal, so setVisible(true) waits until close hides it.
        super((JFrame)(null), true);
        initComponents();
        // Centres the dialog on the screen; it comes after initComponents because pack there sets
        // the size that centring uses.
        setLocationRelativeTo(null);
    }
    // 0 = install/update, 1 = run, 2 = uninstall, 3 = cancel
    protected int selectedOption = 3;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jButtonUninstall = new javax.swing.JButton();
        jButtonRun = new javax.swing.JButton();
        jButtonInstall = new javax.swing.JButton();
        jComboWepsVersion = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        jButtonCancel = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jl_dlgVersion = new javax.swing.JLabel();

        // Closing from the title bar disposes the window without touching selectedOption, so that
        // path reports 3, the same as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jButtonUninstall.setFont(new java.awt.Font("Liberation Sans", 0, 12)); // NOI18N
        jButtonUninstall.setText("Uninstall");
        jButtonUninstall.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUninstallActionPerformed(evt);
            }
        });

        jButtonRun.setFont(new java.awt.Font("Liberation Sans", 0, 12)); // NOI18N
        jButtonRun.setText("Run");
        jButtonRun.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRunActionPerformed(evt);
            }
        });

        jButtonInstall.setFont(new java.awt.Font("Liberation Sans", 0, 12)); // NOI18N
        jButtonInstall.setText("Install/Update");
        jButtonInstall.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInstallActionPerformed(evt);
            }
        });

        jComboWepsVersion.setFont(new java.awt.Font("Liberation Sans", 0, 12)); // NOI18N
        // These four entries remain only until setVersions clears the model; if setVersions is
        // never called, getVersion returns one of these strings.
        jComboWepsVersion.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jLabel1.setFont(new java.awt.Font("Liberation Sans", 0, 12)); // NOI18N
        jLabel1.setText("WEPS Version to Load");

        jButtonCancel.setFont(new java.awt.Font("Liberation Sans", 0, 12)); // NOI18N
        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        // Loads the face image from the classpath and scales a copy to 50 by 50 pixels, matching
        // the 50-pixel width reserved for jLabel2 in the horizontal layout; the resource must be
        // present or the icon cannot be built.
        jLabel2.setIcon(new javax.swing.ImageIcon(new ImageIcon(getClass().getResource("/usda/weru/resources/weruface3.gif")).getImage().getScaledInstance(50, 50, java.awt.Image.SCALE_SMOOTH)));

        jLabel3.setFont(new java.awt.Font("Liberation Sans", 0, 14)); // NOI18N
        jLabel3.setText("WEPS Version Selector");

        jl_dlgVersion.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        jl_dlgVersion.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        // The label starts empty, so this fixed 174 by 16 preferred size reserves its space when
        // pack runs; text set later by setBootLoaderVersion that is wider than 174 pixels may be
        // cut off.
        jl_dlgVersion.setPreferredSize(new java.awt.Dimension(174, 16));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The title and prompt labels sit right of the 50-pixel icon, and the combo box starts 112
        // pixels in with a fixed width of 170. The three action buttons form one row starting 61
        // pixels in, and Cancel is pushed to the right edge with a 23-pixel trailing gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonCancel)
                        .addGap(23, 23, 23))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(112, 112, 112)
                                .addComponent(jComboWepsVersion, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 50, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                        .addGap(74, 74, 74)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(jLabel3)
                                            .addGroup(layout.createSequentialGroup()
                                                .addGap(12, 12, 12)
                                                .addComponent(jLabel1))))
                                    .addGroup(layout.createSequentialGroup()
                                        .addGap(110, 110, 110)
                                        .addComponent(jl_dlgVersion, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                        .addContainerGap(74, Short.MAX_VALUE))))
            .addGroup(layout.createSequentialGroup()
                .addGap(61, 61, 61)
                .addComponent(jButtonInstall)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonRun)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonUninstall)
                .addGap(0, 84, Short.MAX_VALUE))
        );
        // Rows from top to bottom: title, version label and prompt beside the icon, then the combo
        // box, a 31-pixel gap, the three action buttons aligned on one baseline, a 39-pixel gap,
        // Cancel, and 22 pixels of bottom margin.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jl_dlgVersion, javax.swing.GroupLayout.PREFERRED_SIZE, -1, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
                        .addComponent(jLabel1))
                    .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboWepsVersion, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(31, 31, 31)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonInstall)
                    .addComponent(jButtonRun)
                    .addComponent(jButtonUninstall))
                .addGap(39, 39, 39)
                .addComponent(jButtonCancel)
                .addGap(22, 22, 22))
        );

        // Sizes the window from the preferred sizes above; since the dialog is not resizable, this
        // size is final.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Each handler sets its code before calling close, so the value is in place when the blocked
     * setVisible call returns to the caller; Install/Update uses 0.
     */
    private void jButtonInstallActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonInstallActionPerformed
        selectedOption = 0;
        close();
    }//GEN-LAST:event_jButtonInstallActionPerformed

    /**
     * Run uses code 1.
     */
    private void jButtonRunActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRunActionPerformed
        selectedOption = 1;
        close();
    }//GEN-LAST:event_jButtonRunActionPerformed

    /**
     * Uninstall uses code 2.
     */
    private void jButtonUninstallActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonUninstallActionPerformed
        selectedOption = 2;
        close();
    }//GEN-LAST:event_jButtonUninstallActionPerformed

    /**
     * Cancel sets 3 explicitly, the same value the field starts with.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        selectedOption = 3;
        close();
    }//GEN-LAST:event_jButtonCancelActionPerformed
    /**
     * Shows the given text in the small label under the title; a null argument leaves the label
     * blank.
     */
    public void setBootLoaderVersion(String version) {
        jl_dlgVersion.setText(version);
    }
    /**
     * Hiding first ends the modal wait; dispose then releases the window's native resources, while
     * the fields stay readable so getOption and getVersion still work afterwards.
     */
    public void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Returns 0 for install or update, 1 for run, 2 for uninstall, and 3 for cancel, for a
     * title-bar close, or for a dialog that was never answered.
     */
    public int getOption() {
        return selectedOption;
    }

    /**
     * Reads the combo box's current selection; this is null when the list is empty, for example
     * after setVersions was given an empty array.
     */
    public String getVersion(){
        return (String)jComboWepsVersion.getSelectedItem();
    }

    /**
     * Replaces the whole list, keeping the array order and any duplicates. Adding the first item
     * to the emptied model also makes it the selection, so getVersion returns versions[0] unless
     * the user picks another; a null array throws NullPointerException in the loop.
     */
    public void setVersions(String[] versions){
        jComboWepsVersion.removeAllItems();
        for (String v: versions)
            jComboWepsVersion.addItem(v);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonInstall;
    private javax.swing.JButton jButtonRun;
    private javax.swing.JButton jButtonUninstall;
    /**
     * Protected rather than private like the other components, so subclasses and classes in this
     * package can reach the version list directly.
     */
    protected javax.swing.JComboBox<String> jComboWepsVersion;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jl_dlgVersion;
    // End of variables declaration//GEN-END:variables
}
