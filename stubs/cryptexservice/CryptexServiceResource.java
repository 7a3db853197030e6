/*
 * Stand-in for the remote crypto service's REST resources (see CryptexService): key lookups by
 * matrix parameters, random data, encrypt/decrypt, envelopes and MACs with keys the client may not
 * hold, and signatures with keys only the service holds (proxied ones with its High keys only).
 * Paths are the defaults of cryptexclient.properties. Errors go back as an ErrorResponse with the
 * HTTP status.
 */
package cryptexservice;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.EncryptionEnvelopeProperty;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.InvalidCipherTextException;
import com.netflix.cryptexclient.KeySet;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.CryptexKeyPair;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.localclient.LocalCryptexClientManagerImpl;
import com.netflix.cryptexclient.keywrap.IKeyWrapContext;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.IMacSimpleContext;
import com.netflix.cryptexclient.mac.MacKeySet;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.signature.PKSignatureAlg;
import com.netflix.cryptexclient.signature.pgp.AbstractPGPSignatureContextImpl;
import com.netflix.cryptexclient.signature.simple.IPKSignatureContext;
import com.netflix.cryptexclient.util.CryptexTimeKeeper;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.ErrorResponse;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;
import com.netflix.niws.JacksonPayloadConverter;
import com.netflix.niws.NIWSProvider;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.security.Signature;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/")
public class CryptexServiceResource extends ClientCryptoResource {

    private static final long KEY_LIFETIME_MILLIS = 60 * 60 * 1000L;

    private final InMemoryKeyManagerImpl keys = InMemoryKeyManagerImpl.getInstance();
    private final LocalCryptexClientManagerImpl local = new LocalCryptexClientManagerImpl();
    private final SecureRandom random = new SecureRandom();

    public CryptexServiceResource() throws java.security.GeneralSecurityException {
    }

    @GET
    @Path("encryptionkey")
    @Produces("application/xml")
    public WSLocalKey getEncryptionKey(@MatrixParam("keySetName") String keySetName,
            @MatrixParam("keyVersion") Integer keyVersion, @MatrixParam("keyId") Integer keyId) {
        KeyDefinition key = keyId != null ? keys.getKeyInfoByKeyId(keyId)
                : keys.getKeyInfo(KeyType.ENCRYPTION_KEY, keySetName, keyVersion);
        if (key == null || key.getKeyType() != KeyType.ENCRYPTION_KEY) {
            throw error(Response.Status.BAD_REQUEST, keyId != null ? ErrorResponse.ErrorCode.UNKNOWN_KEY_ID
                    : ErrorResponse.ErrorCode.UNKNOWN_KEY_SET_NAME, "No encryption key " + (keyId != null ? keyId : keySetName));
        }
        return toWSLocalKey(key);
    }

    @GET
    @Path("mackey")
    @Produces("application/xml")
    public WSLocalKey getMacKey(@MatrixParam("keySetName") String keySetName) {
        return toWSLocalKey(required(KeyType.MAC_KEY, keySetName));
    }

    @GET
    @Path("asymmetrickey")
    @Produces("application/xml")
    public WSLocalKey getAsymmetricKey(@MatrixParam("keySetName") String keySetName) {
        KeyDefinition key = required(KeyType.ASYMMETRIC_KEY_PAIR, keySetName);
        WSLocalKey wsKey = toWSLocalKey(key);
        // The client files every asymmetric pair it fetches in the in-memory key store, which an
        // in-JVM service shares; the pair goes out whole so that store keeps the private key. The
        // client still leaves the private-key work of a key it may not use locally to the service.
        wsKey.setB64SecretKey(key.getKeyValue());
        return wsKey;
    }

    /**
     * Random blocks as JSON (the payload type says it is produced as JSON), read by the REST
     * client's Jackson converter, which the response names.
     */
    @GET
    @Path("randomdata")
    @Produces("application/json")
    public Response getRandomData(@QueryParam("randomDataCount") int count) {
        JSONArray blocks = new JSONArray();
        for (int i = 0; i < count; i++) {
            byte[] block = new byte[32];
            random.nextBytes(block);
            blocks.put(CryptexB64.encode(block));
        }
        return Response.ok("{\"randomDataBlockPayloads\":" + blocks + "}")
                .header(NIWSProvider.PAYLOAD_CONVERTER_HEADER, JacksonPayloadConverter.class.getName()).build();
    }

    @POST
    @Path("encryption")
    @Produces("text/plain")
    public String encrypt(@FormParam("keySetName") String keySetName, @FormParam("cipherSpecName") String cipherSpecName,
            @FormParam("keyVersion") Integer keyVersion, @FormParam("plainBytes") String b64PlainBytes,
            @FormParam("plainText") String plainText, @FormParam("charSet") String charSet,
            @FormParam("webFriendly") boolean webFriendly) throws Exception {
        ICipherContext ctx = local.getCipherContextInstance(keySet(keySetName), cipherSpec(cipherSpecName), keyVersion);
        if (b64PlainBytes != null) {
            return CryptexB64.encode(ctx.encrypt(CryptexB64.decodeToByteArray(b64PlainBytes)));
        }
        return ctx.encrypt(plainText, charSet, webFriendly);
    }

    @POST
    @Path("decryption")
    @Produces("text/plain")
    public String decrypt(@FormParam("cipherBytes") String b64CipherBytes, @FormParam("cipherText") String cipherText,
            @FormParam("charSet") String charSet) throws Exception {
        ICipherContext ctx = local.getCipherContextInstance();
        try {
            if (b64CipherBytes != null) {
                return CryptexB64.encode(ctx.decrypt(CryptexB64.decodeToByteArray(b64CipherBytes)));
            }
            return ctx.decrypt(cipherText, charSet);
        } catch (InvalidCipherTextException e) {
            throw error(Response.Status.BAD_REQUEST, ErrorResponse.ErrorCode.INVALID_CIPHERTEXT, e.getMessage());
        }
    }

    /** The envelope of a cipher text, as XML properties. */
    @POST
    @Path("encryptionEnvelope")
    @Produces("text/plain")
    public String getEncryptionEnvelope(@FormParam("cipherText") String cipherText) throws Exception {
        EncryptionEnvelopeProperty envelope = local.getCipherContextInstance().getEncryptionEnvelope(cipherText);
        Properties properties = new Properties();
        for (Enumeration<?> names = envelope.propertyNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            properties.setProperty(name, envelope.getProperty(name));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.storeToXML(out, null);
        return out.toString("UTF-8");
    }

    @POST
    @Path("mac")
    @Produces("text/plain")
    public String mac(@FormParam("macKeySetName") String macKeySetName, @FormParam("macSpecName") String macSpecName,
            @FormParam("message") String b64Message) throws Exception {
        return CryptexB64.encode(macContext(macKeySetName, macSpecName).digest(CryptexB64.decodeToByteArray(b64Message)));
    }

    @POST
    @Path("mac/verification")
    @Produces("text/plain")
    public String verifyMac(@FormParam("macKeySetName") String macKeySetName, @FormParam("macSpecName") String macSpecName,
            @FormParam("message") String b64Message, @FormParam("mac") String b64Mac) throws Exception {
        return String.valueOf(macContext(macKeySetName, macSpecName).verifyB64(CryptexB64.decodeToByteArray(b64Message), b64Mac));
    }

    private IMacSimpleContext macContext(String macKeySetName, String macSpecName) throws Exception {
        required(KeyType.MAC_KEY, macKeySetName);
        return local.getMacSimpleContextInstance(MacSpec.valueOf(macSpecName), MacKeySet.valueOf(macKeySetName));
    }

    @GET
    @Path("crypto/decryption")
    @Produces("text/plain")
    public String decryptCustomerToken(@QueryParam("cipherText") String cipherText) {
        try {
            return local.getCipherContextInstance(KeySet.API_CUSTOMER_TOKEN_KEY, CipherSpec.AES_256_CBC_PKCS5).getCryptoSupport().decrypt(cipherText);
        } catch (InvalidCipherTextException e) {
            throw error(Response.Status.BAD_REQUEST, ErrorResponse.ErrorCode.INVALID_CIPHERTEXT, e.getMessage());
        }
    }

    @POST
    @Path("{op: wrap|unwrap}")
    @Produces("text/plain")
    public String wrap(@PathParam("op") String op, @FormParam("keySetName") String keySetName, @FormParam("strategy") String strategy,
            @FormParam("message") String b64Message, @FormParam("useEnvelope") boolean useEnvelope) {
        IKeyWrapContext ctx = local.getKeyWrapContext(KeyWrapStrategy.valueOf(strategy), keySet(keySetName));
        byte[] message = CryptexB64.decodeToByteArray(b64Message);
        byte[] result = "wrap".equals(op) ? (useEnvelope ? ctx.wrap(message) : ctx.wrapRaw(message))
                : (useEnvelope ? ctx.unwrap(message) : ctx.unwrapRaw(message));
        return CryptexB64.encode(result);
    }

    @POST
    @Path("asymmetric/{op: decrypt|decryptRaw}")
    @Produces("text/plain")
    public String decryptAsymmetric(@PathParam("op") String op, @FormParam("keySetName") String keySetName,
            @FormParam("algorithmName") String algorithmName, @FormParam("ciphertext") String b64CipherText) {
        IAsymmetricCipherContext ctx = local.getAsymmetricCipherContext(AsymmetricEncryptionAlg.valueOf(algorithmName),
                AsymmetricKeySet.valueOf(keySetName));
        byte[] cipherText = CryptexB64.decodeToByteArray(b64CipherText);
        return CryptexB64.encode("decrypt".equals(op) ? ctx.decrypt(cipherText) : ctx.decryptRaw(cipherText));
    }

    @POST
    @Path("asymmetricsign")
    @Produces("text/plain")
    public String sign(@FormParam("keySetName") String keySetName, @FormParam("algorithmName") String algorithmName,
            @FormParam("message") String b64Message, @FormParam("useEnvelope") boolean useEnvelope) {
        IPKSignatureContext ctx = local.getPKSignatureContext(PKSignatureAlg.valueOf(algorithmName), AsymmetricKeySet.valueOf(keySetName));
        byte[] message = CryptexB64.decodeToByteArray(b64Message);
        return CryptexB64.encode(useEnvelope ? ctx.sign(message) : ctx.signRaw(message));
    }

    @POST
    @Path("asymmetricsignPGP")
    @Produces("text/plain")
    public String signPGP(@FormParam("keySetName") String keySetName, @FormParam("message") String b64Message,
            @FormParam("hashType") int hashType, @FormParam("signingTimestamp") long signingTimestamp) {
        return CryptexB64.encode(pgp(keySetName, signingTimestamp).signPGP(CryptexB64.decodeToByteArray(b64Message), hashType, null, null));
    }

    @GET
    @Path("asymmetrickeyPGP")
    @Produces("text/plain")
    public String getPGPPublicKey(@QueryParam("keySetName") String keySetName, @QueryParam("hashType") int hashType,
            @QueryParam("signingTimestamp") long signingTimestamp) {
        return CryptexB64.encode(pgp(keySetName, signingTimestamp).getPGPEncodedPublicKey(hashType, null, null));
    }

    private AbstractPGPSignatureContextImpl pgp(String keySetName, long signingTimestamp) {
        return (AbstractPGPSignatureContextImpl) local.getPGPSignatureContext(AsymmetricKeySet.valueOf(keySetName),
                new CryptexTimeKeeper(signingTimestamp));
    }

    @POST
    @Path("asymmetricProxiedSign")
    @Produces("text/plain")
    public String signProxied(@FormParam("keyName") String keyName, @FormParam("algorithmName") String algorithmName,
            @FormParam("message") String b64Message) throws Exception {
        CryptexKeyPair pair = CryptexKeyPair.fromKeyDefinition(proxied(keyName));
        Signature signature = Signature.getInstance(PKSignatureAlg.valueOf(algorithmName).getAlgorithm());
        signature.initSign(pair.getPrivateKey());
        signature.update(CryptexB64.decodeToByteArray(b64Message));
        return CryptexB64.encode(signature.sign());
    }

    @POST
    @Path("asymmetricProxiedKey")
    @Produces("text/plain")
    public String getProxiedPublicKey(@FormParam("keyName") String keyName) {
        return CryptexB64.encode(CryptexKeyPair.fromKeyDefinition(proxied(keyName)).getPublicKey().getEncoded());
    }

    @GET
    @Path("asymmetricProxiedKeyList")
    @Produces("text/plain")
    public String getProxiedKeyList() throws Exception {
        JSONArray names = new JSONArray();
        for (Map.Entry<String, ?> e : asymmetricKeys().entrySet()) {
            names.put(e.getKey());
        }
        return new JSONObject().put("keyList", names).toString();
    }

    private Map<String, KeyDefinition> asymmetricKeys() {
        Map<String, KeyDefinition> result = new java.util.TreeMap<String, KeyDefinition>();
        for (String name : keys.getKeyNames()) {
            KeyDefinition key = keys.getKeyInfo(KeyType.ASYMMETRIC_KEY_PAIR, name);
            if (key != null && key.getSensitivity() == KeySensitivity.High) {
                result.put(name, key);
            }
        }
        return result;
    }

    /** A key of the proxied list only; the others are refused. */
    private KeyDefinition proxied(String keyName) {
        KeyDefinition key = required(KeyType.ASYMMETRIC_KEY_PAIR, keyName);
        if (!asymmetricKeys().containsKey(keyName)) {
            throw error(Response.Status.FORBIDDEN, ErrorResponse.ErrorCode.NOT_SUFFICIENT_PRIVILEGE, keyName + " is not a proxied key");
        }
        return key;
    }

    private KeyDefinition required(KeyType type, String keySetName) {
        KeyDefinition key = keySetName == null ? null : keys.getKeyInfo(type, keySetName);
        if (key == null) {
            throw error(Response.Status.BAD_REQUEST, ErrorResponse.ErrorCode.UNKNOWN_KEY_SET_NAME, "No " + type + " " + keySetName);
        }
        return key;
    }

    private static KeySet keySet(String name) {
        try {
            return KeySet.valueOf(name);
        } catch (RuntimeException e) {
            throw error(Response.Status.BAD_REQUEST, ErrorResponse.ErrorCode.UNKNOWN_KEY_SET_NAME, "Unknown key set " + name);
        }
    }

    private static CipherSpec cipherSpec(String name) {
        return name == null ? CipherSpec.AES_256_CBC_PKCS5 : CipherSpec.valueOf(name);
    }

    /** Low keys may be used by the client itself; the service keeps the others' crypto. */
    private static WSLocalKey toWSLocalKey(KeyDefinition key) {
        WSLocalKey wsKey = new WSLocalKey();
        wsKey.setKeySetName(key.getKeySetName());
        wsKey.setKeyId(key.getKeyId());
        wsKey.setKeyVersion(key.getKeyVersion());
        wsKey.setSensitivityLevel(key.getSensitivity().getValue());
        wsKey.setLocalUsageAllowed(key.getSensitivity() == KeySensitivity.Low);
        if (wsKey.isLocalUsageAllowed()) {
            wsKey.setB64SecretKey(key.getKeyValue());
        }
        long now = System.currentTimeMillis();
        wsKey.setRetrievedTimestamp(new Timestamp(now));
        wsKey.setExpirationTimestamp(new Timestamp(now + KEY_LIFETIME_MILLIS));
        return wsKey;
    }

    private static WebApplicationException error(Response.Status status, ErrorResponse.ErrorCode code, String detail) {
        ErrorResponse error = new ErrorResponse();
        error.setStatusCode(status.getStatusCode());
        error.setErrorCode(code.getValue());
        error.setErrorDesc(code.name());
        error.setErrorDetail(detail);
        return new WebApplicationException(Response.status(status).entity(error).type("application/xml").build());
    }
}
