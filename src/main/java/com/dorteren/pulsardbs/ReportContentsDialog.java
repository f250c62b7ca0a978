/*
 * Shows a modal dialog where the user picks what a report contains: a serie chart, a signal chart,
 * a signal table and a new-page option. The constructor builds the nested panels, sets the texts,
 * loads the last confirmed choices from static fields and centers the dialog. The caller shows it,
 * which blocks until OK or Cancel hides it, then reads isOk and the getters. Only OK copies the
 * checkboxes into the static fields, so the choices carry over to every later dialog, while Cancel
 * leaves them as they were.
 */
package com.dorteren.pulsardbs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ReportContentsDialog extends JDialog {
    
    private JPanel mainPanel = new JPanel();
    
    private JPanel contentsPanel0 = new JPanel();
    private JPanel contentsPanel01 = new JPanel();
    private JCheckBox serieChartCheckBox = new JCheckBox();
    private JCheckBox signalChartCheckBox = new JCheckBox();
    private JCheckBox signalTableCheckBox = new JCheckBox();
    
    private JPanel buttonsPanel = new JPanel();
    
    private JPanel contentsPanel02 = new JPanel();
    private JCheckBox newPageCheckBox = new JCheckBox();
    
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    
    /**
     * Set only by OK. It stays false after Cancel or any other way of closing, so the caller can
     * tell a confirmed choice apart.
     */
    private boolean ok = false;
    /**
     * These are static so the choices outlive one dialog. Each new dialog starts with the values
     * from the last OK, and all dialogs share them.
     */
    private static boolean serieChartEnabled = false;
    private static boolean signalChartEnabled = false;
    private static boolean signalTableEnabled = false;
    private static boolean newPageEnabled = false;    


    public ReportContentsDialog (Frame parent) {
        super(parent);
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);
        createMainPanel();
        useLanguage();
        // Restores the last confirmed choices; before any OK they are all false.
        serieChartCheckBox.setSelected(serieChartEnabled);
        signalChartCheckBox.setSelected(signalChartEnabled);
        signalTableCheckBox.setSelected(signalTableEnabled);
        newPageCheckBox.setSelected(newPageEnabled);
        // pack() must come after the texts are set so the sizes fit them. It must also come before
        // the centering below, which needs the real width and height; without it the size would be
        // zero and the top-left corner would land at screen center.
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers on the whole screen, not on the parent. For example, a 1920 by 1080 screen and a
        // 400 by 200 dialog give a location of 760, 440.
        setLocation((int) (screenSize.getWidth() - getWidth()) / 2,
                (int) (screenSize.getHeight() - getHeight()) / 2);
    }
    
    private void createMainPanel () {
        JPanel panel = mainPanel;
        panel.setLayout(new BorderLayout());
        panel.add(contentsPanel0, BorderLayout.CENTER);
        // The checkbox area fills the center and the button column sits at the right.
        panel.add(buttonsPanel, BorderLayout.EAST);
        createContentsPanel0();
        createButtonsPanel();
    }
        
    private void createContentsPanel0 () {
        JPanel panel = contentsPanel0;
        panel.setLayout(new BorderLayout());
        panel.add(contentsPanel01, BorderLayout.CENTER);
        panel.add(contentsPanel02, BorderLayout.SOUTH);
        createContentsPanel01();
        createContentsPanel02();
    }
    
    private void createContentsPanel01 () {
        
        JPanel panel = contentsPanel01;
        
        // The outer margin has no bottom edge so the new-page row below stays close. The titled
        // border has an empty title, so it frames the three checkboxes with no caption, and the
        // inner 8-pixel padding keeps them off the frame.
        EmptyBorder eborder_01 = new EmptyBorder(8,8,0,8);

        TitledBorder tborder;
        tborder = new TitledBorder("");
        
        EmptyBorder eborder_02 = new EmptyBorder(8,8,8,8);
        
        panel.setBorder(
                BorderFactory.createCompoundBorder(eborder_01,
                        BorderFactory.createCompoundBorder(tborder, eborder_02)));
        
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        panel.add(serieChartCheckBox);
        panel.add(signalChartCheckBox);
        panel.add(signalTableCheckBox);
    }
    
    private void createContentsPanel02 () {
        
        JPanel panel = contentsPanel02;
        
        // The top inset of 4, together with the missing bottom edge of the framed group above,
        // gives a small gap under that group.
        panel.setBorder(new EmptyBorder(4,8,8,8));
        
        panel.setLayout(new BorderLayout());
        
        panel.add(newPageCheckBox, BorderLayout.NORTH);
        
    }
    
    private void createButtonsPanel() {
        
        JPanel panel = buttonsPanel;
        
        BzBorder bzborder = new BzBorder();
        bzborder.setOuterBevelType(2);
        
        EmptyBorder eborder = new EmptyBorder(8,8,8,8);
        
        panel.setBorder(
                BorderFactory.createCompoundBorder(bzborder, eborder));
        
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        panel.add(okButton);
        // This is an 8-pixel gap between the buttons; the glue after Cancel takes up any extra
        // height so both buttons stay at the top.
        panel.add(Box.createVerticalStrut(8));
        panel.add(cancelButton);
        panel.add(Box.createVerticalGlue());
        
        createButton(okButton);
        createButton(cancelButton);
    }
    
    private void createButton(JButton button) {
        
        Dimension psize = button.getMaximumSize();
        
        // An unbounded maximum width lets the vertical BoxLayout stretch each button to the
        // column's width, so OK and Cancel end up equally wide.
        psize.width = Integer.MAX_VALUE;
        
        button.setMaximumSize(psize);
        
        // Both buttons share one handler, which tells them apart by the event source.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buttons_actionPerformed(e);
            }
        });
    }
    
    private void buttons_actionPerformed (ActionEvent e) {
        Object button_source = e.getSource();
        if (button_source == okButton) {
            okButton_actionPerformed(e);
        }
        if (button_source == cancelButton) {
            cancelButton_actionPerformed(e);
        }
    }
    
    private void okButton_actionPerformed(ActionEvent e) {
        // The choices are stored in the static fields only here. The dialog then sets ok and
        // hides, which returns control to the caller blocked in setVisible(true).
        serieChartEnabled = serieChartCheckBox.isSelected();
        signalChartEnabled = signalChartCheckBox.isSelected();
        signalTableEnabled = signalTableCheckBox.isSelected();
        newPageEnabled = newPageCheckBox.isSelected();
        ok = true;
        setVisible(false);
    }
    
    private void cancelButton_actionPerformed(ActionEvent e) {
        // Hides without touching ok or the stored choices, so the next dialog shows the previous
        // confirmed state.
        setVisible(false);
    }
    
    private void useLanguage() {
        // The texts come from numbered resource entries. useLanguage runs before pack so the
        // widths follow the text.
        okButton.setText(Global.getResourceText(1000));
        cancelButton.setText(Global.getResourceText(1001));
        setTitle(Global.getResourceText(3100));
        serieChartCheckBox.setText(Global.getResourceText(3104));
        signalTableCheckBox.setText(Global.getResourceText(3101));
        signalChartCheckBox.setText(Global.getResourceText(3102));
        newPageCheckBox.setText(Global.getResourceText(3103));
    }
    
    public boolean isOk() {
        return ok;
    }
    
    /**
     * The getters read the static fields. After Cancel they therefore return the choices of the
     * last OK in any dialog, not what was on screen.
     */
    public boolean isSerieChartEnabled() {
        return serieChartEnabled;
    }
    
    public boolean isSignalChartEnabled() {
        return signalChartEnabled;
    }
    
    public boolean isSignalTableEnabled() {
        return signalTableEnabled;
    }
    
    public boolean isNewPageEnabled() {
        return newPageEnabled;
    }
}
