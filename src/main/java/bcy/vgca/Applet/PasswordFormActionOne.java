package bcy.vgca.Applet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Forwards the action to frmpassword.access$200 for the stored form.
 */
final class PasswordFormActionOne extends AbstractAction {
   PasswordFormActionOne(frmpassword frmPassWord) {
      this.passwordForm = frmPassWord;
   }

   public final void actionPerformed(ActionEvent e) {
      frmpassword.access$200(this.passwordForm);
   }

   private frmpassword passwordForm;
}
