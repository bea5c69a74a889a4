/*
 * Swing Action that calls confirm() on the one frmpassword passed at construction, so any
 * component or key binding using it confirms; the event is ignored.
 */
package bcy.vgca.Applet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Forwards the action to the stored form's confirm().
 */
final class PasswordFormActionOne extends AbstractAction {
   PasswordFormActionOne(frmpassword frmPassWord) {
      this.passwordForm = frmPassWord;
   }

   public final void actionPerformed(ActionEvent e) {
      this.passwordForm.confirm();
   }

   private frmpassword passwordForm;
}
