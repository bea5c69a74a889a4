package bcy.vgca.Applet;

import static bcy.vgca.Applet.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class SignatureTest {

    interface Signer {
        int sign(String in, String out, String pin, boolean checkCrl);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreSigner() throws Exception {
        useCertificate("signer.pem");
    }

    @Test
    public void signsPdfAfterTheOnlineCheck() throws Exception {
        File out = folder.newFile("out.pdf");
        HttpServer server = crlServer();
        try {
            assertEquals(0, new functionSignatue().PDFSignature(pdf(folder.getRoot()).getPath(), out.getPath(), PIN, true));
        } finally {
            server.stop(0);
        }
        assertSignedPdf(Files.readAllBytes(out.toPath()));
    }

    @Test
    public void signsDocx() throws Exception {
        File out = folder.newFile("out.docx");
        assertEquals(0, new functionSignatue().DOCXSignature(docx(folder.getRoot()).getPath(), out.getPath(), PIN, false));
        assertSignedDocx(out);
    }

    @Test
    public void bothSignersSkipACertificateWithoutKeyUsage() throws Exception {
        // The test CA's certificate has no key usage, and its alias comes before "signer".
        KeyStore token = putEntry("ca", "ca.key", "ca.pem");
        try {
            assertEquals(0, new functionSignatue().PDFSignature(pdf(folder.getRoot()).getPath(), folder.newFile().getPath(), PIN, false));
            assertEquals(0, new functionSignatue().DOCXSignature(docx(folder.getRoot()).getPath(), folder.newFile().getPath(), PIN, false));
        } finally {
            token.deleteEntry("ca");
        }
    }

    @Test
    public void certificateChecksStopBothSigners() throws Exception {
        functionSignatue signatue = new functionSignatue();
        check(signatue::PDFSignature, pdf(folder.getRoot()));
        check(signatue::DOCXSignature, docx(folder.getRoot()));
    }

    private void check(Signer signer, File in) throws Exception {
        useCertificate("nonr.pem");
        expect(4, "Không tìm thấy chứng thư số", signer, in, false, JOptionPane.OK_OPTION);
        useCertificate("expired.pem");
        expect(4, "Chứng thư số hết hạn.", signer, in, true, JOptionPane.OK_OPTION);
        useCertificate("revoked.pem");
        HttpServer server = crlServer();
        try {
            expect(5, "Chứng thư số bị hủy bỏ.", signer, in, true, JOptionPane.OK_OPTION);
        } finally {
            server.stop(0);
        }
        useCertificate("signer.pem");
        expect(6, "Không tải được danh sách hủy bỏ", signer, in, true, JOptionPane.NO_OPTION);
        expect(0, "Không tải được danh sách hủy bỏ", signer, in, true, JOptionPane.YES_OPTION);
        assertFalse(isOpen(in));
    }

    private void expect(int code, String message, Signer signer, File in, boolean checkCrl, int answer) throws Exception {
        String out = folder.newFile().getPath();
        expectCode(code, message, answer, () -> signer.sign(in.getPath(), out, PIN, checkCrl));
    }
}
