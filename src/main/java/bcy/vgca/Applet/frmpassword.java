/*
 * Collects a password and an online-check choice in a modal dialog. A caller builds it, calls
 * show(), and after show() returns reads isOK, getPassword and CheckCRLonline. Enter runs confirm,
 * which sets the flag and hides the dialog so that its fields stay readable. Esc runs dismiss and
 * the title-bar close disposes it, both leaving the flag false. main opens the form on its own
 * under Nimbus where that look is installed.
 */
package bcy.vgca.Applet;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class frmpassword extends JDialog {

    /**
     * The flag stays false until confirm runs, and dismiss clears it again, so a closed or
     * cancelled dialog reports not OK.
     */
    private boolean confirmed = false;

    public frmpassword(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        String dialogConfirmKey = "OK_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Enter fire while focus is inside the password
        // field or on a button.
        InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(keyStroke, dialogConfirmKey);
        ActionMap actionMap = this.getRootPane().getActionMap();
        Action confirmAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                confirm();
            }
        };
        actionMap.put(dialogConfirmKey, confirmAction);

        String dialogCancelKey = "CANCEL_ACTION_KEY";
        KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // Both keys share the one input map, under different action keys.
        inputMap.put(cancelKeyStroke, dialogCancelKey);
        // cancel on Esc
        Action cancelAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dismiss();
            }
        };
        actionMap.put(dialogCancelKey, cancelAction);

        // Centering relies on initComponents having already packed the dialog; for example, a
        // 1920x1080 screen and a 400x200 dialog give x 760 and y 440.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension scrnsize = toolkit.getScreenSize();
        Dimension framesize = this.getSize();
        int x = (scrnsize.width - framesize.width) / 2;
        int y = (scrnsize.height - framesize.height) / 2;
        this.setLocation(x, y);
        try {
            setIconImage(new ImageIcon(getClass().getResource("/bcy/vgca/Applet/v.png")).getImage());
        } catch (Exception e) {
            // the icon is optional
        }
    }

    /**
     * Disposing ends the modal show call and releases the window; the caller then sees isOK false.
     */
    void dismiss() {
        confirmed = false;
        this.dispose();
    }

    /**
     * hide ends the modal show call but keeps the components, so the caller can still read the
     * password and checkbox afterwards.
     */
    void confirm() {
        confirmed = true;
        this.hide();
    }

    /**
     * Reflects the checkbox, which starts unchecked.
     */
    public boolean CheckCRLonline() {
        return checkCrlOnline.isSelected();
    }

    public String getPassword() {
        // Returns whatever is typed, as a String; if nothing is typed the text is empty.
        return passwordField.getText();
    }

    public boolean isOK() {
        return confirmed;
    }

    /**
     * Tries the Nimbus look and logs any failure while setting it, keeping the default look; the
     * launcher then runs on the event thread through invokeLater.
     */
    public static void main(String args[]) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(frmpassword.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(frmpassword.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(frmpassword.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(frmpassword.class.getName()).log(Level.SEVERE, null, ex);
        }
        EventQueue.invokeLater(new PasswordFormLauncher());
    }
    private javax.swing.JCheckBox checkCrlOnline;
    private javax.swing.JButton okButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JSeparator separator;

    /**
     * Builds the label, field, checkbox, two buttons and separator, and lays them out.
     */
    private void initComponents() {

        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        separator = new JSeparator();
        checkCrlOnline = new JCheckBox();
        okButton = new JButton();
        cancelButton = new JButton();

        // The title-bar close disposes the dialog without touching the flag, so isOK stays false.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Đăng nhập thiết bị lưu khóa");
        setResizable(false);

        passwordLabel.setFont(new Font("Tahoma", 0, 14));
        passwordLabel.setText("Mật khẩu:");

        passwordField.setFont(new Font("Tahoma", 0, 14));

        checkCrlOnline.setFont(new Font("Tahoma", 0, 14));
        checkCrlOnline.setText("Tự động kiểm tra chứng thư số trực tuyến");

        okButton.setFont(new Font("Tahoma", 0, 14));
        okButton.setText("Đồng ý");
        // Enter also confirms, through the root pane key binding.
        okButton.addActionListener(new PasswordFormActionOne(this));

        cancelButton.setFont(new Font("Tahoma", 0, 14));
        cancelButton.setText("Hủy bỏ");
        cancelButton.addActionListener(new PasswordFormActionTwo(this));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(passwordLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(9, 9, 9)
                                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                                                .addGap(42, 42, 42)
                                                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE))
                                        .addComponent(checkCrlOnline, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(passwordField))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(separator, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(passwordLabel)
                                        .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(checkCrlOnline)
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(okButton)
                                        .addComponent(cancelButton))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGap(73, 73, 73)
                                        .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addContainerGap(40, Short.MAX_VALUE))));

        // pack gives the dialog its layout size, which the constructor then reads to center it.
        pack();
    }
}
