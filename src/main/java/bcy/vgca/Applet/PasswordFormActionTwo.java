package bcy.vgca.Applet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Forwards the action to frmpassword.access$300 for the stored form.
 */
final class PasswordFormActionTwo extends AbstractAction {
   PasswordFormActionTwo(frmpassword frmPassWord) {
      this.passwordForm = frmPassWord;
   }

   public final void actionPerformed(ActionEvent e) {
      frmpassword.access$300(this.passwordForm);
   }

   private frmpassword passwordForm;
}
