package com.netflix.cryptexclient.signature.pgp;

import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.core.IKeyManager;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.util.CryptexTimeKeeper;
import com.netflix.cryptexclient.wsclient.CryptexResourceURL;
import com.netflix.cryptexclient.wsclient.CryptexRestClientAdapter;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.niws.client.NFMultivaluedMap;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

/**
 *
 * Signature context implementation for a PGP key that may be managed locally or remotely.
 *
 */
public class WSPGPSignatureContextImpl extends AbstractPGPSignatureContextImpl
{
	private final IKeyStorageManager wsPGPSignerKeyManager;

	public WSPGPSignatureContextImpl(String keySetName, CryptexTimeKeeper timeKeeper, IKeyManager keyManager,
									 IKeyStorageManager keyStorageManager)
	{
		super(keySetName, timeKeeper, keyManager);
		this.wsPGPSignerKeyManager = keyStorageManager;

		// Prefetch the WS local key information for this key set.
		wsPGPSignerKeyManager.retrieveWSLocalKey(AsymmetricKeySet.valueOf(keySetName), null);
	}

	@Override
	public byte[] getPGPEncodedPublicKey()
	{
		if(this.wsPGPSignerKeyManager.canSignLocally(AsymmetricKeySet.valueOf(getKeySetName())))
		{
			return getPGPEncodedPublicKey(DEFAULT_HASH_TYPE, null, null);
		}
		else
		{
			return remotePGPPublicKeyGet(DEFAULT_HASH_TYPE);
		}
	}

	@Override
	public byte[] signPGP(byte[] toSign)
	{
		if(this.wsPGPSignerKeyManager.canSignLocally(AsymmetricKeySet.valueOf(getKeySetName()))) {
			return signPGP(toSign, DEFAULT_HASH_TYPE,  null, null);
		}
		else
		{
			return remotePGPSign(toSign, DEFAULT_HASH_TYPE);
		}
	}

	// Used to retrieve the PGP formatted public key from the remote service.
	private byte[] remotePGPPublicKeyGet(int hashType) {
		NFMultivaluedMap<String, String> params = new NFMultivaluedMap<String, String>();

		params.add("keySetName", getKeySetName());
		params.add("hashType", Integer.toString(hashType));
		params.add("signingTimestamp", Long.toString(getTimeKeeper().getTimeMillis()));

		CryptexRestClientAdapter restClient = getRestClient();

		String b64Key = restClient.cryptexGet(String.class, CryptexResourceURL.ASY_GET_PGP.getURL(),
				params, "GetPGP.");

		return CryptexB64.decodeToByteArray(b64Key);
	}

	// Extracts the REST client matching the sensitivity of this key set for a remote
	//  PGP fetch or sign operation.
	private CryptexRestClientAdapter getRestClient()
	{
		WSLocalKey key = wsPGPSignerKeyManager.getWSLocalKey(AsymmetricKeySet.valueOf(getKeySetName()));

		return wsPGPSignerKeyManager.getRestClientHandler().getAdapterForSensitivity(KeySensitivity.valueOf(key.getSensitivityLevel()));
	}

	// A helper method that is used to give us the raw PGP signature we need.
	private byte[] remotePGPSign(byte[] toSign, int hashType)
	{
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();

		params.add("keySetName", getKeySetName());
		params.add("message", CryptexB64.encode(toSign));
		params.add("hashType", Integer.toString(hashType));
		params.add("signingTimestamp", Long.toString(getTimeKeeper().getTimeMillis()));

		CryptexRestClientAdapter restClient = getRestClient();

		String b64Signature = restClient.cryptexPost(String.class, CryptexResourceURL.ASY_SIGN_PGP.getURL(),
				params, "SignPGP.");

		return CryptexB64.decodeToByteArray(b64Signature);
	}
}
