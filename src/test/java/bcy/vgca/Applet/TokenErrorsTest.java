package bcy.vgca.Applet;

import static bcy.vgca.Applet.TestSupport.*;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in a JVM of its own with no login to the token: once logged in, SoftHSM takes any PIN.
 */
public class TokenErrorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tokenErrorsStopBothSigners() throws Exception {
        String pdf = pdf(folder.getRoot()).getPath();
        String docx = docx(folder.getRoot()).getPath();
        String out = new File(folder.getRoot(), "out").getPath();
        String library = System.getProperty("pkcs11.library");
        System.setProperty("pkcs11.library", new File(folder.getRoot(), "missing.so").getPath());
        expect(1, () -> new functionSignatue().PDFSignature(pdf, out, PIN, false));
        expect(1, () -> new functionSignatue().DOCXSignature(docx, out, PIN, false));
        System.setProperty("pkcs11.library", library);
        expect(2, () -> new functionSignatue().PDFSignature(pdf, out, "000000", false));
        expect(2, () -> new functionSignatue().DOCXSignature(docx, out, "000000", false));
    }

    private void expect(int code, Callable<Integer> call) throws Exception {
        expectCode(code, "Thực hiện ký số lỗi.", JOptionPane.OK_OPTION, call);
    }
}
