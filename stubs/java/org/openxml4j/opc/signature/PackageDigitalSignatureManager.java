/*
 * Stand-in for openxml4j's PackageDigitalSignatureManager, which the served openxml4j 1.0-beta
 * leaves empty: only the members the applet calls. SignDocument adds an Open Packaging Conventions
 * signature to the package, made with the JDK's javax.xml.crypto.dsig: the origin part
 * /_xmlsignatures/origin.sigs and the signature part /_xmlsignatures/sig1.xml. Its Object
 * "idPackageObject" holds a Manifest with the digest of each part (relationship parts and the core
 * properties part left out) and the signature time; SignedInfo signs that Object.
 */
package org.openxml4j.opc.signature;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.openxml4j.opc.ContentTypes;
import org.openxml4j.opc.Package;
import org.openxml4j.opc.PackagePart;
import org.openxml4j.opc.PackagePartName;
import org.openxml4j.opc.PackageRelationshipTypes;
import org.openxml4j.opc.PackagingURIHelper;
import org.openxml4j.opc.TargetMode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PackageDigitalSignatureManager {

    private static final String MDSSI_NS = "http://schemas.openxmlformats.org/package/2006/digital-signature";
    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private final Package container;

    public PackageDigitalSignatureManager(Package container) {
        this.container = container;
    }

    public Package getContainer() {
        return container;
    }

    public void SignDocument(PrivateKey key, X509Certificate certificate) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);

        // Each part is referenced as "/name?ContentType=type" and digested over its bytes.
        final Map<String, byte[]> parts = new HashMap<String, byte[]>();
        List<Reference> partReferences = new ArrayList<Reference>();
        for (PackagePart part : container.getParts()) {
            if (part.isRelationshipPart() || ContentTypes.CORE_PROPERTIES_PART.equals(part.getContentType())) {
                continue;
            }
            String uri = part.getPartName().getName() + "?ContentType=" + part.getContentType();
            parts.put(uri, part.getInputStream().readAllBytes());
            partReferences.add(factory.newReference(uri, sha256));
        }

        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        Document document = builderFactory.newDocumentBuilder().newDocument();
        Element signatureTime = document.createElementNS(MDSSI_NS, "mdssi:SignatureTime");
        // Declared as an attribute, so the saved XML keeps the digest made from this DOM.
        signatureTime.setAttributeNS(XMLNS_NS, "xmlns:mdssi", MDSSI_NS);
        Element format = document.createElementNS(MDSSI_NS, "mdssi:Format");
        format.setTextContent("YYYY-MM-DDThh:mm:ssTZD");
        Element value = document.createElementNS(MDSSI_NS, "mdssi:Value");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        value.setTextContent(utc.format(new Date()));
        signatureTime.appendChild(format);
        signatureTime.appendChild(value);
        SignatureProperty timeProperty = factory.newSignatureProperty(
                Collections.singletonList(new DOMStructure(signatureTime)), "#idPackageSignature", "idSignatureTime");

        XMLObject packageObject = factory.newXMLObject(Arrays.asList(
                factory.newManifest(partReferences),
                factory.newSignatureProperties(Collections.singletonList(timeProperty), null)),
                "idPackageObject", null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(factory.newReference("#idPackageObject", sha256, null,
                        "http://www.w3.org/2000/09/xmldsig#Object", null)));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();

        DOMSignContext signContext = new DOMSignContext(key, document);
        final URIDereferencer sameDocument = factory.getURIDereferencer();
        signContext.setURIDereferencer(new URIDereferencer() {
            @Override
            public Data dereference(URIReference reference, XMLCryptoContext context) throws URIReferenceException {
                byte[] bytes = parts.get(reference.getURI());
                return bytes == null ? sameDocument.dereference(reference, context)
                        : new OctetStreamData(new ByteArrayInputStream(bytes));
            }
        });
        factory.newXMLSignature(signedInfo,
                keyInfoFactory.newKeyInfo(Collections.singletonList(
                        keyInfoFactory.newX509Data(Collections.singletonList(certificate)))),
                Collections.singletonList(packageObject), "idPackageSignature", null).sign(signContext);

        PackagePartName originName = PackagingURIHelper.createPartName("/_xmlsignatures/origin.sigs");
        PackagePartName signatureName = PackagingURIHelper.createPartName("/_xmlsignatures/sig1.xml");
        PackagePart origin = container.createPart(originName, ContentTypes.DIGITAL_SIGNATURE_ORIGIN_PART);
        container.addRelationship(originName, TargetMode.INTERNAL, PackageRelationshipTypes.DIGITAL_SIGNATURE_ORIGIN);
        PackagePart signaturePart = container.createPart(signatureName, ContentTypes.DIGITAL_SIGNATURE_XML_SIGNATURE_PART);
        origin.addRelationship(signatureName, TargetMode.INTERNAL, PackageRelationshipTypes.DIGITAL_SIGNATURE);
        try (OutputStream out = signaturePart.getOutputStream()) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        }
    }
}
