package com.netflix.niws.client.ssl;

import com.google.common.base.Preconditions;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.platform.util.Base64Util;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Class for accessing the certificate of the single private key entry of a
 * keystore and its extensions.
 */
public class NiwsClientKeystore {
	private static final ILog logger = LogManager
			.getLogger(NiwsClientKeystore.class);

	/**
	 * X509Certificate.getVersion() returns 3 for X.509 v3 certificates.
	 */
	private static final int VERSION = 3;

	private final X509Certificate myCert;

	/**
	 * @param ks
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws IllegalArgumentException
	 *             If there is more than one private key entry or no private
	 *             key.
	 */
	public NiwsClientKeystore(final KeyStore ks) throws KeyStoreException,
			CertificateException {

		Enumeration<String> aliases;
		Certificate privateKeyCert = null;

		aliases = ks.aliases();

		// Every alias is scanned. Entries that are not private keys are skipped, and a second
		// private key entry is rejected.
		while (aliases.hasMoreElements()) {
			String nextAlias = aliases.nextElement();

			if (ks.entryInstanceOf(nextAlias, KeyStore.PrivateKeyEntry.class)) {
				if (privateKeyCert != null) {
					throw new IllegalArgumentException(
							"Multiple private key entries found in keystore. Only one supported.");
				}
				privateKeyCert = ks.getCertificate(nextAlias);
				logger.debugf("Retrieved cert for alias %s", nextAlias);
			}
		}

		if (privateKeyCert == null) {
			throw new IllegalArgumentException(
					"No certificate found associated with a private key.");
		}

		if (!(privateKeyCert instanceof X509Certificate)) {
			throw new IllegalArgumentException(
					"Only X509Certificates supported.");
		}

		// checkValidity() throws if the current time is outside the certificate's validity period.
		// This runs before the version check.
		myCert = (X509Certificate) privateKeyCert;

		// Ensure certificate is valid, throws otherwise
		myCert.checkValidity();

		if (myCert.getVersion() != VERSION) {
			throw new IllegalArgumentException("v3 certs only");
		}
	}

	/**
	 * Whether the extension with the passed in OID exists in the keystore's
	 * certificate.
	 * 
	 * @param oid
	 * @return true if the extension is present
	 * @throws IOException
	 */
	public boolean hasExtension(final String oid) throws IOException {

		Preconditions.checkNotNull(oid);

		// Returns the DER-encoded OCTET STRING that wraps the extension value, or null when the
		// extension is absent.
		byte[] extensionBytes = myCert.getExtensionValue(oid);

		if (extensionBytes != null) {
			return true;
		} 
		
		return false;

	}

	/**
	 * Retrieve and decode the IA5 String (ASCII encoded) for the certificate
	 * extension in the keystore with the passed in oid.
	 * 
	 * @param oid
	 *            Object identifier
	 * @return The decoded ASCII String
	 * @throws IOException
	 *             If unable to decode/parse the data.
	 */
	public String getIA5StringForExtension(final String oid)
			throws IOException {

		Preconditions.checkNotNull(oid);

		// Get the extensions data
		byte[] extensionBytes = myCert.getExtensionValue(oid);

		if (extensionBytes != null) {
			try {
				String extensionString = decodeIA5String(extensionBytes);
				logger.debugf("At OID [%s] found value [%s]", oid,
						extensionString);
				return extensionString;
			} catch (IOException ioe) {
				// The raw bytes are logged in Base64 before the exception is rethrown.
				logger.error("Unable to decode extension value: "
						+ Base64Util.encode(extensionBytes));
				throw ioe;
			}
		} else {
			// An absent extension is reported as IllegalArgumentException, not IOException.
			throw new IllegalArgumentException(
					"Null extension bytes returned for OID: " + oid);
		}
	}

	private static String decodeIA5String(final byte[] bytes)
			throws IOException {
		// Need to decode the extension twice. First as an octet string, then
		// as the ASCII string
		ASN1InputStream aIn = new ASN1InputStream(bytes);
		// If the outer value is not an octet string, the cast throws ClassCastException. If the
		// inner value is not IA5, getInstance throws IllegalArgumentException.
		DEROctetString seq = (DEROctetString) aIn.readObject();
		ASN1Object asn1Object = ASN1Object.fromByteArray(seq.getOctets());
		DERObject derObj = asn1Object.getDERObject();
		DERIA5String ia5Str = DERIA5String.getInstance(derObj);
		aIn.close();

		return ia5Str.getString();
	}

}
