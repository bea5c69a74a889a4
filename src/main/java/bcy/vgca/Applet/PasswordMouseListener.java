package bcy.vgca.Applet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards each mouse click, with its event, to the form it was built with.
 */
final class PasswordMouseListener extends MouseAdapter {
   PasswordMouseListener(frmpassword frmPassWord) {
      this.passwordForm = frmPassWord;
   }

   public final void mouseClicked(MouseEvent e) {
      frmpassword.access$100(this.passwordForm, e);
   }

   private frmpassword passwordForm;
}
