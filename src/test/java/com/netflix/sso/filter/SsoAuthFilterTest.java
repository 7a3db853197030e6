/*
 * Runs SsoAuthFilter with its SAML auth provider in a LocalServer, in front of a servlet that
 * echoes the principal and its admins role. The tests make their own self-signed certificate and
 * sign SAML responses with an XML digital signature. They post these to the consumer path as a
 * SAMLResponse form field. Covered are the redirect of requests that are not signed on, refusal of
 * wrongly keyed or expired responses, the return to the requested page, logout, and cookie-based
 * sessions. The helpers start and signOn share setup and sign-on for the later tests.
 */
package com.netflix.sso.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.server.base.LocalServer;
import com.netflix.sso.onelogin.OneLoginAuthProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SsoAuthFilterTest {

    /**
     * Only the filter can set the principal this servlet reads. A request that reaches it without
     * sign-on has no principal, and getName would throw.
     */
    public static class WhoAmI extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(req.getUserPrincipal().getName() + " admin=" + req.isUserInRole("admins"));
        }
    }

    /**
     * Builds a self-signed certificate: issuer and subject are both CN=idp, and it is signed with
     * the pair's own private key using SHA256withRSA. The filter is given this certificate, so
     * only responses signed with the same pair's private key should verify.
     */
    @SuppressWarnings("deprecation")
    private static X509Certificate certificate(KeyPair keys) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(new X500Principal("CN=idp"));
        generator.setSubjectDN(new X500Principal("CN=idp"));
        // The validity window runs from one minute before now to one hour after, so the
        // certificate is already valid when the test starts.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(keys.getPrivate());
    }

    /**
     * Builds a SAML 2.0 Response holding one assertion for user, with memberOf groups admins and
     * dev, and signs the whole Response. It returns the Base64 of the serialized XML, the form the
     * consumer path reads. NotOnOrAfter is now plus validForMillis, so -60000 yields a response
     * that expired a minute ago.
     */
    private static String signedResponse(KeyPair keys, String user, long validForMillis) throws Exception {
        SimpleDateFormat instant = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The pattern ends in a literal 'Z', so the formatter must run in UTC. Otherwise local
        // time would be labelled as UTC.
        instant.setTimeZone(TimeZone.getTimeZone("UTC"));
        String xml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='_r1' Version='2.0'>"
                     + "<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:2.0:assertion' ID='_a1' Version='2.0'>"
                     + "<saml:Subject><saml:NameID>" + user + "</saml:NameID></saml:Subject>"
                     + "<saml:Conditions NotOnOrAfter='" + instant.format(new Date(System.currentTimeMillis() + validForMillis)) + "'/>"
                     + "<saml:AttributeStatement><saml:Attribute Name='memberOf'>"
                     + "<saml:AttributeValue>CN=admins,OU=Groups,DC=example</saml:AttributeValue>"
                     + "<saml:AttributeValue>CN=dev,OU=Groups,DC=example</saml:AttributeValue>"
                     + "</saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the samlp and saml prefixes resolve to the SAML namespaces the
        // parser on the other side expects.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        Element root = document.getDocumentElement();
        // Registering ID as an ID attribute lets the signer resolve the reference "#_r1" to the
        // root element. Without it, signing fails when it dereferences the URI.
        root.setIdAttribute("ID", true);
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        // The digest covers the Response element with ID _r1. The enveloped transform leaves the
        // signature itself out of the digest, and exclusive canonicalization fixes the byte form
        // before SHA-256 is taken.
        Reference reference = signatures.newReference("#_r1", signatures.newDigestMethod(DigestMethod.SHA256, null),
                java.util.Arrays.asList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = signatures.newSignedInfo(
                signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(reference));
        // The signature element is appended inside the root, which makes it an enveloped
        // signature.
        signatures.newXMLSignature(signedInfo, null).sign(new DOMSignContext(keys.getPrivate(), root));
        StringWriter out = new StringWriter();
        // An identity transformer writes the signed DOM out as text. The signature still matches
        // because verification canonicalizes again.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return Base64.getEncoder().encodeToString(out.toString().getBytes("UTF-8"));
    }

    @Test
    public void signOnThroughTheIdentityProvider() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // A second pair from the same generator signs a response that the configured certificate
        // cannot verify.
        KeyPair otherKeys = generator.generateKeyPair();

        LocalServer server = new LocalServer();
        // The target URL only ends up in the Location header. The test never follows it.
        FilterHolder sso = new FilterHolder(new SsoAuthFilter(new OneLoginAuthProvider()));
        sso.setInitParameter("netflix.sso.onelogin.loginResponseUrl", "/consume");
        sso.setInitParameter("netflix.sso.onelogin.targetUrl", "http://127.0.0.1:1/idp/sso");
        sso.setInitParameter("netflix.sso.onelogin.issuerUrl", "test-app");
        sso.setInitParameter("netflix.sso.onelogin.logoutUrl", "/logout");
        sso.setInitParameter("netflix.sso.onelogin.cert", Base64.getEncoder().encodeToString(certificate(keys).getEncoded()));
        // The filter sees every request before WhoAmI does.
        server.context.addFilter(sso, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.context.addServlet(new ServletHolder(new WhoAmI()), "/*");
        server.start();
        try {
            // Not signed on: sent to the identity provider with a SAML request.
            LocalServer.Reply first = server.call("GET", "/secret", null);
            assertEquals(302, first.status);
            String location = first.connection.getHeaderField("Location");
            assertTrue(location, location.startsWith("http://127.0.0.1:1/idp/sso?SAMLRequest="));
            // The same request marked as XMLHttpRequest gets 403 rather than a redirect.
            assertEquals(403, server.call("GET", "/secret", null, "X-Requested-With", "XMLHttpRequest").status);

            // A response signed with another key, or expired, is refused.
            assertEquals(403, server.call("POST", "/consume", "SAMLResponse="
                    + URLEncoder.encode(signedResponse(otherKeys, "mallory", 60000), "UTF-8"),
                    "Content-Type", "application/x-www-form-urlencoded").status);
            // This response is signed with the right key but expired a minute ago, so only the
            // time check can refuse it.
            assertEquals(403, server.call("POST", "/consume", "SAMLResponse="
                    + URLEncoder.encode(signedResponse(keys, "alice", -60000), "UTF-8"),
                    "Content-Type", "application/x-www-form-urlencoded").status);

            // The Referrer query parameter carries the Base64 of the absolute page URL. After a
            // good sign-on the filter redirects there, query included.
            String referrer = Base64.getEncoder().encodeToString(server.url("/secret?x=1").getBytes("UTF-8"));
            LocalServer.Reply signedOn = server.call("POST", "/consume?Referrer=" + URLEncoder.encode(referrer, "UTF-8"),
                    "SAMLResponse=" + URLEncoder.encode(signedResponse(keys, "alice", 60000), "UTF-8"),
                    "Content-Type", "application/x-www-form-urlencoded");
            assertEquals(302, signedOn.status);
            assertEquals(server.url("/secret?x=1"), signedOn.connection.getHeaderField("Location"));
            // Only the name=value part of the first Set-Cookie is kept, to replay it as a Cookie
            // header.
            String cookie = signedOn.connection.getHeaderField("Set-Cookie").split(";")[0];

            LocalServer.Reply secret = server.call("GET", "/secret", null, "Cookie", cookie);
            assertEquals(200, secret.status);
            // The assertion lists CN=admins, so the admins role holds.
            assertEquals("alice admin=true", secret.body);

            // After logout the same cookie no longer signs on, and /secret redirects to the
            // identity provider again.
            assertEquals(302, server.call("GET", "/logout", null, "Cookie", cookie).status);
            assertEquals(302, server.call("GET", "/secret", null, "Cookie", cookie).status);
        } finally {
            server.stop();
        }
    }

    /**
     * Configures the filter as in the first test, but without issuer or logout URLs and with a
     * session manager chosen by class name. It returns the started server.
     */
    private static LocalServer start(KeyPair keys, String sessionManager) throws Exception {
        LocalServer server = new LocalServer();
        FilterHolder sso = new FilterHolder(new SsoAuthFilter(new OneLoginAuthProvider()));
        sso.setInitParameter("netflix.sso.onelogin.loginResponseUrl", "/consume");
        sso.setInitParameter("netflix.sso.onelogin.targetUrl", "http://127.0.0.1:1/idp/sso");
        sso.setInitParameter("netflix.sso.onelogin.cert", Base64.getEncoder().encodeToString(certificate(keys).getEncoded()));
        sso.setInitParameter("netflix.sso.onelogin.sessionManager", sessionManager);
        server.context.addFilter(sso, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.context.addServlet(new ServletHolder(new WhoAmI()), "/*");
        return server.start();
    }

    /**
     * Posts a valid one-minute response for alice to the given consumer path, without a Referrer.
     */
    private static LocalServer.Reply signOn(LocalServer server, KeyPair keys, String consumerUrl) throws Exception {
        return server.call("POST", consumerUrl, "SAMLResponse=" + URLEncoder.encode(signedResponse(keys, "alice", 60000), "UTF-8"),
                "Content-Type", "application/x-www-form-urlencoded");
    }

    /**
     * Follows the real round trip: it reads the consumer URL out of the SAML request in the
     * redirect, then posts the response there.
     */
    @Test
    public void signOnReturnsToTheRequestedPage() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        LocalServer server = start(keys, "com.netflix.sso.sessionmanager.memory.StandardSessionManager");
        try {
            // The identity provider posts to the consumer URL named in the SAML request. With a
            // five-digit port, "~" here gives a '+' in the Base64 referrer.
            String page = "/~alice/find?q=a%20b";
            String location = server.call("GET", page, null).connection.getHeaderField("Location");
            // With nowrap true the Inflater reads raw DEFLATE data with no zlib header, the form
            // the SAML redirect binding sends. The value after the first '=' is URL-decoded and
            // Base64-decoded before it is inflated.
            Inflater inflater = new Inflater(true);
            inflater.setInput(Base64.getMimeDecoder().decode(URLDecoder.decode(location.substring(location.indexOf('=') + 1), "UTF-8")));
            // inflate returns the number of bytes written, so the string covers just the inflated
            // request. A request over 8192 bytes would be cut short.
            byte[] xml = new byte[8192];
            Matcher acs = Pattern.compile("AssertionConsumerServiceURL=\"([^\"]*)\"").matcher(new String(xml, 0, inflater.inflate(xml), "UTF-8"));
            assertTrue(acs.find());
            // The URL sits in an XML attribute, so &amp; is turned back into '&'. Removing the
            // server's base URL leaves the path and query to post to.
            LocalServer.Reply back = signOn(server, keys, acs.group(1).replace("&amp;", "&").substring(server.url("").length()));
            // The redirect must bring back the exact page, with '~' and the %20 escape intact.
            assertEquals(server.url(page), back.connection.getHeaderField("Location"));
        } finally {
            server.stop();
        }
    }

    /**
     * HttpCookie reports -1 when no lifetime is given, and 0 only for a cookie that deletes
     * itself. So a cookie that clears the session on sign-on fails this check.
     */
    @Test
    public void cookieSessionKeepsTheSignOn() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        LocalServer server = start(keys, "com.netflix.sso.sessionmanager.cookie.CookieSessionManager");
        try {
            LocalServer.Reply signedOn = signOn(server, keys, "/consume");
            assertEquals(302, signedOn.status);
            // Each Set-Cookie header of the sign-on reply is checked.
            for (String cookie : signedOn.connection.getHeaderFields().get("Set-Cookie")) {
                assertTrue(cookie, HttpCookie.parse(cookie).get(0).getMaxAge() != 0);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void cookieSessionKeepsTheRolesOfSeveralGroups() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        LocalServer server = start(keys, "com.netflix.sso.sessionmanager.cookie.CookieSessionManager");
        try {
            // The client keeps the cookies as a browser does and sends them back.
            CookieManager browser = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            browser.put(new URI(server.url("/consume")), signOn(server, keys, "/consume").connection.getHeaderFields());
            // get returns the Cookie header values the store would send for /secret.
            List<String> cookies = browser.get(new URI(server.url("/secret")), new HashMap<String, List<String>>()).get("Cookie");
            // Three cookies must come back, and together they must restore both the principal and
            // the admins role.
            assertEquals(3, cookies.size());
            LocalServer.Reply secret = server.call("GET", "/secret", null, "Cookie", StringUtils.join(cookies, "; "));
            assertEquals(200, secret.status);
            assertEquals("alice admin=true", secret.body);
        } finally {
            server.stop();
        }
    }
}
