/*
 * Exits the JVM with status 0 as soon as the window starts closing; the launcher argument is not
 * kept.
 */
package bcy.vgca.Applet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PasswordFormWindowListener extends WindowAdapter {
   PasswordFormWindowListener(PasswordFormLauncher launcher) {
   }

   public final void windowClosing(WindowEvent e) {
      System.exit(0);
   }
}
