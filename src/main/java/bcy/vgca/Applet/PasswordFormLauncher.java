package bcy.vgca.Applet;

import javax.swing.JFrame;

/**
 * Builds the password form over a new JFrame and shows it. Closing it exits the application.
 */
final class PasswordFormLauncher implements Runnable {
   public final void run() {
      frmpassword frmPassWord = new frmpassword(new JFrame(), true);
      frmPassWord.addWindowListener(new PasswordFormWindowListener(this));
      frmPassWord.setVisible(true);
      // The form is modal, so this runs once OK, Cancel or Esc has closed it. Disposing the hidden
      // frame leaves no window open, and the application ends.
      frmPassWord.getOwner().dispose();
   }
}
