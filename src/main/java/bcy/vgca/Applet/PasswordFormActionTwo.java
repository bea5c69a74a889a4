/*
 * Swing Action that calls dismiss() on the one frmpassword passed at construction, so any
 * component or key binding using it dismisses; the event is ignored.
 */
package bcy.vgca.Applet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Forwards the action to the stored form's dismiss().
 */
final class PasswordFormActionTwo extends AbstractAction {
   PasswordFormActionTwo(frmpassword frmPassWord) {
      this.passwordForm = frmPassWord;
   }

   public final void actionPerformed(ActionEvent e) {
      this.passwordForm.dismiss();
   }

   private frmpassword passwordForm;
}
