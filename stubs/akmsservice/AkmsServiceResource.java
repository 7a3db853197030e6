/*
 * Stand-in for the remote AWS-key service's REST resources (see AkmsService): the key of an account
 * (a WSLocalKey whose b64SecretKey holds "accessKey:..,secretKey:.."), session credentials made for
 * it, and the failure reports clients post (GET awskey/failure lists them, one per line). Paths are the
 * defaults of akmsclient.properties.
 */
package akmsservice;

import com.netflix.cryptexclient.core.KeyDefinition;
import com.netflix.cryptexclient.core.KeyType;
import com.netflix.cryptexclient.keys.AccessKeyPair;
import com.netflix.cryptexclient.localclient.InMemoryKeyManagerImpl;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.WSLocalKey;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

@Path("/")
public class AkmsServiceResource {
    private static final long SESSION_LIFETIME_MILLIS = 60 * 60 * 1000L;

    private final SecureRandom random = new SecureRandom();
    private final List<String> failures = new CopyOnWriteArrayList<String>();

    @GET
    @Path("awskey")
    @Produces("application/xml")
    public WSLocalKey getKey(@MatrixParam("keySetName") String keySetName, @MatrixParam("appId") String appId) {
        KeyDefinition key = accessKey(keySetName);
        WSLocalKey wsKey = new WSLocalKey();
        wsKey.setKeySetName(key.getKeySetName());
        wsKey.setKeyId(key.getKeyId());
        wsKey.setKeyVersion(key.getKeyVersion());
        wsKey.setSensitivityLevel(key.getSensitivity().getValue());
        wsKey.setB64SecretKey(key.getKeyValue());
        return wsKey;
    }

    @POST
    @Path("awskey/failure")
    public void reportKeyFailure(@FormParam("keySetName") String keySetName, @FormParam("message") String message) {
        failures.add(keySetName + ": " + message);
    }

    @GET
    @Path("awscredential")
    @Produces("application/xml")
    public String getSessionCredential(@MatrixParam("keySetName") String keySetName, @MatrixParam("appId") String appId) {
        AccessKeyPair pair = AccessKeyPair.buildFrom(CryptexB64.decode(accessKey(keySetName == null ? "AWS_KEY" : keySetName).getKeyValue()));
        byte[] token = new byte[32];
        random.nextBytes(token);
        return "<sessionCredential><awsAccessKey>" + pair.getAccessKey() + "</awsAccessKey><awsSecretKey>" + pair.getSecretKey()
                + "</awsSecretKey><sessionToken>" + CryptexB64.encode(token, true) + "</sessionToken><expirationEpoch>"
                + (System.currentTimeMillis() + SESSION_LIFETIME_MILLIS) + "</expirationEpoch></sessionCredential>";
    }

    @POST
    @Path("awscredential/failure")
    public void reportCredentialFailure(@FormParam("message") String message) {
        failures.add(message);
    }

    @GET
    @Path("awskey/failure")
    @Produces("text/plain")
    public String listFailures() {
        return String.join("\n", failures);
    }

    private static KeyDefinition accessKey(String keySetName) {
        KeyDefinition key = keySetName == null ? null : InMemoryKeyManagerImpl.getInstance().getKeyInfo(KeyType.ACCESS_KEY, keySetName);
        if (key == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity("No AWS key " + keySetName).build());
        }
        return key;
    }
}
