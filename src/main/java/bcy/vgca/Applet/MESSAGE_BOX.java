/*
 * Gives five static wrappers over JOptionPane.showConfirmDialog. Each uses no parent window and
 * the same title, and each returns the index of the option chosen, or CLOSED_OPTION when the box
 * is shut.
 */
package bcy.vgca.Applet;

import javax.swing.JOptionPane;

public class MESSAGE_BOX {
    
    public static int yesno(String message) 
    {
        return JOptionPane.showConfirmDialog(null, message, "VGCA - Phiên bản thử nghiệm", JOptionPane.YES_NO_OPTION);
    }
    
    public static int yesnocancel(String message) 
    {
        return JOptionPane.showConfirmDialog(null, message, "VGCA - Phiên bản thử nghiệm", JOptionPane.YES_NO_CANCEL_OPTION);
    }
    
    public static int okcancel(String message) 
    {
        return JOptionPane.showConfirmDialog(null, message, "VGCA - Phiên bản thử nghiệm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    }
    
    /**
     * DEFAULT_OPTION shows a single OK button, so ok and warning differ only in the message icon.
     */
    public static int ok(String message) 
    {
        return JOptionPane.showConfirmDialog(null, message, "VGCA - Phiên bản thử nghiệm", JOptionPane.DEFAULT_OPTION);
    }
    
    public static int warning(String message) 
    {
        return JOptionPane.showConfirmDialog(null, message, "VGCA - Phiên bản thử nghiệm", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
    }
}
