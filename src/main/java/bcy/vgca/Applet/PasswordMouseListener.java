package bcy.vgca.Applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards each mouse click to the dismiss() of the form it was built with.
 */
final class PasswordMouseListener extends MouseAdapter {
   PasswordMouseListener(frmpassword frmPassWord) {
      this.passwordForm = frmPassWord;
   }

   public final void mouseClicked(MouseEvent e) {
      this.passwordForm.dismiss();
   }

   private frmpassword passwordForm;
}
