package bcy.vgca.Applet;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JRootPane;

/**
 * Shows the wait cursor over a root pane while a long task runs: the glass pane is shown with the
 * wait cursor and takes the mouse, so clicks do not reach the components below until it is
 * stopped.
 */
public class CursorToolkit {

    private static final MouseAdapter MOUSE_BLOCKER = new MouseAdapter() {
    };

    public static void startWaitCursor(JRootPane rootPane) {
        Component glassPane = rootPane.getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        glassPane.addMouseListener(MOUSE_BLOCKER);
        glassPane.setVisible(true);
    }

    public static void stopWaitCursor(JRootPane rootPane) {
        Component glassPane = rootPane.getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        glassPane.removeMouseListener(MOUSE_BLOCKER);
        glassPane.setVisible(false);
    }
}
