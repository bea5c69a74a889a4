/*
 * Signs a DOCX package or a PDF with a private key held on a PKCS#11 token and writes the signed
 * copy to a separate output path, returning an int code where 0 means success and each other value
 * marks the stage that stopped it. Both signing methods run the same sequence: register
 * vgcaProvider, configure and install a SunPKCS11 instance, open the token keystore with the PIN,
 * take the first certificate allowing non-repudiation, check it with VGCACertificateChecker, and
 * only then sign. Every failure except a declined prompt shows a MESSAGE_BOX warning before
 * returning. Provider registration changes JVM-wide Security state that later calls share.
 */
package bcy.vgca.Applet;

import bcy.vgca.jce.provider.vgcaProvider;

import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;

import javax.swing.JOptionPane;

import org.openxml4j.opc.PackageAccess;
import org.openxml4j.opc.signature.PackageDigitalSignatureManager;

public class functionSignatue {

    /**
     * Keystore type requested from the configured provider in both methods; the SunPKCS11 provider
     * presents the token's objects as a keystore of this type.
     */
    private static String keyStoreType = "PKCS11";
    /**
     * Default token library, used only when the pkcs11.library system property is unset; the value
     * is placed after "library = " in the provider config text.
     */
    private static String libraryPath = "C:/Windows/System32/eTPKCS11.dll";

    /**
     * Returns 0 after saving the signed package to outFilePathName, 1 when the provider can't be
     * configured, 2 when the keystore can't be loaded with sPin, 4 when no suitable certificate is
     * found or Valid() is nonzero, 5 or 6 from the revocation check, and 3 for any other
     * exception.
     */
    public int DOCXSignature(String inFilePathName, String outFilePathName, String sPin, boolean bCheckCRL) {

        org.openxml4j.opc.Package pkg = null;
        try {
            pkg = org.openxml4j.opc.Package.open(inFilePathName, PackageAccess.READ_WRITE);
            PackageDigitalSignatureManager sigM = new PackageDigitalSignatureManager(pkg);

            PrivateKey pk = null;
            X509Certificate cert = null;
            KeyStore smartCard = null;
            char[] pin;
            Provider pkcs11 = null;

            // addProvider leaves the list unchanged when a provider with the same name is already
            // installed, so repeated calls keep a single registration.
            Security.addProvider(new vgcaProvider());

            try {
                // SunPKCS11 names its configured instance after the name entry, so the provider
                // installed below is called SunPKCS11-SmartCard on every call.
                String pkcs11Config = "name = SmartCard\n" + "library = " + System.getProperty("pkcs11.library", libraryPath);

                try {
                    // The SunPKCS11 provider is configured from this text. If the library can't be
                    // loaded, an exception is thrown here and the method returns 1.
                    pkcs11 = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);
                    // addProvider would skip the new instance while one with the same name from an
                    // earlier call is still installed, so the old one is removed first and the
                    // freshly configured one replaces it.
                    Security.removeProvider(pkcs11.getName());
                    Security.addProvider(pkcs11);
                } catch (Exception ex) {
                    MESSAGE_BOX.warning("Th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 l\u1ed7i."
                            + "\r\n" + ex.getMessage());
                    return 1;
                }

                // A wrong PIN, a missing token or a null sPin makes this block throw, and the
                // outer catch turns that into code 2.
                pin = sPin.toCharArray();
                smartCard = KeyStore.getInstance(keyStoreType, pkcs11);
                smartCard.load(null, pin);
            } catch (Exception ex) {
                MESSAGE_BOX.warning("Th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 l\u1ed7i."
                        + "\r\n" + ex.getMessage());
                return 2;
            }

            // Aliases are scanned in keystore order; a certificate without the key usage extension
            // returns null from getKeyUsage() and is passed over.
            Enumeration eAlias = smartCard.aliases();
            while (eAlias.hasMoreElements()) {
                String strAlias = (String) eAlias.nextElement();
                X509Certificate xCert = (X509Certificate) smartCard.getCertificate(strAlias);
                boolean[] keyUsage = xCert.getKeyUsage();
                // use the first certificate with the non-repudiation key usage
                if (keyUsage != null && keyUsage[1]) {
                    cert = xCert;
                    // getKey gets no password here; the PIN was given only to load.
                    pk = (PrivateKey) smartCard.getKey(strAlias, null);
                    break;
                }
            }

            // Also reached when the token holds no aliases at all.
            if (cert == null) {
                MESSAGE_BOX.warning("Kh\u00f4ng t\u00ecm th\u1ea5y ch\u1ee9ng th\u01b0 s\u1ed1 trong thi\u1ebft b\u1ecb."
                        + "\r\n" + "Xin ki\u1ec3m tra l\u1ea1i thi\u1ebft b\u1ecb l\u01b0u kh\u00f3a.");
                return 4;
            }

            {
                // Validity is judged against the current time taken here.
                Calendar date = Calendar.getInstance();

                VGCACertificateChecker checkCert = new VGCACertificateChecker(cert, date.getTime());

                // Any nonzero Valid() result stops signing and shares code 4 with the
                // missing-certificate case.
                if (checkCert.Valid() != 0) {
                    MESSAGE_BOX.warning("Ch\u1ee9ng th\u01b0 s\u1ed1 h\u1ebft h\u1ea1n.");
                    return 4;
                } else if (bCheckCRL) {
                    // The online check runs only after Valid() returns 0 and only when bCheckCRL
                    // is true; result 1 ends with 5, result 2 asks the user and a No answer ends
                    // with 6 while Yes goes on, and any other result signs.
                    int ret = checkCert.CheckCRLOnline();
                    if (ret == 1) {
                        MESSAGE_BOX.warning("Ch\u1ee9ng th\u01b0 s\u1ed1 b\u1ecb h\u1ee7y b\u1ecf.");
                        return 5;
                    } else if (ret == 2) {
                        if (MESSAGE_BOX.yesno("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c danh s\u00e1ch h\u1ee7y b\u1ecf ch\u1ee9ng th\u01b0 s\u1ed1."
                                + "\r\n" + "B\u1ea1n c\u00f3 mu\u1ed1n ti\u1ebfp t\u1ee5c th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 kh\u00f4ng?") == JOptionPane.NO_OPTION) {
                            return 6;
                        }
                    }
                }
            }

            // sigM was built on pkg, so the signature goes into the opened package, and save
            // writes that package to the output file rather than the input.
            sigM.SignDocument(pk, cert);
            File outFile = new File(outFilePathName);
            sigM.getContainer().save(outFile);
            return 0;

        } catch (Exception ex) {
            MESSAGE_BOX.warning("Th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 l\u1ed7i."
                    + "\r\n" + ex.getMessage());
            return 3;
        } finally {
            // The input is only read: revert closes it without writing the package back to it.
            if (pkg != null) {
                pkg.revert();
            }
        }
    }

    /**
     * Same steps and return codes as DOCXSignature; after the checks it writes a certified,
     * visibly signed copy of the input PDF to outFilePathName, and the input file is only read.
     */
    public int PDFSignature(String inFilePathName, String outFilePathName, String sPin, boolean bCheckCRL) {

        FileOutputStream fout = null;
        try {
            Provider pkcs11 = null;

            Security.addProvider(new vgcaProvider());

            PrivateKey pk = null;
            X509Certificate cert = null;
            KeyStore smartCard = null;
            char[] pin;
            Certificate[] chain = null;
            ArrayList chainArray = new ArrayList();

            try {
                String pkcs11Config = "name = SmartCard\n" + "library = " + System.getProperty("pkcs11.library", libraryPath);

                try {
                    pkcs11 = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);
                    Security.removeProvider(pkcs11.getName());
                    Security.addProvider(pkcs11);
                } catch (Exception ex) {
                    MESSAGE_BOX.warning("Th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 l\u1ed7i."
                            + "\r\n" + ex.getMessage());
                    return 1;
                }

                pin = sPin.toCharArray();
                smartCard = KeyStore.getInstance(keyStoreType, pkcs11);
                smartCard.load(null, pin);
            } catch (Exception ex) {
                MESSAGE_BOX.warning("Th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 l\u1ed7i."
                        + "\r\n" + ex.getMessage());
                return 2;
            }

            Enumeration eAlias = smartCard.aliases();
            while (eAlias.hasMoreElements()) {
                String strAlias = (String) eAlias.nextElement();
                X509Certificate xCert = (X509Certificate) smartCard.getCertificate(strAlias);
                boolean[] keyUsage = xCert.getKeyUsage();
                // use the first certificate with the non-repudiation key usage
                if (keyUsage != null && keyUsage[1]) {
                    cert = xCert;
                    // setCrypto later embeds this chain from the same alias that supplied the
                    // certificate and key.
                    chain = smartCard.getCertificateChain(strAlias);
                    pk = (PrivateKey) smartCard.getKey(strAlias, null);
                    chainArray.addAll(Arrays.asList(chain));
                    CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(chainArray), "BC");
                    break;
                }
            }

            if (cert == null) {
                MESSAGE_BOX.warning("Kh\u00f4ng t\u00ecm th\u1ea5y ch\u1ee9ng th\u01b0 s\u1ed1 trong thi\u1ebft b\u1ecb."
                        + "\r\n" + "Xin ki\u1ec3m tra l\u1ea1i thi\u1ebft b\u1ecb l\u01b0u kh\u00f3a.");
                return 4;
            }

            {
                Calendar date = Calendar.getInstance();

                VGCACertificateChecker checkCert = new VGCACertificateChecker(cert, date.getTime());

                if (checkCert.Valid() != 0) {
                    MESSAGE_BOX.warning("Ch\u1ee9ng th\u01b0 s\u1ed1 h\u1ebft h\u1ea1n.");
                    return 4;
                } else if (bCheckCRL) {
                    int ret = checkCert.CheckCRLOnline();
                    if (ret == 1) {
                        MESSAGE_BOX.warning("Ch\u1ee9ng th\u01b0 s\u1ed1 b\u1ecb h\u1ee7y b\u1ecf.");
                        return 5;
                    } else if (ret == 2) {
                        if (MESSAGE_BOX.yesno("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c danh s\u00e1ch h\u1ee7y b\u1ecf ch\u1ee9ng th\u01b0 s\u1ed1."
                                + "\r\n" + "B\u1ea1n c\u00f3 mu\u1ed1n ti\u1ebfp t\u1ee5c th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 kh\u00f4ng?") == JOptionPane.NO_OPTION) {
                            return 6;
                        }
                    }
                }
            }

            // The input is parsed before the output stream is opened, so an unreadable input fails
            // with code 3 before any output file is created.
            PdfReader reader = new PdfReader(inFilePathName);
            fout = new FileOutputStream(outFilePathName);
            // '\0' keeps the input's PDF version, and without append mode the whole document is
            // rewritten into fout.
            PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');

            PdfSignatureAppearance sap = stp.getSignatureAppearance();
            // WINCER_SIGNED selects a PKCS#7 signed-data signature built from the key and chain;
            // the null CRL argument adds no revocation data.
            sap.setCrypto(pk, chain, null, PdfSignatureAppearance.WINCER_SIGNED);

            // Certifying with no changes allowed means later edits, further signatures included,
            // break the certification.
            sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
            // Acro6 layers leave the extra validity-status layers out of the appearance.
            sap.setAcro6Layers(true);

            // The image comes from the classpath, inside this class's own package folder.
            Image img = Image.getInstance(getClass().getResource("/bcy/vgca/Applet/v.png"));
            sap.setImage(img);

            // With font bytes supplied, createFont reads the font from buf; this string only names
            // the font and marks its file type.
            String path = "MyriadPro.otf";

            // If the font resource is missing, getResourceAsStream returns null and the first read
            // throws NullPointerException, which getBytesFromInputStream does not catch, so the
            // outer catch returns code 3.
            byte[] buf = getBytesFromInputStream(this.getClass().getResourceAsStream("/bcy/vgca/Applet/MyriadPro.otf"));
            // Identity-H maps text by glyph, so the reason and location strings, which hold
            // characters outside basic Latin, can be drawn with this embedded font.
            BaseFont base = BaseFont.createFont(path, BaseFont.IDENTITY_H,
                    true, true, buf, null);
            // Embeds the whole font rather than only the glyphs used.
            base.setSubset(false);
            // Size 5 keeps the layer-2 text within the small box set below.
            Font font = new Font(base, 5, Font.NORMAL);
            sap.setLayer2Font(font);

            sap.setReason("VGCA K\u00fd s\u1ed1 th\u1eed nghi\u1ec7m");
            sap.setLocation("Ban C\u01a1 y\u1ebfu Ch\u00ednh ph\u1ee7");
            // Corners (5,5) and (80,80), in points from the page's lower-left, give a 75 by 75
            // box; it goes on page 1, and null lets iText name the field.
            Rectangle signatureBox = new Rectangle(5, 5, 80, 80);
            sap.setVisibleSignature(signatureBox, 1, null);

            // close computes and writes the signature and closes fout; the output file is complete
            // only after this returns.
            stp.close();
            return 0;
        } catch (Exception ex) {
            // stp.close closes the stream; an exception before it leaves the stream to close here.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            MESSAGE_BOX.warning("Th\u1ef1c hi\u1ec7n k\u00fd s\u1ed1 l\u1ed7i."
                    + "\r\n" + ex.getMessage());
            return 3;
        }
    }

    /**
     * Reads the stream to its end into memory and returns the bytes, or null when a read throws
     * IOException; other exceptions pass to the caller.
     */
    public byte[] getBytesFromInputStream(InputStream is) {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
            // Each read fills at most 0xFFFF = 65535 bytes and may return fewer; a 100000-byte
            // stream might arrive as 65535 then 34465, and -1 ends the loop.
            byte[] buffer = new byte[0xFFFF];

            for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
                os.write(buffer, 0, len);
            }

            os.flush();

            return os.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
