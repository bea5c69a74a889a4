package bcy.vgca.Applet;

import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Checks a signer's certificate at a given date: its validity period, and online whether it is on
 * the CRL named by its CRL distribution point.
 */
public class VGCACertificateChecker {

    private final X509Certificate cert;
    private final Date date;

    public VGCACertificateChecker(X509Certificate cert, Date date) {
        this.cert = cert;
        this.date = date;
    }

    /**
     * 0 when the date lies in the certificate's validity period, 1 when it has expired, 2 when it
     * is not yet valid.
     */
    public int Valid() {
        try {
            cert.checkValidity(date);
            return 0;
        } catch (CertificateExpiredException ex) {
            return 1;
        } catch (CertificateNotYetValidException ex) {
            return 2;
        }
    }

    /**
     * Fetches the CRL from the first HTTP address of the CRL distribution point that answers with
     * one: 1 when the certificate is on it, 0 when it is not, 2 when no CRL could be had.
     */
    public int CheckCRLOnline() {
        try {
            byte[] extension = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
            if (extension == null) {
                return 2;
            }
            CRLDistPoint distPoint = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(extension));
            for (DistributionPoint point : distPoint.getDistributionPoints()) {
                DistributionPointName pointName = point.getDistributionPoint();
                if (pointName == null || pointName.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                for (GeneralName name : GeneralNames.getInstance(pointName.getName()).getNames()) {
                    if (name.getTagNo() != GeneralName.uniformResourceIdentifier) {
                        continue;
                    }
                    try (InputStream in = new URL(DERIA5String.getInstance(name.getName()).getString()).openStream()) {
                        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                        return crl.isRevoked(cert) ? 1 : 0;
                    } catch (Exception ex) {
                        // this address gave no CRL: try the next one
                    }
                }
            }
        } catch (Exception ex) {
            // the extension could not be read
        }
        return 2;
    }
}
