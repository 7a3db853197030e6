/*
 * Stand-in for the SAML toolkit's Response: reads a base64 SAML 2.0 response and checks its XML
 * signature against the identity provider's certificate (with the JDK's XML signature API), and
 * the validity window of its assertion.
 */
package com.onelogin.saml;

import com.onelogin.AccountSettings;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Response {

    private static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final AccountSettings accountSettings;
    private Document document;

    public Response(AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }

    public void loadXmlFromBase64(String response) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(response)));
        markIds(document.getDocumentElement());
    }

    private static void markIds(Element element) {
        if (element.hasAttribute("ID")) {
            element.setIdAttribute("ID", true);
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                markIds((Element) children.item(i));
            }
        }
    }

    /**
     * True when the response carries a signature made with the certificate's key over it (or over
     * its assertion), and the assertion's conditions allow the current time.
     */
    public boolean isValid() throws Exception {
        if (null == document) {
            return false;
        }
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            return false;
        }
        DOMValidateContext context = new DOMValidateContext(accountSettings.getIdpCert().getPublicKey(), signatures.item(0));
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        if (!signature.validate(context)) {
            return false;
        }
        NodeList conditions = document.getElementsByTagNameNS(ASSERTION_NS, "Conditions");
        long now = System.currentTimeMillis();
        for (int i = 0; i < conditions.getLength(); i++) {
            Element condition = (Element) conditions.item(i);
            if (condition.hasAttribute("NotBefore")
                && now < DatatypeConverter.parseDateTime(condition.getAttribute("NotBefore")).getTimeInMillis()) {
                return false;
            }
            if (condition.hasAttribute("NotOnOrAfter")
                && now >= DatatypeConverter.parseDateTime(condition.getAttribute("NotOnOrAfter")).getTimeInMillis()) {
                return false;
            }
        }
        return true;
    }

    public String getNameId() {
        NodeList nameIds = document.getElementsByTagNameNS(ASSERTION_NS, "NameID");
        return nameIds.getLength() == 0 ? null : nameIds.item(0).getTextContent().trim();
    }

    /**
     * The values of the memberOf attribute, separated by ';'.
     */
    public String getMemberOf() {
        List<String> values = new ArrayList<String>();
        NodeList attributes = document.getElementsByTagNameNS(ASSERTION_NS, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            if ("memberOf".equalsIgnoreCase(attribute.getAttribute("Name"))) {
                NodeList attributeValues = attribute.getElementsByTagNameNS(ASSERTION_NS, "AttributeValue");
                for (int j = 0; j < attributeValues.getLength(); j++) {
                    values.add(attributeValues.item(j).getTextContent().trim());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() == 0 ? "" : ";").append(value);
        }
        return sb.toString();
    }
}
