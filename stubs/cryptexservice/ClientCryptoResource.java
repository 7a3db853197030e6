/*
 * Stand-in for the remote crypto service's client crypto contexts (the part of CryptexServiceResource
 * that it inherits): pre-shared-key and model-group-key contexts, plain and ticketed. The service
 * opens the hardware-module session with the credentials the client sends and works with the client
 * library's local contexts. A ticket is the decrypted key material sealed (AES-GCM) under a key only
 * this service process holds; with a ticket the module is not asked again.
 */
package cryptexservice;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.IClientCryptoContext;
import com.netflix.cryptexclient.common.util.CipherSpecManager;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.localclient.LocalModelGroupKeyContextImpl;
import com.netflix.cryptexclient.localclient.LocalPreDecryptedPreSharedKeyContextEncryptDecryptOnlyImpl;
import com.netflix.cryptexclient.localclient.LocalPreDecryptedPreSharedKeyContextMacOnlyImpl;
import com.netflix.cryptexclient.localclient.LocalPreDecryptedPreSharedKeyContextWithDerivedWrapImpl;
import com.netflix.cryptexclient.localclient.LocalPreSharedKeyContextImpl;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.ErrorResponse;
import com.netflix.cryptexclient.wsclient.domain.WSDualTicketedCryptoResponse;
import com.netflix.cryptexclient.wsclient.domain.WSTicketedCryptoResponse;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class ClientCryptoResource {

    private final SecretKey ticketKey;
    private final SecureRandom random = new SecureRandom();

    public ClientCryptoResource() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        ticketKey = generator.generateKey();
    }

    /** The request of a pre-shared-key operation: the form parameters the client sends. */
    static class PskRequest {
        final String keyName, pke, pkh, data, user, password, keyWrapStrategy, ticket, ticketE, ticketH;
        final int cipherSpecId, macSpecId, envelopeVersion;

        PskRequest(MultivaluedMap<String, String> form) {
            keyName = form.getFirst("keyName");
            pke = form.getFirst("pke");
            pkh = form.getFirst("pkh");
            cipherSpecId = Integer.parseInt(form.getFirst("cipherSpecId"));
            macSpecId = Integer.parseInt(form.getFirst("macSpecId"));
            envelopeVersion = Integer.parseInt(form.getFirst("envelopeVersion"));
            data = form.getFirst("data");
            user = form.getFirst("ingrianUser");
            password = form.getFirst("ingrianPassword");
            keyWrapStrategy = form.getFirst("keyWrapStrategy");
            ticket = form.getFirst("pskCryptoTicket");
            ticketE = form.getFirst("pskCryptoTicketKPE");
            ticketH = form.getFirst("pskCryptoTicketKPH");
        }

        CipherSpec cipherSpec() {
            return CipherSpecManager.getInstance().getCipherSpec(cipherSpecId);
        }
    }

    /** The request of a model-group-key operation. */
    static class MgkRequest {
        final String modelGroupKeyName, esn, data, user, password, keyWrapStrategy, ticket;
        final int cipherSpecId, macSpecId, envelopeVersion;

        MgkRequest(MultivaluedMap<String, String> form) {
            modelGroupKeyName = form.getFirst("modelGroupKeyName");
            cipherSpecId = Integer.parseInt(form.getFirst("cipherSpecId"));
            macSpecId = Integer.parseInt(form.getFirst("macSpecId"));
            esn = form.getFirst("esn");
            envelopeVersion = Integer.parseInt(form.getFirst("envelopeVersion"));
            data = form.getFirst("data");
            user = form.getFirst("ingrianUser");
            password = form.getFirst("ingrianPassword");
            keyWrapStrategy = form.getFirst("keyWrapStrategy");
            ticket = form.getFirst("cryptoTicket");
        }
    }

    @POST
    @Path("presharedkey/{op}")
    @Produces("text/plain")
    public String preSharedKey(@PathParam("op") String op, MultivaluedMap<String, String> form) throws Exception {
        PskRequest r = new PskRequest(form);
        IClientCryptoContext ctx = new LocalPreSharedKeyContextImpl(r.keyName, r.cipherSpec(), r.pke,
                MacSpec.getMacSpec(r.macSpecId), r.pkh, r.envelopeVersion, r.user, r.password);
        return CryptexB64.encode(apply(ctx, op, r.data, r.keyWrapStrategy));
    }

    @POST
    @Path("ticketedpresharedkey/{op}")
    @Produces("application/xml")
    public WSTicketedCryptoResponse ticketedPreSharedKey(@PathParam("op") String op,
            MultivaluedMap<String, String> form) throws Exception {
        PskRequest r = new PskRequest(form);
        boolean mac = "mac".equals(op);
        byte[] key = r.ticket == null ? null : open(r.ticket);
        if (key == null) {
            LocalPreSharedKeyContextImpl full = new LocalPreSharedKeyContextImpl(r.keyName, r.cipherSpec(), r.pke,
                    MacSpec.getMacSpec(r.macSpecId), r.pkh, r.envelopeVersion, r.user, r.password);
            key = (mac ? full.getMacKey() : full.getEncryptionKey()).getSecretKeySpec().getEncoded();
        }
        IClientCryptoContext ctx = mac
                ? new LocalPreDecryptedPreSharedKeyContextMacOnlyImpl(r.keyName, r.cipherSpec(), r.pke,
                        MacSpec.getMacSpec(r.macSpecId), r.pkh, r.envelopeVersion, r.user, r.password, key)
                : new LocalPreDecryptedPreSharedKeyContextEncryptDecryptOnlyImpl(r.keyName, r.cipherSpec(), r.pke,
                        MacSpec.getMacSpec(r.macSpecId), r.pkh, r.envelopeVersion, r.user, r.password, key);
        WSTicketedCryptoResponse response = new WSTicketedCryptoResponse();
        response.setResults(apply(ctx, op, r.data, r.keyWrapStrategy));
        response.setTicket(seal(key));
        return response;
    }

    @POST
    @Path("ticketedpresharedkey/derived/{op}")
    @Produces("application/xml")
    public WSDualTicketedCryptoResponse ticketedPreSharedKeyDerived(@PathParam("op") String op,
            MultivaluedMap<String, String> form) throws Exception {
        PskRequest r = new PskRequest(form);
        byte[] kpe = r.ticketE == null ? null : open(r.ticketE);
        byte[] kph = r.ticketH == null ? null : open(r.ticketH);
        if (kpe == null || kph == null) {
            LocalPreSharedKeyContextImpl full = new LocalPreSharedKeyContextImpl(r.keyName, r.cipherSpec(), r.pke,
                    MacSpec.getMacSpec(r.macSpecId), r.pkh, r.envelopeVersion, r.user, r.password);
            kpe = full.getEncryptionKey().getSecretKeySpec().getEncoded();
            kph = full.getMacKey().getSecretKeySpec().getEncoded();
        }
        IClientCryptoContext ctx = new LocalPreDecryptedPreSharedKeyContextWithDerivedWrapImpl(r.keyName, r.cipherSpec(), r.pke,
                MacSpec.getMacSpec(r.macSpecId), r.pkh, kpe, kph, r.envelopeVersion, r.user, r.password);
        WSDualTicketedCryptoResponse response = new WSDualTicketedCryptoResponse();
        response.setResults(apply(ctx, op, r.data, r.keyWrapStrategy));
        response.setTicketE(seal(kpe));
        response.setTicketH(seal(kph));
        return response;
    }

    @POST
    @Path("modelgroupkey/{op}")
    @Produces("text/plain")
    public String modelGroupKey(@PathParam("op") String op, MultivaluedMap<String, String> form) throws Exception {
        MgkRequest r = new MgkRequest(form);
        return CryptexB64.encode(apply(mgkContext(r, null), op, r.data, r.keyWrapStrategy));
    }

    @POST
    @Path("ticketedmodelgroupkey/{op}")
    @Produces("application/xml")
    public WSTicketedCryptoResponse ticketedModelGroupKey(@PathParam("op") String op,
            MultivaluedMap<String, String> form) throws Exception {
        MgkRequest r = new MgkRequest(form);
        LocalModelGroupKeyContextImpl ctx = mgkContext(r, r.ticket == null ? null : open(r.ticket));
        WSTicketedCryptoResponse response = new WSTicketedCryptoResponse();
        response.setResults(apply(ctx, op, r.data, r.keyWrapStrategy));
        response.setTicket(seal(ctx.exportDerivedKeys()));
        return response;
    }

    private static LocalModelGroupKeyContextImpl mgkContext(MgkRequest r, byte[] derivedKeys) throws CryptexClientException {
        return new LocalModelGroupKeyContextImpl(r.modelGroupKeyName, CipherSpecManager.getInstance().getCipherSpec(r.cipherSpecId),
                MacSpec.getMacSpec(r.macSpecId), r.esn, r.envelopeVersion, r.user, r.password, derivedKeys);
    }

    private static byte[] apply(IClientCryptoContext ctx, String op, String b64Data, String keyWrapStrategy) throws CryptexClientException {
        byte[] data = CryptexB64.decodeToByteArray(b64Data);
        if ("encryption".equals(op)) {
            return ctx.encrypt(data);
        } else if ("decryption".equals(op)) {
            return ctx.decrypt(data);
        } else if ("mac".equals(op)) {
            return ctx.getMac(data);
        } else if ("wrap".equals(op)) {
            return ctx.wrap(data, KeyWrapStrategy.valueOf(keyWrapStrategy));
        } else if ("unwrap".equals(op)) {
            return ctx.unwrap(data, KeyWrapStrategy.valueOf(keyWrapStrategy));
        }
        throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

    private byte[] seal(byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, ticketKey, new GCMParameterSpec(128, iv));
        byte[] sealed = c.doFinal(key);
        byte[] ticket = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, ticket, iv.length, sealed.length);
        return ticket;
    }

    /** The key in a ticket; a ticket this service didn't make, or one altered, is refused. */
    private byte[] open(String b64Ticket) {
        byte[] ticket = CryptexB64.decodeToByteArray(b64Ticket);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, ticketKey, new GCMParameterSpec(128, ticket, 0, 12));
            return c.doFinal(ticket, 12, ticket.length - 12);
        } catch (Exception e) {
            ErrorResponse error = new ErrorResponse();
            error.setStatusCode(Response.Status.FORBIDDEN.getStatusCode());
            error.setErrorCode(ErrorResponse.ErrorCode.NOT_SUFFICIENT_PRIVILEGE.getValue());
            error.setErrorDesc(ErrorResponse.ErrorCode.NOT_SUFFICIENT_PRIVILEGE.name());
            error.setErrorDetail("Invalid crypto ticket");
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity(error).type("application/xml").build());
        }
    }
}
